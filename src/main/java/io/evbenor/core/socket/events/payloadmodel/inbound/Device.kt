/*
 * Describes a client device's mobile flag plus SDK, browser, OS and engine details, as a
 * kotlinx.serialization model whose serial keys equal the property names.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, with isMobile false and
 * the strings null.
 */
@Serializable
data class Device(
    @SerialName("isMobile")
    var isMobile: Boolean = false,
    @SerialName("sdkName")
    var sdkName: String? = null,
    @SerialName("browserName")
    var browserName: String? = null,
    @SerialName("osName")
    var osName: String? = null,
    @SerialName("browserVersion")
    var browserVersion: String? = null,
    @SerialName("osVersionName")
    var osVersionName: String? = null,
    @SerialName("engineName")
    var engineName: String? = null
)
