/*
 * Adapts the framework's ContentInfo.Builder, which exists from API 31, to ContentInfoBuilder, so
 * callers set the link URI and extras the same way on every level; build returns the framework
 * ContentInfo untyped.
 */
package compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import content.ContentInfoBuilder

typealias CloseableResource = AutoCloseable

/** Builds the framework's ContentInfo (API 31 and up). */
class ContentInfoApi31Builder(clip: ClipData, source: Int) : ContentInfoBuilder {
  private val builder = ContentInfo.Builder(clip, source)

  override fun setLinkUri(linkUri: Uri?) {
    builder.setLinkUri(linkUri)
  }

  override fun setExtras(extras: Bundle?) {
    builder.setExtras(extras)
  }

  override fun build(): Any = builder.build()
}
