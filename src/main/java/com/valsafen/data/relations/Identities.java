/*
 * Builds text keys for the three relation kinds, each starting with its kind and child column, so
 * equal relations compare equal as strings. Sum terms and partition cases are sorted before
 * joining. Ratio inputs keep their order, since numerator and denominator are not interchangeable.
 */
package com.valsafen.data.relations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keys for relations: the same relation gets the same key however its terms were listed, so a
 * finding about it can be recognised again.
 */
public final class Identities {

    private Identities() {
    }

    /** {@code identity:child=a+b}, the terms sorted. */
    public static String identityKey(DeterministicIdentity identity) {
        List<String> terms = new ArrayList<>(identity.getInputs());
        // Terms [c, a] give identity:x=a+c, the same key as [a, c] gives.
        Collections.sort(terms);
        return "identity:" + identity.getChild() + "=" + String.join("+", terms);
    }

    /** {@code ratio:child=numerator/denominator}. */
    public static String ratioKey(RatioRelation ratio) {
        return "ratio:" + ratio.getChild() + "=" + String.join("/", ratio.getInputs());
    }

    /** {@code partitioned:child=partitionColumn[value:term,...]}, the values sorted. */
    public static String partitionedIdentityKey(PartitionedIdentity identity) {
        List<String> cases = new ArrayList<>();
        for (int i = 0; i < identity.getValues().size(); i++) {
            // Values index the terms, so there must be at least as many terms as values. Joining
            // each value to its term before sorting keeps the pairs together.
            cases.add(identity.getValues().get(i) + ":" + identity.getTerms().get(i));
        }
        Collections.sort(cases);
        return "partitioned:" + identity.getChild() + "=" + identity.getPartitionColumn()
                + "[" + String.join(",", cases) + "]";
    }
}
