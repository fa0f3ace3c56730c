/*
 * Shared helpers: futures from CallbackToFutureAdapter, executors, a Result failure, and the error
 * reply sent to Dart.
 */
package util

import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.MoreExecutors
import concurrent.FutureResolver
import future.ObservableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import pigeon.PigeonFlutterError

object FutureAdapters {
  /**
   * Runs the resolver before returning, so any completer it stores is ready at once.
   */
  fun getFuture(resolver: FutureResolver): ObservableFuture = CallbackToFutureAdapter.getFuture(resolver)
}

object ExecutorProvider {
  /**
   * A cached pool, which makes threads on demand and reuses idle ones.
   */
  private val io: Executor = Executors.newCachedThreadPool()

  fun directExecutor(): Executor = MoreExecutors.directExecutor()

  /** One shared pool for blocking work. */
  fun ioExecutor(): Executor = io
}

object FailureResults {
  fun failure(throwable: Throwable): Result<Any?> = Result.failure(throwable)
}

object PigeonErrors {
  /** The error reply sent to Dart: code, message and details. */
  fun wrapError(exception: Throwable): List<Any?> =
    if (exception is PigeonFlutterError) {
      listOf(exception.code, exception.message, exception.details)
    } else {
      // For example, IllegalStateException("x") gives IllegalStateException, then
      // java.lang.IllegalStateException: x, then Cause: null, Stacktrace: and the trace.
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception))
    }
}
