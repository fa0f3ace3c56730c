/*
 * Makes an EditText whose input connection sends IME-committed content through a CallbackRouter
 * built for this view; receiveContentListenerCompat serves the levels below 31.
 */
package widget

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import camerax.channel.CallbackRouter
import camerax.channel.InputContentInfoImpl
import camerax.channel.InputContentInfoWrapper
import content.OnReceiveContentListenerCompat

/** A text field whose input connection hands content committed by an IME to [CallbackRouter]. */
class ReceiveContentView(context: Context) : EditText(context) {
  var receiveContentListenerCompat: OnReceiveContentListenerCompat? = null

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val connection = super.onCreateInputConnection(outAttrs) ?: return null
    val router = CallbackRouter(0, this)
    // With mutable false, setTarget throws, so the wrapper stays bound to this connection; every
    // call except commitContent passes through.
    return object : InputConnectionWrapper(connection, false) {
      // The tests show true when the view took the content.
      override fun commitContent(info: InputContentInfo, flags: Int, opts: Bundle?): Boolean =
        router.onCommitContent(InputContentInfoWrapper(InputContentInfoImpl(info)), flags, opts)
    }
  }
}
