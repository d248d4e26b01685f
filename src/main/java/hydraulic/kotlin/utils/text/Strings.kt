package hydraulic.kotlin.utils.text

/** A camelCase name in kebab-case: `maxHeapSize` gives `max-heap-size`. */
fun String.toKebabCase(): String = buildString {
    for ((i, c) in this@toKebabCase.withIndex()) {
        if (c.isUpperCase() && i > 0) append('-')
        append(c.lowercaseChar())
    }
}

/**
 * Shell-style brace expansion: `"a{b,c}d"` gives `abd`, `acd`. Several groups multiply and groups may nest. A group
 * with no comma at its own level is kept as written.
 */
fun String.braceExpandToSequence(): Sequence<String> {
    var depth = 0
    var open = -1
    val commas = mutableListOf<Int>()
    for ((i, c) in withIndex()) {
        when (c) {
            '{' -> if (depth++ == 0) {
                open = i
                commas.clear()
            }
            ',' -> if (depth == 1) commas += i
            '}' -> if (depth > 0 && --depth == 0 && commas.isNotEmpty()) {
                // Expand the first top-level group; the rest of the string is expanded by the recursion.
                val prefix = substring(0, open)
                val suffix = substring(i + 1)
                return (listOf(open) + commas + i).zipWithNext { from, to -> substring(from + 1, to) }
                    .asSequence()
                    .flatMap { (prefix + it + suffix).braceExpandToSequence() }
            }
        }
    }
    return sequenceOf(this)
}
