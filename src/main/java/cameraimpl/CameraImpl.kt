/*
 * Declares the reader, listener and camera callbacks, and CameraRepositoryState, whose lock guards
 * the camera map, the cameras still releasing, and the pending shutdown's future and completer;
 * TaskRunnable clears these when the last release ends.
 */
package cameraimpl

import cameracore.ImageFrame
import concurrent.FutureCompleter
import future.ObservableFuture

fun interface ImageReaderHandle {
  fun acquireLatestImage(): ImageFrame?
}

fun interface ImageAvailableListener {
  fun onImageAvailable(imageReader: ImageReaderHandle)
}

fun interface Camera {
  fun release(): ObservableFuture
}

/** The cameras the app holds, and the state of their release at shutdown. */
class CameraRepositoryState {
  val lock = Any()
  val cameras = LinkedHashMap<String, Camera>()
  val releasingCameras = HashSet<Camera>()
  var deinitFuture: ObservableFuture? = null
  var deinitCompleter: FutureCompleter? = null
}
