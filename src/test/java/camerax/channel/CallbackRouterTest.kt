/*
 * Drives CallbackRouter under Robolectric against the project's classes and checks what reaches
 * each callback: Pigeon replies and instances, key events, the camera surface, analysis, capture
 * and shutdown, futures, task and location listeners, and IME content. Callbacks mostly append to
 * events, and JUnit makes a new test object for each method, so events, manager and view start
 * fresh each time.
 */
package camerax.channel

import android.content.ClipDescription
import android.hardware.camera2.CaptureRequest
import android.location.*
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.*
import android.view.*
import android.view.inputmethod.*
import cameracore.*
import cameraimpl.*
import capture.CaptureNode
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import content.*
import dev.fluttercommunity.workmanager.BackgroundWorker
import errors.LocationError
import geolocation.PositionListener
import imagecapture.*
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.SurfaceTextureProducer
import java.io.IOException
import java.util.concurrent.*
import location.LocationUpdateHandler
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import pigeon.*
import plugin.*
import processing.*
import settings.*
import tasks.PendingTask
import widget.ReceiveContentView
import work.*

@RunWith(RobolectricTestRunner::class)
class CallbackRouterTest {
  private val events = ArrayList<Any?>()

  // Pigeon messages and replies, key events

  private val manager = PigeonInternalInstanceManager()
  private val api = CameraApiHolder(PigeonProxyApiRegistrar(manager))

  // Sends the Long arguments as one list and records each reply; the replies must arrive during
  // onMessage.
  private fun send(kind: Int, vararg args: Long) =
    CallbackRouter(kind, api).onMessage(args.toList(), ChannelReply { events.add(it) })

  @Test
  fun registersDartCreatedInstances() {
    // Each message gives a new id, then the values to build from.
    send(26, 1)
    send(27, 2, 1, 5)
    send(28, 3, 640, 480)
    send(0, 4)
    send(0, 5)
    assertEquals(List(5) { listOf(null) }, events)
    assertSame(api, (manager.getInstance(1) as CameraControlCallback).api)
    // Range.equals compares bounds with equals, and Range(1, 5) has Int bounds, so the Long
    // arguments must have become Ints.
    assertEquals(Range(1, 5), manager.getInstance(2))
    assertEquals(Size(640, 480), manager.getInstance(3))
    assertSame(CaptureRequest.CONTROL_AE_LOCK, manager.getInstance(4))
    assertSame(CaptureRequest.CONTROL_AE_LOCK, manager.getInstance(5))
  }

  @Test
  fun rangeWithLowerAboveUpperRepliesOneError() {
    // A lower bound of 5 above an upper bound of 1 makes android.util.Range throw, and nothing is
    // registered under id 2.
    send(27, 2, 5, 1)
    val error = events.single() as List<*>
    // The result is one three-element error reply led by the simple class name, as
    // PigeonErrors.wrapError builds.
    assertEquals(listOf("IllegalArgumentException", 3), listOf(error[0], error.size))
    assertNull(manager.getInstance(2))
  }

  @Test
  fun strongReferenceRemovalLogsErrorsOnly() {
    val router = CallbackRouter(0, StrongReferenceRemoval(7))
    val tag = "PigeonProxyApiRegistrar"
    // One-element or empty replies log nothing; a three-element error or a non-list reply logs one
    // ERROR line ending with the identifier.
    router.onReply(listOf(null))
    router.onReply(listOf<Any?>())
    assertEquals(0, ShadowLog.getLogsForTag(tag).size)
    router.onReply(listOf("code", "message", null))
    router.onReply("no list")
    assertEquals(listOf(true, true), ShadowLog.getLogsForTag(tag).map { it.type == Log.ERROR && it.msg.endsWith("identifier: 7") })
  }

  @Test
  fun keyEventReplyGivesHandledOnce() {
    // The target is itself a router around the sink, which gets one Boolean per reply.
    val router = CallbackRouter(21, CallbackRouter(0, KeyEventSink { events.add(it) }))
    // Only handled set to true gives true; a null reply or a JSON object without the key gives
    // false.
    router.onReply(JSONObject("{\"handled\":true}"))
    router.onReply(null)
    router.onReply(JSONObject())
    assertEquals(listOf(true, false, false), events)
  }

  // Camera

  private val frame = object : ImageFrame {}

  @Test
  fun surfaceRequestGetsProducersSurface() {
    val producer = SurfaceTextureProducer()
    val request =
      object : SurfaceRequestHandle {
        override val resolution = Size(640, 480)

        override fun provideSurface(surface: Surface, executor: Executor, releaser: Runnable) {
          events.add(surface)
          releaser.run()
        }
      }
    CallbackRouter(PendingRequest {}, producer).onSurfaceRequested(request)
    // The producer is sized to the request's 640 by 480 and gets a SurfaceProducerCallback, and
    // its own surface is provided.
    assertTrue(producer.callback is SurfaceProducerCallback)
    assertEquals(listOf(640, 480, producer.surface), listOf(producer.width, producer.height, events.single()))
    // Running the releaser released that surface, so it is invalid.
    assertFalse(producer.surface.isValid)
  }

