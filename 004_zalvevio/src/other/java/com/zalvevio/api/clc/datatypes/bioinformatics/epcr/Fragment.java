/*
 * A mutable record of one primer-pair match: positions, length, mispriming counts, melting points,
 * primer names, sequences and ids, a region and a sequence name. It is serialized by copying every
 * field into a FragmentValue and restored by copying them back. Every field is public, so callers
 * may read and write them directly as well as through the constructors.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.FragmentValue;

import java.io.ObjectStreamException;
import java.util.List;

public final class Fragment implements Replaceable{

    public int fwdPosition;
    public int revPosition;
    public int fragmentLength;
    /**
     * Only this field has a setter. It is an int, and its meaning is set by the callers that
     * assign it.
     */
    public int otherFragment;
    public int fwdMisPrimes;
    public int revMisPrimes;
    public double fwdMeltingPoint;
    public double revMeltingPoint;
    public String fwdName;
    public String revName;
    public String fwdSeq;
    public String revSeq;
    public Region region;
    public String fwdPrimerId;
    public String revPrimerId;
    /**
     * Only the copy constructor and restoreState set this. The full constructor leaves it null.
     */
    public String sequenceName;

    /**
     * The list is held by reference. Constructors and restoreState all share the list they are
     * given.
     */
    public List<String> ids;

    public Fragment() {

    }

    /**
     * Each parameter is assigned as given, with no checks. The sequenceName field is not a
     * parameter and stays null.
     */
    public Fragment(int fwdPosition, int revPosition, int fragmentLength, int otherFragment, int fwdMisPrimes, int revMisPrimes, double fwdMeltingPoint, double revMeltingPoint, String fwdName, String revName, String fwdSeq, String revSeq, Region region, List<String> ids, String fwdPrimerId, String revPrimerId) {
        this.fwdPosition = fwdPosition;
        this.revPosition = revPosition;
        this.fragmentLength = fragmentLength;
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
     * This is a shallow copy. The region and ids list are shared with f, while sequenceName is
     * taken from regionName instead of from f.
     */
    public Fragment(Fragment f, String regionName) {
        fwdPosition = f.fwdPosition;
        revPosition = f.revPosition;
        fragmentLength = f.fragmentLength;
        otherFragment = f.otherFragment;
        fwdMisPrimes = f.fwdMisPrimes;
        revMisPrimes = f.revMisPrimes;
        fwdMeltingPoint = f.fwdMeltingPoint;
        revMeltingPoint = f.revMeltingPoint;
        fwdName = f.fwdName;
        revName = f.revName;
        fwdSeq = f.fwdSeq;
        revSeq = f.revSeq;
        region = f.region;
        ids = f.ids;
        fwdPrimerId = f.fwdPrimerId;
        revPrimerId = f.revPrimerId;
        sequenceName = regionName;
    }

    public void setOtherFragment(int otherFragmentId) {
        this.otherFragment = otherFragmentId;
    }

    public void restoreState(Object state) throws ObjectStreamException {
        // A state that is not a FragmentValue throws ClassCastException before any field is
        // overwritten.
        FragmentValue value = (FragmentValue)state;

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
        // The region arrives untyped on the value and must be a Region, or this cast throws
        // ClassCastException.
        this.region = (Region) value.region;
        this.ids = value.ids;
        this.fwdPrimerId = value.fwdPrimerId;
        this.revPrimerId = value.revPrimerId;
        this.sequenceName = value.sequenceName;
    }

    /**
     * Every field, including sequenceName, is copied into the value. Region and ids are passed by
     * reference, so the value shares them with this fragment.
     */
    public Object writeReplace() throws ObjectStreamException {
        FragmentValue value = new FragmentValue();

        value.fwdPosition = fwdPosition;
        value.revPosition = revPosition;
        value.fragmentLength = fragmentLength;
        value.otherFragment = otherFragment;
        value.fwdMisPrimes = fwdMisPrimes;
        value.revMisPrimes = revMisPrimes;
        value.fwdMeltingPoint = fwdMeltingPoint;
        value.revMeltingPoint = revMeltingPoint;
        value.fwdName = fwdName;
        value.revName = revName;
        value.fwdSeq = fwdSeq;
        value.revSeq = revSeq;
        value.region = region;
        value.ids = ids;
        value.fwdPrimerId = fwdPrimerId;
        value.revPrimerId = revPrimerId;
        value.sequenceName = sequenceName;

        return value;
    }


}
