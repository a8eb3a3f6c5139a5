// Stand-in for the SFU client library's transport parameter types: ICE and DTLS values as the
// server sends them.
package io.evbenor.media

/**
 * Each fromString matches an entry name ignoring case and throws NoSuchElementException for any
 * other string; the data classes hold values without checking them.
 */
enum class DtlsRole {
    Auto, Client, Server;

    companion object {
        fun fromString(value: String): DtlsRole = entries.first { it.name.equals(value, true) }

        fun value(role: DtlsRole): String = role.name.lowercase()
    }
}

enum class Protocol {
    Udp, Tcp;

    companion object {
        fun fromString(value: String): Protocol = entries.first { it.name.equals(value, true) }
    }
}

enum class IceCandidateType {
    Host, Srflx, Prflx, Relay;

    companion object {
        fun fromString(value: String): IceCandidateType = entries.first { it.name.equals(value, true) }
    }
}

enum class TcpType {
    Active, Passive, So;

    companion object {
        fun fromString(value: String): TcpType = entries.first { it.name.equals(value, true) }
    }
}

data class IceParameters(val usernameFragment: String, val password: String, val iceLite: Boolean)

data class IceCandidate(
    val foundation: String?,
    val address: String,
    val port: Int,
    val priority: Number,
    val protocol: Protocol,
    val type: IceCandidateType,
    val tcpType: TcpType? = null,
    val transport: String = protocol.name.lowercase(),
)

data class DtlsFingerprint(val algorithm: String, val value: String)

data class DtlsParameters(val role: DtlsRole, val fingerprints: List<DtlsFingerprint>)
