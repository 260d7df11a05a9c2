/*
 * Models one lane of a simulated gel as a list of GelBand objects, with a lane name, a set of
 * enzyme names and a marker flag. Bands come from restriction cut sites (addHits picks the linear
 * or circular rule), from ready-made restriction fragments, or from whole sequences, and each band
 * gets a value derived from its length through one of the dist methods. The cut-site methods pair
 * the sorted cuts of both strands into double-stranded lengths and single-stranded overhangs. They
 * return the shortest double-stranded length they kept, an int that normalizeBands accepts for
 * passing Gel.log10 of it to every band's adjust. Serialization goes through a GelLaneValue
 * carrying name, bands and marker flag, which restoreState reads back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterAndSites;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gel.GelLaneValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GelLane implements Replaceable {

	private static final long serialVersionUID = -1761448111788692805L;

	/**
	 * Stays null until a constructor or setName supplies one, so toString may print "null".
	 */
	private String name=null;
	private List<GelBand> bands = new ArrayList<GelBand>();
	/**
	 * A HashSet, so repeated enzyme names collapse and getEnzymes returns them in no fixed order.
	 */
	private Set<String> enzymes = new HashSet<String>();
	private boolean isMarkerLane = false;

	public boolean isMarkerLane() {
		return isMarkerLane;
	}

	public void setMarkerLane(boolean marker) {
		isMarkerLane = marker;
	}

	/**
	 * Starts at 1.0 and keeps the smallest migration distance seen, so an empty lane yields 1.0
	 * and distances above 1.0 never raise the result.
	 */
	public float calculateMaxBand() {
		float max = 1.0f;
		for (Iterator<GelBand> iter = bands.iterator(); iter.hasNext();) {
			GelBand band = iter.next();
			max = Math.min(max, (float) band.getMigrationDistance());
		}
		return max;
	}

	public String getName() {
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int size()
	{
		return bands.size();
	}

	/**
	 * Adds to the names already held rather than replacing them.
	 */
	public void setEnzymes(List<String> list)
	{
		enzymes.addAll(list);
	}

	public String[] getEnzymes()
	{
		return enzymes.toArray(new String[0]);
	}

	public void addEnzyme(String element) {
		enzymes.add(element);
	}

	/**
	 * An empty or null list adds one uncut band of seqLength and returns Integer.MAX_VALUE; the
	 * same value comes back when no band is added at all.
	 */
	public int addLinearHits(List<CutterAndSites> list, int seqLength) {
		int min = Integer.MAX_VALUE;
		if(list == null || list.isEmpty())
		{
			addBand(seqLength, 0);
			return min;
		}

		List<Integer> positiveStrandCuts = new ArrayList<Integer>();
		List<Integer> negativeStrandCuts = new ArrayList<Integer>();

		for(Iterator<CutterAndSites> iter = list.iterator();iter.hasNext();)
		{
			CutterAndSites hit = iter.next();

			if(hit.positions == null)
				continue;

			for(int i=0;i<hit.positions.size();i++)
			{
				RestrictionHit recognitionHit = (RestrictionHit)hit.positions.get(i);
				// Hits on the plus strand add the cutter's offsets to the site position, and
				// minus-strand hits subtract them, so every cut ends up in plus-strand
				// coordinates.
				if(recognitionHit.isOnPosStrand())
				{
					for(int j=0;j<hit.cutter.getCutsOnPlusStrand().length;j++)
						positiveStrandCuts.add(Integer.valueOf(recognitionHit.getPos()+hit.cutter.getCutsOnPlusStrand()[j]));
					for(int j=0;j<hit.cutter.getCutsOnMinusStrand().length;j++)
						negativeStrandCuts.add(Integer.valueOf(recognitionHit.getPos()+hit.cutter.getCutsOnMinusStrand()[j]));
				}
				else
				{
					for(int j=0;j<hit.cutter.getCutsOnPlusStrand().length;j++)
						positiveStrandCuts.add(Integer.valueOf(recognitionHit.getPos()-hit.cutter.getCutsOnPlusStrand()[j]));
					for(int j=0;j<hit.cutter.getCutsOnMinusStrand().length;j++)
						negativeStrandCuts.add(Integer.valueOf(recognitionHit.getPos()-hit.cutter.getCutsOnMinusStrand()[j]));
				}
			}
		}

		// Each strand is sorted on its own; after this the i-th entries of the two lists are
		// treated as one cut pair.
		Collections.sort(positiveStrandCuts);
		Collections.sort(negativeStrandCuts);

		int doubleStranded = 0;
		int singleStranced = 0;

		// A cutter that only gives cuts on one strand leaves no pairs, so nothing is added and
		// Integer.MAX_VALUE is returned.
		if(positiveStrandCuts.isEmpty() || negativeStrandCuts.isEmpty())
		{
			return min;
		}

		for(int i=0;i<positiveStrandCuts.size();i++)
		{
			// The first fragment runs from the sequence start to the first pair: with cuts 10
			// (plus) and 14 (minus) it has 10 double-stranded bases and a 4-base overhang.
			if(i == 0)
			{
				doubleStranded = Math.min(positiveStrandCuts.get(i).intValue(), negativeStrandCuts.get(i).intValue());
				singleStranced = Math.max(positiveStrandCuts.get(i).intValue(), negativeStrandCuts.get(i).intValue())-doubleStranded;

				// The first fragment is kept above zero, while later fragments must exceed one
				// base.
				if(doubleStranded > 0)
				{
					addBand(doubleStranded, singleStranced);
					min = Math.min(min, doubleStranded);
				}
			}
			else
			{
				// Double-stranded part lies between the later cut of the previous pair and the
				// earlier cut of this pair: prev (10,14), cur (50,54) gives 50-14=36 and an
				// overhang of 54-10-36=8.
				doubleStranded = Math.min(positiveStrandCuts.get(i).intValue(), negativeStrandCuts.get(i).intValue()) -
								 Math.max(positiveStrandCuts.get(i-1).intValue(), negativeStrandCuts.get(i-1).intValue());
				singleStranced = Math.max(positiveStrandCuts.get(i).intValue(), negativeStrandCuts.get(i).intValue()) -
								Math.min(positiveStrandCuts.get(i-1).intValue(), negativeStrandCuts.get(i-1).intValue()) -doubleStranded;
				if(doubleStranded > 1)
				{
					addBand(doubleStranded, singleStranced);
					min = Math.min(min, doubleStranded);
				}
			}
		}

		// fragment from the last cut to the end of the sequence
		doubleStranded = seqLength - Math.max(positiveStrandCuts.get(positiveStrandCuts.size()-1).intValue(), negativeStrandCuts.get(positiveStrandCuts.size()-1).intValue());
		// Trailing overhang is the gap within the last pair; with seqLength 100 and last pair
		// (50,54) the tail is 100-54=46 with overhang 4.
		singleStranced = Math.max(positiveStrandCuts.get(positiveStrandCuts.size()-1).intValue(), negativeStrandCuts.get(positiveStrandCuts.size()-1).intValue()) -
						 Math.min(positiveStrandCuts.get(positiveStrandCuts.size()-1).intValue(), negativeStrandCuts.get(positiveStrandCuts.size()-1).intValue());
		if(doubleStranded > 1)
		{
			addBand(doubleStranded, singleStranced);
			min = Math.min(min, doubleStranded);
		}

		return min;
	}

	/**
	 * Same empty-list rule and cut collection as addLinearHits, but there is no fragment before
	 * the first cut; that part is merged into the one crossing the origin.
	 */
	public int addCircularHits(List<CutterAndSites> list, int seqLength) {
		int min = Integer.MAX_VALUE;
		if(list == null || list.isEmpty())
		{
			addBand(seqLength, 0);
			return min;
		}

		List<Integer> positiveStrandCuts = new ArrayList<Integer>();
		List<Integer> negativeStrandCuts = new ArrayList<Integer>();

		for(Iterator<CutterAndSites> iter = list.iterator();iter.hasNext();)
		{
			CutterAndSites hit = iter.next();

			if(hit.positions == null)
				continue;

			for(int i=0;i<hit.positions.size();i++)
			{
				RestrictionHit recognitionHit = (RestrictionHit)hit.positions.get(i);
				if(recognitionHit.isOnPosStrand())
				{
					for(int j=0;j<hit.cutter.getCutsOnPlusStrand().length;j++)
						positiveStrandCuts.add(Integer.valueOf(recognitionHit.getPos()+hit.cutter.getCutsOnPlusStrand()[j]));
					for(int j=0;j<hit.cutter.getCutsOnMinusStrand().length;j++)
						negativeStrandCuts.add(Integer.valueOf(recognitionHit.getPos()+hit.cutter.getCutsOnMinusStrand()[j]));
				}
				else
				{
					for(int j=0;j<hit.cutter.getCutsOnPlusStrand().length;j++)
						positiveStrandCuts.add(Integer.valueOf(recognitionHit.getPos()-hit.cutter.getCutsOnPlusStrand()[j]));
					for(int j=0;j<hit.cutter.getCutsOnMinusStrand().length;j++)
						negativeStrandCuts.add(Integer.valueOf(recognitionHit.getPos()-hit.cutter.getCutsOnMinusStrand()[j]));
				}
			}
		}

		Collections.sort(positiveStrandCuts);
		Collections.sort(negativeStrandCuts);

		int doubleStranded = 0;
		int singleStranced = 0;

		if(positiveStrandCuts.isEmpty() || negativeStrandCuts.isEmpty())
		{
			return min;
		}

		// Starts at 1 because each inner fragment needs the previous pair.
		for(int i=1;i<positiveStrandCuts.size();i++)
		{
			doubleStranded = Math.min(positiveStrandCuts.get(i).intValue(), negativeStrandCuts.get(i).intValue()) -
									 Math.max(positiveStrandCuts.get(i-1).intValue(), negativeStrandCuts.get(i-1).intValue());
			singleStranced = Math.max(positiveStrandCuts.get(i).intValue(), negativeStrandCuts.get(i).intValue()) -
								Math.min(positiveStrandCuts.get(i-1).intValue(), negativeStrandCuts.get(i-1).intValue()) -doubleStranded;
			if(doubleStranded > 1)
			{
				addBand(doubleStranded, singleStranced);
				min = Math.min(min, doubleStranded);
			}
		}

		// the fragment across the origin joins the part after the last cut with the part before the first cut
		int doubleStrandedFirstPart =  Math.min(positiveStrandCuts.get(0).intValue(), negativeStrandCuts.get(0).intValue());
		int singleStrancedFirstPart =  Math.max(positiveStrandCuts.get(0).intValue(), negativeStrandCuts.get(0).intValue())-doubleStrandedFirstPart;


		// With seqLength 100 and pairs (10,14),(50,54): inner fragment 36, wrap fragment
		// 100-54+10=56 double-stranded and (54-50)+(14-10)=8 overhang.
		doubleStranded = seqLength - Math.max(positiveStrandCuts.get(positiveStrandCuts.size()-1).intValue(), negativeStrandCuts.get(positiveStrandCuts.size()-1).intValue()) + doubleStrandedFirstPart;
		singleStranced = Math.max(positiveStrandCuts.get(positiveStrandCuts.size()-1).intValue(), negativeStrandCuts.get(positiveStrandCuts.size()-1).intValue()) -
						 Math.min(positiveStrandCuts.get(positiveStrandCuts.size()-1).intValue(), negativeStrandCuts.get(positiveStrandCuts.size()-1).intValue()) + singleStrancedFirstPart;

		if(doubleStranded > 1)
		{
			addBand(doubleStranded, singleStranced);
			min = Math.min(min, doubleStranded);
		}

		return min;
	}

	public int addHits(List<CutterAndSites> list, int seqLength, boolean isLinear) {
		if(isLinear)
			return addLinearHits(list, seqLength);
		else
			return addCircularHits(list, seqLength);
	}

	@Override
	public String toString() {
		String res="";

		res += "lane name: "+name+"\n";
		res += "no. bands: "+bands.size()+"\n";

		for(Iterator<GelBand> iter = bands.iterator();iter.hasNext();)
			res += iter.next()+"\n";

		return res;
	}

	/**
	 * Sizes below 1 map to 1; otherwise the result is the reciprocal of Gel.log10(size).
	 */
	public double dist(int size) {
		if(size < 1)
			return 1;
		double log10 = Gel.log10(size);
		return 1/log10;
	}

	/**
	 * The min > 0 check keeps Gel.log10 off zero and negative values; in that case every band is
	 * adjusted by 0.
	 */
	public void normalizeBands(int min) {
		double mul = 0;
		if(min > 0)
			mul = Gel.log10(min);

		for(Iterator<GelBand> iter = bands.iterator();iter.hasNext();)
		{
			GelBand band = iter.next();
			band.adjust(mul);
		}
	}

	/**
	 * Ratio of Gel.log10 of the given minimum to Gel.log10 of the sequence length.
	 */
	private double dist(Sequence seq, double min) {
		return Gel.log10(min)/Gel.log10(seq.getLength());
	}

	/**
	 * removeAllBands after this() gives a fresh empty list; zero-length sequences are skipped and
	 * each band has no overhang.
	 */
	public GelLane(SequenceList list, double min) {
		this();
		removeAllBands();
		name = "Separated sequences";

		MovableSequenceIterator it = list.getSequenceIterator();
		while(it.hasNext())
		{
			Sequence seq = (Sequence)it.next();
			if(seq.getLength() == 0)
				continue;

			GelBand band = new GelBand(dist(seq, min), seq.getLength(), 0);
			band.setName(seq.getName());
			addBand(band);
		}
	}

	/**
	 * Same as the SequenceList constructor but the band name is passed to the GelBand constructor
	 * directly.
	 */
	public GelLane(List<Sequence> list, double min) {
		this();
		removeAllBands();
		name = "Separated sequences";

		for(int i=0;i<list.size();i++)
		{
			Sequence seq = list.get(i);
			if(seq.getLength() == 0)
				continue;

			GelBand band = new GelBand(dist(seq, min), seq.getLength(), seq.getName());
			addBand(band);
		}
	}

	public GelLane(String name) {
		this.name = name;
	}

	/**
	 * Lane takes the sequence's name and holds at most one band, none for an empty sequence.
	 */
	public GelLane(Sequence seq, double min) {
		this();
		removeAllBands();
		name = seq.getName();
		if(seq.getLength() > 0)
		{
			GelBand band = new GelBand(dist(seq, min), seq.getLength(), 0);
			band.setName(seq.getName());
			addBand(band);
		}
	}

	public GelLane() {
		super();
	}

	/**
	 * Bands go straight into the list here, so the zero-length skip of addBand(int,int) does not
	 * apply; only right-end enzyme names are collected.
	 */
	public GelLane(List<RestrictionFragment> fragments, String seqName,
			int seqLength) {
		name = seqName;
		for(int i=0;i<fragments.size();i++)
		{
			RestrictionFragment restrictionFragment = fragments.get(i);
			int regionLength = restrictionFragment.getRegionLength();
			String rightCutterName = restrictionFragment.getRightEndEnzyme();
			addEnzyme(rightCutterName);
			// A start after the end means the fragment crosses the origin: seqLength 100, start
			// 90, end 10 gives 100-90+10=20.
			if(restrictionFragment.getRegionStart() > restrictionFragment.getRegionEnd())
			{
				regionLength = seqLength - restrictionFragment.getRegionStart()+restrictionFragment.getRegionEnd();

			}
			GelBand currentBand = new GelBand(dist(regionLength), seqLength, seqName);
			currentBand.setLengthOfFragment(regionLength);
			currentBand.setRegionOfFragment(getCorrectRegion(restrictionFragment.getRegionStart(), restrictionFragment.getRegionEnd(), seqLength));

			currentBand.setLeftCutter(restrictionFragment.getLeftEndEnzyme());
			currentBand.setRightCutter(restrictionFragment.getRightEndEnzyme());
			bands.add(currentBand);
		}
	}

	/**
	 * Builds a location text, subtracting length from coordinates past the end. With length 100:
	 * (90,10) and (90,110) both give "join(90, 10)", (110,120) gives "10..20", (5,40) gives
	 * "5..40".
	 */
	public String getCorrectRegion(int regionStart, int regionEnd, int length)
	{
		int startreg = regionStart;
		int endreg = regionEnd;
		// Uses the non-short-circuit | so both comparisons are always evaluated; the result is the
		// same as with ||.
		if(regionStart > regionEnd | regionEnd>length)
		{
			if(regionEnd>length)
				endreg = regionEnd-length;
			if(regionStart>length)
			{
				startreg = regionStart-length;
				return (startreg+".."+endreg);
			}
			return ("join("+(startreg)+", "+(endreg)+")");
		}
		else
		{
			if(regionStart>length | regionEnd>length)
			{
				if(regionStart > length)
					startreg = regionStart-length;
				if(regionEnd > length)
					endreg = regionEnd-length;
			}
			return (startreg+".."+endreg);
		}
	}

	public void addBand(GelBand band) {
		bands.add(band);
	}

	/**
	 * A zero double-stranded length adds nothing; any other value becomes a band placed by
	 * dist(int).
	 */
	public void addBand(int doubleStranded, int singleStranded) {
		if(doubleStranded == 0)
			return;
		GelBand band = new GelBand(dist(doubleStranded), doubleStranded, singleStranded);
		bands.add(band);
	}

	/**
	 * Replaces the list instead of clearing it, so a list held elsewhere, such as one shared
	 * through restoreState, is left unchanged.
	 */
	public void removeAllBands() {
		bands = new ArrayList<GelBand>();
	}

	public void removeBand(GelBand band) {
		bands.remove(band);
	}

	/**
	 * Iterates the live list; adding or removing bands while iterating makes the ArrayList
	 * iterator throw ConcurrentModificationException.
	 */
	public Iterator<GelBand> getBandIterator() {
		return bands.iterator();
	}

	/**
	 * Same count as size().
	 */
	public int bands() {
		return bands.size();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.data.Replaceable#writeReplace()
	 */

	@Override
	public Object writeReplace() throws ObjectStreamException {

		// The value shares this lane's band list instead of copying it; the enzyme set is not
		// carried.
		GelLaneValue rv = new GelLaneValue();
		rv.name = name;
		rv.bands = bands;
		rv.isMarkerLane = isMarkerLane;
		return rv;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.data.Replaceable#restoreState(java.lang.Object)
	 */

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void restoreState(Object value) {
		// Adopts the value's band list as is, so the lane and the value share one list afterwards.
		GelLaneValue rv = (GelLaneValue) value;
		name = rv.name;
		bands = (List) rv.bands;
		isMarkerLane = rv.isMarkerLane;
	}
}
