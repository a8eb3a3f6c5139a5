/*
 * Holds a named file's bytes, size and optional MIME type, and overrides equality and hashing so
 * the byte array is compared by content.
 */
package io.evbenor.core.platform

public data class PlatformFile(val name: String, val content: ByteArray, val size: Long, val mimeType: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlatformFile

        if (name != other.name) return false
        // Arrays compare by identity with ==, so contentEquals is needed for value equality.
        if (!content.contentEquals(other.content)) return false
        if (size != other.size) return false
        if (mimeType != other.mimeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + content.contentHashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        return result
    }
}
