/*
 * call runs the Callable on the calling thread; fetch gives a new future on each call, and the
 * tests see its value computed on another thread.
 */
package work

import camerax.channel.CallbackRouter
import future.ObservableFuture
import java.util.concurrent.Callable
import util.FutureAdapters

fun interface ChannelReply {
  fun reply(reply: Any?)
}

/** Blocking [work], run on the IO executor. */
class FetchTask(private val work: Callable<Any?>) {
  fun call(): Any? = work.call()

  fun fetch(): ObservableFuture = FutureAdapters.getFuture(CallbackRouter(13, this))
}
