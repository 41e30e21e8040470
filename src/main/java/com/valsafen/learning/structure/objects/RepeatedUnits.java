package com.valsafen.learning.structure.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Finds repeated units in column names.
 *
 * <p>A table often carries a unit several times over, once per instance, as in
 * {@code sky1_cover}, {@code sky2_cover} ... {@code sky7_cover}: several instances
 * described by the same set of measures. This class proposes such units.</p>
 *
 * <p>It is name matching, not learning. The column names are the whole input, so
 * no data is read.</p>
 *
 * <p>Proposals are found by repetition: a role counts towards a unit only when it
 * appears in at least two of its instances, told apart by their differing indices.</p>
 */
public final class RepeatedUnits {

    private RepeatedUnits() {
    }

    /** A single instance of a unit within the column names. */
    public static final class Instance {
        /** the instance's name, e.g. {@code sky1} in {@code sky1_cover} */
        private final String name;
        /** role &rarr; column name */
        private final Map<String, String> columnOfRole = new LinkedHashMap<>();

        Instance(String name) {
            this.name = name;
        }

        /** @return the instance's name */
        public String getName() {
            return name;
        }

        /** @return role &rarr; column name */
        public Map<String, String> getColumnOfRole() {
            return Collections.unmodifiableMap(columnOfRole);
        }

    }

    /** A repeated unit: a set of roles realised by several instances. */
    public static final class UnitClass {
        /** the name template, with {@code #} marking the index, e.g. {@code sky#} for {@code sky1_cover} */
        private final String key;
        /** the roles that repeat across the instances */
        private final List<String> roles;
        /** every instance of the unit */
        private final List<Instance> instances;

        UnitClass(String key, List<String> roles, List<Instance> instances) {
            this.key = key;
            this.roles = roles;
            this.instances = instances;
        }

        /** @return the name template, with {@code #} marking the index */
        public String getPattern() {
            return key;
        }

        /** @return the template without its index and trailing separators, or {@code unit} if nothing is left */
        public String getName() {
            // For example, sky# gives sky and risk_# gives risk. A key of # alone leaves nothing
            // and so gives unit.
            String name = key.replace("#", "").replaceAll("[_\\-. ]+$", "");
            return name.isEmpty() ? "unit" : name;
        }

        /** @return the roles that repeat across the instances */
        public List<String> getRoles() {
            return Collections.unmodifiableList(roles);
        }

        /** @return every instance of the unit */
        public List<Instance> getInstances() {
            return Collections.unmodifiableList(instances);
        }

        /** @return the roles every instance carries */
        public List<String> getCommonRoles() {
            // Roles stay in getRoles order. A role that only some instances carry is left out.
            List<String> common = new ArrayList<>();
            for (String role : roles) {
                boolean all = true;
                for (Instance instance : instances) {
                    all &= instance.columnOfRole.containsKey(role);
                }
                if (all) {
                    common.add(role);
                }
            }
            return common;
        }
    }

