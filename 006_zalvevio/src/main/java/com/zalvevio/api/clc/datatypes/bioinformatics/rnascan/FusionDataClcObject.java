/*
 * Wraps a FusionDataObject as a persistable, named object with a fixed type name and icon. Saving
 * goes through writeReplace, which packs the base-class state and the fusion data into one value
 * object. Loading goes the other way: RESOLVABLE supplies an empty instance, and restoreState then
 * fills it from that value.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.rnascan;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.ClcObjectReplaceable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.plugins.qiaseqtargetedpanel.rnascan.readcount.FusionDataProviderClcObjectValue;
import com.zalvevio.plugins.qiaseqtargetedpanel.rnascan.readcount.FusionDataProviderValue;

import java.io.ObjectStreamException;

import javax.swing.Icon;

public class FusionDataClcObject extends AbstractClcObject implements ClcObjectReplaceable {

    private static final long serialVersionUID = -5225756519790746154L;

    /**
     * Pairs the stored value class with a fresh empty instance, so a loader can create the object
     * before calling restoreState on it.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Class<?> getValueObjectClass() { return FusionDataProviderClcObjectValue.class; }

        @Override
        public Replaceable getReplaceable() {
            return new FusionDataClcObject();
        }
    };

    private FusionDataObject data;

    /**
     * Leaves data null, so restoreState must fill it before getData or writeReplace are used.
     */
    public FusionDataClcObject() {
    }

    public FusionDataClcObject(FusionDataObject data) {
        this.data = data;
        // The object name comes from the data, so genes A and B give "A-B".
        setName(data.getName());
    }

    @Override
    public String getClassKey() { return "com.zalvevio.plugins.qiaseqtargetedpanel.rnascan.readcount.FusionDataProviderClcObject"; }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        FusionDataProviderClcObjectValue value = new FusionDataProviderClcObjectValue();
        super.writeReplaceClcObject(value);
        // The base-class state is written first, and this cast relies on
        // FusionDataObject.writeReplace returning a FusionDataProviderValue.
        value.value = (FusionDataProviderValue) data.writeReplace();
        return value;
    }

    @Override
    public void restoreState(Object valueObj) throws ObjectStreamException {
        FusionDataProviderClcObjectValue value = (FusionDataProviderClcObjectValue) valueObj;
        super.restoreStateClcObject(value);
        // Rebuilds the data through FusionDataObject.REPLACER, because
        // FusionDataObject.restoreState itself always throws.
        data = (FusionDataObject) FusionDataObject.REPLACER.getReplacementFor(value.value);
    }

    @Override
    public String getTypeName() {
        return "Fusion Plot";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/fusion_plot_16_n_p.png");
    }

    public FusionDataObject getData() {
        return data;
    }
}
