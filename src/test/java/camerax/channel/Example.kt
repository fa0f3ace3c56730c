/*
 * Runs one pass over three paths: a Size message and a Range message with reversed bounds, a
 * surface request answered from the stub producer, and a shutdown of two cameras whose releases
 * the example finishes itself.
 */
package camerax.channel

import android.util.Size
import android.view.Surface
import cameracore.*
import cameraimpl.*
import com.google.common.util.concurrent.SettableFuture
import io.flutter.view.SurfaceTextureProducer
import java.util.concurrent.Executor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pigeon.*
import plugin.PendingRequest
import work.ChannelReply

/** The example: plays the hosts' part on the project's classes and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val api = CameraApiHolder(PigeonProxyApiRegistrar(PigeonInternalInstanceManager()))
    // Prints Size reply: [null], the success form.
    CallbackRouter(28, api).onMessage(listOf(1L, 640L, 480L), ChannelReply { println("Size reply: $it") })
    // Bounds of 5 over 1 give an error reply; only its class name and text are printed.
    CallbackRouter(27, api).onMessage(listOf(2L, 5L, 1L), ChannelReply { println("Range reply: ${(it as List<*>).take(2)}") })
    val producer = SurfaceTextureProducer()
    val request =
      object : SurfaceRequestHandle {
        override val resolution = Size(640, 480)

        // Prints the producer's size at the moment its surface is given, and true, since the
        // producer's own surface is given.
        override fun provideSurface(surface: Surface, executor: Executor, releaser: Runnable) =
          println("Producer: ${producer.width}x${producer.height}, its surface given: ${surface === producer.surface}")
      }
    CallbackRouter(PendingRequest {}, producer).onSurfaceRequested(request)
    val repository = CameraRepositoryState()
    val releases = List(2) { SettableFuture.create<Any?>() }
    releases.forEachIndexed { i, release -> repository.cameras["$i"] = Camera { release } }
    // Shutdown done prints only after both releases are set, so it follows Releasing both cameras.
    CameraShutdownHolder({}, repository, Runnable::run).shutdown().addListener({ println("Shutdown done") }, Runnable::run)
    println("Releasing both cameras")
    releases.forEach { it.set(null) }
  }
}
