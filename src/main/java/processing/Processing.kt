/*
 * Two holders whose futures CallbackToFutureAdapter makes during construction, with their
 * completers stored before the constructor returns.
 */
package processing

import camerax.channel.CallbackRouter
import concurrent.FutureCompleter
import future.ObservableFuture
import util.FutureAdapters

class SettableFutureHolder {
  lateinit var completer: FutureCompleter
  val future: ObservableFuture = FutureAdapters.getFuture(CallbackRouter(19, this))
}

class SurfaceOutputHolder {
  lateinit var closeCompleter: FutureCompleter
  val closeFuture: ObservableFuture = FutureAdapters.getFuture(CallbackRouter(20, this))

  fun close() {
    // A repeated close keeps the first completion, since set then returns false.
    closeCompleter.set(null)
  }
}
