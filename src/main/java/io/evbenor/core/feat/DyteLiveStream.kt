/*
 * Wraps the live stream controller so that start and stop run off the caller's thread. URL, state
 * and room name are read from the controllers on each access.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.LiveStreamState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DyteLiveStream internal constructor(private val controller: IControllerContainer)  {

  // Single serial scope for all API calls
  private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteLiveStream"))
  val liveStreamUrl get() = controller.liveStreamController.livestreamData.liveStreamUrl
  val state: LiveStreamState get() = controller.liveStreamController.livestreamData.state
  /**
   * The room name here comes from the meeting title, not from a separate room name field.
   */
  val roomName get() = controller.metaController.meetingTitle

  /**
   * Returns immediately, and the controller call runs later on the IO dispatcher limited to one
   * thread.
   */
  fun start() {
    serialScope.launch {
      controller.liveStreamController.start()
    }
  }

  fun stop(){
    serialScope.launch {
      controller.liveStreamController.stop()
    }
  }
}
