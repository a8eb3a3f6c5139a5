/*
 * Exposes meeting chat by forwarding each send call to the container's chat controller and turning
 * stored messages into maps. The message list is read from the controller once, when the object is
 * built, and toMap encodes that same list in order. The Uri and path overloads of the image and
 * file senders each hand their argument straight to the matching controller method.
 */
package io.evbenor.core.feat

import android.net.Uri
import io.evbenor.core.controllers.IControllerContainer

class DyteChat internal constructor(private val controller: IControllerContainer) {

  /**
   * This is set once at construction rather than through a getter, so later reads see whatever
   * list reference getMessages returned then.
   */
  val messages: List<DyteChatMessage> = controller.chatController.getMessages()

  fun toMap(): List<Map<String, Any>> {
    return messages.map {
      encodeDyteChatMessage(it)
    }
  }

  @Throws(Exception::class)
  fun sendTextMessage(message: String) {
    controller.chatController.sendMessage(message)
  }

  @Deprecated(message = "Sending a file message no longer needs fileName parameter. This method will be removed in next version of the SDK.", replaceWith = ReplaceWith("sendFileMessage(fileUri: Uri)"))
  @Throws(Exception::class)
  fun sendFileMessage(filePath: String, fileName: String) {
    controller.chatController.sendFileMessage(filePath)
  }

  @Deprecated(message = "Sending an image message no longer needs fileName parameter. This method will be removed in next version of the SDK.", replaceWith = ReplaceWith("sendImageMessage(imageUri: Uri)"))
  @Throws(Exception::class)
  fun sendImageMessage(filePath: String, fileName:String) {
    controller.chatController.sendImageMessage(filePath)
  }

  fun sendImageMessage(imageUri: Uri) {
     controller.chatController.sendImageMessage(imageUri)
  }

  fun sendImageMessage(imagePath: String) {
    controller.chatController.sendImageMessage(imagePath)
  }

  fun sendFileMessage(fileUri: Uri) {
    controller.chatController.sendFileMessage(fileUri)
  }

  fun sendFileMessage(filePath: String) {
    controller.chatController.sendFileMessage(filePath)
  }
}
