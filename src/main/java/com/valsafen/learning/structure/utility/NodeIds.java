/*
 * Turns free-form column names into identifiers that node expressions can refer to. Each name goes
 * through the same steps: keep the ASCII word characters, join the gaps between them with single
 * underscores, guard a leading digit, and then mark a reserved word. A list of names is made
 * unique in order. Each id that is already taken gets a numeric suffix, and the check runs against
 * the ids handed out so far.
 */
package com.valsafen.learning.structure.utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Node ids made from column names: identifiers a node's expressions can name. */
public final class NodeIds {

    /**
     * Words the expression language keeps for itself, compared ignoring case: its functions and
     * constants and the distributions a table function names.
     */
    private static final Set<String> RESERVED = Set.of(
            "if", "exp", "log", "log10", "sqrt", "abs", "min", "max", "pow", "floor", "ceil", "round",
            "pi", "e", "true", "false",
            "arithmetic", "normal", "tnormal", "uniform", "triangle", "lognormal", "gamma", "exponential",
            "beta", "multinomiallogit", "binomial", "poisson");

    private NodeIds() {
    }

    /** @return whether the id is a word the expression language keeps for itself */
    public static boolean isReserved(String id) {
        // Folding with Locale.ROOT keeps the match the same on every default locale; a Turkish
        // locale, for example, would lower "I" to a dotless i.
        return RESERVED.contains(id.toLowerCase(Locale.ROOT));
    }

    /**
     * A column name as a node id. Each run of characters other than ASCII letters, digits and
     * underscores becomes one underscore, and such runs at either end are dropped: "Blood
     * pressure (mmHg)" gives "Blood_pressure_mmHg". An id starting with a digit gets a leading
     * underscore ("2nd" gives "_2nd"), a name with nothing left gives "node", and a reserved word
     * gets a trailing underscore ("Normal" gives "Normal_").
     */
    public static String sanitise(String name) {
        StringBuilder id = new StringBuilder();
        // An underscore is written only just before the next kept character, and only once some
        // character is already kept. A leading run is therefore dropped, a trailing run never gets
        // written, and "a - b" yields "a_b". An underscore in the name is kept as a character, so
        // "a__b" stays "a__b".
        boolean gap = false;
        for (char c : name.toCharArray()) {
            // The c < 128 test limits ids to ASCII, because Character.isLetterOrDigit also accepts
            // letters from other scripts. With it, "café" gives "caf".
            if (c < 128 && (Character.isLetterOrDigit(c) || c == '_')) {
                if (gap && id.length() > 0) {
                    id.append('_');
                }
                gap = false;
                id.append(c);
            } else {
                gap = true;
            }
        }
        if (id.length() == 0) {
            return "node";
        }
        if (Character.isDigit(id.charAt(0))) {
            id.insert(0, '_');
        }
        // The reserved check runs on the finished id, so "_2nd" is compared with its underscore
        // and is never a reserved word.
        return isReserved(id.toString()) ? id + "_" : id.toString();
    }

    /**
     * Sanitises every name, in order. A repeated id gets the first free suffix {@code _2},
     * {@code _3}, ...: "a b" and "a-b" give "a_b" and "a_b_2".
     */
    public static List<String> sanitiseAll(List<String> names) {
        // The taken set holds the final ids, suffixed ones included. So "a b", "a-b" and "a_b_2"
        // give "a_b", "a_b_2" and "a_b_2_2".
        Set<String> taken = new HashSet<>();
        List<String> ids = new ArrayList<>(names.size());
        for (String name : names) {
            String base = sanitise(name);
            String id = base;
            for (int suffix = 2; taken.contains(id); suffix++) {
                id = base + "_" + suffix;
            }
            taken.add(id);
            ids.add(id);
        }
        return ids;
    }
}
