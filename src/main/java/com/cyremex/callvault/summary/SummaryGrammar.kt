package com.cyremex.callvault.summary

/**
 * The structural grammar summary generation is constrained with -- a small
 * JSON subset: a flat object with a fixed field order, string values and
 * string arrays, each with a bounded length.
 */
object SummaryGrammar {

    /** Max items per array field. */
    const val MAX_LIST_ITEMS = 8
    private const val MAX_SUMMARY_CHARS = 1200

    /**
     * Caps the `char{0,N}` repetitions of [item]/[summary] separately from
     * [MAX_LIST_ITEMS] above -- that one caps the array *item count*, not
     * the length of any one string. An unbounded `char*` gives the
     * grammar runtime no way to bound a repeated element.
     *
     * These are runaway-prevention ceilings, not length targets.
     *
     * [REPETITION_CEILING] is a separate, much higher ceiling. MAX_WS stays
     * small because JSON whitespace needs are tiny (newline/indent only).
     */
    private const val MAX_ITEM_CHARS = 300
    private const val REPETITION_CEILING = 2000
    /**
     * Applies to each ws slot separately; the root rule has many slots, so this bounds each gap,
     * not the total whitespace.
     */
    private const val MAX_WS = 20

    /** GBNF grammar decoding is constrained with. */
    val JSON: String = """
        root ::= "{" ws "\"intent\":" ws item "," ws "\"summary\":" ws summary "," ws "\"keyPoints\":" ws array "," ws "\"decisions\":" ws array "," ws "\"actionItems\":" ws array "," ws "\"keyFacts\":" ws array ws "}"
        array ::= "[" ws (item (ws "," ws item){0,7})? ws "]"
        summary ::= "\"" char{0,$MAX_SUMMARY_CHARS} "\""
        item ::= "\"" char{0,$MAX_ITEM_CHARS} "\""
        char ::= [^"\\\x00-\x1F] | "\\" (["\\/bfnrt] | "u" hex hex hex hex)
        hex ::= [0-9a-fA-F]
        ws ::= [ \t\n]{0,$MAX_WS}
    """.trimIndent()
}
