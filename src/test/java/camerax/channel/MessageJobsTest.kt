package camerax.channel

import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Range
import android.util.Size
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import pigeon.CameraApiHolder
import pigeon.CameraControlCallback
import pigeon.PigeonInternalInstanceManager
import pigeon.PigeonProxyApiRegistrar
import pigeon.StrongReferenceRemoval
import plugin.KeyEventSink
import work.ChannelReply

@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
  private val manager = PigeonInternalInstanceManager()
  private val api = CameraApiHolder(PigeonProxyApiRegistrar(manager))
  private val replies = ArrayList<Any?>()

  private fun send(kind: Int, vararg args: Long) =
    CallbackRouter(kind, api).onMessage(args.toList(), ChannelReply { replies.add(it) })

  @Test
  fun registersDartCreatedInstances() {
    send(26, 1)
    send(27, 2, 1, 5)
    send(28, 3, 640, 480)
    send(0, 4)
    send(0, 5)
    assertEquals(List(5) { listOf(null) }, replies)
    assertSame(api, (manager.getInstance(1) as CameraControlCallback).api)
    assertEquals(Range(1, 5), manager.getInstance(2))
    assertEquals(Size(640, 480), manager.getInstance(3))
    assertSame(CaptureRequest.CONTROL_AE_LOCK, manager.getInstance(4))
    assertSame(CaptureRequest.CONTROL_AE_LOCK, manager.getInstance(5))
  }

  @Test
  fun rangeWithLowerAboveUpperRepliesOneError() {
    send(27, 2, 5, 1)
    val error = replies.single() as List<*>
    assertEquals("IllegalArgumentException", error[0])
    assertEquals(3, error.size)
    assertNull(manager.getInstance(2))
  }

  @Test
  fun strongReferenceRemovalLogsErrorsOnly() {
    val router = CallbackRouter(0, StrongReferenceRemoval(7))
    router.onReply(listOf(null))
    router.onReply(listOf<Any?>())
    assertEquals(0, ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size)
    router.onReply(listOf("code", "message", null))
    router.onReply("no list")
    val logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")
    assertEquals(listOf(Log.ERROR, Log.ERROR), logs.map { it.type })
    assertEquals(2, logs.count { it.msg.endsWith("identifier: 7") })
  }

  @Test
  fun keyEventReplyGivesHandledOnce() {
    val handled = ArrayList<Boolean>()
    val router = CallbackRouter(21, CallbackRouter(0, KeyEventSink { handled.add(it) }))
    router.onReply(JSONObject("{\"handled\":true}"))
    router.onReply(null)
    router.onReply(JSONObject())
    assertEquals(listOf(true, false, false), handled)
  }
}
