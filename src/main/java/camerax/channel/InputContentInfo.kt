/*
 * Wraps the framework's InputContentInfo for content an IME commits: InputContentInfoImpl forwards
 * the URIs, description and permission request, unwrap returns the framework object, and
 * InputContentInfoWrapper holds the implementation untyped.
 */
package camerax.channel

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

/** Content committed by an IME, as handed to [CallbackRouter.onCommitContent]. */
class InputContentInfoWrapper(@JvmField val impl: Any)

class InputContentInfoImpl(private val info: InputContentInfo) {
  fun requestPermission() = info.requestPermission()

  fun unwrap(): Any = info

  fun description(): ClipDescription = info.description

  fun contentUri(): Uri = info.contentUri

  fun linkUri(): Uri? = info.linkUri
}