    /**
     * Finds every repeated unit.
     *
     * @param columns        the column names, in order
     * @param minInstances   the fewest instances a unit may have (at least 2)
     * @param minRoles       the fewest roles that must repeat (at least 1)
     * @return the units, largest first
     */
    public static List<UnitClass> find(List<String> columns, int minInstances, int minRoles) {
        // Lower values are raised to these floors, so 0 or a negative behaves as 2 and 1.
        minInstances = Math.max(2, minInstances);
        minRoles = Math.max(1, minRoles);

        // key -> instance -> role -> column
        Map<String, Map<String, Map<String, String>>> byKey = new LinkedHashMap<>();
        for (String column : columns) {
            // Readings come from the trimmed name, but the stored column is the name as given.
            for (Reading reading : readings(column.trim())) {
                byKey.computeIfAbsent(reading.key, x -> new LinkedHashMap<>())
                        .computeIfAbsent(reading.instance, x -> new LinkedHashMap<>())
                        .putIfAbsent(reading.role, column);
            }
        }

        List<UnitClass> classes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> entry : byKey.entrySet()) {
            // the roles that repeat across instances
            Map<String, Integer> roleCount = new LinkedHashMap<>();
            for (Map<String, String> roles : entry.getValue().values()) {
                for (String role : roles.keySet()) {
                    // Each instance counts a role once, so a role is shared as soon as two
                    // instances carry it, whatever minInstances is.
                    roleCount.merge(role, 1, Integer::sum);
                }
            }
            List<String> shared = new ArrayList<>();
            for (Map.Entry<String, Integer> role : roleCount.entrySet()) {
                if (role.getValue() >= 2) {
                    shared.add(role.getKey());
                }
            }
            // an instance must hold at least minRoles of the shared roles
            List<Instance> instances = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> found : entry.getValue().entrySet()) {
                int sharedHeld = 0;
                for (String role : found.getValue().keySet()) {
                    sharedHeld += shared.contains(role) ? 1 : 0;
                }
                if (sharedHeld < minRoles) {
                    continue;
                }
                Instance instance = new Instance(found.getKey());
                // Every role of the instance is kept, shared or not, so columnCount also counts
                // its unshared columns.
                instance.columnOfRole.putAll(found.getValue());
                instances.add(instance);
            }
            // Instances dropped for holding too few shared roles have still counted towards which
            // roles are shared.
            if (instances.size() >= minInstances && shared.size() >= minRoles) {
                classes.add(new UnitClass(entry.getKey(), shared, instances));
            }
        }
        // the unit covering the most columns first, so it is the one kept among duplicates
        List<UnitClass> sorted = new ArrayList<>(classes);
        // List.sort is stable, so units with equal counts keep the order in which their keys were
        // first met in the columns.
        sorted.sort((a, b) -> Integer.compare(columnCount(b), columnCount(a)));
        return dropDuplicates(sorted);
    }

    private static int columnCount(UnitClass unitClass) {
        int count = 0;
        for (Instance instance : unitClass.instances) {
            count += instance.columnOfRole.size();
        }
        return count;
    }

    /**
     * Drops a unit that groups the columns into instances exactly as an earlier unit does.
     *
     * <p>Two templates can reach the same grouping by different readings of the names;
     * only the first of them, in the given order, is kept.</p>
     */
    private static List<UnitClass> dropDuplicates(List<UnitClass> classes) {
        List<UnitClass> kept = new ArrayList<>();
        Set<Set<Set<String>>> seen = new LinkedHashSet<>();
        for (UnitClass unitClass : classes) {
            // a unit is identified by its instances' column sets
            Set<Set<String>> grouping = new LinkedHashSet<>();
            for (Instance instance : unitClass.instances) {
                // The column sets are compared as sets, so neither instance order nor role order
                // tells two groupings apart.
                grouping.add(new TreeMap<>(instance.columnOfRole).values().stream().collect(Collectors.toCollection(TreeSet::new)));
            }
            if (seen.add(grouping)) {
                kept.add(unitClass);
            }
        }
        return kept;
    }

    /** One reading of a column: its unit template, its instance, and the role it plays. */
    static final class Reading {
        final String key;
        final String instance;
        final String role;

        Reading(String key, String instance, String role) {
            this.key = key;
            this.instance = instance;
            this.role = role;
        }

        @Override
        public String toString() {
            return key + " / " + instance + " / " + role;
        }
    }

    /**
     * A token is a run of non-separators, and the separators after it are kept alongside so
     * templates rebuild the name's own separators. Leading separators belong to no token and are
     * dropped.
     */
    private static final Pattern TOKEN = Pattern.compile("([^_\\-. ]+)([_\\-. ]*)");

    /**
     * The lazy stem lets the index take every trailing digit, so sky12 gives stem sky and index
     * 12. A token of digits only gives an empty stem and the whole token as index.
     */
    private static final Pattern TRAILING_DIGITS = Pattern.compile("^(.*?)(\\d+)$");

    /**
     * A digit anywhere marks a token as indexed for context, even in a token like v2x that
     * TRAILING_DIGITS does not match.
     */
    private static final Pattern HAS_DIGIT = Pattern.compile("\\d");

    /**
     * Reads every way a column name splits into unit, instance and role.
     *
     * <p>Each token ending in digits is tried in turn as the instance index. The tokens up to
     * the last indexed token before it are context, shared by unit and instance; the tokens
     * after the context other than the index itself form the role. Where nothing is left for
     * the role, the index's stem becomes the role and the unit is the context alone.</p>
     */
    static List<Reading> readings(String column) {
        List<String> tokens = new ArrayList<>();
        List<String> separators = new ArrayList<>();
        Matcher m = TOKEN.matcher(column);
        while (m.find()) {
            tokens.add(m.group(1));
            separators.add(m.group(2));
        }
        List<Reading> out = new ArrayList<>();
        // Each token ending in digits gives at most one reading. For example, sky1_cover gives
        // (sky#, sky1, cover), and domain2_region3 gives (domain#, domain2, region3) and
        // (domain2_#, domain2_3, region). A name with no such token gives none.
        for (int t = 0; t < tokens.size(); t++) {
            Matcher digits = TRAILING_DIGITS.matcher(tokens.get(t));
            if (!digits.matches()) {
                continue;
            }
            String stem = digits.group(1);
            String index = digits.group(2);
            // a bare index takes the preceding unindexed token as its stem,
            // so `risk_1` reads like `risk1`
            int from = t;
            if (stem.isEmpty() && t > 0 && !HAS_DIGIT.matcher(tokens.get(t - 1)).find()) {
                from = t - 1;
            }
            // everything up to the last indexed token before this one is context:
            // `domain2_region3` needs both indices to name one region of one domain
            int contextEnd = 0;
            for (int c = 0; c < from; c++) {
                if (HAS_DIGIT.matcher(tokens.get(c)).find()) {
                    contextEnd = c + 1;
                }
            }
            StringBuilder unit = new StringBuilder();
            StringBuilder instance = new StringBuilder();
            for (int c = 0; c < contextEnd; c++) {
                unit.append(tokens.get(c)).append(separators.get(c));
                instance.append(tokens.get(c)).append(separators.get(c));
            }
            // the stem token taken for a bare index is part of the unit too
            for (int c = from; c < t; c++) {
                unit.append(tokens.get(c)).append(separators.get(c));
                instance.append(tokens.get(c)).append(separators.get(c));
            }
            unit.append(stem).append('#');
            instance.append(stem).append(index);
            List<String> roleTokens = new ArrayList<>();
            // every token after the context, other than the index and its stem, is role,
            // joined with `_` whatever the original separators were
            for (int c = contextEnd; c < tokens.size(); c++) {
                // Tokens from the stem to the index are already in the unit and instance, so they
                // are kept out of the role.
                if (c < from || c > t) {
                    roleTokens.add(tokens.get(c));
                }
            }
            if (!roleTokens.isEmpty()) {
                out.add(new Reading(unit.toString(), instance.toString(), String.join("_", roleTokens)));
            } else {
                // nothing is left for the role: the stem becomes the role and the
                // unit is the context alone, so `risk1`, `risk2` are instances `1`, `2`
                StringBuilder role = new StringBuilder();
                for (int c = from; c < t; c++) {
                    // The stem tokens are joined with _ and the stem is appended, so risk_1 and
                    // risk1 both read as key #, instance 1, role risk.
                    role.append(tokens.get(c)).append(c + 1 < t ? "_" : "");
                }
                role.append(role.length() > 0 && !stem.isEmpty() ? "_" : "").append(stem);
                StringBuilder key = new StringBuilder();
                for (int c = 0; c < contextEnd; c++) {
                    key.append(tokens.get(c)).append(separators.get(c));
                }
                // an index with no stem gives no role and so no reading
                if (role.length() > 0) {
                    out.add(new Reading(key + "#", key + index, role.toString()));
                }
            }
        }
        return out;
    }

}
