/*
 * Tests FactorModelWriter turning a fitted factor model into a network. Factors are chained so
 * that each depends on the earlier ones, with coefficients solved from the factor correlation
 * matrix, and each observed column becomes a Normal child of the factors it loads on, rescaled
 * into the column's own units. A second test checks chainCoefficients directly and checks that
 * Matrices.solveSpd refuses a matrix that is not positive definite. The helpers read back from the
 * model's JSON the first table expression of a node and the parent ids of a node.
 */
package com.valsafen.learning.structure.factor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FactorModelWriterTest {

    private static String expression(Model model, String id) {
        // Looks only at the first network, and returns null when no node has the id.
        JSONArray nodes = model.toJson().getJSONObject("model").getJSONArray("networks").getJSONObject(0)
                .getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getString("id").equals(id)) {
                return nodes.getJSONObject(i).getJSONObject("configuration").getJSONObject("table")
                        .getJSONArray("expressions").getString(0);
            }
        }
        return null;
    }

    private static List<String> parents(Node node) {
        List<String> ids = new ArrayList<>();
        node.getParents().forEach(p -> ids.add(p.getId()));
        return ids;
    }

    @Test
    void writesTheFactorChainAndTheLoadings() {
        // Two correlated factors; the column named factor_1 pushes the first factor to factor_1_2.
        FactorFit fit = new FactorFit("oblique",
                new double[]{10, 0, 5},
                new double[]{2, 1, 1},
                new double[][]{{0.8, 0}, {0, -0.5}, {0.1, 0}},
                new double[]{0.36, 0.75, 0.99},
                new double[][]{{1, 0.6}, {0.6, 1}});
        // Column names are sanitised into node ids, so "weight (kg)" becomes weight_kg, as the
        // expression lookup below shows.
        Model model = FactorModelWriter.write(fit, List.of("weight (kg)", "factor_1", "score"));
        Network network = model.getNetwork("factor_model");

        Node first = network.getNode("factor_1_2");
        Node second = network.getNode("factor_2");
        assertEquals("Normal(0, 1)", expression(model, "factor_1_2"));
        // phi[0][1] = 0.6 gives the coefficient 0.6, which explains 0.36 and leaves 0.64.
        assertEquals("Normal(0 + 0.6*factor_1_2, 0.64)", expression(model, "factor_2"));
        // The second factor's only parent is the first; the chain link comes from the 0.6
        // correlation.
        assertEquals(List.of("factor_1_2"), parents(second));
        assertEquals("Factor 1", first.getName());

        // Loadings in the column's units: 0.8 * 2 = 1.6; residual variance 0.36 * 4 = 1.44.
        assertEquals("Normal(10 + 1.6*factor_1_2, 1.44)", expression(model, "weight_kg"));
        // The zero loading on the first factor gives factor_1 no link to it, and a negative
        // loading is written as a subtraction: 0 - 0.5*factor_2, with residual 0.75 * 1 * 1.
        assertEquals("Normal(0 - 0.5*factor_2, 0.75)", expression(model, "factor_1"));
        assertEquals(List.of("factor_2"), parents(network.getNode("factor_1")));

        // Index 0 is the first factor node, marked latent with a description that names its
        // strongest loading.
        JSONObject jFirst = model.toJson().getJSONObject("model").getJSONArray("networks").getJSONObject(0)
                .getJSONArray("nodes").getJSONObject(0);
        assertTrue(jFirst.getBoolean("latent"));
        // Loadings below 0.3 are not listed among the strongest.
        assertTrue(jFirst.getString("description").endsWith("Strongest standardised loadings: weight (kg) (0.80)."));
    }

    @Test
    void chainCoefficientsSolveTheEarlierFactorsCorrelations() {
        double[][] phi = {{1, 0.5, 0.3}, {0.5, 1, 0.4}, {0.3, 0.4, 1}};
        // [[1, .5], [.5, 1]] b = [.3, .4] gives b = (0.1 / 0.75, 0.25 / 0.75).
        assertArrayEquals(new double[]{0.1 / 0.75, 0.25 / 0.75}, FactorModelWriter.chainCoefficients(phi, 2), 1e-12);
        // A factor uncorrelated with the earlier ones has no parents.
        assertArrayEquals(new double[]{0, 0}, FactorModelWriter.chainCoefficients(
                new double[][]{{1, 0.5, 0}, {0.5, 1, 0}, {0, 0, 1}}, 2));
        // [[1, 2], [2, 1]] has eigenvalues 3 and -1, so it is not positive definite and solveSpd
        // throws rather than return a solution.
        assertThrows(StructureLearningException.class,
                () -> Matrices.solveSpd(new double[][]{{1, 2}, {2, 1}}, new double[]{1, 1}));
    }
}
