package hydraulic.utils.error

/** A mistake in what a user wrote, such as a config value, as opposed to a fault in the program. */
class UserError(message: String) : RuntimeException(message) {
    companion object {
        fun verify(condition: Boolean, message: String) {
            if (!condition) throw UserError(message)
        }
    }
}
