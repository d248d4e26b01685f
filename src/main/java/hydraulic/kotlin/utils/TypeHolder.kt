package hydraulic.kotlin.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Captures the full generic type of T: subclass it anonymously, `object : TypeHolder<T, Type>() {}.type`, and the
 * type argument is read back from that subclass's generic superclass.
 */
abstract class TypeHolder<T, R : Type> {
    @Suppress("UNCHECKED_CAST")
    val type: R = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as R
}
