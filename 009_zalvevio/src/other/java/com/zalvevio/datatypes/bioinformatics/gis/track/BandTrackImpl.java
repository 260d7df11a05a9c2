package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.BandTrackValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * This class is a wrapper around a set of bands on a genome.
 *
 */
public class BandTrackImpl extends AbstractTrack<Feature> implements BandTrack, Replaceable {

    private static final long serialVersionUID = 1L;

    @Override
    public BandTracklet getTracklet(final Chromosome chromosome) {
        return (BandTracklet) getTrackletFor(chromosome);
    }

    // creation

    /**
     * Constructor used when a track is created from scratch (i.e. not from persistence or deep copy).
     * @param genome     the genome that this track's data is describing.
     */
    BandTrackImpl(final Genome genome) {
        super(genome);
    }

    @Override
    protected Track<Feature> createObjectInner(final Activity activity) throws InterruptedException {
        final BandTrackImpl trackImpl = new BandTrackImpl();
        super.copyFields(trackImpl);
        return trackImpl;
    }

    /**
     * Get the class key for the BandTrack
     * @return      the class key
     */
    public String getClassKey() {
        return classKey;
    }

    // persistence

    private BandTrackImpl() {
    }

    public void restoreState(final Object v) throws ObjectStreamException {
        super.restoreStateAbstractTrack((BandTrackValue) v);
    }

    public Object writeReplace() throws ObjectStreamException {
        final BandTrackValue v = new BandTrackValue();
        super.writeReplaceAbstractTrack(v);
        return v;
    }

    private static final String classKey;

    static {
        // XOR-decode the stored class key
        final char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 104;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        classKey = new String(chars).intern();
    }

    /**
     * Resolvable used by the persistence system to create instances restored from BandTrackValue objects.
     */
    public static final Resolvable resolvable = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            return new BandTrackImpl();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return BandTrackValue.class;
        }

    };
}
