package com.pridarex.kmmcommons.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token endpoint's answer (RFC 6749, section 5.1).
 */
@Serializable
data class TokenInfo(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null
)
