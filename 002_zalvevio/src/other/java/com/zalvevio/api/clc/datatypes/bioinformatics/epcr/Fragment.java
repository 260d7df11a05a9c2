/*
 * Records one in-silico PCR product: the positions of the forward and reverse primers, the
 * mispriming counts, the melting points, the primer names, sequences and ids, a region, and the
 * source sequence name. All fields are public and mutable. Serialization swaps the object for a
 * FragmentValue that copies every field one to one, and restoreState reads them back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.FragmentValue;

import java.io.ObjectStreamException;
import java.util.List;

public final class Fragment implements Replaceable {

    public int fwdPosition;
    public int revPosition;
    public int fragmentLength;
    /**
     * Holds an int link that the code here never interprets. It is only stored, copied and changed
     * through setOtherFragment.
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
    /**
     * The region reference is shared, not cloned, by the copy constructor and by serialization.
     */
    public Region region;
    /**
     * The list is shared by reference, so a change through one fragment shows up in any copy made
     * from it.
     */
    public List<String> ids;
    public String fwdPrimerId;
    public String revPrimerId;
    /**
     * Only the copy constructor and restoreState set this field, so it stays null after the
     * sixteen-argument constructor.
     */
    public String sequenceName;

    public Fragment() {
    }

    /**
     * Makes a shallow copy of every field except sequenceName, which comes from the argument. The
     * copy shares region and ids with the source, so it can tag an existing fragment with a new
     * sequence name.
     */
    public Fragment(Fragment fragment, String sequenceName) {
        fwdPosition = fragment.fwdPosition;
        revPosition = fragment.revPosition;
        fragmentLength = fragment.fragmentLength;
        otherFragment = fragment.otherFragment;
        fwdMisPrimes = fragment.fwdMisPrimes;
        revMisPrimes = fragment.revMisPrimes;
        fwdMeltingPoint = fragment.fwdMeltingPoint;
        revMeltingPoint = fragment.revMeltingPoint;
        fwdName = fragment.fwdName;
        revName = fragment.revName;
        fwdSeq = fragment.fwdSeq;
        revSeq = fragment.revSeq;
        region = fragment.region;
        ids = fragment.ids;
        fwdPrimerId = fragment.fwdPrimerId;
        revPrimerId = fragment.revPrimerId;
        this.sequenceName = sequenceName;
    }

    /**
     * Sets every field except sequenceName, which stays null until the copy constructor or
     * restoreState sets it.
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

    public void setOtherFragment(int other) {
        this.otherFragment = other;
    }

    /**
     * Copies all seventeen fields back from the value object. The region is cast to Region, so a
     * value holding any other region type throws ClassCastException. A new field must be added
     * here, in writeReplace and in FragmentValue.
     */
    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        FragmentValue val = (FragmentValue) obj;
        fwdPosition = val.fwdPosition;
        revPosition = val.revPosition;
        fragmentLength = val.fragmentLength;
        otherFragment = val.otherFragment;
        fwdMisPrimes = val.fwdMisPrimes;
        revMisPrimes = val.revMisPrimes;
        fwdMeltingPoint = val.fwdMeltingPoint;
        revMeltingPoint = val.revMeltingPoint;
        fwdName = val.fwdName;
        revName = val.revName;
        fwdSeq = val.fwdSeq;
        revSeq = val.revSeq;
        region = (Region) val.region;
        ids = val.ids;
        fwdPrimerId = val.fwdPrimerId;
        revPrimerId = val.revPrimerId;
        sequenceName = val.sequenceName;
    }

    /**
     * Copies the same seventeen fields that restoreState reads, by reference for the objects, so
     * the value shares region and ids with this fragment.
     */
    public Object writeReplace() throws ObjectStreamException {
        FragmentValue val = new FragmentValue();
        val.fwdPosition = fwdPosition;
        val.revPosition = revPosition;
        val.fragmentLength = fragmentLength;
        val.otherFragment = otherFragment;
        val.fwdMisPrimes = fwdMisPrimes;
        val.revMisPrimes = revMisPrimes;
        val.fwdMeltingPoint = fwdMeltingPoint;
        val.revMeltingPoint = revMeltingPoint;
        val.fwdName = fwdName;
        val.revName = revName;
        val.fwdSeq = fwdSeq;
        val.revSeq = revSeq;
        val.region = region;
        val.ids = ids;
        val.fwdPrimerId = fwdPrimerId;
        val.revPrimerId = revPrimerId;
        val.sequenceName = sequenceName;
        return val;
    }
}
