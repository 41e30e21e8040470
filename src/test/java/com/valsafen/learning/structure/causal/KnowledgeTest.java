/*
 * Checks the Knowledge rules that limit causal edges: tiers, forbidden and required edges, and
 * required adjacencies. It also covers seeding a graph with those rules, confining them to some of
 * the variables, ordering variables by tier, and reading the rules from JSON. A fluent builder
 * sized by the variable count creates Knowledge, which is then queried by index. KnowledgeJson
 * maps names onto those same indices.
 */
package com.valsafen.learning.structure.causal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class KnowledgeTest {

    private static final List<String> NAMES = List.of("a", "b", "c", "d");

    @Test
    void tiersAndForbiddenEdgesDecideWhatIsAllowed() {
        // a in tier 0, b and c in tier 1, d untiered; tier 0 may cause only tier 1.
        Knowledge k = Knowledge.builder(4).tier(0, 0).tier(1, 1).tier(2, 1).forbid(1, 2).build();
        assertTrue(k.isAllowed(0, 1));
        assertFalse(k.isAllowed(1, 0), "a later tier may not cause an earlier one");
        assertFalse(k.isAllowed(1, 2));
        assertTrue(k.isAllowed(2, 1), "a forbidden edge forbids one direction only");
        assertTrue(k.isAllowed(3, 0) && k.isAllowed(0, 3), "an untiered variable is free");
        // a and b share tier 0 and c is in tier 2. forbidWithinTiers bans a -- b, and
        // nextTierOnly(0) lets tier 0 cause only tier 1, which excludes a -> c.
        Knowledge strict = Knowledge.builder(3).tier(0, 0).tier(1, 0).tier(2, 2).forbidWithinTiers().nextTierOnly(0).build();
        assertFalse(strict.isAllowed(0, 1), "same tier prohibited");
        assertFalse(strict.isAllowed(0, 2), "tier 0 may cause only tier 1");
        assertTrue(Knowledge.none(3).isEmpty() && !k.isEmpty());
    }

    @Test
    void requiredEdgesAreProtectedAndNotReversible() {
        // require sets a direction, while requireAdjacency only demands some link.
        Knowledge k = Knowledge.builder(4).require(0, 1).requireAdjacency(2, 3).build();
        assertTrue(k.isRequired(0, 1) && k.isProtected(0, 1));
        assertFalse(k.isAllowed(1, 0));
        assertTrue(k.isProtected(3, 2) && k.isAllowed(3, 2), "a required adjacency may go either way");
        CausalGraph g = new CausalGraph(NAMES);
        // seedAll writes the required links into an empty graph.
        k.seedAll(g);
        assertTrue(g.isDirected(0, 1) && g.isAdjacent(2, 3));
        // Confining to {a, c, d} drops the required edge that leaves it and forbids links out.
        Knowledge inside = k.confinedTo(new boolean[]{true, false, true, true});
        assertTrue(inside.getRequiredEdges().isEmpty());
        // b lies outside the confined set, so a -> b is no longer allowed.
        assertFalse(inside.isAllowed(0, 1));
        // c -- d lies wholly inside the confined set and survives.
        assertEquals(1, inside.getRequiredAdjacencies().size());
    }

    @Test
    void ordersFollowTheTiers() {
        // a is in tier 1, b and d are in tier 0, and c is untiered.
        Knowledge k = Knowledge.builder(4).tier(0, 1).tier(1, 0).tier(3, 0).build();
        // This order puts a, in tier 1, before b, in tier 0.
        assertFalse(k.respectsTiers(new int[]{0, 1, 2, 3}));
        // The input is a, c, b, d, and the tiered slots hold a, b, d. A stable sort by tier gives
        // b, d, a, so the result is b, c, d, a, or {1, 2, 3, 0}.
        int[] sorted = k.orderByTier(new int[]{0, 2, 1, 3});
        // c, untiered, keeps its place; the tiered variables are sorted stably into theirs.
        assertArrayEquals(new int[]{1, 2, 3, 0}, sorted);
        assertTrue(k.respectsTiers(sorted));
    }

    @Test
    void knowledgeJsonIsReadAgainstTheVariables() {
        // connectionsTemporal lists tiers in order; connectionsDirected holds required edges,
        // connectionsForbidden forbidden pairs and connectionsConfounded confounded pairs, all by
        // name.
        JSONObject json = new JSONObject()
                .put("connectionsTemporal", List.of(List.of("a"), List.of("b", "c")))
                .put("connectionsDirected", List.of(List.of("b", "c")))
                .put("connectionsForbidden", List.of(List.of("a", "d")))
                .put("connectionsConfounded", List.of(List.of("c", "d")))
                .put("connectAllVariables", true);
        Knowledge k = KnowledgeJson.parse(json, NAMES);
        assertEquals(1, k.getTier(2));
        // A forbidden pair read from JSON bans both directions, and confounding is checked in
        // reverse order, so it holds either way round.
        assertTrue(k.isRequired(1, 2) && !k.isAllowed(0, 3) && !k.isAllowed(3, 0) && k.isConfounded(3, 2));
        assertTrue(KnowledgeJson.requiresEveryVariableConnected(json));
        // A name missing from the variable list, d here, makes parsing throw rather than skip the
        // link.
        assertThrows(StructureLearningException.class, () -> KnowledgeJson.parse(json, List.of("a", "b", "c")));

        List<String> taken = new ArrayList<>();
        // Every link that names d is dropped and recorded in taken as "key: x - y".
        JSONObject without = KnowledgeJson.withoutVariables(json, Set.of("d"), taken);
        assertEquals(List.of("connectionsForbidden: a - d", "connectionsConfounded: c - d"), taken);
        assertTrue(KnowledgeJson.parse(without, List.of("a", "b", "c")).isRequired(1, 2));
        // Element 2 of each entry is the key that holds the link; the first link naming c is the
        // directed b -> c.
        assertEquals("connectionsDirected", KnowledgeJson.linksNaming(json, Set.of("c")).get(0)[2]);
    }
}
