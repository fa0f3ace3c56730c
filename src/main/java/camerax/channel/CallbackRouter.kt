/*
 * Routes many kinds of framework callbacks through one class. Each callback method switches on the
 * integer `kind`, casts `target` to the type that branch expects and forwards the event to it. The
 * events are Flutter surface requests, Pigeon channel messages that register Dart-created
 * instances, image-reader events, future completers, task results and IME content commits. `kind`
 * and `target` never change after construction, so a router must only be given to the interface
 * whose branch matches its kind, or a cast fails at runtime. The camera shutdown branch (kind 1)
 * itself builds a kind-12 router to create the repository's deinit future.
 */
package camerax.channel

import android.content.ClipData
import android.hardware.camera2.CaptureRequest
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.ContentInfo
import android.view.Surface
import android.view.inputmethod.InputConnection

import cameracore.CameraShutdownHolder
import cameracore.CaptureException
import cameracore.ImageAnalysisHolder
import cameracore.ImageFrame
import cameracore.SurfaceRequestHandle
import cameracore.SurfaceRequestListener

import cameraimpl.CameraRepositoryState
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageReaderHandle

import capture.CaptureNode

import compat.CloseableResource
import compat.ContentInfoApi31Builder

import concurrent.FutureCompleter
import concurrent.FutureResolver

import content.ContentInfoBuilder
import content.ContentInfoCompatBuilder
import content.ViewContentHelper

import dev.fluttercommunity.workmanager.BackgroundWorker

import errors.LocationError

import future.ObservableFuture

import futures.AsyncTransform
import futures.ImmediateFuture

import geolocation.PositionListener

import imagecapture.CaptureFailure
import imagecapture.PendingCapture

import io.flutter.view.TextureRegistry

import location.LocationUpdateHandler

import messages.MessageCallback
import messages.MessageHandler

import org.json.JSONException
import org.json.JSONObject

import pigeon.CameraApiHolder
import pigeon.CameraControlCallback
import pigeon.PigeonFlutterError
import pigeon.StrongReferenceRemoval

import plugin.ErrorReporter
import plugin.KeyEventSink
import plugin.LocationStatusHolder
import plugin.PendingRequest
import plugin.SurfaceProducerCallback
import plugin.SurfaceReleaser
import plugin.ValueConsumer
import plugin.ValueTransform

import processing.SettableFutureHolder
import processing.SurfaceOutputHolder

import results.PigeonResultHelper

import runnables.TaskRunnable

import settings.SettingsResponse

import tasks.CompletionListener
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener

import util.ExecutorProvider
import util.FailureResults
import util.FutureAdapters
import util.PigeonErrors

import widget.ReceiveContentView

import work.ChannelReply
import work.FetchTask

/**
 * Shared callback implementation: [kind] selects which behaviour runs and [target] holds the
 * object the callback works on.
 */
