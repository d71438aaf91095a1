/*
 * Holds replaceable callbacks for saving and reading access and refresh tokens and for getting an
 * auth code from a browser, plus OAuth settings.
 */
package com.pridarex.kmmcommons.network

/**
 * Authentication config
 */
class AuthConfig {

    var storeAccessToken: (suspend (String) -> Unit) = {}
    var storeRefreshToken: suspend (String) -> Unit = {}

    /**
     * Unlike the store callbacks, the readers do not suspend, so they can be called outside a
     * coroutine.
     */
    var readAccessToken: (() -> String) = { "" }
    var readRefreshToken: () -> String = { "" }

    var obtainAuthCodeFromBrowser: (suspend (String) -> String) = { _ -> "" }
    var oAuthConfig: OAuthConfig = OAuthConfig()
}
