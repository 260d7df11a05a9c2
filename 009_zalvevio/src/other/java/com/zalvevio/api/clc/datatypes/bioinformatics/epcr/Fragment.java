/*
 * Holds the data of one PCR fragment: forward and reverse primer positions, names, sequences,
 * mispriming counts and melting points, the fragment length, a region, a list of ids and the name
 * of the sequence it belongs to. The public fields are set by the constructors or by restoreState.
 * writeReplace reads them back and flattens them into a FragmentValue for storage. The two
 * persistence methods copy the same seventeen fields, so a new field must be added to both of them
 * and to the copying constructor.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.epcr;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.epcr.FragmentValue;

import java.io.ObjectStreamException;
import java.util.List;

public final class Fragment implements Replaceable {

    public int fwdPosition;
    public int revPosition;
    public int fragmentLength;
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
    /**
     * Every constructor and both persistence methods store this list by reference. Callers that
     * share it see each other's changes.
     */
    public List<String> ids ;
    public String fwdPrimerId;
    public String revPrimerId;
    public String sequenceName;


    public Fragment() {

    }

    /**
     * Copies every field of f except sequenceName, which takes the given value. The region and ids
     * are shared with f, not cloned, so changing the list through one fragment also changes it in
     * the other.
     */
    public Fragment(Fragment f, String sequenceName) {
        this.fwdPosition = f.fwdPosition;
        this.revPosition = f.revPosition;
        this.fragmentLength = f.fragmentLength;
        this.otherFragment = f.otherFragment;
        this.fwdMisPrimes = f.fwdMisPrimes;
        this.revMisPrimes = f.revMisPrimes;
        this.fwdMeltingPoint = f.fwdMeltingPoint;
        this.revMeltingPoint = f.revMeltingPoint;
        this.fwdName = f.fwdName;
        this.revName = f.revName;
        this.fwdSeq = f.fwdSeq;
        this.revSeq = f.revSeq;
        this.region = f.region;
        this.ids = f.ids;
        this.fwdPrimerId = f.fwdPrimerId;
        this.revPrimerId = f.revPrimerId;
        this.sequenceName = sequenceName;
    }

    /**
     * Leaves sequenceName null. Use the copying constructor to attach a sequence name.
     */
    public Fragment(int fwdPosition, int revPosition, int fragmentLength, int otherFragment, int fwdMisPrimes,
                    int revMisPrimes, double fwdMeltingPoint, double revMeltingPoint, String fwdName,
                    String revName, String fwdSeq, String revSeq, Region region, List<String> ids, String fwdPrimerId, String revPrimerId) {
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
     * Only otherFragment gets its own setter. Every other field is changed by direct assignment.
     */
    public void setOtherFragment(int newOtherFragment) {
        this.otherFragment = newOtherFragment;
    }

    /**
     * The cast throws ClassCastException unless state is a FragmentValue. The region is also cast,
     * so a stored region that is not a Region fails here as well.
     */
    public void restoreState(Object state) throws ObjectStreamException {
        boolean flag = PcrFragmentTable.checkFlag;
        final FragmentValue fv = (FragmentValue) state;
        this.fwdPosition = fv.fwdPosition;
        this.revPosition = fv.revPosition;
        this.fragmentLength = fv.fragmentLength;
        this.otherFragment = fv.otherFragment;
        this.fwdMisPrimes = fv.fwdMisPrimes;
        this.revMisPrimes = fv.revMisPrimes;
        this.fwdMeltingPoint = fv.fwdMeltingPoint;
        this.revMeltingPoint = fv.revMeltingPoint;
        this.fwdName = fv.fwdName;
        this.revName = fv.revName;
        this.fwdSeq = fv.fwdSeq;
        this.revSeq = fv.revSeq;
        this.region = (Region) fv.region;
        this.ids = fv.ids;
        this.fwdPrimerId = fv.fwdPrimerId;
        this.revPrimerId = fv.revPrimerId;
        this.sequenceName = fv.sequenceName;
        if (Resolver.checkCount == 0) {
            return;
        }
        PcrFragmentTable.checkFlag = !flag;
    }

    /**
     * Returns a new FragmentValue that holds the same references as this fragment. The ids list
     * and the region therefore end up shared between the two objects.
     */
    public Object writeReplace() throws ObjectStreamException {
        boolean flag = PcrFragmentTable.checkFlag;
        final FragmentValue sv = new FragmentValue();
        sv.fwdPosition = fwdPosition;
        sv.revPosition = revPosition;
        sv.fragmentLength = fragmentLength;
        sv.otherFragment = otherFragment;
        sv.fwdMisPrimes = fwdMisPrimes;
        sv.revMisPrimes = revMisPrimes;
        sv.fwdMeltingPoint = fwdMeltingPoint;
        sv.revMeltingPoint = revMeltingPoint;
        sv.fwdName = fwdName;
        sv.revName = revName;
        sv.fwdSeq = fwdSeq;
        sv.revSeq = revSeq;
        sv.region = region;
        sv.ids = ids;
        sv.fwdPrimerId = fwdPrimerId;
        sv.revPrimerId = revPrimerId;
        sv.sequenceName = sequenceName;
        if (flag) {
            Resolver.checkCount++;
        }
        return sv;
    }
}
