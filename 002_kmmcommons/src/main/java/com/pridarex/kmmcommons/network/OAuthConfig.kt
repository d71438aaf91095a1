package com.pridarex.kmmcommons.network

/**
 * The OAuth 2.0 server that refreshes the bearer tokens.
 */
class OAuthConfig {
    var tokenEndpointUri: String = ""
    var clientId: String = ""
}
