/*
 * startWork makes a new pending future on each call; setting the completer stored during that call
 * finishes the future with the given value.
 */
package dev.fluttercommunity.workmanager

import camerax.channel.CallbackRouter
import concurrent.FutureCompleter
import future.ObservableFuture
import util.FutureAdapters

/** Background work, done when [completer] is completed. */
class BackgroundWorker {
  var completer: FutureCompleter? = null

  fun startWork(): ObservableFuture = FutureAdapters.getFuture(CallbackRouter(3, this))
}
