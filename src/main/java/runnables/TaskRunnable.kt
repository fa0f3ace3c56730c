/*
 * One Runnable class whose kind picks the work: completing a completer, finishing one camera's
 * release, or running a FetchTask into its completer.
 */
package runnables

import cameraimpl.CameraRepositoryState
import concurrent.FutureCompleter
import work.FetchTask

/** Shared runnable: [kind] selects what runs on [target] and [arg]. */
class TaskRunnable(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val arg: Any?) : Runnable {
  override fun run() {
    when (kind) {
      2 -> (arg as FutureCompleter).set(null)
      23 -> {
        val repository = target as CameraRepositoryState
        // Under the lock, only the release that empties the set completes the shutdown future and
        // then clears both fields; the !! expects a completer while releases are outstanding.
        synchronized(repository.lock) {
          repository.releasingCameras.remove(arg)
          if (repository.releasingCameras.isEmpty()) {
            repository.deinitCompleter!!.set(null)
            repository.deinitCompleter = null
            repository.deinitFuture = null
          }
        }
      }
      else -> {
        val completer = arg as FutureCompleter
        // Only an Exception fails the future; an Error escapes run and leaves the completer unset.
        try {
          completer.set((target as FetchTask).call())
        } catch (e: Exception) {
          completer.setException(e)
        }
      }
    }
  }
}
