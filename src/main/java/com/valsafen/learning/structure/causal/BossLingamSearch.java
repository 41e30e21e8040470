/*
 * Learns a graph in two steps. A BOSS search with the given score, knowledge and in-degree limit
 * returns a CPDAG; then pairwise orientation by likelihood ratio on the data directs its links
 * under the same knowledge.
 */
package com.valsafen.learning.structure.causal;

/**
 * BOSS-LiNGAM: BOSS finds the equivalence class under the score, then each link BOSS leaves
 * undirected is oriented by the pairwise likelihood ratio of linear non-Gaussian models.
 */
public final class BossLingamSearch {

    private final MixedDataset data;
    private final Score score;
    private final Knowledge knowledge;
    private int maxInDegree = Integer.MAX_VALUE;

    public BossLingamSearch(MixedDataset data, Score score, Knowledge knowledge) {
        this.data = data;
        this.score = score;
        // With no knowledge given, Knowledge.none over the data's variables is used by both steps.
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    public BossLingamSearch withMaxInDegree(int maxInDegree) {
        this.maxInDegree = maxInDegree;
        return this;
    }

    /** The class found by BOSS with its open links oriented where the data tells. */
    public CausalGraph search() {
        CausalGraph cpdag = new BossSearch(score, knowledge).withMaxInDegree(maxInDegree).search();
        return new PairwiseOrientation(data, PairwiseOrientation.Rule.LIKELIHOOD_RATIO, knowledge).orient(cpdag);
    }
}
