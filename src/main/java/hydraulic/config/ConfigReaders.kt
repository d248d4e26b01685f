/*
 * Reads typed values out of a Typesafe Config tree and offers property delegates that bind a
 * class's properties to config keys. Every reader funnels into Config.read, which dispatches on
 * the reflected Java Type. Scalars map to the library getters, List, Set and Map go through
 * readAsList or recurse into read, enums go through a case-insensitive lookup, and any other class
 * is built from its config object by a pluggable reader. The delegate factories derive the key
 * from the property name and read when the delegate is provided unless told to defer. They rewrap
 * check or conversion failures as ConfigException.BadValue carrying the value's origin. Path
 * readers resolve relative strings against the directory of the config file that set them.
 */
@file:JvmName("ConfigReaders")

package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigMemorySize
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import com.typesafe.config.ConfigValueType

import hydraulic.kotlin.utils.TypeHolder
import hydraulic.kotlin.utils.text.braceExpandToSequence
import hydraulic.kotlin.utils.text.toKebabCase
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.time.Period
import java.time.temporal.TemporalAmount
import java.util.LinkedHashSet

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty

// Reading
inline fun <reified T> Config.read(path: String): T? = read<T>(path, object : TypeHolder<T, Type>() {}.type)

/**
 * Type matching is by exact equality, so Int must arrive as java.lang.Integer. A subclass or
 * interface not listed falls through to the object reader.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Config.read(keyPath: String, type: Type, reader: (ConfigObject, Class<*>) -> Any? = defaultConfigObjectReader): T? {
    // The library's hasPath is also false for a key set to null, so an explicit null reads as
    // absent.
    if (!hasPath(keyPath)) return null
    return (try {
        when (type) {
            Int::class.javaObjectType -> getInt(keyPath)
            Long::class.javaObjectType -> getLong(keyPath)
            Double::class.javaObjectType -> getDouble(keyPath)
            // The string is dedented and then trimmed, so "  foo\n" becomes "foo". A value that is
            // empty after trimming is rejected.
            String::class.java -> getString(keyPath).trimIndent().trim().also {
                UserError.verify(it.isNotBlank(), "Key $keyPath cannot be blank.")
            }
            Boolean::class.javaObjectType -> getBoolean(keyPath)
            Duration::class.java -> getDuration(keyPath)
            Period::class.java -> getPeriod(keyPath)
            TemporalAmount::class.java -> getTemporal(keyPath)
            Path::class.java -> getFilePath(keyPath)
            URI::class.java -> UserInput.url(getString(keyPath))
            ConfigMemorySize::class.java -> getMemorySize(keyPath)
            Config::class.java -> getConfig(keyPath)
            ConfigObject::class.java -> getObject(keyPath)
            ConfigValue::class.java -> getValue(keyPath)

            is ParameterizedType -> when (type.rawType) {
                List::class.java -> readAsList(type, this, keyPath, reader)
                // LinkedHashSet keeps first-seen order and drops duplicates from the list.
                Set::class.java -> LinkedHashSet(readAsList(type, this, keyPath, reader))
                Map::class.java -> {
                    val (keyType, mapValueType) = type.actualTypeArguments
                    mapValueType as WildcardType
                    val valueType = mapValueType.upperBounds.single()
                    require(keyType == String::class.java) { "Only Map<String, T> is supported, found: ${type.typeName} " }
                    // Each key is quoted in the path so a key containing dots stays one segment.
                    // Entries whose value reads as null are left out of the map.
                    getObject(keyPath).entries.mapNotNull { (key, _) ->
                        read<Any?>("$keyPath.\"$key\"", valueType)?.let {
                            key to it
                        }
                    }.toMap()
                }
                else -> throw IllegalArgumentException("Non-convertible parametric type ${type.typeName}")
            }
            // The IllegalArgumentExceptions thrown inside this try, including this one, reach the
            // catch below and leave as BadValue.
            ConfigList::class.java -> throw IllegalArgumentException("Write List<Config> not ConfigList")

            else -> if (type !is Class<*>) {
                throw IllegalArgumentException("Non-convertible type ${type.typeName}")
            } else {
                if (type.isEnum) {
                    readEnum(this, keyPath, type)
                } else {
                    getObject(keyPath).let {
                    reader(it, type) ?: throw IllegalArgumentException("Could not read object as type ${type.typeName} - check it has a single-arg constructor (i.e. isn't an inner class).")
                    }
                }
            }
        }
    } catch (e: ConfigException) {
        // Config errors already carry their own origin and are rethrown unchanged.
        throw e
    } catch (e: Exception) {
        // getValue cannot fail here, because hasPath was true on entry.
        throw ConfigException.BadValue(getValue(keyPath).origin(), keyPath, e.message ?: "$keyPath failed validation (${e.javaClass.simpleName})", e)
    }) as T?
}

// Required
inline fun <reified CONFIG_TYPE> Config.req() =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        // The key is the property name without leading underscores, passed through toKebabCase.
        // The read happens once, when the delegate is provided during the owner's initialisation,
        // so a missing key fails at construction rather than on first access.
        val value = read<CONFIG_TYPE>(key) ?: throw ConfigException.Missing(origin(), key)
        ReadOnlyProperty { _, _ -> value }
    }

/**
 * The check runs once, on the value that was just read. Any exception it throws becomes BadValue
 * pointing at the value's origin.
 */
