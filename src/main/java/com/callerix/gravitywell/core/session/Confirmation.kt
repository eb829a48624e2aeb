package com.callerix.gravitywell.core.session

/**
 * A confirmation in the form the screens consume: the one thing it asks the user to OK, plus the
 * label for every way through it.
 */
data class Confirmation(
    val id: String,
    val prompt: String,
    val options: List<Option>,
) {
    /** [id] and the chosen option's [Option.key]. */
    data class Answer(
        val id: String,
        val optionKey: String,
    )

    /** One way through a confirmation. */
    data class Option(
        val key: String,
        val label: String,
    )

    /** The first option. */
    val defaultOption: Option
        get() = options.first()

}
