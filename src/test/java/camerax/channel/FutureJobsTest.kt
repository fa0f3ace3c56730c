package camerax.channel

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import dev.fluttercommunity.workmanager.BackgroundWorker
import java.io.IOException
import java.util.concurrent.ExecutionException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plugin.ValueTransform
import processing.SettableFutureHolder
import processing.SurfaceOutputHolder
import work.FetchTask

@RunWith(RobolectricTestRunner::class)
class FutureJobsTest {
  @Test
  fun backgroundWorkCompletesWithValueSetOnS() {
    val worker = BackgroundWorker()
    val work = worker.startWork()
    assertFalse(work.isDone)
    worker.s!!.set("done")
    assertEquals("done", work.get())
  }

  @Test
  fun fetchRunsOnIoExecutor() {
    assertNotSame(Thread.currentThread(), FetchTask { Thread.currentThread() }.fetch().get())
    val error = IOException()
    assertSame(error, assertThrows(ExecutionException::class.java) { FetchTask { throw error }.fetch().get() }.cause)
  }

  @Test
  fun settableAndCloseFuturesCompleteWhenSet() {
    val settable = SettableFutureHolder()
    val output = SurfaceOutputHolder()
    assertFalse(settable.future.isDone || output.closeFuture.isDone)
    settable.completer.set(3)
    output.close()
    assertEquals(3, settable.future.get())
    assertTrue(output.closeFuture.isDone)
  }

  @Test
  fun asyncTransformGivesTransformsFuture() {
    val transformed = SettableFuture.create<Any?>()
    val input = Futures.immediateFuture<Any?>(2)
    val result = Futures.transformAsync(input, CallbackRouter(0, ValueTransform { if (it == 2) transformed else null }), Runnable::run)
    assertFalse(result.isDone)
    transformed.set("x")
    assertEquals("x", result.get())
  }
}
