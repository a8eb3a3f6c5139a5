/*
 * Lists the three kinds of chat message: text, image and file.
 */
package io.evbenor.core.feat

enum class DyteMessageType {
  TEXT,
  IMAGE,
  FILE
}
