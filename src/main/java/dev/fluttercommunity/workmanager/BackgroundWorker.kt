package dev.fluttercommunity.workmanager

import camerax.channel.CallbackRouter
import concurrent.FutureCompleter
import future.ObservableFuture
import util.FutureAdapters

/** Background work, done when [s] is completed. */
class BackgroundWorker {
  var s: FutureCompleter? = null

  fun startWork(): ObservableFuture = FutureAdapters.getFuture(CallbackRouter(3, this))
}
