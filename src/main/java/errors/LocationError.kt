package errors

/** Location errors; the name is the code sent to Dart. */
enum class LocationError {
  locationServicesDisabled,
  errorWhileAcquiringPosition;

  fun toDescription(): String =
    when (this) {
      locationServicesDisabled -> "The location service on the device is disabled."
      errorWhileAcquiringPosition -> "An unexpected error occurred while trying to acquire the device's position."
    }
}