inline fun <reified CONFIG_TYPE> Config.reqAndAlso(noinline check: (CONFIG_TYPE) -> Unit) =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        val value = read<CONFIG_TYPE>(key) ?: throw ConfigException.Missing(origin(), key)
        try {
            check(value)
        } catch (e: Exception) {
            throw ConfigException.BadValue(getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        }
        ReadOnlyProperty { _, _ -> value }
    }

/**
 * The target type is captured once, when the factory is called, and passed explicitly to read.
 */
inline fun <reified CONFIG_TYPE, R> Config.reqAndConvert(noinline convert: (CONFIG_TYPE) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> {
    val type = object : TypeHolder<CONFIG_TYPE, Type>() {}.type
    return PropertyDelegateProvider { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        val value = read<CONFIG_TYPE>(key, type) ?: throw ConfigException.Missing(origin(), key)
        // Conversion runs once, and its result is what every later get returns.
        val out = try {
            convert(value)
        } catch (e: Exception) {
            throw ConfigException.BadValue(getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        }
        ReadOnlyProperty { _, _ -> out }
    }
}

// Optional
inline fun <reified CONFIG_TYPE> Config.opt(preread: Boolean = true) =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        // With preread, errors surface at delegation and the value is frozen. Without it, each get
        // reads the config again, so errors surface on access.
        if (preread) {
            val value = read<CONFIG_TYPE>(key)
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> read<CONFIG_TYPE>(key) }
        }
    }

/**
 * The default replaces only an absent or null key. A present but malformed value still throws.
 */
inline fun <reified CONFIG_TYPE : Any> Config.optOr(default: CONFIG_TYPE, preread: Boolean = true) =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE>> { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        if (preread) {
            val value = read<CONFIG_TYPE>(key) ?: default
            ReadOnlyProperty { _, _ -> value }
        } else {
            ReadOnlyProperty { _, _ -> read<CONFIG_TYPE>(key) ?: default }
        }
    }

/**
 * The check is skipped when the key is absent, and the property then yields null.
 */
