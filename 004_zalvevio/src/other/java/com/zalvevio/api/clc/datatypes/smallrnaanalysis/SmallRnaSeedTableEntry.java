/*
 * Holds one mutable record of the seed table (a name, a feature id, an expression value, a
 * resource and a list of microRNA names) and converts it to and from a SmallRnaSeedTableEntryValue
 * for serialization. writeReplace copies every field into a new value object, and restoreState
 * copies them back, so the two methods must stay in step whenever a field is added.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SmallRnaSeedTableEntryValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry in {@link SmallRnaSeedTable}
 */
public class SmallRnaSeedTableEntry implements Replaceable {

    private String name;
    private String featureId;
    private double expressionValue;
    private String resource;
    /**
     * Starts as an empty list, so getMicroRnas does not return null unless setMicroRnas was given
     * null.
     */
    private List<String> microRnas = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public double getExpressionValue() {
        return expressionValue;
    }

    public void setExpressionValue(double expressionValue) {
        this.expressionValue = expressionValue;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<String> getMicroRnas() {
        return microRnas;
    }

    public void setMicroRnas(List<String> microRnas) {
        this.microRnas = microRnas;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The microRnas list goes across by reference, not as a copy, so changing this entry's
        // list before the value is written also changes the value.
        SmallRnaSeedTableEntryValue value = new SmallRnaSeedTableEntryValue();
        value.name = name;
        value.featureId = featureId;
        value.expressionValue = expressionValue;
        value.resource = resource;
        value.microRnas = microRnas;
        return value;
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // Throws ClassCastException if given anything other than a SmallRnaSeedTableEntryValue.
        SmallRnaSeedTableEntryValue value = (SmallRnaSeedTableEntryValue) o;
        name = value.name;
        featureId = value.featureId;
        expressionValue = value.expressionValue;
        resource = value.resource;
        microRnas = value.microRnas;
    }
}
