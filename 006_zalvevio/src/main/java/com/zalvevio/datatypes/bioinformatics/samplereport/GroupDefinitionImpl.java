/*
 * A group definition made of string key-value pairs and a report item type. It serializes to a
 * GroupDefinitionValue and is rebuilt from one by REPLACER, and createObject makes a copy with its
 * own map.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GroupDefinitionImpl implements GroupDefinition, Replaceable {

    private Map<String, String> definition;
    private SampleReportItemType reportType;

    /**
     * The given map is kept, not copied, so addKeyValue writes into the caller's map.
     */
    public GroupDefinitionImpl(SampleReportItemType reportType, Map<String, String> definition) {
        Null.check(definition);
        Null.check(reportType);
        this.reportType = reportType;
        this.definition = definition;
    }

    public GroupDefinitionImpl(SampleReportItemType reportType) {
        Null.check(reportType);
        this.reportType = reportType;
        this.definition = CreateMap.of();
    }

    /**
     * Null keys and values are rejected; an existing key is overwritten.
     */
    public void addKeyValue(String key, String value){
        Null.check(key);
        Null.check(value);
        definition.put(key, value);
    }

    @Override
    public Map<String, String> getDefinition() {
        return definition;
    }

    /**
     * Joins the map's values with single spaces in the map's iteration order, so values "A" and
     * "B" give "A B" and an empty map gives an empty name.
     */
    public String getGroupName() {
        String name = "";
        Collection<String> values = definition.values();
        for (String value : values) {
            if (name.isEmpty()) {
                name = value;
            } else {
                name = name + " " + value;
            }
        }
        return name;
    }

    /**
     * The value holds the same map object as this definition.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        GroupDefinitionValue value = new GroupDefinitionValue();
        value.definition = definition;
        value.reportType = reportType;
        return value;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires the same runtime class, equal maps and an equal report item type.
     */
    public final boolean sameContentAs(GroupDefinition other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }

        return definition.equals(other.getDefinition())
               && reportType.equals(other.getReportItemType());
    }

    /**
     * Copies the map into a new HashMap so keys added to the copy do not reach this definition;
     * the report type is shared.
     */
    @Override
    public GroupDefinition createObject() {
        Map<String, String> newDefinition = new HashMap<>(definition);
        return new GroupDefinitionImpl(reportType, newDefinition);
    }

    /**
     * Rebuilds the definition from a value, casting its stored report type back to
     * SampleReportItemType.
     */
    static final Replacer<?> REPLACER = new AbstractReplacer<GroupDefinitionValue>(GroupDefinitionImpl.class, GroupDefinitionValue.class) {
        @Override
        public Replaceable getReplacementFor(GroupDefinitionValue value) {
            return new GroupDefinitionImpl((SampleReportItemType) value.reportType, value.definition);
        }
    };

    @Override
    public String toString() {
        return String.format("GroupDefinitionImpl [definition=%s]", definition);
    }

    @Override
    public SampleReportItemType getReportItemType() {
        return reportType;
    }

}
