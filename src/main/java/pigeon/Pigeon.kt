/*
 * Maps identifiers to objects created from Dart, reachable from CameraApiHolder through its
 * registrar; PigeonFlutterError carries the code, message and details of an error reply.
 */
package pigeon

/** Instances created on the Dart side, kept under their identifiers. */
class PigeonInternalInstanceManager {
  private val instances = HashMap<Long, Any>()

  /**
   * A repeated identifier replaces the earlier instance; unknown identifiers read as null.
   */
  fun addDartCreatedInstance(identifier: Long, instance: Any) {
    instances[identifier] = instance
  }

  fun getInstance(identifier: Long): Any? = instances[identifier]
}

class PigeonProxyApiRegistrar(val instanceManager: PigeonInternalInstanceManager)

class CameraApiHolder(val registrar: PigeonProxyApiRegistrar)

class CameraControlCallback(val api: CameraApiHolder)

class PigeonFlutterError(val code: String, override val message: String?, val details: Any?) : Throwable()

class StrongReferenceRemoval(val identifier: Long)
