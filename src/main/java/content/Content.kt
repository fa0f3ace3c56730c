/*
 * Gives one content-receiving path for every API level. ContentInfoBuilder is filled the same way
 * whether it yields the framework ContentInfo or, below 31, a ContentInfoCompat, and
 * ViewContentHelper hands the payload to the view by the route that matches the running level, so
 * the payload's type must match that level.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import widget.ReceiveContentView

interface ContentInfoBuilder {
  fun setLinkUri(linkUri: Uri?)

  fun setExtras(extras: Bundle?)

  fun build(): Any
}

/** The payload below API 31, carrying what the framework's ContentInfo carries from API 31 on. */
class ContentInfoCompat(val clip: ClipData, val source: Int, val linkUri: Uri?, val extras: Bundle?)

/** Below API 31, the listener a view holds for received content; returns what it did not take. */
fun interface OnReceiveContentListenerCompat {
  fun onReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat?
}

class ContentInfoCompatBuilder : ContentInfoBuilder {
  /**
   * Must be set before build, or build throws UninitializedPropertyAccessException.
   */
  lateinit var clip: ClipData
  var source = 0
  private var linkUri: Uri? = null
  private var extras: Bundle? = null

  override fun setLinkUri(linkUri: Uri?) {
    this.linkUri = linkUri
  }

  override fun setExtras(extras: Bundle?) {
    this.extras = extras
  }

  override fun build(): Any = ContentInfoCompat(clip, source, linkUri, extras)
}

object ViewContentHelper {
  /** Returns what the view did not take, or null when it took all. */
  fun performReceiveContent(view: ReceiveContentView, payload: Any): Any? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From API 31 the payload must be a framework ContentInfo, or this cast throws
      // ClassCastException.
      view.performReceiveContent(payload as ContentInfo)
    } else {
      // With no compat listener the whole payload comes back untaken.
      val listener = view.receiveContentListenerCompat ?: return payload
      listener.onReceiveContent(view, payload as ContentInfoCompat)
    }
}
