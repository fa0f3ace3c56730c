/*
 * A pending capture's id, and a failure tying that id to its CaptureException.
 */
package imagecapture

import cameracore.CaptureException

class PendingCapture(val requestId: Int)

class CaptureFailure(val requestId: Int, val exception: CaptureException)
