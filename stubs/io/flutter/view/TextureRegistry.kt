// Stand-in for the Flutter engine's TextureRegistry, which is not to be had here: the members the project
// calls, and one plain producer.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
  interface SurfaceProducer {
    val surface: Surface

    fun setCallback(callback: Callback)

    fun setSize(width: Int, height: Int)

    /**
     * Empty in this stub; Flutter's Callback has methods for surface availability and cleanup.
     */
    interface Callback
  }
}

/** A producer whose surface draws into a SurfaceTexture sized by [setSize]. */
class SurfaceTextureProducer : TextureRegistry.SurfaceProducer {
  private val texture = SurfaceTexture(0)
  override val surface = Surface(texture)
  @JvmField var callback: TextureRegistry.SurfaceProducer.Callback? = null
  var width = 0
  var height = 0

  override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback) {
    this.callback = callback
  }

  override fun setSize(width: Int, height: Int) {
    this.width = width
    this.height = height
    texture.setDefaultBufferSize(width, height)
  }
}