  @Test
  fun analysisCountsImageBeforeHandling() {
    lateinit var holder: ImageAnalysisHolder
    holder = ImageAnalysisHolder { events.add(if (it === frame) holder.pendingCount else -1) }
    // The analyzer saw a count of 1, so the count is raised before analysis and the finally lowers
    // it back to 0.
    CallbackRouter(2, holder).onImageAvailable { frame }
    assertEquals(listOf(1), events)
    assertEquals(0, holder.pendingCount)
  }

  @Test
  fun captureHandsOnImagesAndFailures() {
    val failures = ArrayList<CaptureFailure>()
    val node = CaptureNode({ events.add(it) }, { failures.add(it) })
    // Without a current request an image reaches the image callback, and a null or throwing reader
    // gives nothing.
    val router = CallbackRouter(0, node)
    router.onImageAvailable { frame }
    router.onImageAvailable { null }
    router.onImageAvailable { throw IllegalStateException() }
    // With request 9 pending, a null image and a thrown exception each become its CaptureFailure.
    node.currentRequest = PendingCapture(9)
    router.onImageAvailable { null }
    val cause = IllegalStateException()
    router.onImageAvailable { throw cause }
    assertEquals(listOf(frame), events)
    assertEquals(listOf(9, 9), failures.map { it.requestId })
    // A null image gives this message and no cause; a thrown exception becomes the cause.
    assertEquals(listOf(null, cause), failures.map { it.exception.cause })
    assertEquals("Failed to acquire latest image", failures[0].exception.message)
  }

  @Test
  fun shutdownWaitsForEveryCameraRelease() {
    val repository = CameraRepositoryState()
    // Each release returns a future the test completes itself; Runnable::run runs executor work on
    // the calling thread.
    val releases = List(2) { SettableFuture.create<Any?>() }
    releases.forEachIndexed { i, release -> repository.cameras["$i"] = Camera { release } }
    val holder = CameraShutdownHolder({ events.add("prepared") }, repository, Runnable::run)
    // A second shutdown is started while the first is pending; both must finish only when the last
    // release ends.
    val shutdown = holder.shutdown()
    val again = holder.shutdown()
    assertTrue(events.isNotEmpty() && repository.cameras.isEmpty())
    releases[0].set(null)
    assertFalse(shutdown.isDone || again.isDone)
    releases[1].set(null)
    // The last release clears the deinit future and completer, as the kind 23 branch of
    // TaskRunnable does.
    assertTrue(shutdown.isDone && again.isDone)
    assertNull(repository.deinitFuture ?: repository.deinitCompleter)
    assertTrue(holder.shutdown().isDone)
  }

  // Futures

  @Test
  fun backgroundWorkCompletesWithValueSetOnS() {
    val worker = BackgroundWorker()
    val work = worker.startWork()
    assertFalse(work.isDone)
    worker.completer!!.set("done")
    assertEquals("done", work.get())
  }

  @Test
  fun fetchRunsOnIoExecutor() {
    // The work returns the thread it ran on, which is not the test thread.
    assertNotSame(Thread.currentThread(), FetchTask { Thread.currentThread() }.fetch().get())
    val error = IOException()
    // A thrown exception fails the future; get wraps it in an ExecutionException as the cause.
    assertSame(error, assertThrows(ExecutionException::class.java) { FetchTask { throw error }.fetch().get() }.cause)
  }

  @Test
  fun settableAndCloseFuturesCompleteWhenSet() {
    val settable = SettableFutureHolder()
    val output = SurfaceOutputHolder()
    // The completers exist right after construction because CallbackToFutureAdapter runs the
    // resolver inside getFuture, yet both futures are still pending.
    assertFalse(settable.future.isDone || output.closeFuture.isDone)
    settable.completer.set(3)
    output.close()
    assertEquals(3, settable.future.get())
    assertTrue(output.closeFuture.isDone)
  }

  @Test
  fun asyncTransformGivesTransformsFuture() {
    val transformed = SettableFuture.create<Any?>()
    // The router serves as Guava's AsyncFunction, so the result waits on the transform's future
    // until transformed is set.
    val transform = CallbackRouter(0, ValueTransform { if (it == 2) transformed else null })
    val result = Futures.transformAsync(Futures.immediateFuture<Any?>(2), transform, Runnable::run)
    assertFalse(result.isDone)
    transformed.set("x")
    assertEquals("x", result.get())
  }

  // Tasks and location

  private val positions =
    object : PositionListener {
      override fun onPositionChanged(location: Location) {
        events.add(location.latitude)
      }

      override fun onPositionError(error: LocationError) {
        events.add(error)
      }
    }

  private fun task(result: Any?, succeeded: Boolean = true) =
    object : PendingTask {
      override fun isSuccessful() = succeeded

      override fun getResult() = result
    }

