/*
 * Holds serializable include and optional exclude string arrays, overriding equality and hashing
 * so two instances match by array contents rather than by array identity.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
internal data class PluginFiles(
    val include: Array<String>, val exclude: Array<String>?
) {

    // Arrays are compared by content, as hashCode hashes them
    override fun equals(other: Any?): Boolean {

        if(this === other) {
            return true
        }
        // can't be other than PluginFiles
        if(other !is PluginFiles) {
            return false
        }

        val isIncludeEqual = this.include.contentEquals(other.include)

        return isIncludeEqual && this.exclude.contentEquals(other.exclude)
    }

    override fun hashCode(): Int {
        var result = include.contentHashCode()
        // A null exclude adds 0, which matches contentEquals treating two null arrays as equal.
        result = 31 * result + (exclude?.contentHashCode() ?: 0)
        return result
    }
}
