package results

object PigeonResultHelper {
  /** The success reply sent to Dart. */
  fun wrapResult(result: Any?): List<Any?> = listOf(result)
}
