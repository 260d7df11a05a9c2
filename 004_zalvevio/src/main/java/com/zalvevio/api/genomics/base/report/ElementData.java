package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Values per sample, with one slot per table index. Each slot is a triple of value, message and
 * problem flag. Samples keep their insertion order, and add moves an updated sample to the end.
 * Slots skipped by add stay null.
 */
public class ElementData {

    private Map<SampleIdentifier, List<Triple<Object, String, Boolean>>> data =
            new LinkedHashMap<SampleIdentifier, List<Triple<Object, String, Boolean>>>();

    public List<SampleIdentifier> getSamples() {
        return Collections.unmodifiableList(data.keySet().stream().map(id -> id).collect(Collectors.toList()));
    }

    /**
     * Throws NullPointerException for an unknown sample or a null slot, and
     * IndexOutOfBoundsException past the end of the list.
     */
    public Boolean isProblem(SampleIdentifier id, int idx) {
        return data.get(id).get(idx).right();
    }

    public Object getValue(SampleIdentifier id, int idx) {
        return data.get(id).get(idx).left();
    }

    public String getPattern(SampleIdentifier id, int idx) {
        return data.get(id).get(idx).middle();
    }

    public Triple<Object, String, Boolean> get(SampleIdentifier id, int idx) {
        return data.get(id).get(idx);
    }

    public List<Triple<Object, String, Boolean>> get(SampleIdentifier id) {
        return data.get(id);
    }

    public int getSize(SampleIdentifier id) {
        return data.get(id).size();
    }

    @Override
    public String toString() {
        // Collectors.toMap collects into a HashMap, so the printed sample order need not match the
        // insertion order.
        return data.entrySet().stream()
                .map(x -> Pair.of(x.getKey(), x.getValue().stream().map(y -> y.left()).collect(Collectors.toList())))
                .collect(Collectors.toMap(pair -> pair.left(), pair -> pair.right())).toString();
    }

    int size() {
        return data.size();
    }

    /**
     * Also true when samples exist but none holds a finite number or a string.
     */
    boolean isEmpty() {
        if (data.isEmpty()) {
            return true;
        }
        return !containsNonNullValues();
    }

    List<String> getSampleNames() {
        if (data.isEmpty()) {
            return List.of();
        }
        return data.keySet().stream().map(k -> k.getSampleName()).collect(Collectors.toList());
    }

    List<ReportTableRowIdentifier> getRowIdentifiers() {
        if (data.isEmpty()) {
            return List.of();
        }
        return data.keySet().stream().map(k -> k.toRowIdentifier()).collect(Collectors.toList());
    }

    List<List<Boolean>> isProblem() {
        if (data.isEmpty()) {
            return List.of();
        }
        return data.values().stream().map(v -> v.stream().map(t -> t.right()).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * Returns one list per table index holding that slot's value from every sample long enough to
     * have it. A non-numeric value becomes NaN rather than being dropped. Example: samples [1,
     * "x"] and [2] give [[1.0, 2.0], [NaN]].
     */
    List<List<Double>> getTransposedNumbers() {
        if (data.isEmpty()) {
            return List.of();
        }
        // get an array of arrays of numbers -- one array per sample
        List<List<Double>> appData = this.data.values().stream().map(r -> r.stream().map(t -> {
            return t.left() != null && t.left() instanceof Number ? ((Number) t.left()).doubleValue() : Double.NaN;
        }).collect(Collectors.toList())).collect(Collectors.toList());
        // max() on an empty stream has no value, and this guard keeps getAsInt from throwing.
        if (appData.isEmpty()) {
            return appData;
        }
        // convert to an array of arrays -- one array per table -- leaving out missing values
        // get the length of the longest array: this is the same as the number of tables
        int noTables = appData.stream().mapToInt(row -> row.size()).max().getAsInt();
        // for each table, collect the values of all samples that have one
        List<List<Double>> transposed = IntStream.range(0, noTables)
                .mapToObj(
                        t -> IntStream.range(0, appData.size()).mapToObj(r -> appData.get(r).size() > t ? appData.get(r).get(t) : null)
                                .filter(x -> x != null).collect(Collectors.toList()))
                .collect(Collectors.toList());
        return transposed;
    }

    /**
     * Sets the values of a sample.
     * 
     * @param id the sample
     * @param data the values, one per table
     */
    void put(SampleIdentifier id, List<Triple<Object, String, Boolean>> data) {
        // Rejects a null identifier as well as one whose id, name or sample name is null.
        if (id == null || !id.isValidId()) {
            throw new IllegalArgumentException("id cannot not be null");
        }
        this.data.put(id, data);
    }

    /**
     * Sets the value of a sample for one table, merging the problem flag and message with an existing value.
     * 
     * @param id the sample
     * @param tableNo the table index
     * @param value the value
     * @param message the message, or null to keep an existing one
     * @param problem whether the value is a problem
     */
    void add(SampleIdentifier id, int tableNo, Object value, final String message, boolean problem) {
        if (id == null || !id.isValidId()) {
            throw new IllegalArgumentException("id cannot not be null");
        }
        if (!data.containsKey(id)) {
            data.put(id, new ArrayList<>());
        } else { // re-insert to move the sample to the end of the insertion order
        	data.put(id, data.remove(id));
        }
        List<Triple<Object, String, Boolean>> values = data.get(id);
        // Pads with null slots up to tableNo, and these slots stay null until they are set.
        while (values.size() <= tableNo) {
            values.add(null);
        }
        Triple<Object, String, Boolean> origValue = values.get(tableNo);
        String outMessage = message;
        // The problem flag is sticky: once true for a slot it stays true. A null message keeps the
        // earlier one, while the value is always replaced.
        if (origValue != null) {
            problem = origValue.right() || problem;
            outMessage = message == null ? origValue.middle() : outMessage;
        }
        values.set(tableNo, Triple.of(value, outMessage, problem));
    }

    boolean containsStringValues() {
        return data.values().stream()
                .mapToLong(l -> l.stream().map(v -> v.left()).filter(y -> y instanceof String).count()).sum() > 0;
    }

    /**
     * Counts only values that isNonNullNumeric accepts, so NaN and infinite Doubles do not count.
     */
    boolean containsNumericValues() {
        return data.values().stream()
                .mapToLong(l -> l.stream().filter(r -> r != null).map(v -> v.left()).filter(y -> isNonNullNumeric(y))
                        .count())
                .sum() > 0;
    }

    boolean containsNonNullValues() {
        return data.values().stream()
                .mapToLong(
                        l -> l.stream().map(v -> v.left()).filter(y -> isNonNullNumeric(y) || y instanceof String).count())
                .sum() > 0;
    }

    /**
     * Only Double is tested for NaN and infinity, so any other Number, including a NaN Float,
     * counts as present. NullType values count as absent.
     */
    private static final boolean isNonNullNumeric(Object x) {
        if (x == null || x instanceof NullType) {
            return false;
        }
        if (!(x instanceof Number)) {
            return false;
        } else {
            boolean isDouble = x instanceof Double;
            boolean finiteFlag = isDouble && !((Double) x).isNaN() && !((Double) x).isInfinite();
            return !isDouble || finiteFlag;
        }
    }
}
