package com.valsafen.learning.structure.causal;

import com.valsafen.data.table.TimeIndex;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Learns a Dynamic Bayesian Network's structure from a time series.
 *
 * <p>The series are laid out as lagged copies of themselves, one set of columns per
 * lag up to {@link #withMaxLag(int) the maximum lag}, and the links into the present
 * are read either by a structure search over that window ({@link Method#SVAR}) or by
 * {@link PcmciSearch} ({@link Method#PCMCI}). Series of measurements are handled as
 * continuous data, series holding any text as categories.
 *
 * <pre>{@code
 * TimeSeriesDiscovery ts = new TimeSeriesDiscovery(names, series, times, "date");
 * TimeSeriesDiscovery.Result result = ts.learn();
 * JSONObject model = result.toDynamicModel("temperature", "Temperature");
 * }</pre>
 */
public class TimeSeriesDiscovery {

    /** The maximum lag considered by default. */
    public static final int DEFAULT_MAX_LAG = 1;

    /** The search used by default for {@link Method#SVAR}. */
    public static final StructureDiscovery.Algorithm DEFAULT_ALGORITHM = StructureDiscovery.Algorithm.BOSS;

    /** The marker naming a series' value at a lag: {@code tank1__lag1}. */
    static final String LAG_MARK = "__lag";

    /** The method {@link #learn} runs. */
    public enum Method {

        /** A structure search over the lagged copies of the series, tiered so that no arc points back in time. */
        SVAR,

        /** PCMCI over a window of twice the maximum lag.
        @see PcmciSearch */
        PCMCI;

        /**
         * @param text the method's name, in any case
         * @return the method named, {@link #SVAR} for null or blank text
         * @throws StructureLearningException the text names no method
         */
        public static Method parse(String text) {
            // Text is trimmed and compared without regard to case. Null or blank text means SVAR,
            // and any other text that names no method throws.
            if (text != null && !text.trim().isEmpty()) {
                for (Method method : values()) {
                    if (method.name().equalsIgnoreCase(text.trim())) {
                        return method;
                    }
                }

                throw new StructureLearningException("Unknown time-series method '" + text + "'; use svar or pcmci.");
            }

            return SVAR;
        }
    }

    /**
     * An unmeasured common cause of two series, read from a latent node of the
     * search's graph whose two children include one in the present.
     *
     * @see LatentDowngrade
     */
    public static final class LatentCause {

        private final String name;
        private final String atOnce;
        private final String later;
        private final int lag;

        LatentCause(String name, String atOnce, String later, int lag) {
            this.name = name;
            this.atOnce = atOnce;
            this.later = later;
            this.lag = lag;
        }

        /**
         * @return the latent's name, {@code unmeasured_cause_<n>}, numbered past any
         * name a measured series already has
         */
        public String getName() { return name; }

        /**
         * @return the series the latent drives at its own step
         */
        public String getAtOnce() { return atOnce; }

        /**
         * @return the series the latent drives {@link #getLag()} steps later
         */
        public String getLater() { return later; }

        /** @return the steps between the two series the latent drives, 0 for the same step */
        public int getLag() { return lag; }

        public String toString() {
            // For example, "unmeasured_cause_1 -> a, unmeasured_cause_1[t-2] -> b".
            return name + " -> " +atOnce+ ", " + name + (lag > 0 ? "[t-" + lag + "]" : "") + " -> " + later;
        }
    }

    /**
     * The outcome of learning a dynamic network's structure from a time series.
     */
    public final class Result {

        private final List<LaggedLink> links;
        private final List<LatentCause> latents;
        private final MixedDataset lagged;
        private final int[] rowSteps;
        private final StructureDiscovery.Result search;
        private final PcmciSearch.Result pcmci;

        private Result(List<LaggedLink> links, List<LatentCause> latents, MixedDataset lagged, int[] rowSteps, StructureDiscovery.Result search,
                PcmciSearch.Result pcmci) {
            this.links = Collections.unmodifiableList(links);
            this.latents = Collections.unmodifiableList(latents);
            this.lagged = lagged;
            this.rowSteps = rowSteps;
            this.search = search;
            this.pcmci = pcmci;
        }

        /**
         * @return the unmeasured common causes written into the dynamic network
         */
        public List<LatentCause> getLatents() { return latents; }

        /**
         * Describes the unmeasured common causes: a summary line, one line per
         * latent written, then the rest of the search's own latent account.
         *
         * @return the lines, empty when the search kept no latent account
         */
        public List<String> describeLatents() {
            List<String> lines = new ArrayList<>();
            // A PCMCI run has no search result, so it has no latent account and returns an empty
            // list.
            LatentDowngrade.Result downgrade = search == null ? null : search.getLatentDowngrade();

            if (downgrade == null) {
                return lines;
            }

            lines.add(latents.size() + " unmeasured common cause" + (latents.size() == 1 ? "" : "s") + " written into the dynamic network, of "
                    + downgrade.getLatentNames().size() + " in the lagged graph; the rest join two past steps and repeat ones already read.");

            for (LatentCause latent : latents) {
                lines.add(latent.getName() +": "+ latent.getAtOnce() +" and "+ latent.getLater()
                        +(latent.getLag() > 0 ? (" "+ latent.getLag() +" step"+ (latent.getLag() == 1 ? "" : "s") +" later") : "")
                        +" share a cause that was not measured");
            }

            List<String> account = downgrade.describe(search.getGraph().getVariableNames());
            // The first 1 + (number of latents) lines of the search's account are dropped, because
            // the lines above replace them. Math.min keeps subList in range when the account is
            // shorter.
            lines.addAll(account.subList(Math.min(account.size(), 1 + downgrade.getLatentNames().size()), account.size()));

            return lines;
        }

        private boolean isLatent(String name) {
            for (LatentCause latent : latents) {
                if (latent.getName().equals(name)) {
                    return true;
                }
            }

            return false;
        }

        /** @return the method this result came by */
        public Method getMethod() { return pcmci != null ? Method.PCMCI : Method.SVAR; }

        /**
         * @return the structure search's result, {@code null} for a PCMCI run
         */
        public StructureDiscovery.Result getSearchResult() { return search; }

        /**
         * @return PCMCI's result, {@code null} for an SVAR run
         */
        public PcmciSearch.Result getPcmciResult() { return pcmci; }

        /**
         * @return the detected links, including those out of unmeasured common causes
         */
        public List<LaggedLink> getLinks() { return links; }

        /**
         * Exports the learned network as a model holding one dynamic network and the
         * time table it is read from.
         *
         * <p>Categorical series get counted tables, continuous ones Normal expressions
         * fitted by least squares; a node with a lagged parent also gets an initial
         * table from its marginal. The time table holds the longest series.
         *
         * @param networkId the network's id in the model
         * @param networkName the network's name
         * @return the model
         */
        public JSONObject toDynamicModel(String networkId, String networkName) {
            String tableId = "dt_" + networkId;
            JSONArray jNodes = new JSONArray();
            JSONArray jLinks = new JSONArray();
            // Fits are needed only for continuous series. Categorical nodes get counted tables
            // instead.
            Fit[] fits = labels == null ? fit() : null;

            for (int v = 0; v < names.size(); v++) {
                String name = names.get(v);
                List<LaggedLink> parents = new ArrayList<>();

                for (LaggedLink l : links) {
                    // Links out of latents have a measured series as child, so they are written
                    // here too. The latent nodes themselves get no parents.
                    if (l.child.equals(name)) {
                        parents.add(l);

                        JSONObject jLink = new JSONObject().put("parent", l.parent).put("child", l.child);

                        if (l.lag > 0) {
                            jLink.put("lag", l.lag);
                        }

                        jLinks.put(jLink);
                    }
                }

                // a node with a lagged parent needs an initial table for the first step, where no past exists
                boolean lagged = parents.stream().anyMatch(p -> p.lag > 0);

                if (labels != null) {
                    JSONObject table = new JSONObject().put("type", "Manual").put("probabilities", countedTable(v, parents));
                    if (lagged) {
                        table.put("initialProbabilities", marginal(v));
                    }

                    jNodes.put(new JSONObject()
                            .put("id", name).put("name", name)
                            .put("configuration", new JSONObject().put("type", "Labelled")
                                    .put("states", new JSONArray(states.get(v))).put("table", table)));
                } else {
                    JSONObject table = new JSONObject().put("type", "Expression").put("expressions", new JSONArray().put(fits[v].expression()));

                    if (lagged) {
                        // The initial Normal uses the mean and the n-1 variance over every step of
                        // every series.
                        table.put("initialExpressions", new JSONArray().put(normal(mean(series[v]), variance(series[v]))));
                    }

                    jNodes.put(new JSONObject()
                            .put("id", name).put("name", name)
                            .put("configuration", new JSONObject().put("type", "ContinuousInterval").put("simulated", true).put("table", table)));
                }
            }

            // each unmeasured common cause is a root node: two equally likely states
            // for categorical series, Normal(0,1) for continuous ones
            for (LatentCause latent : latents) {
                JSONObject configuration = labels != null
                        ? new JSONObject().put("type", "Labelled").put("states", new JSONArray(LATENT_STATES))
                            .put("table", new JSONObject().put("type", "Manual").put("probabilities",
                                new JSONArray().put(new JSONArray().put(0.5)).put(new JSONArray().put(0.5))))
                        : new JSONObject().put("type", "ContinuousInterval").put("simulated", true)
                            .put("table", new JSONObject().put("type", "Expression").put("expressions", new JSONArray().put("Normal(0,1)")));

                jNodes.put(new JSONObject().put("id", latent.getName()).put("name", latent.getName()).put("latent", true)
                        .put("configuration", configuration));
            }

            JSONObject network = new JSONObject()
                    .put("id", networkId).put("name", networkName).put("kind", "dynamic")
                    .put("dbn", new JSONObject().put("tableId", tableId).put("timeColumn", timeColumn).put("horizon", 0))
                    .put("nodes", jNodes).put("links", jLinks);

            // the time table holds one series only, so that the end of one series
            // is never read as leading into the start of another
            JSONArray columns = new JSONArray().put(timeColumn);
            for (String name : names) columns.put(name);

            int shown = tableSeries();
            JSONArray rows = new JSONArray();

            // starts[shown + 1] exists because starts has one more entry than there are series.
            for (int t = starts[shown]; t < starts[shown + 1]; t++) {
                JSONArray row = new JSONArray().put(times.get(t));

                for (int v = 0; v < names.size(); v++) {
                    // Continuous values go through number(), so a non-finite value would be
                    // written as 0.
                    row.put(labels != null ? labels[v][t] : number(series[v][t]));
                }

                rows.put(row);
            }

            String tableName = networkName + " time table" + (seriesIds == null ? "" : " (" + seriesColumn + " " + seriesIds.get(shown) + ")");
            JSONObject dataTable = new JSONObject().put("id", tableId).put("name", tableName).put("columns", columns).put("rows", rows);

            return new JSONObject().put("model", new JSONObject()
                    .put("networks", new JSONArray().put(network))
                    .put("dataTables", new JSONArray().put(dataTable)));
        }

        // each series regressed on its observed parents over the lagged rows, then
        // given loadings on the unmeasured common causes it shares, read from the
        // covariance of the two series' residuals
        private Fit[] fit() {
            Fit[] fits = new Fit[names.size()];

            for (int v = 0; v < names.size(); v++) {
                List<LaggedLink> observed = new ArrayList<>();

                for (LaggedLink l : links) {
                    if (l.child.equals(names.get(v)) && !isLatent(l.parent)) {
                        observed.add(l);
                    }
                }

                // The child's present column in the lagged data.
                int y = lagged.getVariableNames().indexOf(columnName(names.get(v), 0));
                double[] yColumn = lagged.getContinuousColumn(y);
                double[][] xColumns = new double[observed.size()][];

                for (int p = 0; p < observed.size(); p++) {
                    // Each observed parent's column at its own lag. Latent parents have no column
                    // and are left out.
                    xColumns[p] = lagged.getContinuousColumn(lagged.getVariableNames().indexOf(columnName(observed.get(p).parent, observed.get(p).lag)));
                }

                // Returns the intercept first, then one slope per parent, then the residual
                // variance.
                double[] coefficients = leastSquares(yColumn, xColumns);
                double[] residuals = new double[yColumn.length];

                for (int r = 0; r < yColumn.length; r++) {
                    double predicted = coefficients[0];

                    for (int p = 0; p < observed.size(); p++) {
                        predicted += coefficients[p + 1]*xColumns[p][r];
                    }

                    residuals[r] = yColumn[r] - predicted;
                }

                fits[v] = new Fit(observed, coefficients, residuals);
            }

            if (!latents.isEmpty()) {
                // Maps each step to its row in the lagged data, with -1 for the first maxLag steps
                // of every series, since those have no row. The residuals are indexed by row, not
                // by step.
                int[] rowOf = new int[times.size()];
                Arrays.fill(rowOf, -1);

                for (int r = 0; r < rowSteps.length; r++) {
                    rowOf[rowSteps[r]] = r;
                }

                for (LatentCause latent : latents) {
                    Fit first = fits[names.indexOf(latent.getAtOnce())];
                    Fit second = fits[names.indexOf(latent.getLater())];

                    double sum = 0;
                    int n = 0;

                    for (int r = 0; r < rowSteps.length; r++) {
                        int earlier = rowSteps[r] - latent.getLag();

                        // The earlier step must lie in the same series and must have a lagged row
                        // of its own. With a maximum lag of 2, step 1 of a series has no row, and
                        // it is skipped. Step 10, when it starts a second series, is never paired
                        // with step 9 of the first.
                        if (earlier >= seriesStart(rowSteps[r]) && rowOf[earlier] >= 0) {
                            sum += first.residuals[rowOf[earlier]]*second.residuals[r];
                            n++;
                        }
                    }

                    // With no pairs the covariance is 0, and both loadings stay 0.
                    double covariance = n > 0 ? sum/n : 0;
                    double sdFirst = Math.sqrt(first.variance());
                    double sdSecond = Math.sqrt(second.variance());

                    // loadings whose product is the residual covariance, split in
                    // proportion to the two residual spreads
                    double atFirst = 0;
                    double atSecond = 0;

                    // A zero spread or zero covariance leaves both loadings at 0.
                    if (sdFirst > 0 && sdSecond > 0 && covariance != 0) {
                        // The two loadings multiply back to the residual covariance, and their
                        // ratio equals the ratio of the two residual spreads. For example,
                        // covariance 2 with spreads 4 and 1 gives 2.828 and 0.707: their product
                        // is 2 and their ratio is 4. The sign goes on the later series' loading
                        // only.
                        atFirst = Math.sqrt(Math.abs(covariance)*sdFirst/sdSecond);
                        atSecond = Math.signum(covariance)*Math.sqrt(Math.abs(covariance)*sdSecond/sdFirst);
                    }

                    first.latentLoadings.put(new LaggedLink(latent.getName(), latent.getAtOnce(), 0), atFirst);
                    second.latentLoadings.put(new LaggedLink(latent.getName(), latent.getLater(), latent.getLag()), atSecond);
                }
            }

            return fits;
        }

        // the child's counts per configuration of its observed parents, smoothed
        // towards uniform; latent parents do not change the counted row
        private JSONArray countedTable(int variable, List<LaggedLink> parents) {
            int childStates = states.get(variable).size();
            int[] parentIndex = new int[parents.size()];
            int[] parentStates = new int[parents.size()];
            int configurations = 1;
            int observedConfigurations = 1;

            for (int p = 0; p < parents.size(); p++) {
                // A latent parent counts its two states, "State 1" and "State 2".
                boolean latent = isLatent(parents.get(p).parent);
                parentIndex[p] = latent ? -1 : names.indexOf(parents.get(p).parent);
                parentStates[p] = latent ? LATENT_STATES.size() : states.get(parentIndex[p]).size();
                // The table has one column per configuration of all parents. For example, parents
                // with 3 and 2 states plus a latent give 3*2*2 = 12 columns, while only 6 columns
                // are counted.
                configurations *= parentStates[p];

                if (!latent) {
                    observedConfigurations *= parentStates[p];
                }
            }

            // Counts are kept only per observed configuration. Latent parents are never observed.
            double[][] counts = new double[childStates][observedConfigurations];

            // Counts only steps with a full maxLag history. The initial table from marginal()
            // covers the first steps.
            for (int t : laggedSteps(maxLag)) {
                int configuration = 0;

                for (int p = 0; p < parents.size(); p++) {
                    if (parentIndex[p] >= 0) {
                        int at = t - parents.get(p).lag;
                        // The first observed parent is the most significant digit. The parent's
                        // state is read lag steps before t, and that step stays within t's own
                        // series because t has maxLag steps of history.
                        configuration = configuration*parentStates[p] + states.get(parentIndex[p]).indexOf(labels[parentIndex[p]][at]);
                    }
                }

                counts[states.get(variable).indexOf(labels[variable][t])][configuration]++;
            }

            JSONArray table = new JSONArray();

            for (int s = 0; s < childStates; s++) {
                table.put(new JSONArray());
            }

            // Walks every configuration of all parents, latent ones included, as a mixed-radix
            // number with the last parent varying fastest. This is the same order the counting loop
            // above uses to encode observed configurations.
            for (int c = 0; c < configurations; c++) {
                int observed = 0;
                int rest = c;
                int[] digits = new int[parents.size()];

                for (int p = parents.size() - 1; p >= 0; p--) {
                    digits[p] = rest%parentStates[p];
                    rest/= parentStates[p];
                }

                // Drops the latent digits to find the counted column. Each state of a latent
                // parent therefore repeats the same row of counts.
                for (int p = 0; p < parents.size(); p++) {
                    if (parentIndex[p] >= 0) {
                        observed = observed*parentStates[p] + digits[p];
                    }
                }

                // Adds one pseudo-count spread evenly over the child's states. For example, counts
                // 2, 0, 1 give a total of 4 and probabilities 0.583, 0.083 and 0.333. A
                // configuration never seen gets a uniform row.
                double total = 1;

                for (int s = 0; s < childStates; s++) {
                    total+= counts[s][observed];
                }

                for (int s = 0; s < childStates; s++) {
                    table.getJSONArray(s).put((counts[s][observed] + 1.0/childStates)/total);
                }
            }

            return table;
        }

        private JSONArray marginal(int variable) {
            int childStates = states.get(variable).size();
            double[] counts = new double[childStates];

            // The marginal counts every step of every series, including the first ones, which have
            // no lagged row.
            for (String label : labels[variable]) {
                counts[states.get(variable).indexOf(label)]++;
            }

            JSONArray table = new JSONArray();

            for (int s = 0; s < childStates; s++) {
                // Every probability is a plain share, with no smoothing. A state can only be
                // listed if it occurs, so every entry is above 0.
                table.put(new JSONArray().put(counts[s]/labels[variable].length));
            }

            return table;
        }

    }

    /** An unmeasured common cause's states, "State 1" and "State 2". */
    static final List<String> LATENT_STATES = Collections.unmodifiableList(Arrays.asList("State 1", "State 2"));

    private static final double MAX_LATENT_SHARE = 0.95;

    /** A series' fitted line: the observed parents it was regressed on, its
    coefficients -- constant first, residual variance last -- the residuals it
    leaves, and its loadings on unmeasured common causes. */
    private static final class Fit {

        private final List<LaggedLink> observed;
        private final double[] coefficients;
        private final double[] residuals;
        /**
         * LaggedLink keeps Object's identity equality, so each put adds an entry. Insertion order
         * fixes the order of the latent terms in the expression.
         */
        private final Map<LaggedLink, Double> latentLoadings = new LinkedHashMap<>();

        Fit(List<LaggedLink> observed, double[] coefficients, double[] residuals) {
            this.observed = observed;
            this.coefficients = coefficients;
            this.residuals = residuals;
        }

        /**
         * The residual variance is stored after the coefficients.
         */
        double variance() { return coefficients[coefficients.length - 1]; }

        String expression() {
            StringBuilder mean = new StringBuilder(number(coefficients[0]));

            for (int p = 0; p < observed.size(); p++) {
                append(mean, coefficients[p + 1], observed.get(p));
            }

            // the latent loadings are scaled down so they take at most this share
            // of the residual variance, leaving the rest as noise of its own
            double loaded = 0;

            for (double loading : latentLoadings.values()) {
                loaded+= loading*loading;
            }

            // The scale caps what the latents carry at 95% of the residual variance. For example,
            // variance 1 and summed squared loadings 2 give a scale of sqrt(0.95/2) = 0.689, so
            // the latents carry 0.95 and 0.05 is left as noise.
            double scale = loaded > MAX_LATENT_SHARE*variance() ? Math.sqrt(MAX_LATENT_SHARE*variance()/loaded) : 1;

            // what the latents carry is taken off the remaining variance
            for (Map.Entry<LaggedLink, Double> latent : latentLoadings.entrySet()) {
                append(mean, latent.getValue()*scale, latent.getKey());
            }

            // The variance left after the latents is at least 5% of the residual variance. The
            // floor in normal() also keeps it positive when the residual variance is zero.
            return normal(mean.toString(), variance() - loaded*scale*scale);
        }

        private static void append(StringBuilder mean, double b, LaggedLink parent) {
            // The sign is written as the operator, so a negative coefficient reads "- 0.5*x" and
            // never "+ -0.5*x".
            mean.append(b < 0 ? " - " : " + ").append(number(Math.abs(b))).append('*').append(reference(parent));
        }
    }

    /** The series shown in the exported table: the longest, the first of equal ones. */
    private int tableSeries() {
        int best = 0;

        // The strict comparison keeps the first of several equally long series.
        for (int s = 1; s + 1 < starts.length; s++) {
            if (starts[s + 1] - starts[s] > starts[best + 1] - starts[best]) {
                best = s;
            }
        }

        return best;
    }

    /** The first step of the series that holds the given step. */
    private int seriesStart(int step) {
        int s = 0;

        // The step must be below the total step count, or the scan runs past the end of starts.
        while (starts[s + 1] <= step) {
            s++;
        }

        return starts[s];
    }

    private static String reference(LaggedLink link) {
        // A lag of 1 gives Previous(x), and a lag of 2 gives Previous(x,2).
        return link.lag == 0 ? link.parent : link.lag == 1 ? "Previous(" + link.parent + ")" : "Previous(" + link.parent + "," + link.lag + ")";
    }

    private static String normal(String mean, double variance) {
        // Variance is floored at 1e-12, so the Normal never gets a zero or negative variance.
        return "Normal(" + mean + "," + number(Math.max(variance, 1e-12)) + ")";
    }

    private static String normal(double mean, double variance) {
        return normal(number(mean), variance);
    }

    /** A number in plain decimal notation, to ten significant figures; zero for
    anything not finite. */
    static String number(double value) {
        // Zero, NaN and infinities all print as "0".
        if (value == 0 || !Double.isFinite(value)) {
            return "0";
        }

        // BigDecimal of a double holds its exact binary value. Rounding to 10 significant figures
        // and stripping zeros gives, for example, "1234567.891" for 1234567.891234, and plain
        // notation never prints an exponent.
        return new BigDecimal(value).round(new MathContext(10)).stripTrailingZeros().toPlainString();
    }

    /** Ordinary least squares: the intercept, then one coefficient per column of
    {@code x}, then the residual variance. */
    static double[] leastSquares(double[] y, double[][] x) {
        int n = y.length;
        int k = x.length;
        int width = k + 1;
        double[][] a = new double[width][width];
        double[] b = new double[width];

        for (int r = 0; r < n; r++) {
            double[] row = new double[width];
            row[0] = 1;

            for (int p = 0; p < k; p++) row[p + 1] = x[p][r];

            for (int i = 0; i < width; i++) {
                b[i]+= row[i]*y[r];

                for (int j = 0; j < width; j++) {
                    a[i][j]+= row[i]*row[j];
                }
            }
        }

        // a tiny ridge on the slopes keeps a singular design solvable
        for (int i = 1; i < width; i++) {
            // The ridge adds 1e-10 times the diagonal, or 1e-10 itself when the diagonal is below
            // 1. For example, a diagonal of 400 gets 4e-8. The intercept is left unridged.
            a[i][i]+= 1e-10*Math.max(1, a[i][i]);
        }

        double[] coefficients = solve(a, b);
        double residual = 0;

        for (int r = 0; r < n; r++) {
            double predicted = coefficients[0];

            for (int p = 0; p < k; p++) predicted+= coefficients[p + 1]*x[p][r];

            residual+= (y[r] - predicted)*(y[r] - predicted);
        }

        double[] out = new double[width + 1];
        System.arraycopy(coefficients, 0, out, 0, width);
        // Divides by the residual degrees of freedom, but never by less than 1. For example, 100
        // rows and two parents give a divisor of 97.
        out[width] = residual/Math.max(1, n - width);

        return out;
    }

    private static double[] solve(double[][] aIn, double[] bIn) {
        int n = bIn.length;
        double[][] a = new double[n][];

        for (int i = 0; i < n; i++) a[i] = aIn[i].clone();

        double[] b = bIn.clone();

        // Gaussian elimination with partial pivoting. The matrices and vector are copied first, so
        // the caller's arrays are not changed.
        for (int col = 0; col < n; col++) {
            int pivot = col;

            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) pivot = r;
            }

            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            double t = b[col];
            b[col] = b[pivot];
            b[pivot] = t;

            // A pivot this close to zero leaves its column uneliminated.
            if (Math.abs(a[col][col]) < 1e-300) continue;

            for (int r = col + 1; r < n; r++) {
                double factor = a[r][col]/a[col][col];
                b[r]-= factor*b[col];

                for (int c = col; c < n; c++) a[r][c]-= factor*a[col][c];
            }
        }

        double[] x = new double[n];

        for (int r = n - 1; r >= 0; r--) {
            // A variable with a near-zero pivot gets the coefficient 0 instead of a division by
            // zero.
            if (Math.abs(a[r][r]) < 1e-300) {
                x[r] = 0;
                continue;
            }

            double sum = b[r];

            for (int c = r + 1; c < n; c++) sum-= a[r][c]*x[c];

            x[r] = sum/a[r][r];
        }

        return x;
    }

    private static double mean(double[] values) {
        double sum = 0;

        for (double v : values) sum+= v;

        return sum/values.length;
    }

    private static double variance(double[] values) {
        double m = mean(values);
        double sum = 0;

        for (double v : values) sum+= (v - m)*(v - m);

        return sum/Math.max(1, values.length - 1);
    }

    /**
     * The lagged columns' name: the marker between the series and their lag.
     *
     * @param variable the series' name
     * @param lag the lag, 0 for the series' own value
     * @return {@code demand} for the present and {@code demand__lag2} for 2 steps back
     */
    static String columnName(String variable, int lag) {
        return lag == 0 ? variable : variable + LAG_MARK + lag;
    }

    /**
     * Learns the lagged structure by the configured method.
     *
     * @return the links found
     * @throws StructureLearningException fewer than ten steps are left past the lags
     */
    public Result learn() {
        // PCMCI conditions on a window twice as deep. For example, maxLag 2 gives depth 4, so a
        // single series needs at least 14 steps.
        int depth = method == Method.PCMCI ? 2*maxLag : maxLag;
        int usable = laggedSteps(depth).length;

        if (usable < 10) {
            int steps = series != null ? series[0].length : labels[0].length;
            throw new StructureLearningException("Time-series discovery at lag " + maxLag
                    + (method == Method.PCMCI ? " by PCMCI" : "") + " needs at least " + (depth + 10) + " time steps"
                    + (seriesIds == null ? "; this series has " + steps + "."
                            : " in all, past the first " + depth + " of each series; these " + seriesIds.size()
                            + " series have " + usable + "."));
        }

        if (method == Method.PCMCI) {
            return learnPcmci();
        }

        List<String> columns = laggedColumns(maxLag);
        int[] rowSteps = laggedSteps(maxLag);
        List<List<String>> rows = laggedRows(rowSteps, maxLag);
        MixedDataset lagged = labels != null ? null : MixedDataset.fromRows(columns, rows, null, 0);
        DiscreteDataset laggedStates = labels != null ? DiscreteDataset.fromRows(columns, rows) : null;

        // one tier per lag, oldest first, so that no arc points back in time
        Knowledge.Builder knowledge = Knowledge.builder(columns.size()).names(columns);

        for (int c = 0; c < columns.size(); c++) {
            // Columns come oldest lag first, one block of names.size() per lag. With 3 names and
            // maxLag 2, columns 0–2 form tier 0 (lag 2), columns 3–5 form tier 1, and columns 6–8
            // form the present.
            knowledge.tier(c, c/names.size());
        }

        StructureDiscovery learner = (lagged != null ? new StructureDiscovery(lagged) : new StructureDiscovery(laggedStates)).withAlgorithm(algorithm);
        settings.accept(learner);
        // The algorithm and the tiers are applied after the user's settings, so they are set last.
        learner.withAlgorithm(algorithm).withKnowledge(knowledge.build());
        StructureDiscovery.Result found = learner.learn();
        CausalGraph dag = found.getDag();

        List<LaggedLink> links = new ArrayList<>();
        int present = maxLag*names.size();

        // Only arcs into the present block are read. A parent column's series is its index modulo
        // names.size(), and its lag is maxLag minus its block. For example, with 3 names and
        // maxLag 2, column 4 is series 1 at lag 1.
        for (int child = present; child < columns.size(); child++) {
            for (int parent = 0; parent < columns.size(); parent++) {
                if (dag.isDirected(parent, child)) {
                    String parentName = names.get(parent%names.size());
                    int lag = maxLag - parent/names.size();
                    links.add(new LaggedLink(parentName, names.get(child - present), lag));
                }
            }
        }

        List<LatentCause> latents = readLatents(dag, columns.size());

        for (LatentCause latent : latents) {
            links.add(new LaggedLink(latent.getName(), latent.getAtOnce(), 0));
            links.add(new LaggedLink(latent.getName(), latent.getLater(), latent.getLag()));
        }

        return new Result(links, latents, lagged, rowSteps, found, null);
    }

    // latent nodes the search added past the measured columns: only those with two
    // children, at least one of them in the present, become unmeasured common causes
    private List<LatentCause> readLatents(CausalGraph dag, int measured) {
        List<LatentCause> latents = new ArrayList<>();
        int number = 0;

        for (int latent = measured; latent < dag.size(); latent++) {
            int[] ends = dag.getChildren(latent);

            // Only a latent with exactly two children is read. A child's lag comes from its column
            // block: maxLag minus its block index, so 0 means the present.
            if (ends.length == 2) {
                int lagA = maxLag - ends[0]/names.size();
                int lagB = maxLag - ends[1]/names.size();

                if (lagA <= 0 || lagB <= 0) {
                    // The child with the larger lag is the one the latent drives at its own step.
                    // The other child is driven |lagA - lagB| steps later. For example, with 3
                    // names and maxLag 2, children in columns 1 and 7 give lags 2 and 0, so the
                    // same series is linked to itself two steps later.
                    int earlier = lagA >= lagB ? ends[0] : ends[1];
                    int later = earlier == ends[0] ? ends[1] : ends[0];
                    String name;

                    // Numbers keep rising across latents, and any number a measured series already
                    // uses is skipped. This keeps every latent name distinct from every series
                    // name, which isLatent relies on.
                    do {
                        number++;
                        name = "unmeasured_cause_" + number;
                    } while (names.contains(name));

                    latents.add(new LatentCause(name, names.get(earlier%names.size()), names.get(later%names.size()), Math.abs(lagA - lagB)));
                }
            }
        }

        return latents;
    }

    // the lagged columns, oldest lag first and the present last
    private List<String> laggedColumns(int depth) {
        List<String> columns = new ArrayList<>();

        for (int lag = depth; lag >= 0; lag--) {
            for (String name : names) {
                columns.add(columnName(name, lag));
            }
        }

        return columns;
    }

    // the steps of every series with at least depth steps of its own series before them
    private int[] laggedSteps(int depth) {
        List<Integer> steps = new ArrayList<>();

        for (int s = 0; s + 1 < starts.length; s++) {
            // Starting depth steps into a series ensures that t - lag, for any lag up to depth,
            // stays in t's own series.
            for (int t = starts[s] + depth; t < starts[s + 1]; t++) {
                steps.add(t);
            }
        }

        return steps.stream().mapToInt(Integer::intValue).toArray();
    }

    private List<List<String>> laggedRows(int[] presentSteps, int depth) {
        List<List<String>> rows = new ArrayList<>();

        for (int t : presentSteps) {
            // The cells follow the order of laggedColumns: oldest lag first, names in order within
            // each lag.
            List<String> row = new ArrayList<>((depth + 1)*names.size());

            for (int lag = depth; lag >= 0; lag--) {
                for (int v = 0; v < names.size(); v++) {
                    row.add(labels != null ? labels[v][t - lag] : Double.toString(series[v][t - lag]));
                }
            }

            rows.add(row);
        }

        return rows;
    }

    private Result learnPcmci() {
        int depth = 2*maxLag;
        List<String> columns = laggedColumns(depth);
        List<List<String>> rows = laggedRows(laggedSteps(depth), depth);
        MixedDataset deep = labels != null ? null : MixedDataset.fromRows(columns, rows, null, 0);
        StructureDiscovery learner = deep != null ? new StructureDiscovery(deep) : new StructureDiscovery(DiscreteDataset.fromRows(columns, rows));
        settings.accept(learner);

        PcmciSearch.Result found = new PcmciSearch(learner.newIndependenceTest(), names.size(), maxLag, deep)
                .withPcSignificanceLevel(pcSignificanceLevel).withSignificanceLevel(significanceLevel)
                .withFalseDiscoveryRate(falseDiscoveryRate).withFalseDiscoveryProcedure(falseDiscoveryProcedure)
                .search();

        List<LaggedLink> links = new ArrayList<>();

        // Links are listed by child, then from the largest lag down, then by parent.
        for (int child = 0; child < names.size(); child++) {
            for (int lag = maxLag; lag >= 1; lag--) {
                for (int parent = 0; parent < names.size(); parent++) {
                    if (found.isLink(parent, child, lag)) {
                        links.add(new LaggedLink(names.get(parent), names.get(child), lag,
                                found.getPValue(parent, child, lag), found.getPartialCorrelation(parent, child, lag)));
                    }
                }
            }
        }

        // the exported expressions are fitted over the window of the maximum lag alone
        int[] rowSteps = laggedSteps(maxLag);
        MixedDataset lagged = labels != null ? null : MixedDataset.fromRows(laggedColumns(maxLag), laggedRows(rowSteps, maxLag), null, 0);

        // PCMCI reads no latents, so its result has none.
        return new Result(links, Collections.emptyList(), lagged, rowSteps, null, found);
    }

    /** @return the series' names */
    public List<String> getVariableNames() {
        return names;
    }

    /** @return the number of separate series the data holds */
    public int getSeriesCount() {
        return starts.length - 1;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "TimeSeriesDiscovery(%d variables, %d steps, %d series, lag %d, %s)",
                names.size(), series != null ? series[0].length : labels[0].length,
                getSeriesCount(), maxLag,
                method == Method.PCMCI ? "PCMCI" : algorithm);
    }

    /** The most distinct values a categorical series may hold. */
    public static final int MAX_STATES = 20;

    private final List<String> names;
    private final double[][] series;
    private final String[][] labels;
    private final List<List<String>> states;
    private final List<String> times;
    private final String timeColumn;
    // where each series' rows begin in the arrays, with one more entry for the end,
    // and the labels that told the series apart
    private final int[] starts;
    private final List<String> seriesIds;
    private final String seriesColumn;
    private int maxLag = DEFAULT_MAX_LAG;
    private StructureDiscovery.Algorithm algorithm = DEFAULT_ALGORITHM;
    private Consumer<StructureDiscovery> settings = search -> { };
    private Method method = Method.SVAR;
    private double significanceLevel = 0.05;
    private Double pcSignificanceLevel;
    private double falseDiscoveryRate;
    private FalseDiscoveryRate.Procedure falseDiscoveryProcedure = FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;

    /**
     * @param names the series' names, one per measured column
     * @param series the series' values, {@code series[variable][step]}
     * @param times one value per step, or null to number the steps
     * @param timeColumn the time column's name, {@code "step"} where null
     */
    public TimeSeriesDiscovery(List<String> names, double[][] series, List<String> times, String timeColumn) {
        this(names, series, null, times, timeColumn, null, null, null);
    }

    /**
     * A categorical time series.
     *
     * @param names the series' names
     * @param labels the series' states, {@code labels[variable][step]}
     * @param times one value per step, or null to number the steps
     * @param timeColumn the time column's name, {@code "step"} where null
     * @return the discovery
     */
    public static TimeSeriesDiscovery categorical(List<String> names, String[][] labels, List<String> times, String timeColumn) {
        return new TimeSeriesDiscovery(names, null, labels, times, timeColumn, null, null, null);
    }

    private TimeSeriesDiscovery(List<String> names, double[][] series, String[][] labels, List<String> times, String timeColumn, int[] starts,
            List<String> seriesIds, String seriesColumn) {
        int count = series != null ? series.length : labels.length;

        // An empty name list is rejected before any series is read.
        if (names.isEmpty() || count != names.size()) {
            throw new IllegalArgumentException("One series per variable is needed; got " + count + " for " + names.size() + " names");
        }

        int steps = series != null ? series[0].length : labels[0].length;

        for (int v = 0; v < count; v++) {
            if ((series != null ? series[v].length : labels[v].length) != steps) {
                throw new IllegalArgumentException("Every series must have the same number of steps");
            }
        }

        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.series = series;
        this.labels = labels;

        if (labels != null) {
            List<List<String>> found = new ArrayList<>();

            for (String[] variable : labels) {
                // each series' states in sorted label order
                TreeSet<String> distinct = new TreeSet<>(Arrays.asList(variable));
                found.add(new ArrayList<>(distinct));
            }

            this.states = found;
        } else {
            this.states = null;
        }

        this.timeColumn = timeColumn == null ? "step" : timeColumn;
        // The boundaries are cloned, so the caller's array can change afterwards without affecting
        // this object.
        this.starts = starts == null ? new int[] {0, steps} : starts.clone();

        // The boundaries must start at step 0 and end at the total step count.
        if (this.starts[0] != 0 || this.starts[this.starts.length - 1] != steps) {
            throw new IllegalArgumentException("The series must cover the steps from first to last");
        }

        this.seriesIds = seriesIds == null ? null : Collections.unmodifiableList(new ArrayList<>(seriesIds));
        this.seriesColumn = seriesColumn;

        if (times == null) {
            // steps are numbered from 1 within each series
            List<String> numbered = new ArrayList<>();

            // Numbering restarts in each series. For example, series of 3 and 2 steps are numbered
            // 1, 2, 3, 1, 2.
            for (int s = 0; s + 1 < this.starts.length; s++) {
                for (int t = 1; t <= this.starts[s + 1] - this.starts[s]; t++) {
                    numbered.add(String.valueOf(t));
                }
            }

            this.times = numbered;
        } else if (times.size() != steps) {
            throw new IllegalArgumentException("One time label per step is needed");
        } else {
            this.times = new ArrayList<>(times);
        }
    }

    /**
     * A time series read from rows: each column other than the time column a
     * series, each row a step.
     *
     * <p>The rows are sorted by the time column. Every cell must be filled; if any
     * cell is not a finite number, every series is read as categories.
     *
     * @param columns the columns' names
     * @param rows the rows
     * @param timeColumn the time column's name, or null for rows already in order
     * @return the discovery
     */
    public static TimeSeriesDiscovery fromRows(List<String> columns, List<List<String>> rows, String timeColumn) {
        return fromRows(columns, rows, timeColumn, null);
    }

    /**
     * The same, for several series stacked in one table: every row names the
     * series it belongs to, and each series is sorted on its own.
     *
     * @param seriesColumn the column naming the series, {@code null} for one series
     * @throws StructureLearningException a named column is missing, the series
     * column is the time column, or a cell is empty
     */
    public static TimeSeriesDiscovery fromRows(List<String> columns, List<List<String>> rows, String timeColumn, String seriesColumn) {
        int timeIndex = timeColumn == null ? -1 : columns.indexOf(timeColumn);

        if (timeColumn != null && timeIndex < 0) {
            throw new StructureLearningException("The time column '" + timeColumn + "' is not in the data");
        }

        int seriesIndex = seriesColumn == null ? -1 : columns.indexOf(seriesColumn);

        if (seriesColumn != null && seriesIndex < 0) {
            throw new StructureLearningException("The series column '" + seriesColumn + "' is not in the data");
        }

        if (seriesIndex >= 0 && seriesIndex == timeIndex) {
            throw new StructureLearningException(
                    "The series column and the time column must be different columns; both are '" + seriesColumn + "'");
        }

        // the rows grouped by series, in the order the series first appear
        Map<String, List<List<String>>> groups = new LinkedHashMap<>();

        for (List<String> row : rows) {
            // Without a series column, every row shares one key and the data forms a single
            // series.
            String key = "";

            if (seriesIndex >= 0) {
                key = row.get(seriesIndex) == null ? "" : row.get(seriesIndex).trim();

                if (key.isEmpty()) {
                    throw new StructureLearningException(
                            "Every row needs its series: '" + seriesColumn + "' is empty on a row. Fill it or remove the row first.");
                }
            }

            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }

        // rows are sorted by the time index's keys where it reads the times, by the text otherwise
        Comparator<List<String>> byTime = null;

        if (timeIndex >= 0) {
            List<String> timeValues = new ArrayList<>(rows.size());

            for (List<String> row : rows) {
                timeValues.add(row.get(timeIndex));
            }

            TimeIndex.Reading reading = TimeIndex.read(timeValues);

            // Where TimeIndex reads the time values, rows sort by its numeric keys. Otherwise they
            // sort by the raw text, so "10" sorts before "9".
            if (reading != null) {
                // keyed by identity, so equal rows keep their own keys
                Map<List<String>, Double> keys = new IdentityHashMap<>();

                for (int r = 0; r < rows.size(); r++) {
                    keys.put(rows.get(r), reading.key(r));
                }

                byTime = Comparator.comparingDouble(keys::get);
            } else {
                byTime = Comparator.comparing(candidate -> candidate.get(timeIndex));
            }
        }

        List<List<String>> ordered = new ArrayList<>(rows.size());
        // Has one entry per series plus one for the end. For example, groups of 5 and 3 rows give
        // {0, 5, 8}.
        int[] starts = new int[groups.size() + 1];
        int s = 0;

        for (List<List<String>> group : groups.values()) {
            if (byTime != null) {
                // List.sort is stable, so rows with equal times keep their input order within a
                // series.
                group.sort(byTime);
            }

            starts[s++] = ordered.size();
            ordered.addAll(group);
        }

        starts[s] = ordered.size();
        List<String> seriesIds = seriesIndex >= 0 ? new ArrayList<>(groups.keySet()) : null;

        List<String> names = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();

        for (int c = 0; c < columns.size(); c++) {
            if (c != timeIndex && c != seriesIndex) {
                names.add(columns.get(c));
                indices.add(c);
            }
        }

        List<String> times = timeIndex >= 0 ? new ArrayList<>() : null;

        for (List<String> row : ordered) {
            if (times != null) {
                times.add(row.get(timeIndex));
            }
        }

        // A single non-numeric cell anywhere makes every series categorical. Numeric cells are
        // then kept as their trimmed text.
        boolean categorical = false;

        for (List<String> row : ordered) {
            for (int index : indices) {
                String cell = row.get(index);

                if (cell == null || cell.trim().isEmpty()) {
                    throw new StructureLearningException("Time-series discovery needs every step filled; '" + columns.get(index)
                            + "' is empty on a row. Fill or remove the gap first.");
                }

                if (parse(cell) == null) {
                    categorical = true;
                }
            }
        }

        if (categorical) {
            String[][] labels = new String[names.size()][ordered.size()];

            for (int v = 0; v < names.size(); v++) {
                Set<String> distinct = new HashSet<>();

                for (int r = 0; r < ordered.size(); r++) {
                    // Labels are trimmed, so "a" and " a" are one state.
                    labels[v][r] = ordered.get(r).get(indices.get(v)).trim();
                    distinct.add(labels[v][r]);
                }

                // The limit on distinct values applies only to the categorical reading. Continuous
                // series have no such limit.
                if (distinct.size() > MAX_STATES) {
                    throw new StructureLearningException("Time-series discovery reads this series as categories, because a column holds text, and '"
                            + names.get(v) + "' has " + distinct.size()
                            + " distinct values. A series mixing categories and measurements is not supported: bin the measurements first.");
                }
            }

            return new TimeSeriesDiscovery(names, null, labels, times, timeColumn, starts, seriesIds, seriesColumn);
        }

        double[][] series = new double[names.size()][ordered.size()];

        for (int r = 0; r < ordered.size(); r++) {
            for (int v = 0; v < names.size(); v++) {
                series[v][r] = parse(ordered.get(r).get(indices.get(v)));
            }
        }

        return new TimeSeriesDiscovery(names, series, null, times, timeColumn, starts, seriesIds, seriesColumn);
    }

    /** The text as a finite number, or null. */
    private static Double parse(String text) {
        if (text == null) {
            return null;
        }

        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException notANumber) {
            return null;
        }
    }

    /**
     * @param maxLag the maximum lag considered, at least 1
     * @return this
     */
    public TimeSeriesDiscovery withMaxLag(int maxLag) {
        // A lag of 0 would leave no past to learn from.
        if (maxLag < 1) {
            throw new IllegalArgumentException("The maximum lag must be at least 1, got " + maxLag);
        }

        this.maxLag = maxLag;
        return this;
    }

    /**
     * @param algorithm the search the lagged data is learned by,
     * {@linkplain #DEFAULT_ALGORITHM the default} where null
     * @return this
     */
    public TimeSeriesDiscovery withAlgorithm(StructureDiscovery.Algorithm algorithm) {
        this.algorithm = algorithm == null ? DEFAULT_ALGORITHM : algorithm;
        return this;
    }

    /**
     * Sets up the search the lagged series are learned by.
     *
     * @param settings applied to the search before it runs; null for none
     * @return this
     */
    public TimeSeriesDiscovery withSearchSettings(Consumer<StructureDiscovery> settings) {
        this.settings = settings == null ? search -> { } : settings;
        return this;
    }

    /**
     * @param method the method, {@link Method#SVAR} where null
     * @return this
     */
    public TimeSeriesDiscovery withMethod(Method method) {
        this.method = method == null ? Method.SVAR : method;
        return this;
    }

    /** @param significanceLevel PCMCI's significance level, in (0, 1)
    @return this */
    public TimeSeriesDiscovery withSignificanceLevel(double significanceLevel) {
        // The negated test rejects NaN as well as values outside (0, 1).
        if (!(significanceLevel > 0 && significanceLevel < 1)) {
            throw new IllegalArgumentException("Significance level must be in (0, 1), got " + significanceLevel);
        }

        this.significanceLevel = significanceLevel;
        return this;
    }

    /**
     * The PC phase's own level, {@link PcmciSearch#withPcSignificanceLevel}'s.
     *
     * @param pcSignificanceLevel the level, or null
     * @return this
     */
    public TimeSeriesDiscovery withPcSignificanceLevel(Double pcSignificanceLevel) {
        if (pcSignificanceLevel != null && !(pcSignificanceLevel > 0 && pcSignificanceLevel < 1)) {
            throw new IllegalArgumentException("Significance level must be in (0, 1), got " + pcSignificanceLevel);
        }

        this.pcSignificanceLevel = pcSignificanceLevel;
        return this;
    }

    /**
     * PCMCI's multiplicity correction, {@link PcmciSearch#withFalseDiscoveryRate}'s.
     *
     * @param q the expected share of false discoveries among the links; 0 for none
     * @param procedure {@link FalseDiscoveryRate.Procedure#BENJAMINI_HOCHBERG} where null
     * @return this
     */
    public TimeSeriesDiscovery withFalseDiscoveryRate(double q, FalseDiscoveryRate.Procedure procedure) {
        // 0 turns the correction off. The negated test also rejects NaN.
        if (!(q >= 0 && q <= 1)) {
            throw new IllegalArgumentException("A false discovery rate is in (0, 1], or 0 for none; got " + q);
        }

        this.falseDiscoveryRate = q;
        this.falseDiscoveryProcedure = procedure == null ? FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG : procedure;
        return this;
    }

    /**
     * A link of the lagged structure, into the child's present from the parent a
     * given number of steps back.
     */
    public static final class LaggedLink {

        private final String parent;
        private final String child;
        private final int lag;
        // set only by PCMCI, NaN otherwise
        private final double pValue;
        /**
         * The partial correlation PCMCI read for the link, or NaN for an SVAR link.
         */
        private final double strength;

        LaggedLink(String parent, String child, int lag) {
            this(parent, child, lag, Double.NaN, Double.NaN);
        }

        LaggedLink(String parent, String child, int lag, double pValue, double strength) {
            this.parent = parent;
            this.child = child;
            this.lag = lag;
            this.pValue = pValue;
            this.strength = strength;
        }

        /** @return the link's p-value from PCMCI, {@code NaN} for an SVAR link */
        public double getPValue() { return pValue; }

        /**
         * @return the partial correlation PCMCI read for the link, {@code NaN} for
         * an SVAR link
         */
        public double getStrength() { return strength; }

        /** @return the parent's series */
        public String getParent() { return parent; }

        /** @return the child's series */
        public String getChild() { return child; }

        /** @return the lag in steps, 0 for a link within one step */
        public int getLag() { return lag; }

        public String toString() {
            return parent + (lag > 0 ? "[t-" + lag + "]" : "") + " -> " + child;
        }
    }

}
