/*
 * Success replies to Dart are one-element lists; null becomes listOf(null).
 */
package results

object PigeonResultHelper {
  fun wrapResult(result: Any?): List<Any?> = listOf(result)
}
