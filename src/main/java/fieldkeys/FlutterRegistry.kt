package fieldkeys

import io.flutter.plugin.common.MethodChannel

/** Field-key state that MainActivity's channel sets and its key dispatch reads. */
object FlutterRegistry {
    var fieldKeysEnabled: Boolean = false
    var fieldKeysChannel: MethodChannel? = null
}
