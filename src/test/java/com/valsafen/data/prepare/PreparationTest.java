/*
 * Checks that Preparation finds columns calculated from others: sums, ratios, and copies chosen by
 * a partition column. The checks run on a generated table with one exact relation of each kind
 * plus a noise column. The same search must find nothing in two-valued columns or in too few rows.
 * After blanking marker values and dropping columns, any relation that needs a dropped column must
 * be gone.
 */
package com.valsafen.data.prepare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.table.CsvTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PreparationTest {

    /** Columns a, b, kind, noise, total = a + b, density = a / b, pick = a for kind p, b for kind q. */
    private static CsvTable table(int n) {
        // A fixed seed makes the generated table the same on every run.
        Random rnd = new Random(7);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < n; r++) {
            // a and b run from 1.0 to 100.9 in steps of 0.1, so neither is ever zero and a / b is
            // always defined.
            double a = 1 + rnd.nextInt(1000) / 10.0;
            double b = 1 + rnd.nextInt(1000) / 10.0;
            boolean p = rnd.nextBoolean();
            rows.add(new ArrayList<>(Arrays.asList(String.valueOf(a), String.valueOf(b), p ? "p" : "q",
                    String.valueOf(rnd.nextGaussian()), String.valueOf(a + b), String.valueOf(a / b),
                    String.valueOf(p ? a : b))));
        }
        // Blanking the total in row 3 shows that the sum is still found when one cell is missing.
        rows.get(3).set(4, "");
        return CsvTable.of(Arrays.asList("a", "b", "kind", "noise", "total", "density", "pick"), rows);
    }

    @Test
    void findsSumsRatiosAndPartitionedCopies() {
        Preparation.Result r = Preparation.relations(table(30));
        assertEquals(1, r.getIdentities().size());
        assertEquals("total", r.getIdentities().get(0).getChild());
        assertEquals("a + b", r.getIdentities().get(0).getExpression());
        assertEquals("identity:total=a+b", Identities.identityKey(r.getIdentities().get(0)));
        // density = a / b, and not b = a / density: that would calculate density from itself.
        assertEquals(1, r.getRatioIdentities().size());
        assertEquals("a / b", r.getRatioIdentities().get(0).getExpression());
        assertEquals("density", r.getRatioIdentities().get(0).getChild());
        assertEquals(1, r.getPartitionedIdentities().size());
        PartitionedIdentity p = r.getPartitionedIdentities().get(0);
        assertEquals("pick", p.getChild());
        assertEquals("kind", p.getPartitionColumn());
        // The partition column comes first, followed by the copied columns in the order of the
        // kinds, p then q.
        assertEquals(Arrays.asList("kind", "a", "b"), p.getInputs());
        assertEquals("partitioned:pick=kind[p:a,q:b]", Identities.partitionedIdentityKey(p));
    }

    @Test
    void twoValuedColumnsAndFewRowsAreNotCalculated() {
        // c = a + b holds, but a two-valued column could match by chance, as could 19 rows.
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 40; r++) {
            // a alternates 0 and 1, and b is 1 only on rows that are multiples of 6, where a is 0.
            // So c = a + b on every row while all three columns hold just 0 and 1.
            int a = r % 2;
            int b = a == 0 && r % 3 == 0 ? 1 : 0;
            rows.add(Arrays.asList("" + a, "" + b, "" + (a + b)));
        }
        assertTrue(Preparation.relations(CsvTable.of(Arrays.asList("a", "b", "c"), rows)).getIdentities().isEmpty());
        // The same generator finds all three relations at 30 rows but none at 19.
        Preparation.Result r = Preparation.relations(table(19));
        assertTrue(r.getIdentities().isEmpty() && r.getRatioIdentities().isEmpty()
                && r.getPartitionedIdentities().isEmpty());
    }

    @Test
    void preparedStepBlanksMarkersAndDropsColumns() {
        CsvTable t = table(30);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < t.rowCount(); i++) rows.add(new ArrayList<>(t.row(i)));
        // Row 0's noise cell becomes "n/a", the marker named in the options below.
        rows.get(0).set(3, "n/a");
        Preparation.Result r = Preparation.prepare(CsvTable.of(t.headers(), rows),
                new JSONObject("{\"missingValues\":[\"n/a\"],\"dropColumns\":[\"total\"]}"));
        assertEquals(Arrays.asList("a", "b", "kind", "noise", "density", "pick"), r.getTable().headers());
        assertEquals("", r.getTable().cell(0, 3));
        // With total dropped, the sum a + b is gone, but density = a / b is still found.
        assertTrue(r.getIdentities().isEmpty());
        assertEquals(1, r.getRatioIdentities().size());
    }
}
