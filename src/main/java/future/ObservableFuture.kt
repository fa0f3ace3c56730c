/*
 * Guava's ListenableFuture of Any?, the future type passed across the project.
 */
package future

import com.google.common.util.concurrent.ListenableFuture

typealias ObservableFuture = ListenableFuture<Any?>
