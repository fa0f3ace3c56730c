/*
 * Declares the camera-side callbacks the plugin answers and two holders handed to CallbackRouter.
 * CameraShutdownHolder carries the factory, camera repository and executor that a shutdown needs,
 * and turns shutdown into a future through CallbackToFutureAdapter. ImageAnalysisHolder gives each
 * reader's newest image to its analyzer and keeps a lock-guarded count of images in flight.
 */
package cameracore

import android.util.Size
import android.view.Surface
import cameraimpl.CameraRepositoryState
import cameraimpl.ImageReaderHandle
import camerax.channel.CallbackRouter
import future.ObservableFuture
import java.util.concurrent.Executor
import util.FutureAdapters

interface ImageFrame

/** The camera's request for a surface to draw into. */
interface SurfaceRequestHandle {
  val resolution: Size

  /** [releaser] runs on [executor] once the camera is done with [surface]. */
  fun provideSurface(surface: Surface, executor: Executor, releaser: Runnable)
}

fun interface SurfaceRequestListener {
  fun onSurfaceRequested(request: SurfaceRequestHandle)
}

fun interface CameraFactory {
  fun prepareShutdown()
}

class CaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class CameraShutdownHolder(
  val cameraFactory: CameraFactory,
  val cameraRepository: CameraRepositoryState,
  val executor: Executor
) {
  fun shutdown(): ObservableFuture = FutureAdapters.getFuture(CallbackRouter(1, this))
}

/** Hands each latest image to [analyzer]; [pendingCount] counts images not yet handled. */
class ImageAnalysisHolder(private val analyzer: (ImageFrame) -> Unit) {
  val lock = Any()
  var pendingCount = 0

  fun onImageAvailable(reader: ImageReaderHandle) {
    try {
      reader.acquireLatestImage()?.let(analyzer)
    } finally {
      // The count is lowered in finally, so a null image or a throwing analyzer still ends its
      // count.
      synchronized(lock) { pendingCount-- }
    }
  }
}
