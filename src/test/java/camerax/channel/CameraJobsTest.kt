package camerax.channel

import android.util.Size
import android.view.Surface
import cameracore.CameraShutdownHolder
import cameracore.ImageAnalysisHolder
import cameracore.ImageFrame
import cameracore.SurfaceRequestHandle
import cameraimpl.Camera
import cameraimpl.CameraRepositoryState
import capture.CaptureNode
import com.google.common.util.concurrent.SettableFuture
import imagecapture.CaptureFailure
import imagecapture.PendingCapture
import io.flutter.view.SurfaceTextureProducer
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugin.PendingRequest
import plugin.SurfaceProducerCallback

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
  private val frame = object : ImageFrame {}

  @Test
  fun surfaceRequestGetsProducersSurface() {
    val producer = SurfaceTextureProducer()
    var given: Surface? = null
    var release: Runnable? = null
    val request =
      object : SurfaceRequestHandle {
        override val resolution = Size(640, 480)

        override fun provideSurface(surface: Surface, executor: Executor, releaser: Runnable) {
          given = surface
          release = releaser
        }
      }
    CallbackRouter(PendingRequest {}, producer).onSurfaceRequested(request)
    assertTrue(producer.callback is SurfaceProducerCallback)
    assertEquals(listOf(640, 480), listOf(producer.width, producer.height))
    assertSame(producer.surface, given)
    release!!.run()
    assertFalse(producer.surface.isValid)
  }

  @Test
  fun analysisCountsImageBeforeHandling() {
    val counts = ArrayList<Int>()
    lateinit var holder: ImageAnalysisHolder
    holder = ImageAnalysisHolder { counts.add(if (it === frame) holder.pendingCount else -1) }
    CallbackRouter(2, holder).onImageAvailable { frame }
    assertEquals(listOf(1), counts)
    assertEquals(0, holder.pendingCount)
  }

  @Test
  fun captureHandsOnImagesAndFailures() {
    val images = ArrayList<ImageFrame>()
    val failures = ArrayList<CaptureFailure>()
    val node = CaptureNode({ images.add(it) }, { failures.add(it) })
    val router = CallbackRouter(0, node)
    router.onImageAvailable { frame }
    router.onImageAvailable { null }
    router.onImageAvailable { throw IllegalStateException() }
    node.currentRequest = PendingCapture(9)
    router.onImageAvailable { null }
    val cause = IllegalStateException()
    router.onImageAvailable { throw cause }
    assertEquals(listOf(frame), images)
    assertEquals(listOf(9, 9), failures.map { it.requestId })
    assertEquals(listOf(null, cause), failures.map { it.exception.cause })
    assertEquals("Failed to acquire latest image", failures[0].exception.message)
  }

  @Test
  fun shutdownWaitsForEveryCameraRelease() {
    val repository = CameraRepositoryState()
    val releases = List(2) { SettableFuture.create<Any?>() }
    releases.forEachIndexed { i, release -> repository.cameras["$i"] = Camera { release } }
    var prepared = false
    val holder = CameraShutdownHolder({ prepared = true }, repository, Runnable::run)
    val shutdown = holder.shutdown()
    val again = holder.shutdown()
    assertTrue(prepared && repository.cameras.isEmpty())
    releases[0].set(null)
    assertFalse(shutdown.isDone || again.isDone)
    releases[1].set(null)
    assertTrue(shutdown.isDone && again.isDone)
    assertNull(repository.deinitFuture ?: repository.deinitCompleter)
    assertTrue(holder.shutdown().isDone)
  }
}
