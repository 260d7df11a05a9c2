package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.FragmentValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * A fragment generated from an in silico PCR experiment.
 */
@SuppressWarnings("PMD.MissingSerialVersionUID") // This class extends Object and implements restoreState
public final class Fragment implements Replaceable {

    /**
     * The start position of the forward primer.
     */
    public int fwdPosition;
    /**
     * The end position of the reverse primer.
     */
    public int revPosition;
    /**
     * The length of the fragment.
     */
    public int fragmentLength;
    /**
     * Does the sequence contain a different fragment from the same forward
     * primer.
     */
    public int otherFragment;
    /**
     * The number of mispriming events from the forward primer.
     */
    public int fwdMisPrimes;
    /**
     * The number of mispriming events from the reverse primer.
     */
    public int revMisPrimes;
    /**
     * The melting point of the forward primer.
     */
    public double fwdMeltingPoint;
    /**
     * The melting point of the reverse primer.
     */
    public double revMeltingPoint;
    /**
     * The name of the forward primer.
     */
    public String fwdName;
    /**
     * The name of the reverse primer.
     */
    public String revName;
    /**
     * The sequence of the forward primer.
     */
    public String fwdSeq;
    /**
     * The sequence of the reverse primer.
     */
    public String revSeq;
    /**
     * The region of the fragment.
     */
    public Region region;
    /**
     * The IDs of the EST, EST overlap and RefSeq summary identifying this fragment.
     */
    public List<String> ids;
    /**
     * The ID of the forward primer.
     */
    public String fwdPrimerId;
    /**
     * The ID of the reverse primer.
     */
    public String revPrimerId;
    /**
     * The sequence this fragment resides on.
     */
    public String sequenceName;

    /**
     * Instantiates an empty fragment, to be filled by restoreState
     */
    public Fragment() {
    }

    /**
     * Copy constructor, but with a different sequence Name
     *
     * @param fragment the fragment to copy
     * @param seqName  the new sequence name
     */
    public Fragment(Fragment fragment, String seqName) {
        // Only sequenceName differs from the source. The region and the ids list are shared by
        // reference, not copied, so changing the list through one fragment shows in the other.
        this.fwdPosition = fragment.fwdPosition;
        this.revPosition = fragment.revPosition;
        this.fragmentLength = fragment.fragmentLength;
        this.otherFragment = fragment.otherFragment;
        this.fwdMisPrimes = fragment.fwdMisPrimes;
        this.revMisPrimes = fragment.revMisPrimes;
        this.fwdMeltingPoint = fragment.fwdMeltingPoint;
        this.revMeltingPoint = fragment.revMeltingPoint;
        this.fwdName = fragment.fwdName;
        this.revName = fragment.revName;
        this.fwdSeq = fragment.fwdSeq;
        this.revSeq = fragment.revSeq;
        // Same Region instance as the source fragment.
        this.region = fragment.region;
        this.ids = fragment.ids;
        this.fwdPrimerId = fragment.fwdPrimerId;
        this.revPrimerId = fragment.revPrimerId;
        this.sequenceName = seqName;
    }

    /**
     * Instantiates a new fragment
     *
     * @param fwd                   the start position of the forward primer
     * @param rev                   the end position of the reverse primer
     * @param len                   the length of the fragment
     * @param otherFragment         other fragment from this primer pair
     * @param fwdMisPrimes          forward mispriming events
     * @param revMisPrimes          reverse mispriming events
     * @param fwdMeltingPoint       forward melting point
     * @param revMeltingPoint       reverse melting point
     * @param fwdName               forward name
     * @param revName               reverse name
     * @param fwdSeq                sequence of the forward
     * @param revSeq                sequence of the reverse
     * @param region                the region of the fragment
     * @param ids                   the IDs of the fragment
     * @param fwdPrimerId           the ID of the forward primer
     * @param revPrimerId           the ID of the reverse primer
     */
    public Fragment(int fwd, int rev, int len, int otherFragment, int fwdMisPrimes,
                    int revMisPrimes, double fwdMeltingPoint, double revMeltingPoint,
                    String fwdName, String revName, String fwdSeq, String revSeq,
                    Region region, List<String> ids, String fwdPrimerId, String revPrimerId) {
        // This constructor never sets sequenceName, so it stays null until assigned or restored.
        this.fwdPosition = fwd;
        this.revPosition = rev;
        this.fragmentLength = len;
        this.otherFragment = otherFragment;
        this.fwdMisPrimes = fwdMisPrimes;
        this.revMisPrimes = revMisPrimes;
        this.fwdMeltingPoint = fwdMeltingPoint;
        this.revMeltingPoint = revMeltingPoint;
        this.fwdName = fwdName;
        this.revName = revName;
        this.fwdSeq = fwdSeq;
        this.revSeq = revSeq;
        this.region = region;
        this.ids = ids;
        this.fwdPrimerId = fwdPrimerId;
        this.revPrimerId = revPrimerId;
    }

    /**
     * Sets the other fragment amount
     *
     * @param i the new other fragment amount
     */
    public void setOtherFragment(int i) {
        // The only setter; every field is public and can also be assigned directly.
        otherFragment = i;
    }

    /**
     * Restores every field, including sequenceName, from a FragmentValue. It throws
     * ClassCastException for any other state type.
     */
    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        FragmentValue value = (FragmentValue) state;
        this.fwdPosition = value.fwdPosition;
        this.revPosition = value.revPosition;
        this.fragmentLength = value.fragmentLength;
        this.otherFragment = value.otherFragment;
        this.fwdMisPrimes = value.fwdMisPrimes;
        this.revMisPrimes = value.revMisPrimes;
        this.fwdMeltingPoint = value.fwdMeltingPoint;
        this.revMeltingPoint = value.revMeltingPoint;
        this.fwdName = value.fwdName;
        this.revName = value.revName;
        this.fwdSeq = value.fwdSeq;
        this.revSeq = value.revSeq;
        // The stored region is cast back, so it must be a Region or this throws
        // ClassCastException.
        this.region = (Region) value.region;
        // The list is taken over from the value object, not copied.
        this.ids = value.ids;
        this.fwdPrimerId = value.fwdPrimerId;
        this.revPrimerId = value.revPrimerId;
        this.sequenceName = value.sequenceName;
    }

    /**
     * Mirrors restoreState field for field. A new field must be added here, in restoreState and in
     * FragmentValue, or it is lost on a round trip.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        FragmentValue value = new FragmentValue();
        value.fwdPosition = this.fwdPosition;
        value.revPosition = this.revPosition;
        value.fragmentLength = this.fragmentLength;
        value.otherFragment = this.otherFragment;
        value.fwdMisPrimes = this.fwdMisPrimes;
        value.revMisPrimes = this.revMisPrimes;
        value.fwdMeltingPoint = this.fwdMeltingPoint;
        value.revMeltingPoint = this.revMeltingPoint;
        value.fwdName = this.fwdName;
        value.revName = this.revName;
        value.fwdSeq = this.fwdSeq;
        value.revSeq = this.revSeq;
        // The region and ids are handed to the value object by reference.
        value.region = this.region;
        value.ids = this.ids;
        value.fwdPrimerId = this.fwdPrimerId;
        value.revPrimerId = this.revPrimerId;
        value.sequenceName = this.sequenceName;
        return value;
    }

}
