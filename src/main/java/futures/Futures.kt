/*
 * Aliases Guava's AsyncFunction over Any?, and keeps one shared future already completed with
 * null.
 */
package futures

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import future.ObservableFuture

typealias AsyncTransform = AsyncFunction<Any?, Any?>

object ImmediateFuture {
  val NULL_FUTURE: ObservableFuture = Futures.immediateFuture(null)
}
