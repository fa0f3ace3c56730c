/*
 * Task listener shapes: a success value, a failure exception, or the finished PendingTask to
 * query.
 */
package tasks

fun interface SuccessListener {
  fun onSuccess(result: Any?)
}

fun interface FailureListener {
  fun onFailure(exception: Exception)
}

fun interface CompletionListener {
  fun onComplete(task: PendingTask)
}

interface PendingTask {
  fun isSuccessful(): Boolean

  fun getResult(): Any?
}
