/*
 * Names the ways bootstrap runs are merged into one model, and reads a rule from user text.
 */
package com.valsafen.learning.structure.causal;

import java.util.Locale;

/** How bootstrap runs are combined into one model. */
public enum EnsembleRule {
    /** The search's own graph on the full data; the runs only give link support. */
    ORIGINAL,
    /** Every pair found in any run. */
    PRESERVED,
    /** Pairs found in a strict majority of runs. */
    MAJORITY,
    /** Pairs whose leading mark pair was found in more runs than left the pair out. */
    HIGHEST;

    /**
     * Reads a rule by name, in any case and ignoring spaces, hyphens and underscores;
     * null or blank is {@link #ORIGINAL}.
     *
     * @throws IllegalArgumentException for any other name
     */
    public static EnsembleRule parse(String text) {
        if (text == null || text.isBlank()) {
            return ORIGINAL;
        }
        // Whitespace, underscores and hyphens are removed before uppercasing, so "high-est" and "
        // majority_ " both match; the constant names contain none of these characters.
        String key = text.replaceAll("[\\s_-]", "").toUpperCase(Locale.ROOT);
        for (EnsembleRule rule : values()) {
            if (rule.name().equals(key)) {
                return rule;
            }
        }
        // The message quotes the caller's original text, not the stripped key.
        throw new IllegalArgumentException("Unknown ensembleRule '" + text
                + "'; expected original, preserved, majority or highest");
    }
}
