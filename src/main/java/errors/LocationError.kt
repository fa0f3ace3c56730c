/*
 * Constant names go to Dart as error codes, so renaming one changes its code; toDescription gives
 * each one's message.
 */
package errors

/** Location errors; the name is the code sent to Dart. */
enum class LocationError {
  locationServicesDisabled,
  errorWhileAcquiringPosition;

  fun toDescription(): String =
    when (this) {
      locationServicesDisabled -> "Location services are disabled."
      errorWhileAcquiringPosition -> "An error occurred while acquiring the position."
    }
}