inline fun <reified CONFIG_TYPE> Config.optAndAlso(noinline check: (CONFIG_TYPE) -> Unit) =
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, CONFIG_TYPE?>> { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        val value = read<CONFIG_TYPE>(key)
        try {
            if (value != null) {
                check(value)
            }
        } catch (e: Exception) {
            throw ConfigException.BadValue(getValue(key).origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        }
        ReadOnlyProperty { _, _ -> value }
    }

inline fun <reified CONFIG_TYPE, R> Config.optAndConvert(noinline convert: (CONFIG_TYPE) -> R): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R?>> {
    val type = object : TypeHolder<CONFIG_TYPE, Type>() {}.type
    return PropertyDelegateProvider { _, prop ->
        val key = prop.name.trimStart('_').toKebabCase()
        val value = read<CONFIG_TYPE>(key, type)
        val out = if (value != null) {
            try {
                convert(value)
            } catch (e: Exception) {
                // This BadValue is built from the key alone, without an origin.
                throw ConfigException.BadValue(key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
            }
        } else {
            null
        }
        ReadOnlyProperty { _, _ -> out }
    }
}


fun Config.getFilePath(configPath: String): Path {
    val here = getValue(configPath).origin()
    val filePathString = getString(configPath)
    // A relative path is resolved against the directory of the config file that set it. With no
    // file origin, or a file named without a folder, the string is used as given. An absolute path
    // is returned unchanged by resolve.
    return (here.filename()?.let { configFile ->
        Path.of(configFile).parent?.resolve(filePathString)
    } ?: Path.of(filePathString)).normalize()
}

/**
 * The same resolution rule applies to each item after expansion, with the parent directory
 * computed once. With origin /etc/app/app.conf, the entry ../x becomes /etc/x after normalize.
 */
fun Config.getFilePathList(configPath: String): List<Path> {
    val here = getValue(configPath).origin()
    val strings = getBraceExpandedStringList(configPath)
    val parent = here.filename()?.let { Path.of(it).parent }
    return (if (parent != null) {
        strings.map { parent.resolve(it) }
    } else {
        strings.map { Path.of(it) }
    }).map { it.normalize() }
}

/**
 * Accepts either a list or a single string, so key = "a" and key = ["a"] both work.
 */
fun Config.getBraceExpandedStringList(configPath: String): List<String> =
    if (getValue(configPath).valueType() == ConfigValueType.LIST) {
        getStringList(configPath).flatMap { it.braceExpandToSequence().toList() }
    } else {
        getString(configPath).braceExpandToSequence().toList()
    }

/**
 * Items are applied in order, and a prefixed item removes every earlier equal item. With prefix
 * "-", the input [a, b, -a, a] goes [a], [a, b], [b], [b, a]. Later additions come back, and
 * removal items never appear in the output.
 */
fun Iterable<String>.applyItemRemovalsPrefixedWith(prefix: String): List<String> = mutableListOf<String>().apply {
    for (item in this@applyItemRemovalsPrefixedWith) {
        if (item.startsWith(prefix)) {
            val selector = item.removePrefix(prefix)
            removeIf { it == selector }
        } else {
            add(item)
        }
    }
}

// Enums & lists
private fun readEnum(config: Config, path: String, type: Class<*>, value: ConfigValue = config.getValue(path)): Enum<*> {
    // The value defaults to the one at path, but list callers pass each element. Errors still name
    // the whole path.
    if (value.valueType() != ConfigValueType.STRING) throw ConfigException.BadValue(
        value.origin(),
        path,
        "The value at $path must be a string"
    )
    // The name matches a constant whatever the case of either, so "fast" finds FAST and "x64" finds x64.
    val name = (value.unwrapped() as String).uppercase()

    // The first matching constant in declaration order wins. The error message shows the
    // uppercased name.
    val enumValue = type.enumConstants.firstOrNull { (it as Enum<*>).name.equals(name, ignoreCase = true) } as Enum<*>?
    if (enumValue == null) throw ConfigException.BadValue(
        value.origin(),
        path,
        "The enum class ${type.simpleName} has no constant of the name '$name' (should be one of ${type.enumConstants.map { (it as Enum<*>).name }})"
    )
    return enumValue
}

/**
 * Reads a list whose element type comes from the first type argument. Kotlin's List<T> can reach
 * here as List<? extends T>, so a wildcard is replaced by its upper bound. Scalars use the library
 * list getters, strings, URIs and paths are brace-expanded, enums are looked up per element, and
 * other classes go through the reader.
 */
private fun readAsList(
    type: Type,
    config: Config,
    keyPath: String,
    reader: (ConfigObject, Class<*>) -> Any?
): List<Any?> {
    val innerType = (type as ParameterizedType).actualTypeArguments[0].run {
        if (this is WildcardType) upperBounds[0] else this
    }
    return when (innerType) {
        Int::class.javaObjectType -> config.getIntList(keyPath)
        Long::class.javaObjectType -> config.getLongList(keyPath)
        Double::class.javaObjectType -> config.getDoubleList(keyPath)
        // One entry can expand into several strings.
        String::class.java -> config.getBraceExpandedStringList(keyPath)
        Path::class.java -> config.getFilePathList(keyPath)
        // Each expanded string goes to the URI constructor, not through UserInput.url as the
        // single-value case does.
        URI::class.java -> config.getBraceExpandedStringList(keyPath).map { URI(it) }
        Boolean::class.javaObjectType -> config.getBooleanList(keyPath)
        Duration::class.java -> config.getDurationList(keyPath)
        ConfigMemorySize::class.java -> config.getMemorySizeList(keyPath)
        Config::class.java -> config.getConfigList(keyPath)
        ConfigObject::class.java -> config.getObjectList(keyPath)
        // A list of raw ConfigValue is returned without conversion, except for the single-string
        // case below.
        ConfigValue::class.java -> {
            val value = config.getValue(keyPath)
            // A single string is brace-expanded and each resulting value keeps the origin of that string
            if (value.valueType() == ConfigValueType.STRING) {
                ConfigValueFactory.fromIterable(config.getBraceExpandedStringList(keyPath)).map { it.withOrigin(value.origin()) }
            } else {
                config.getList(keyPath)
            }
        }
        else -> {
            // baseType is used only in the error message.
            val baseType = type.run {
                val param = actualTypeArguments[0] as WildcardType
                param.upperBounds[0]
            }
            if (innerType !is Class<*>) throw IllegalArgumentException("List<$baseType> is unsupported: must be Int, Long, String, Boolean, Double, Duration, ConfigMemorySize, Config, ConfigObject, Enum")
            else {
                if (innerType.isEnum) {
                    // getList accepts mixed element types, and readEnum rejects any element that
                    // is not a string.
                    config.getList(keyPath).map { readEnum(config, keyPath, innerType, it) }
                } else {
                    // Every element must be an object. A null from the reader turns into an
                    // exception, which read then wraps as BadValue.
                    config.getObjectList(keyPath).map {
                        reader(it, innerType) ?: throw IllegalArgumentException("Could not convert config object to $innerType")
                    }
                }
            }
        }
    }
}

/**
 * An empty object is handed over as ConfigFactory.empty(), while any other object is passed as its
 * own Config.
 */
private val defaultConfigObjectReader: (ConfigObject, Class<*>) -> Any? = { configObject, bodyClass ->
    if (configObject.unwrapped().isEmpty()) {
        newWithSingleArgConstructorOrNull(bodyClass, ConfigFactory.empty())
    } else {
        newWithSingleArgConstructorOrNull(bodyClass, configObject.toConfig())
    }
}
