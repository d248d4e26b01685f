package hydraulic.config

import java.lang.reflect.InvocationTargetException

/**
 * Builds [cls] through its public one-argument constructor that accepts [arg], or gives null where it has none (an
 * inner class's constructor also takes its outer instance). What the constructor throws comes out unwrapped.
 */
internal fun newWithSingleArgConstructorOrNull(cls: Class<*>, arg: Any): Any? {
    val constructor = cls.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(arg) }
        ?: return null
    return try {
        constructor.newInstance(arg)
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}
