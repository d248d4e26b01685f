package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError

import java.net.URI

object UserInput {
    /** Text that a user gave as a URL; anything that is not a valid absolute URL is a [UserError]. */
    fun url(text: String): URI =
        runCatching { URI(text) }.getOrNull()?.takeIf { it.isAbsolute } ?: throw UserError("Not a valid absolute URL: $text")
}
