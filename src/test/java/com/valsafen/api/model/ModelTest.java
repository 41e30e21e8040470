/*
 * Checks that a model round-trips through its JSON. A model built in code, or a hand-written
 * dynamic network, must serialise to a stable shape and load back to equal JSON, with node logic
 * rebuilt from the configuration. The tests also cover role assignment from a roles object, the
 * link and state rules, and the choice of what export keeps. Helpers pull out node ids and the
 * first network object of the JSON.
 */
package com.valsafen.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.learning.structure.utility.VariableRoles;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ModelTest {

    private static List<String> ids(List<Node> nodes) {
        List<String> ids = new ArrayList<>();
        nodes.forEach(n -> ids.add(n.getId()));
        return ids;
    }

    private static JSONObject network(JSONObject json) {
        // Every test here has a single network, so index 0 is the one under test.
        return json.getJSONObject("model").getJSONArray("networks").getJSONObject(0);
    }

    @Test
    void builtModelSavesInTheReadShapeAndLoadsBack() {
        Model model = Model.createModel();
        Network net = model.createNetwork("n", "Net");
        Node a = net.createNode("a", Node.Type.Labelled);
        a.setStates(List.of("lo", "mid", "hi"));
        Node b = net.createNode("b", "B", Node.Type.Labelled);
        b.setStates(List.of("no", "yes"));
        Node c = net.createNode("c", Node.Type.ContinuousInterval);
        c.convertToSimulated();
        // linkNodes(a, b) and b.linkTo(c) are two ways of adding a parent link: the chain is a to
        // b to c.
        Node.linkNodes(a, b);
        b.linkTo(c);
        c.setTableFunction("Normal(if(b == \"yes\", 2, 0), 1)");
        c.setLatent(true);
        b.setOutcome();
        net.setLinkConfidence("a", "b", new JSONObject().put("adjacency", 0.9));

        JSONObject json = model.toJson();
        JSONObject jNet = network(json);
        // Nodes are listed in creation order, so index 1 is b and index 2 is c.
        JSONObject jb = jNet.getJSONArray("nodes").getJSONObject(1);
        JSONObject config = jb.getJSONObject("configuration");
        assertEquals("outcome", jb.getString("role"));
        // One row per state, one column per state of the parent a.
        assertEquals("Manual", config.getJSONObject("table").getString("type"));
        // b has no probabilities set, so its two states over a's three give a uniform table of 2
        // rows and 3 columns, each 1/2.
        assertEquals("[[0.5,0.5,0.5],[0.5,0.5,0.5]]", config.getJSONObject("table").getJSONArray("probabilities").toString());
        JSONObject jc = jNet.getJSONArray("nodes").getJSONObject(2);
        assertTrue(jc.getBoolean("latent"));
        assertEquals("Normal(if(b == \"yes\", 2, 0), 1)",
                jc.getJSONObject("configuration").getJSONObject("table").getJSONArray("expressions").getString(0));
        JSONObject link = jNet.getJSONArray("links").getJSONObject(0);
        assertEquals("a", link.getString("parent"));
        assertEquals("b", link.getString("child"));
        assertEquals(0.9, link.getJSONObject("confidence").getDouble("adjacency"));

        // Reparsing the text means the load sees only the serialised form, not the objects that
        // were built.
        Model loaded = Model.createModel(new JSONObject(json.toString()));
        // similar compares JSON by content, so key order does not matter.
        assertTrue(loaded.toJson().similar(json));
        Network back = loaded.getNetwork("n");
        assertEquals(List.of("a"), ids(back.getNode("b").getParents()));
        assertEquals("yes", back.getNode("b").getStates().get(1).getLabel());
        // The engine's logic is built from the configuration: the NPT columns follow the links.
        assertEquals(3, back.getNode("b").getLogicNode().getNPT()[0].length);
        // The Normal expression's two arguments come back as separate parameter strings.
        assertEquals(List.of("if(b == \"yes\", 2, 0)", "1"),
                back.getNode("c").getLogicNode().getCurrentNodeFunction().getParameters());
    }

    /** A dynamic network as the time-series discovery writes it by hand. */
    private static final String DYNAMIC = "{\"model\":{\"networks\":[{\"id\":\"ts\",\"name\":\"ts\",\"kind\":\"dynamic\","
            + "\"dbn\":{\"tableId\":\"dt_ts\",\"timeColumn\":\"t\",\"horizon\":0},"
            + "\"nodes\":[{\"id\":\"x\",\"name\":\"x\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"a\",\"b\"],"
            + "\"table\":{\"type\":\"Manual\",\"probabilities\":[[0.7,0.2],[0.3,0.8]],\"initialProbabilities\":[[0.5],[0.5]]}}},"
            + "{\"id\":\"y value\",\"name\":\"y value\",\"configuration\":{\"type\":\"ContinuousInterval\",\"simulated\":true,"
            + "\"table\":{\"type\":\"Expression\",\"expressions\":[\"Normal(0,1)\"]}}}],"
            + "\"links\":[{\"parent\":\"x\",\"child\":\"x\",\"lag\":1}]}],"
            + "\"dataTables\":[{\"id\":\"dt_ts\",\"columns\":[\"t\",\"x\"],\"rows\":[[1,\"a\"]]}]}}";

    @Test
    void handWrittenModelLoadsUnchangedAndTakesRolesAsItsJsonDoes() {
        JSONObject written = new JSONObject(DYNAMIC);
        Model model = Model.createModel(written);
        assertTrue(model.toJson().similar(written));
        // The lag-1 link from x to x makes x its own parent.
        assertEquals(List.of("x"), ids(model.getNetwork("ts").getNode("x").getParents()));

        VariableRoles roles = VariableRoles.parse(new JSONObject()
                .put("x", new JSONObject().put("role", "decision").put("set", "basedOn")
                        .put("from", List.of("y value")))
                .put("y value", new JSONObject().put("role", "outcome")));
        // applyTo returns the ids of the nodes it changed, in the order the roles were given.
        assertEquals(List.of("x", "y value"), roles.applyTo(model));
        roles.applyTo(written);
        // Applying the same roles to the raw JSON must give the same JSON as applying them to the
        // loaded model.
        assertTrue(model.toJson().similar(written));
    }

    @Test
    void rulesOfLinksStatesAndExport() {
        Model model = Model.createModel(new JSONObject(DYNAMIC));
        Network net = model.getNetwork("ts");
        Node x = net.getNode("x");
        Node y = net.getNode("y value");
        y.linkTo(x);
        Node z = net.createNode("z", Node.Type.Labelled);
        z.linkTo(y);
        // z already links to y, so adding y to z would close the cycle z, y, z and is refused.
        assertThrows(IllegalArgumentException.class, () -> y.linkTo(z));
        assertThrows(IllegalArgumentException.class, () -> x.setStates(List.of("a", "a")));

        // New states drop the stored probabilities for a uniform table of the new shape.
        x.setStates(List.of("a", "b", "c"));
        JSONObject table = network(model.toJson()).getJSONArray("nodes").getJSONObject(0)
                .getJSONObject("configuration").getJSONObject("table");
        // The table now has three rows, one per state, and each row has three columns.
        assertEquals(3, table.getJSONArray("probabilities").length());
        assertEquals(3, table.getJSONArray("probabilities").getJSONArray(0).length());

        net.setLinkConfidence("x", "x", new JSONObject().put("adjacency", 1));
        model.getSettings().put("iterations", 10);
        JSONObject plain = model.export();
        JSONObject kept = model.export(Model.ExportFlag.KEEP_META);
        // Plain export removes the confidence from the link but keeps the model settings;
        // KEEP_META's output equals toJson.
        assertFalse(network(plain).getJSONArray("links").getJSONObject(0).has("confidence"));
        assertTrue(network(kept).getJSONArray("links").getJSONObject(0).has("confidence"));
        assertEquals(10, plain.getJSONObject("model").getJSONObject("settings").getInt("iterations"));
        assertTrue(kept.similar(model.toJson()));
    }
}
