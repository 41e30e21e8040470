/*
 * Checks that the hybrid score-and-test searches GfciSearch and FcitSearch, given a BIC score and
 * a Fisher Z test on the hidden-common-cause data, yield the same bidirected PAG as the FCI
 * family.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GfciSearchTest {

    @Test
    void scoreAndTestSearchesMarkHiddenCommonCauseBidirected() {
        MixedDataset data = ConstraintSearchesTest.hiddenCommonCause();
        Knowledge none = Knowledge.none(4);
        assertEquals(ConstraintSearchesTest.HIDDEN_CAUSE_PAG,
                new GfciSearch(new SemBicScore(data, 1.0), new FisherZTest(data, 0.01), none).search().toString());
        assertEquals(ConstraintSearchesTest.HIDDEN_CAUSE_PAG,
                new FcitSearch(new SemBicScore(data, 1.0), new FisherZTest(data, 0.01), none).search().toString());
    }
}
