/*
 * Turns a display name into up to two uppercase initials, returning a fixed placeholder for blank
 * input.
 */
package io.evbenor.core

object Utils {
  fun getInitialsFromName(name: String): String {
    val trimmedName = name.trim()
    return when {
      trimmedName.isBlank() -> "NN"
      trimmedName.length < 2 -> trimmedName.first().toString().uppercase()
      else -> {
        val subNames = trimmedName.split(" ")

        when {
          // For example, "ada lovelace" gives "AL", and a single word such as "ada" gives "AD".
          subNames.count() >= 2 -> "${subNames.first().first()}${
            subNames.last().first()
          }".uppercase()

          else -> subNames.first().substring(0, 2).uppercase()
        }
      }
    }
  }
}
