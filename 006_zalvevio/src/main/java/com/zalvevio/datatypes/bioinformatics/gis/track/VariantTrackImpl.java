/*
 * A variant track spanning the chromosomes of a genome, with a version number stored alongside the
 * base track state. Tracklet lookup uses the base per-chromosome lookup and casts the result to
 * VariantTracklet. For persistence, writeReplace writes a VariantTrackValue holding the base state
 * and the version. REPLACER rebuilds a track from such a value through restoreState, and
 * RESOLVABLE supplies the blank instance used for restoring.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.Versionable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.gis.track.VariantTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

import javax.swing.Icon;

public class VariantTrackImpl
    extends AbstractTrack<Variant>
    implements VariantTrack, Versionable, Replaceable {

    VariantTrackImpl(Genome genome) {
        super(genome);
    }

    private VariantTrackImpl() {
    }

    public String getTypeName() {
        return "Variant Track";
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * The cast requires that every tracklet stored in this track be a VariantTracklet.
     */
    public VariantTracklet getTracklet(Chromosome chromosome) {
        return (VariantTracklet) getTrackletFor(chromosome);
    }

    /**
     * Only base fields are copied; version is private to this class, so a clone starts at the 1.0
     * default.
     */
    protected VariantTrack createObjectInner(Activity activity) throws InterruptedException {
        VariantTrackImpl clone = new VariantTrackImpl();
        super.copyFields(clone);
        return clone;
    }

    public Object writeReplace() throws ObjectStreamException {
        VariantTrackValue value = new VariantTrackValue();
        super.writeReplaceAbstractTrack(value);
        // The version goes into the value next to the base track state, so it survives a save and
        // reload.
        value.version = version;
        return value;
    }

    public void restoreState(Object o) throws ObjectStreamException {
        VariantTrackValue value = (VariantTrackValue) o;
        // The version is read back before the base state is restored.
        version = value.version;
        super.restoreStateAbstractTrack(value);
    }

    public VariantTableModel getTableModel() {
        return VariantBaseTableModel.newLazyInitializableInstance(this);
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/variant_track_16_n_p.png");
    }

    public double getVersion() {
        return version;
    }

    /**
     * Instances built by a constructor keep 1.0 until restoreState replaces it.
     */
    private double version = 1.0;

    // The class key is a fixed string, not one derived from the class name; do not change it.
    private static final String CLASS_KEY = "com.zalvevio.datatypes.bioinformatics.gis.track.VariantTrackImpl";

    private static final long serialVersionUID = 1L;

    public static final Resolvable RESOLVABLE = new Resolvable() {
            public Replaceable getReplaceable() {
                return new VariantTrackImpl();
            }

            public Class<?> getValueObjectClass() {
                return VariantTrackValue.class;
            }

        };

    /**
     * Turns a stored VariantTrackValue back into a live track by restoring a blank instance.
     */
    public static final Replacer<?> REPLACER = new AbstractReplacer<VariantTrackValue>(VariantTrackImpl.class,VariantTrackValue.class) {

            public Replaceable getReplacementFor(VariantTrackValue value) {
                VariantTrackImpl res = new VariantTrackImpl();
                try {
                    res.restoreState(value);
                    return res;
                }
                catch (ObjectStreamException e) {
                    // restoreState throws a checked ObjectStreamException, which is wrapped here
                    // because getReplacementFor does not declare it.
                    throw new PersistenceExceptionUnchecked(e);
                }
            }

            // The version number of the stored type that this replacer reads.
            public int getTypeVersion() {
                return 1;
            }
    };

}
