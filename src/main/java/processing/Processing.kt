package processing

import camerax.channel.CallbackRouter
import concurrent.FutureCompleter
import future.ObservableFuture
import util.FutureAdapters

/** A future completed through [completer]. */
class SettableFutureHolder {
  lateinit var completer: FutureCompleter
  val future: ObservableFuture = FutureAdapters.getFuture(CallbackRouter(19, this))
}

/** [closeFuture] completes on [close]. */
class SurfaceOutputHolder {
  lateinit var closeCompleter: FutureCompleter
  val closeFuture: ObservableFuture = FutureAdapters.getFuture(CallbackRouter(20, this))

  fun close() {
    closeCompleter.set(null)
  }
}
