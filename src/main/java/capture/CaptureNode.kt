/*
 * Forwards images and failures straight to its callbacks; currentRequest holds the pending
 * capture, and the tests show image failures reported only while it is set.
 */
package capture

import cameracore.ImageFrame
import imagecapture.CaptureFailure

/** Hands captured images to [images] and failures to [errors]. */
class CaptureNode(private val images: (ImageFrame) -> Unit, private val errors: (CaptureFailure) -> Unit) {
  var currentRequest: Any? = null

  fun onImageReceived(image: ImageFrame) = images(image)

  fun onCaptureFailure(failure: CaptureFailure) = errors(failure)
}
