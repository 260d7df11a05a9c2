/*
 * A single cut site: a cutter placed at a position on one strand of a sequence of a given length,
 * with or without wrapping across the origin. Cut positions come from the cutter's offsets, read
 * forward from pos on the plus strand or mirrored across the pattern length on the minus strand.
 * From these positions the site derives its two circular fragments, its overhang region and the
 * extents used in consistency checks. The constructor refuses any placement that isValid rejects.
 */
package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CutSite extends AbstractCutting {

    final Cutter cutter;
    final int pos;
    final Region.Strand strand;

    public static CutSite createBlunt( int pos, int sequenceLength ) {
        // Blunt site without a pattern: an empty pattern with both offsets 0 puts both cuts at
        // pos, so any pos from 0 to sequenceLength passes validation.
        return new CutSite(new SimpleCutter(new byte[0], 0, 0), pos, Region.Strand.UNDEFINED, sequenceLength, false);
    }

    public static CutSite createSticky( int pos, int sequenceLength, int plusCutOffset, int minusCutOffset,
                                        boolean allowWrapping ) {
        // Sticky site on the plus strand without a pattern; its cuts fall at pos plus each offset.
        return new CutSite(new SimpleCutter(new byte[0], plusCutOffset, minusCutOffset), pos, Region.Strand.PLUS,
                           sequenceLength, allowWrapping);
    }

    public static boolean isValid( Cutter cutter, int pos, Region.Strand strand, int sequenceLength,
                                   boolean allowWrapping ) {
        if ( strand == null || cutter == null ) {
            throw new NullPointerException();
        }
        if ( sequenceLength < 0 ) {
            throw new IllegalArgumentException("negative sequence length: " + sequenceLength);
        }
        if ( pos < 0 || sequenceLength < pos ) {
            throw new IndexOutOfBoundsException("pos " + pos + " is out of bounds [0.." + sequenceLength + "[");
        }
        // Extents are relative to pos and span both the pattern and its cuts. Example: a pattern
        // of length 6 with cut offsets 8 and 12 gives 0 to 12 on plus and -6 to 6 on minus.
        int extentStart = cutterExtentStart(cutter, strand);
        int extentEnd = cutterExtentEnd(cutter, strand);
        // With wrapping, only the total span must fit the sequence, since positions may run across
        // the origin. Without wrapping, the span placed at pos must lie within 0 and
        // sequenceLength. Example: with length 20, a plus span of 0 to 12 at pos 9 fails, because
        // 21 is greater than 20.
        if ( allowWrapping ) {
            if ( sequenceLength < extentEnd - extentStart ) {
                return false;
            }
        }
        else {
            if ( pos + extentStart < 0 || sequenceLength < pos + extentEnd ) {
                return false;
            }
        }
        return true;
    }

    public CutSite( Cutter cutter, int pos, Region.Strand strand, int sequenceLength, boolean allowWrapping ) {
        super(sequenceLength, allowWrapping);
        if ( ! isValid(cutter, pos, strand, sequenceLength, allowWrapping) ) {
            throw new IllegalArgumentException(
                cutter + " cut site at pos " + pos + " on " + strand + " is not valid for "
                + ( allowWrapping ? "circular" : "linear" ) + " sequence of length " + sequenceLength);
        }
        this.cutter = cutter;
        this.pos = pos;
        this.strand = strand;
    }

    public Cutter cutter() {
        return cutter;
    }

    public int pos() {
        return pos;
    }

    public Region.Strand strand() {
        return strand;
    }

    @Override
    public CutSite cutSite( int index ) {
        checkIndex(index);
        return this;
    }

    @Override
    public int cutSiteCount() {
        return 1;
    }

    @Override
    public boolean isWrapped() {
        // Wrapped when a cut falls before 0 or past the end, which can happen only for a site
        // built with wrapping.
        return minCutPosition() < 0 || sequenceLength < maxCutPosition();
    }

    public boolean isBlunt() {
        return cutter.isBlunt();
    }

    @Override
    public List<CircularFragment> circularFragments() {
        List<CircularFragment> circularFragments = new ArrayList<>();
        // Example: with length 100 and cuts at 11 and 15, the overhang starts at 11 with size 4,
        // and the between fragment starts at 15 with size 96 and reaches round to 11; for a blunt
        // site cutDist is 0.
        int cutDist = maxCutPosition() - minCutPosition();
        circularFragments.add(new CircularFragment(FragmentType.BETWEEN, maxCutPosition(),
                                                   sequenceLength - cutDist, sequenceLength));
        circularFragments.add(new CircularFragment(FragmentType.OVERHANG, minCutPosition(), cutDist, sequenceLength));
        // Sorted by range, so the order does not depend on which fragment was added first.
        Collections.sort(circularFragments);
        return Collections.unmodifiableList(circularFragments);
    }

    @Override
    public CircularFragment circularFragment( FragmentId id ) {
        // Only cut index 0 passes; the first fragment of the requested type is returned.
        checkIndex(id.cutIndex);
        for ( CircularFragment f : circularFragments() ) {
            if ( f.getType() == id.type ) {
                return f;
            }
        }
        throw new IllegalArgumentException("Fragment " + id + " not supported by cutting: " + this);
    }

    public int minCutPosition() {
        // On minus the pattern is read backwards, so offset o sits at pos plus pattern length
        // minus o, and the largest offset gives the smallest position. Example: pattern length 6,
        // offsets 1 and 5, pos 10: plus gives 11 and 15, minus gives 10+6-5=11 and 10+6-1=15.
        return pos + ( strand == Region.Strand.MINUS ? cutter.pattern().length() - cutter.maxCutOffset()
                                                     : cutter.minCutOffset() );
    }

    public int maxCutPosition() {
        return pos + ( strand == Region.Strand.MINUS ? cutter.pattern().length() - cutter.minCutOffset()
                                                     : cutter.maxCutOffset() );
    }

    public int cutPosition( Region.Strand strand ) {
        if ( strand == null || strand == Region.Strand.UNDEFINED ) {
            throw new IllegalArgumentException("Unspecified strand: " + strand);
        }
        // The flag tells the cutter whether the requested strand is the site's own strand; the
        // offset it returns is then turned into a position the same way as in minCutPosition.
        return cutterOffsetToPosition(cutter.cutOffset(this.strand == strand));
    }

    private int cutterOffsetToPosition( int offset ) {
        return pos + ( strand == Region.Strand.MINUS ? cutter.pattern().length() - offset : offset );
    }

    /**
     * Extent of the pattern together with its cuts: it starts at 0, or earlier when a cut lies
     * before the pattern.
     */
    private static int cutterExtentStart( Cutter cutter, Region.Strand strand ) {
        if ( strand == Region.Strand.MINUS ) {
            return Math.min(0, cutter.pattern().length() - cutter.maxCutOffset());
        }
        else {
            return Math.min(0, cutter.minCutOffset());
        }
    }

    private static int cutterExtentEnd( Cutter cutter, Region.Strand strand ) {
        if ( strand == Region.Strand.MINUS ) {
            return Math.max(cutter.pattern().length(), cutter.pattern().length() - cutter.minCutOffset());
        }
        else {
            return Math.max(cutter.pattern().length(), cutter.maxCutOffset());
        }
    }

    /**
     * Extent of the cuts alone, without the pattern; cutExtent uses it.
     */
    private static int cutOnlyExtentStart( Cutter cutter, Region.Strand strand ) {
        if ( strand == Region.Strand.MINUS ) {
            return cutter.pattern().length() - cutter.maxCutOffset();
        }
        else {
            return cutter.minCutOffset();
        }
    }

    private static int cutOnlyExtentEnd( Cutter cutter, Region.Strand strand ) {
        if ( strand == Region.Strand.MINUS ) {
            return cutter.pattern().length() - cutter.minCutOffset();
        }
        else {
            return cutter.maxCutOffset();
        }
    }

    @Override
    public Region overhang( int index, SequenceEnd sequenceEnd ) {
        checkIndex(index);
        int minCutPos = minCutPosition();
        int maxCutPos = maxCutPosition();
        int plusCutPos = cutPosition(Region.Strand.PLUS);
        Region.Strand strand;
        // Equal cuts, as on a blunt site, give a region with no strand.
        if ( minCutPos == maxCutPos ) {
            strand = Region.Strand.UNDEFINED;
        }
        else {
            // The overhang is put on plus when the lower cut is the plus cut and the 5' end is
            // asked for, or when neither holds; otherwise it goes on minus. Example: plus cut 11
            // and minus cut 15 give PLUS for FIVE_PRIME and MINUS for THREE_PRIME.
            strand = (minCutPos == plusCutPos) == (sequenceEnd == SequenceEnd.FIVE_PRIME)
                ? Region.Strand.PLUS : Region.Strand.MINUS;
        }
        // The region is circularized against sequenceLength because the cuts may lie outside 0 to
        // length.
        return RegionTools.getCircularized(new Region(minCutPos, maxCutPos, strand), sequenceLength);
    }

    @Override
    public boolean isConsistentWith( CutSite other ) {
        // Sites on sequences of different lengths cannot be compared and are rejected.
        if ( sequenceLength != other.sequenceLength ) {
            throw new IllegalArgumentException("Invalid sequence length: " + other.sequenceLength + ", expected " +
                                               sequenceLength);
        }
        // Two sites with empty extents, such as two blunt sites without a pattern, never clash.
        if ( matchAndCutExtent().size() == 0 && other.matchAndCutExtent().size() == 0 ) {
            return true;
        }
        // Each site's cuts must stay clear of the other's pattern and cuts; overlapping patterns
        // by themselves are allowed.
        return ! cutExtent().intersects(other.matchAndCutExtent())
            && ! other.cutExtent().intersects(matchAndCutExtent());
    }

    private CircularRange cutExtent() {
        return CircularRange.fromOffsetAndExtensions(pos, cutOnlyExtentStart(cutter, strand),
                                                     cutOnlyExtentEnd(cutter, strand), sequenceLength);
    }

    private CircularRange matchAndCutExtent() {
        return CircularRange.fromOffsetAndExtensions(pos, cutterExtentStart(cutter, strand),
                                                     cutterExtentEnd(cutter, strand), sequenceLength);
    }

    @Override
    public CutSite reverseComplement() {
        // Mirrors the pattern start onto the reversed sequence and flips the strand. Example:
        // length 100, pattern length 6, pos 10 gives 84.
        return new CutSite(cutter, sequenceLength - pos - cutter.pattern().length(), strand.getOpposite(),
                           sequenceLength, allowWrapping);
    }

    @Override
    public String toString() {
        return "CutSite[" + cutter + ", " + pos + ", " + strand + ", " + sequenceLength + "]";
    }

    @Override
    public String toUserString( int offset ) {
        int plus = cutPosition(Region.Strand.PLUS);
        int minus = cutPosition(Region.Strand.MINUS);
        // A blunt site shows only its plus cut; a sticky site shows its plus and minus cuts joined
        // by " and ".
        if ( isBlunt() ) {
            return toUserString(asRegionOnSequence(plus, Region.Strand.UNDEFINED), offset);
        }
        else {
            return toUserString(asRegionOnSequence(plus, Region.Strand.PLUS), offset) + " and "
                    + toUserString(asRegionOnSequence(minus, Region.Strand.MINUS), offset);
        }
    }

    @Override
    public String toShortUserString( int offset ) {
        int plus = cutPosition(Region.Strand.PLUS);
        if ( isBlunt() ) {
            return toUserString(asRegionOnSequence(plus, Region.Strand.UNDEFINED), offset);
        }
        else {
            return toUserString(asRegionOnSequence(plus, Region.Strand.PLUS), offset);
        }
    }

    @Override
    public boolean equals( Object obj ) {
        if ( obj == this ) return true;
        if ( ! (obj instanceof CutSite) ) return false;
        CutSite other = (CutSite) obj;
        // allowWrapping is left out of both equality and the hash.
        return pos == other.pos && strand == other.strand && sequenceLength == other.sequenceLength
                && cutter.equals(other.cutter);
    }

    @Override
    public int hashCode() {
        int result = 19;
        result = 31 * result + cutter.hashCode();
        result = 31 * result + pos;
        result = 31 * result + strand.hashCode();
        result = 31 * result + sequenceLength;
        return result;
    }
}