class CallbackRouter(@JvmField val kind: Int, @JvmField val target: Any?) :
  FutureResolver,
  ImageAvailableListener,
  SurfaceRequestListener,
  SuccessListener,
  FailureListener,
  CompletionListener,
  MessageCallback,
  AsyncTransform,
  MessageHandler {

  /**
   * The request argument is dropped; the router keeps only the producer, with kind 5, for use by
   * onSurfaceRequested.
   */
  constructor(request: PendingRequest, producer: TextureRegistry.SurfaceProducer) : this(5, producer)

  /** Backs the requested surface with the Flutter surface producer. */
  override fun onSurfaceRequested(request: SurfaceRequestHandle) {
    // onSurfaceRequested casts target to a SurfaceProducer whatever the kind, so it only works for
    // routers built around a producer.
    val callback = SurfaceProducerCallback(request, 0)
    val producer = target as TextureRegistry.SurfaceProducer
    producer.setCallback(callback)
    val resolution = request.resolution
    // The producer is sized from the request before its surface is read; for example, a 1280x720
    // request sizes the producer to 1280 by 720.
    producer.setSize(resolution.width, resolution.height)
    val surface: Surface = producer.surface
    // The releaser runs on the shared IO executor and is handed the same surface object that was
    // provided.
    request.provideSurface(surface, ExecutorProvider.ioExecutor(), SurfaceReleaser(0, surface))
  }

  /**
   * The transform's result is cast to ObservableFuture, so the wrapped ValueTransform must return
   * one or this throws ClassCastException.
   */
  override fun apply(input: Any?): ObservableFuture {
    return (target as ValueTransform).transform(input) as ObservableFuture
  }

  /** Registers a Dart-created instance under the identifier sent from Dart. */
  override fun onMessage(message: Any?, reply: ChannelReply) {
    // Every branch reads the instance identifier from args[0] as a Long. Only exceptions thrown
    // during registration are turned into an error reply; the argument casts run before the try.
    when (kind) {
      26 -> {
        val api = target as CameraApiHolder
        val args = message as List<Any?>
        val identifierArg = args[0] as Long
        val wrapped: List<Any?> =
          try {
            api.registrar.instanceManager.addDartCreatedInstance(identifierArg, CameraControlCallback(api))
            PigeonResultHelper.wrapResult(null)
          } catch (exception: Throwable) {
            PigeonErrors.wrapError(exception)
          }
        reply.reply(wrapped)
      }
      27 -> {
        val api = target as CameraApiHolder
        val args = message as List<Any?>
        val identifierArg = args[0] as Long
        val lowerArg = args[1] as Long
        val upperArg = args[2] as Long
        val wrapped: List<Any?> =
          try {
            // toInt keeps the low 32 bits of each Long; for example, arguments 15 and 30 register
            // Range [15, 30]. A lower bound above the upper makes Range throw, which is caught and
            // returned as an error reply.
            api.registrar.instanceManager.addDartCreatedInstance(
              identifierArg, Range(lowerArg.toInt(), upperArg.toInt()))
            PigeonResultHelper.wrapResult(null)
          } catch (exception: Throwable) {
            PigeonErrors.wrapError(exception)
          }
        reply.reply(wrapped)
      }
      28 -> {
        val api = target as CameraApiHolder
        val args = message as List<Any?>
        val identifierArg = args[0] as Long
        val widthArg = args[1] as Long
        val heightArg = args[2] as Long
        val wrapped: List<Any?> =
          try {
            // Width and height arrive as Longs and are narrowed to Int; for example, 640 and 480
            // register a 640x480 Size.
            api.registrar.instanceManager.addDartCreatedInstance(
              identifierArg, Size(widthArg.toInt(), heightArg.toInt()))
            PigeonResultHelper.wrapResult(null)
          } catch (exception: Throwable) {
            PigeonErrors.wrapError(exception)
          }
        reply.reply(wrapped)
      }
      else -> {
        val api = target as CameraApiHolder
        val args = message as List<Any?>
        val identifierArg = args[0] as Long
        val wrapped: List<Any?> =
          try {
            // The registered instance is the CaptureRequest key constant itself, not a value for
            // that key.
            api.registrar.instanceManager.addDartCreatedInstance(identifierArg, CaptureRequest.CONTROL_AE_LOCK)
            PigeonResultHelper.wrapResult(null)
          } catch (exception: Throwable) {
            PigeonErrors.wrapError(exception)
          }
        reply.reply(wrapped)
      }
    }
  }

  override fun onSuccess(result: Any?) {
    when (kind) {
      6 -> (target as ValueConsumer).accept(result)
      8 -> (target as ValueTransform).transform(result)
      15 -> {
        val handler = target as LocationUpdateHandler
        // A successful result only triggers a restart of updates using the handler's stored
        // location request; the result itself is ignored.
        handler.startUpdates(handler.locationRequest)
      }
      else -> (target as PositionListener).onPositionChanged(result as Location)
    }
  }

  override fun onImageAvailable(imageReader: ImageReaderHandle) {
    when (kind) {
      2 -> {
        val holder = target as ImageAnalysisHolder
        // The pending count is raised under the holder's lock before the holder handles the image,
        // so the count already includes this image while it is being processed.
        synchronized(holder.lock) {
          holder.pendingCount++
        }
        holder.onImageAvailable(imageReader)
      }
      else -> {
        val node = target as CaptureNode
        try {
          // acquireLatestImage may return null when no image is queued. A failure is reported only
          // if a capture request is current; otherwise nothing happens.
          val image: ImageFrame? = imageReader.acquireLatestImage()
          if (image != null) {
            node.onImageReceived(image)
          } else {
            val request = node.currentRequest as PendingCapture?
            if (request != null) {
              val exception = CaptureException("Failed to acquire latest image", null)
              node.onCaptureFailure(CaptureFailure(request.requestId, exception))
            }
          }
        } catch (e: IllegalStateException) {
          // An IllegalStateException from the reader is reported the same way as a missing image,
          // but with the exception attached as the cause.
          val request = node.currentRequest as PendingCapture?
          if (request != null) {
            val exception = CaptureException("Failed to acquire latest image", e)
            node.onCaptureFailure(CaptureFailure(request.requestId, exception))
          }
        }
      }
    }
  }

  override fun onReply(reply: Any?) {
    when (kind) {
      21 -> {
        // handled stays false when the reply is null or the JSON cannot be read, so the key event
        // is then treated as unhandled.
        var handled = false
        if (reply != null) {
          try {
            handled = (reply as JSONObject).getBoolean("handled")
          } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
          }
        }
        ((target as CallbackRouter).target as KeyEventSink).onKeyEventHandled(handled)
      }
      else -> {
        val identifier = (target as StrongReferenceRemoval).identifier
        // A list with one element or none counts as success and nothing is done. A non-list reply,
        // including null, is treated as a channel connection failure.
        if (reply is List<*>) {
          // A reply with more than one element carries an error (code, message, details).
          if (reply.size > 1) {
            val code = reply[0] as String
            val message = reply[1] as String
            // An error reply is expected to hold exactly code, message and details, so reply[2] is
            // read whenever the size exceeds one.
            val details = reply[2] as String?
            FailureResults.failure(PigeonFlutterError(code, message, details))
            Log.e(
              "PigeonProxyApiRegistrar",
              "Failed to remove Dart strong reference with identifier: $identifier")
          }
        } else {
          FailureResults.failure(
            PigeonFlutterError(
              "channel-error",
              "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
              ""))
          Log.e(
            "PigeonProxyApiRegistrar",
            "Failed to remove Dart strong reference with identifier: $identifier")
        }
      }
    }
  }

  /** Hands content committed by an IME to the view's receive-content handling. */
  fun onCommitContent(inputContentInfo: InputContentInfoWrapper, flags: Int, opts: Bundle?): Boolean {
    val sdkInt = Build.VERSION.SDK_INT
    var extras = opts
    // On API 25 and later, a read-URI grant flag makes the permission request run first; if it
    // throws, the content is refused and false is returned.
    if (sdkInt >= Build.VERSION_CODES.N_MR1 &&
      (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
      try {
        (inputContentInfo.impl as InputContentInfoImpl).requestPermission()
      } catch (e: Exception) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
        return false
      }
      val info = inputContentInfo.impl.unwrap() as Parcelable
      // The extras are copied into a new Bundle, so the caller's opts bundle is never modified
      // when the content info is added.
      extras = if (extras == null) Bundle() else Bundle(extras)
      extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
    }
    val impl = inputContentInfo.impl as InputContentInfoImpl
    val clip = ClipData(impl.description(), ClipData.Item(impl.contentUri()))
    val builder: ContentInfoBuilder
    // API 31 and later use the platform ContentInfo builder; earlier versions set clip and source
    // directly on the compat builder.
    if (sdkInt >= Build.VERSION_CODES.S) {
      builder = ContentInfoApi31Builder(clip, ContentInfo.SOURCE_INPUT_METHOD)
    } else {
      val compatBuilder = ContentInfoCompatBuilder()
      builder = compatBuilder
      compatBuilder.clip = clip
      compatBuilder.source = ContentInfo.SOURCE_INPUT_METHOD
    }
    builder.setLinkUri(impl.linkUri())
    builder.setExtras(extras)
    val payload = builder.build()
    // Returns true only when performReceiveContent returns null for the payload.
    return ViewContentHelper.performReceiveContent(target as ReceiveContentView, payload) == null
  }

  override fun attachCompleter(completer: FutureCompleter): Any? {
    // Each branch stores or uses the completer and returns a descriptive string, except kind 3,
    // which returns null.
    return when (kind) {
      1 -> {
        val holder = target as CameraShutdownHolder
        holder.cameraFactory.prepareShutdown()
        val repository = holder.cameraRepository
        val deinitFuture: ObservableFuture =
          synchronized(repository.lock) {
            if (repository.cameras.isEmpty()) {
              // With no cameras open, a deinit already in progress is reused; otherwise an
              // already-completed null future is used.
              repository.deinitFuture ?: ImmediateFuture.NULL_FUTURE
            } else {
              var future = repository.deinitFuture
              if (future == null) {
                // The deinit future is created once, so repeated shutdowns share it. Its kind-12
                // router stores the completer in repository.deinitCompleter.
                future = FutureAdapters.getFuture(CallbackRouter(12, repository))
                repository.deinitFuture = future
              }
              // Cameras are added to releasingCameras before release listeners are attached,
              // because on the direct executor a listener may run immediately and expects to find
              // its camera there.
              repository.releasingCameras.addAll(repository.cameras.values)
              for (camera in repository.cameras.values) {
                camera.release().addListener(TaskRunnable(23, repository, camera), ExecutorProvider.directExecutor())
              }
              repository.cameras.clear()
              future
            }
          }
        // The shutdown completer is finished by a task on the holder's executor, which runs only
        // after the deinit future completes.
        deinitFuture.addListener(TaskRunnable(2, holder, completer), holder.executor)
        "CameraX shutdownInternal"
      }
      3 -> {
        (target as BackgroundWorker).completer = completer
        null
      }
      12 -> {
        val repository = target as CameraRepositoryState
        synchronized(repository.lock) {
          repository.deinitCompleter = completer
        }
        "CameraRepository-deinit"
      }
      13 -> {
        val task = target as FetchTask
        // The fetch runs on the shared IO executor. The label adds the uptime in milliseconds, for
        // example "<task> [fetch@12345]".
        ExecutorProvider.ioExecutor().execute(TaskRunnable(26, task, completer))
        "$task [fetch@${SystemClock.uptimeMillis()}]"
      }
      19 -> {
        val holder = target as SettableFutureHolder
        holder.completer = completer
        "SettableFuture hashCode: ${holder.hashCode()}"
      }
      else -> {
        (target as SurfaceOutputHolder).closeCompleter = completer
        "SurfaceOutputImpl close future complete"
      }
    }
  }

  override fun onComplete(task: PendingTask) {
    when (kind) {
      // The resource is closed whether the task succeeded or failed.
      10 -> (target as CloseableResource).close()
      else -> {
        val status = target as LocationStatusHolder
        if (!task.isSuccessful()) {
          val error = LocationError.locationServicesDisabled
          status.result.error(error.toString(), error.toDescription(), null)
          return
        }
        val response = task.getResult() as SettingsResponse?
        if (response != null) {
          val states = response.settingsResult.states
          // Missing states count as unusable. For example, GPS off and network on reports true;
          // null states report false.
          val gpsUsable = states != null && states.gpsUsable
          val networkUsable = states != null && states.networkUsable
          status.result.success(gpsUsable || networkUsable)
        } else {
          val error = LocationError.locationServicesDisabled
          status.result.error(error.toString(), error.toDescription(), null)
        }
      }
    }
  }

  override fun onFailure(exception: Exception) {
    when (kind) {
      7 -> {
        val reporter = (target as PendingRequest).reporter
        // When the exception has no localized message, its toString() is reported instead.
        reporter.reportError(exception.localizedMessage ?: exception.toString())
      }
      9 -> (target as ErrorReporter).reportError(exception.localizedMessage ?: exception.toString())
      else -> {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        (target as PositionListener).onPositionError(LocationError.errorWhileAcquiringPosition)
      }
    }
  }
}
