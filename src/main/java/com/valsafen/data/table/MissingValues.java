/*
 * Decides whether a cell is missing by trimming it and checking whether it is empty or is one of a
 * set of marker texts trimmed the same way; defaults has no markers.
 */
package com.valsafen.data.table;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Which cells count as missing: blank ones, and any text marked as meaning missing. */
public final class MissingValues {

    private final Set<String> markers;

    private MissingValues(Set<String> markers) {
        this.markers = markers;
    }

    /**
     * Blank cells only, as the learning code reads them. Text such as "n/a" or "?" is data until
     * a Prepared Data step marks it as missing.
     */
    public static MissingValues defaults() {
        return new MissingValues(new HashSet<>());
    }

    /** Blank cells and the given markers, compared after trimming. */
    public static MissingValues of(Collection<String> markers) {
        Set<String> trimmed = new HashSet<>();
        // Markers are trimmed like cells, so a marker " NA " matches a cell "NA".
        for (String m : markers) trimmed.add(m.trim());
        return new MissingValues(trimmed);
    }

    /** Whether a cell is missing: null, white space, or a marker. */
    public boolean isMissing(String cell) {
        if (cell == null) return true;
        String t = cell.trim();
        return t.isEmpty() || markers.contains(t);
    }
}
