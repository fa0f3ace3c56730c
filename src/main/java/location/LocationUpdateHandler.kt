/*
 * Registers a GPS listener with the LocationManager that forwards each location to a
 * PositionListener.
 */
package location

import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationRequest
import geolocation.PositionListener
import util.ExecutorProvider

/** Asks the framework's [LocationManager] for GPS updates and hands each location to [listener]. */
class LocationUpdateHandler(
  private val locationManager: LocationManager,
  val locationRequest: LocationRequest,
  private val listener: PositionListener
) {
  fun startUpdates(request: LocationRequest) {
    // This overload needs API 31 and location permission; the direct executor calls the listener
    // on the delivering thread, and each call registers one more listener.
    locationManager.requestLocationUpdates(
      LocationManager.GPS_PROVIDER,
      request,
      ExecutorProvider.directExecutor(),
      LocationListener { listener.onPositionChanged(it) })
  }
}
