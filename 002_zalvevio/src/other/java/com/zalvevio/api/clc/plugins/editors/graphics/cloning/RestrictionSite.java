/*
 * Describes one place where a restriction enzyme's pattern matches a sequence, keeping the enzyme,
 * CutSite, sequence, a SequenceCutter and a RestrictionHit together. One constructor starts from
 * an enzyme and CutSite and derives the hit. The other starts from a database cutter and hit and
 * derives the enzyme and CutSite. The description methods turn the match and cut regions into user
 * strings shifted by an offset. Ordering follows the hit, while equals and hashCode use the cut
 * site, enzyme and sequence.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.Map;

public class RestrictionSite implements Comparable<RestrictionSite>{

	/**
	 * Mapper that reads a site's sequence field; CUT_SITE_MAPPER below does the same for the cut
	 * site.
	 */
	public static final Mapper<RestrictionSite,Sequence> SEQUENCE_MAPPER = new Mapper<RestrictionSite, Sequence>() {
		@Override
		public Sequence getMappingOf(RestrictionSite obj) {
			return obj.sequence;
		}
	};

	public static final Mapper<RestrictionSite,CutSite> CUT_SITE_MAPPER = new Mapper<RestrictionSite, CutSite>() {
		@Override
		public CutSite getMappingOf(RestrictionSite obj) {
			return obj.cutSite;
		}
	};

	/**
	 * the cut site
	 **/
	public final CutSite cutSite;
	/**
	 * the enzyme
	 **/
	public final RestrictionEnzyme enzyme;
	/**
	 * the sequence
	 **/
	public final Sequence sequence;
	/**
	 * Cutter from database - if available
	 **/
	public final SequenceCutter cutter;

	/**
	 * Position and strand as a RestrictionHit; both constructors set it, and compareTo orders
	 * sites by it alone.
	 */
	public final RestrictionHit hit;

	/**
	 * Constructor if cutting position was not found by the database.
	 * @param enzyme enzyme used
	 * @param cutSite the cut site found in the sequence
	 * @param sequence the sequence cut by the enzyme
	 */
	public RestrictionSite(RestrictionEnzyme enzyme, CutSite cutSite, Sequence sequence){
		this.sequence = sequence;
		this.cutSite = cutSite;
		this.enzyme = enzyme;
		// The cutter is looked up in SequenceCutterDB by the enzyme's name and stays null when no
		// enzyme is given.
		this.cutter = enzyme == null ? null : SequenceCutterDB.getSequenceCutter(enzyme.name());

		// The hit counts as on the positive strand only for Strand.PLUS; MINUS and any other
		// strand give false.
		hit = new RestrictionHit(cutSite.pos(), cutSite.strand() == Region.Strand.PLUS);
	}

	/**
	 * Constructor if cutting position found by SequenceCutter from database.
	 * @param cutter the enzyme (cutter) used
	 * @param hit hit returned by the SequenceCutter
	 * @param sequence the sequence cut by the enzyme
	 */
	public RestrictionSite(SequenceCutter cutter, RestrictionHit hit, Sequence sequence){
		this.cutter = cutter;
		this.hit = hit;
		this.sequence = sequence;
		// The enzyme is built from the cutter, and the CutSite takes the sequence length and is
		// marked circular when the sequence is not linear.
		this.enzyme = RestrictionEnzymeDbImpl.createEnzyme(cutter);
		cutSite = new CutSite(
			enzyme.asCutter(),
			hit.getPos(),
			hit.isOnPosStrand() ? Region.Strand.PLUS : Region.Strand.MINUS,
			sequence.getLength(),
			! sequence.isLinear()
		);
	}

	public Region getPatternMatchRegion(){
		// The region runs from pos to pos plus the pattern length on the cut site's strand, then
		// goes through getCircularized with the sequence length; for example pos 98, a six-letter
		// pattern and length 100 give an end of 104 before that call.
		return RegionTools.getCircularized(
				new Region(
						cutSite.pos(),
						cutSite.pos() + cutSite.cutter().pattern().length(),
						cutSite.strand()
				),
				sequence.getLength()
		);
	}

	public String getDescription(int basicOffset){

		final String cutShort = getCutDescription(basicOffset);
		final String match = toUser(getPatternMatchRegion(), basicOffset);
		// The text names the cut positions when getCutDescription returns any text, and otherwise
		// names only the pattern match.
		if(0 < cutShort.length() ){
			return enzyme.name() +" cuts at "+ cutShort +". Pattern matched at "+ match;
		}else{
			return enzyme.name() +" pattern matched at "+ match;
		}
	}
	/**
	 * Builds lines joined with the platform line separator: the name, the cut positions, the match
	 * region, one line per methylation entry, and a star activity note when it applies.
	 */
	public String getLongDescription(int basicOffset) {
		final String nl = Platform.getLineSeparator();
		final StringBuilder sb = new StringBuilder();
		sb.append("Restriction site: ").append(enzyme.name()).append(nl);
		sb.append("Cuts at: ").append( getCutDescription(basicOffset) ).append(nl);
		sb.append("Pattern matched at: ").append(toUser(getPatternMatchRegion(), basicOffset));

		for(Map.Entry<SequenceEnd,String> e : enzyme.methylation().entrySet()) {
			sb.append(nl).append("Inhibited by: ").append(e.getValue()).append(" (").append(e.getKey().shortName).append(")");
		}
		if(enzyme.hasStarActivity()){
			sb.append(nl).append("Note: there may be star activity");
		}
		return sb.toString();
	}

	private String getCutDescription(final int basicOffset) {
		// When both strands use the same cut offset there is one position, shown with UNDEFINED
		// strand; otherwise the PLUS and MINUS cut positions are joined as left and right.
		if( cutSite.cutter().cutOffset(true) == cutSite.cutter().cutOffset(false) ){
			return toUser(getCutRegion(Region.Strand.UNDEFINED), basicOffset);
		}
		final String left = toUser(getCutRegion(Region.Strand.PLUS), basicOffset);
		final String right = toUser(getCutRegion(Region.Strand.MINUS), basicOffset);

		return left + " and "+ right;
	}

	public int getMinCutPos(){
		return cutSite.minCutPosition();
	}

	public int getMaxCutPos(){
		return cutSite.maxCutPosition();
	}

	/**
	 * Every user string goes through this method, so every position is shifted by basicOffset
	 * before formatting.
	 */
	private static final String toUser(Region region, int basicOffset){
		return region.getShifted(basicOffset).toUserString();
	}

	public Region getCutRegion(Region.Strand strand){
		// Null and UNDEFINED both use the PLUS strand's cut position, but the returned region
		// keeps the strand as given.
		if( strand == null ? false : strand != Region.Strand.UNDEFINED ){
			// Start and end are the same position, giving a single-point region at the cut.
			return new Region(cutSite.cutPosition(strand),cutSite.cutPosition(strand),strand);
		}
		return new Region(cutSite.cutPosition(Region.Strand.PLUS),cutSite.cutPosition(Region.Strand.PLUS),strand);
	}

	/**
	 * Ordering uses only the hit, not the enzyme or sequence that equals checks.
	 */
	@Override
	public int compareTo(RestrictionSite o){
		return hit.compareTo(o.hit);
	}

	@Override
	public boolean equals(Object x){
		if(x == this){
			return true;
		}
		if( !(x instanceof RestrictionSite) ){
			return false;
		}
		final RestrictionSite y = (RestrictionSite)x;
		return cutSite.equals(y.cutSite) && enzyme.equals(y.enzyme) && sequence.equals(y.sequence);
	}

	@Override
	public int hashCode(){
		// Hashes the same three fields that equals compares, so equal sites give equal hashes.
		int result = 19;
		result = 31*result + sequence.hashCode();
		result = 31*result + cutSite.hashCode();
		result = 31*result + enzyme.hashCode();
		return result;
	}

	@Override
	public String toString(){
		// Shows pos plus 1 with digit grouping; for example pos 1233 prints as 1,234 in a locale
		// that groups with commas.
		return String.format("%s cut site at %,d", enzyme.name(), cutSite.pos() + 1);
	}
}
