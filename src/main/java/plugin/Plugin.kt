/*
 * Callback shapes and small holders for the plugin's channel work: each holder carries the
 * reporter, channel result, request or surface that a CallbackRouter acts on, and the surface
 * holders also carry a kind number.
 */
package plugin

import android.view.Surface
import cameracore.SurfaceRequestHandle
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

fun interface ErrorReporter {
  fun reportError(message: String)
}

fun interface KeyEventSink {
  fun onKeyEventHandled(handled: Boolean)
}

fun interface ValueConsumer {
  fun accept(value: Any?)
}

fun interface ValueTransform {
  fun transform(value: Any?): Any?
}

class PendingRequest(val reporter: ErrorReporter)

class LocationStatusHolder(val result: MethodChannel.Result)

/** Releases [surface] once the camera is done with it. */
class SurfaceReleaser(val kind: Int, val surface: Surface) : Runnable {
  /**
   * After release the surface reports isValid false.
   */
  override fun run() = surface.release()
}

class SurfaceProducerCallback(val request: SurfaceRequestHandle, val kind: Int) :
  TextureRegistry.SurfaceProducer.Callback