  @Test
  fun successGoesToConsumerTransformOrListener() {
    // The consumer and the transform each get the success value; the transform's return value is
    // not checked.
    CallbackRouter(6, ValueConsumer { events.add(it) }).onSuccess(1)
    CallbackRouter(8, ValueTransform { events.add(it) }).onSuccess(2)
    CallbackRouter(0, positions).onSuccess(Location("gps").apply { latitude = 3.0 })
    assertEquals(listOf(1, 2, 3.0), events)
  }

  @Test
  fun startedUpdatesReachPositionListener() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)!!
    val handler = LocationUpdateHandler(manager, LocationRequest.Builder(1000).build(), positions)
    // A success on this router starts the handler's GPS updates, and the location must be recorded
    // by the time simulateLocation returns.
    CallbackRouter(15, handler).onSuccess(null)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 4.0 })
    assertEquals(listOf(4.0), events)
  }

  @Test
  fun locationServicesStatusAndClose() {
    val result =
      object : MethodChannel.Result {
        override fun success(result: Any?) {
          events.add(result)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
          events.add(listOf(errorCode, errorMessage, errorDetails))
        }
      }
    val router = CallbackRouter(0, LocationStatusHolder(result))
    // GPS or network usable gives true; neither, or null states, gives false.
    for (states in listOf(SettingsStates(true, false), SettingsStates(false, true), SettingsStates(false, false), null)) {
      router.onComplete(task(SettingsResponse(SettingsResult(states))))
    }
    // A successful task with no response and a failed task both answer with the
    // locationServicesDisabled error, with no details.
    router.onComplete(task(null))
    router.onComplete(task(null, false))
    val error = listOf("locationServicesDisabled", LocationError.locationServicesDisabled.toDescription(), null)
    assertEquals(listOf(true, true, false, false, error, error), events)
    CallbackRouter(10, AutoCloseable { events.clear() }).onComplete(task(null))
    assertEquals(0, events.size)
  }

  @Test
  fun failuresAreReportedOrSentAsPositionError() {
    // The PendingRequest's reporter gets the message; the ErrorReporter gets the class name of an
    // exception that has no message.
    CallbackRouter(7, PendingRequest { events.add(it) }).onFailure(Exception("gone"))
    CallbackRouter(9, ErrorReporter { events.add(it) }).onFailure(IllegalStateException())
    CallbackRouter(0, positions).onFailure(Exception())
    assertEquals(listOf("gone", "java.lang.IllegalStateException", LocationError.errorWhileAcquiringPosition), events)
    assertEquals(1, ShadowLog.getLogsForTag("Geolocator").size)
  }

  // IME content

  private val view = ReceiveContentView(RuntimeEnvironment.getApplication())
  private val info = InputContentInfo(Uri.parse("content://a/1"), ClipDescription("pic", arrayOf("image/png")), Uri.parse("https://b/1"))
  private val infoKey = "androidx.core.view.extra.INPUT_CONTENT_INFO"

  @Test
  fun imeContentReachesViewListener() {
    // events.add returns true, so takeIf yields null: the listener records the payload and takes
    // all of it.
    view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> payload.takeIf { !events.add(payload) } }
    val connection = view.onCreateInputConnection(EditorInfo())!!
    val opts = Bundle()
    assertTrue(connection.commitContent(info, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, opts))
    val payload = events[0] as ContentInfo
    val clip = payload.clip
    // The payload carries the content URI, the label, SOURCE_INPUT_METHOD, the link URI, and the
    // committed info in its extras.
    assertEquals(listOf(info.contentUri, "pic", ContentInfo.SOURCE_INPUT_METHOD),
      listOf(clip.getItemAt(0).uri, clip.description.label, payload.source))
    assertEquals(info.linkUri, payload.linkUri)
    assertSame(info, payload.extras!!.getParcelable<InputContentInfo>(infoKey))
    assertTrue(opts.isEmpty)
    // A listener that hands back the whole payload takes nothing, so the commit returns false.
    view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> payload }
    assertFalse(connection.commitContent(info, 0, null))
  }

  @Test
  fun belowApi31CompatListenerTakesContent() {
    // The connection is made before the level is lowered, so the route is chosen when content is
    // committed.
    val connection = view.onCreateInputConnection(EditorInfo())!!
    view.receiveContentListenerCompat = OnReceiveContentListenerCompat { _, payload -> payload.takeIf { !events.add(payload) } }
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      assertTrue(connection.commitContent(info, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null))
    } finally {
      // The level is set back in finally, so a failing assert cannot leave it lowered for other
      // tests.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    // Below 31 the payload is a ContentInfoCompat with the same URI, source, link and extras.
    val payload = events.single() as ContentInfoCompat
    assertEquals(listOf(info.contentUri, ContentInfo.SOURCE_INPUT_METHOD, info.linkUri),
      listOf(payload.clip.getItemAt(0).uri, payload.source, payload.linkUri))
    assertSame(info, payload.extras!!.getParcelable<InputContentInfo>(infoKey))
  }
}
