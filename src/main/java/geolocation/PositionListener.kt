/*
 * Callback for position updates: each new Location, or a LocationError on failure.
 */
package geolocation

import android.location.Location
import errors.LocationError

interface PositionListener {
  fun onPositionChanged(location: Location)

  fun onPositionError(error: LocationError)
}
