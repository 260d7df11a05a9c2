/*
 * Describes one restriction enzyme site on a sequence and holds two views of the same match: the
 * enzyme with its CutSite, and the SequenceCutter with its RestrictionHit. Each constructor takes
 * one view and derives the other, so all five final fields are set once. The description methods
 * build user-facing text from the pattern-match region and the cut regions, with positions shifted
 * by an offset the caller gives. The mappers map sites to their sequences or cut sites, ordering
 * follows the hit, and equality and hashing use the cut site, the enzyme and the sequence.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.cloning;

import com.zalvevio.api.base.bioinformatics.cloning.CutSite;
import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.base.bioinformatics.cloning.enzymes.RestrictionEnzyme;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionEnzymeDbImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.Map;

public class RestrictionSite implements Comparable<RestrictionSite> {

    public static final Mapper<RestrictionSite, Sequence> SEQUENCE_MAPPER = new Mapper<RestrictionSite, Sequence>() {
        @Override
        public Sequence getMappingOf(RestrictionSite site) {
            return site.sequence;
        }
    };
    public static final Mapper<RestrictionSite, CutSite> CUT_SITE_MAPPER = new Mapper<RestrictionSite, CutSite>() {
        @Override
        public CutSite getMappingOf(RestrictionSite site) {
            return site.cutSite;
        }
    };
    public final CutSite cutSite;
    public final RestrictionEnzyme enzyme;
    public final Sequence sequence;
    public final SequenceCutter cutter;
    public final RestrictionHit hit;


    /**
     * Derives the cutter view from an enzyme and a cut site. The cutter is looked up by the
     * enzyme's name and is left null when there is no enzyme. The hit keeps the cut-site position,
     * with a flag that is true only for the plus strand. cutSite must be non-null.
     */
    public RestrictionSite(RestrictionEnzyme enzyme, CutSite cutSite, Sequence sequence) {
        this.sequence = sequence;
        this.cutSite = cutSite;
        this.enzyme = enzyme;
        this.cutter = enzyme == null ? null : SequenceCutterDB.getSequenceCutter(enzyme.name());
        this.hit = new RestrictionHit(cutSite.pos(), cutSite.strand() == Strand.PLUS);
    }

    /**
     * Derives the enzyme view from a cutter and a hit. The enzyme is created from the cutter, and
     * the CutSite gets the hit position, a plus or minus strand taken from the hit flag, the
     * sequence length, and a circular flag equal to the negation of isLinear.
     */
    public RestrictionSite(SequenceCutter sequenceCutter, RestrictionHit hit, Sequence sequence) {
        this.cutter = sequenceCutter;
        this.hit = hit;
        this.sequence = sequence;
        this.enzyme = RestrictionEnzymeDbImpl.createEnzyme(sequenceCutter);
        this.cutSite = new CutSite(enzyme.asCutter(), hit.getPos(),
                hit.isOnPosStrand() ? Strand.PLUS : Strand.MINUS, sequence.getLength(), !sequence.isLinear());
    }


    // /////////////////////////////////////////////////////////////////////////
    //
    //
    // Descriptions of cut sites
    //
    //
    // /////////////////////////////////////////////////////////////////////////

    public Region getPatternMatchRegion() {
        // Spans from the match position for the length of the cutter's pattern, on the site's
        // strand, e.g. position 10 with a 6-letter pattern gives Region(10, 16); the region is
        // then passed through getCircularized with the sequence length.
        return RegionTools.getCircularized(new Region(
                cutSite.pos(),
                cutSite.pos() + cutSite.cutter().pattern().length(),
                cutSite.strand()), sequence.getLength());
    }

    public String getDescription(int positionOffset) {

        final String cutDescription = getCutDescription(positionOffset);
        final String patternMatchString = toUser(getPatternMatchRegion(), positionOffset);

        // An empty cut description falls back to the shorter "pattern matched at" wording, with no
        // "cuts at" part.
        if (0 < cutDescription.length()) {
            return enzyme.name() + " cuts at " + cutDescription + ". Pattern matched at " + patternMatchString;
        } else {
            return enzyme.name() + " pattern matched at " + patternMatchString;
        }

    }

    public String getLongDescription(int positionOffset) {

        final String newLine = Platform.getLineSeparator();

        StringBuilder sb = new StringBuilder();
        sb.append("Restriction site: ").append(enzyme.name()).append(newLine);
        sb.append("Cuts at: ").append(getCutDescription(positionOffset)).append(newLine);
        sb.append("Pattern matched at: ").append(toUser(getPatternMatchRegion(), positionOffset));
        // Adds one "Inhibited by" line per methylation entry, in the map's iteration order, with
        // the SequenceEnd short name in brackets.
        for (Map.Entry<SequenceEnd, String> entry : enzyme.methylation().entrySet()) {
            sb.append(newLine).append("Inhibited by: ").append(entry.getValue()).append(" (").append(entry.getKey().shortName).append(")");
        }
        if (enzyme.hasStarActivity()) {
            sb.append(newLine).append("Note: there may be star activity");
        }
        return sb.toString();

    }

    private String getCutDescription(int positionOffset) {

        // When both flag values give the same cut offset, a single region is shown; otherwise the
        // plus and minus cut regions are joined as "A and B".
        if (cutSite.cutter().cutOffset(true) == cutSite.cutter().cutOffset(false)) {
            return toUser(getCutRegion(Strand.UNDEFINED), positionOffset);
        } else {
            final String plusString = toUser(getCutRegion(Strand.PLUS), positionOffset);
            final String minusString = toUser(getCutRegion(Strand.MINUS), positionOffset);
            return plusString + " and " + minusString;
        }
    }

    public int getMinCutPos() {
        return cutSite.minCutPosition();
    }

    public int getMaxCutPos() {
        return cutSite.maxCutPosition();
    }

    private final static String toUser(Region r, int posOffset) {
        // Shifts the region by the offset before formatting, so positions can be shown relative to
        // another origin.
        return r.getShifted(posOffset).toUserString();
    }

    public Region getCutRegion(Strand strand) {
        // With a null or UNDEFINED strand, the plus-strand cut position is used while the region
        // keeps the given strand; start and end are the same position.
        if (strand == null || strand == Strand.UNDEFINED) {
            return new Region(cutSite.cutPosition(Strand.PLUS), cutSite.cutPosition(Strand.PLUS), strand);
        } else {
            return new Region(cutSite.cutPosition(strand), cutSite.cutPosition(strand), strand);
        }

    }

    // /////////////////////////////////////////////////////////////////////////
    //
    //
    // Implementation
    //
    //
    // /////////////////////////////////////////////////////////////////////////

    // //////////////////////////
    //
    // Comparable implementation
    //
    // //////////////////////////
    @Override
    public int compareTo(RestrictionSite other) {
        // Ordering uses the hit alone.
        return hit.compareTo(other.hit);
    }

    // //////////////////////////
    //
    // Object override
    //
    // //////////////////////////

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RestrictionSite)) {
            return false;
        }
        final RestrictionSite other = (RestrictionSite) obj;
        return cutSite.equals(other.cutSite) && enzyme.equals(other.enzyme) && sequence.equals(other.sequence);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal sites get equal hash codes.
        int result = 19;
        result = 31 * result + sequence.hashCode();
        result = 31 * result + cutSite.hashCode();
        result = 31 * result + enzyme.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints the zero-based position plus one with grouping, e.g. pos 1233 shows as "1,234" in
        // an English locale.
        return String.format("%s cut site at %,d", enzyme.name(), cutSite.pos() + 1);
    }

}
