/*
 * Checks that KnowledgeElicitation turns a graph's unoriented links into questions for a person,
 * ranked by how many links each answer would settle. It also checks that existing Knowledge
 * removes any question it already answers. One case uses an undirected chain; the other uses a PAG
 * edge whose circle end allows an unmeasured shared cause.
 */
package com.valsafen.learning.structure.causal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class KnowledgeElicitationTest {

    @Test
    void questionsRankedByWhatTheirAnswersSettle() {
        // a --- b --- c --- d: answering b -> c orients c -> d too, and c -> b orients b -> a.
        CausalGraph chain = new CausalGraph(List.of("a", "b", "c", "d"));
        chain.addUndirected(0, 1);
        chain.addUndirected(1, 2);
        chain.addUndirected(2, 3);
        // With both extra arguments null, only the graph decides, giving one question per
        // undirected edge.
        List<KnowledgeElicitation.Question> questions = new KnowledgeElicitation(chain, null, null).questions();
        assertEquals(3, questions.size());
        // The middle edge ranks first because either answer settles two links. The end edge's
        // answers settle 3 and 1 links, and its guaranteed leverage is the smaller count.
        KnowledgeElicitation.Question top = questions.get(0);
        assertEquals(1, top.getFrom());
        assertEquals(2, top.getTo());
        assertEquals(2, top.getGuaranteedLeverage());
        assertEquals(2, top.getForwardOrients().size());
        assertEquals("Does b cause c, or does c cause b?", top.asQuestion());
        assertEquals("b -> c would settle 2 link(s); c -> b would settle 2 link(s).", top.consequence());
        // An end edge: a -> b settles all three, b -> a only itself.
        KnowledgeElicitation.Question end = questions.get(1);
        assertEquals(1, end.getGuaranteedLeverage());
        assertEquals(3, end.getLeverage());
        // Knowledge that fixes a direction takes the question away.
        Knowledge k = Knowledge.builder(4).forbid(1, 0).build();
        assertEquals(2, new KnowledgeElicitation(chain, null, k).questions().size());
    }

    @Test
    void pagQuestionsOfferASharedCause() {
        // a o-> b: a causes b, or they share a cause; b cannot cause a past its arrowhead.
        CausalGraph pag = new CausalGraph(List.of("a", "b"));
        pag.setEdge(0, 1, CausalGraph.CIRCLE, CausalGraph.ARROW);
        KnowledgeElicitation.Question q = new KnowledgeElicitation(pag, null, null).questions().get(0);
        assertTrue(q.asQuestion().endsWith("or do they share a cause that was not measured?"));
        // No backward answer is offered, because the arrowhead at b excludes b -> a.
        assertTrue(q.getBackwardMarks().isEmpty());
        assertEquals(CausalGraph.TAIL, q.getForwardMarks().get(0).getMarkAtA());
        // The shared-cause answer puts an arrowhead at a as well, making a <-> b.
        assertEquals(CausalGraph.ARROW, q.getConfoundedMarks().get(0).getMarkAtA());
        assertEquals(1, q.getLeverage());
        assertTrue(q.consequence().contains("b -> a is ruled out"));
    }
}
