// Stand-in for the Flutter engine's MethodChannel, which is not to be had here: its Result alone.
package io.flutter.plugin.common

class MethodChannel {
  /**
   * Unlike Flutter's MethodChannel.Result, this stub's Result has no notImplemented.
   */
  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
  }
}
