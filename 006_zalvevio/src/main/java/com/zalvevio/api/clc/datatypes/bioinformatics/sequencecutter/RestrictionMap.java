/*
 * Holds the restriction digest of one or more sequences as two table models and a simulated gel.
 * Fragments and sequence lengths are kept per sequence name. The gel is rebuilt from them by
 * createGel for the first sequence and addBands for each further one, and normalizeGelLanes then
 * scales it to the shortest fragment seen. Gel events are passed on to this object's listeners,
 * and the Gelable methods delegate to whichever gel is current. Besides the base object state,
 * writeReplace stores only the two table models, and restoreState rebuilds the maps and the gel
 * from the fragment table.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gel;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelBand;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelEvent;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.GelLane;
import com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gelable;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.MultiTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionMapValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class RestrictionMap extends AbstractClcObject implements Replaceable, Gelable, SizeEstimateable, MultiTabular{
	public static final String PLUGIN_GROUP="free";

	private AbstractTableModel restrictionMapTable=null;
	private AbstractTableModel restrictionFragmentTable=null;
	/**
	 * Fragments keyed by sequence name. A later sequence with the same name replaces the earlier
	 * entry, because HashMap.put overwrites.
	 */
	private Map<String, List<RestrictionFragment>> seqToRestrictionFragments = null;
	/**
	 * Sequence lengths, keyed by the same names as seqToRestrictionFragments.
	 */
	private Map<String,Integer> seqToLength = null;
	private Gelable gel;
	/**
	 * Running minimum of fragment region lengths. It starts at Double.MAX_VALUE and is only ever
	 * lowered with Math.min, so rebuilding the gel never raises it again.
	 */
	private double shortestFragmentLength = Double.MAX_VALUE;
	/**
	 * Kept so that initNewGel can detach it from a gel before that gel is replaced.
	 */
	private ObjectListener objectListener;
	/**
	 * Becomes 1 in the constructor, and addEnzymes raises it before building the "with N
	 * sequences" name.
	 */
	private int sequenceCount = 0;

	private static final long serialVersionUID = -1841546332958649697L;

	public RestrictionMap() {
	}

	/**
	 * Starts the map with a single sequence. The caller supplies both table models, and the gel
	 * gets one lane for the given fragments.
	 */
	public RestrictionMap(Sequence cSeq, List<RestrictionFragment> cRestrictionFragments, List<CutterAndSites> cCutterAndSites, AbstractTableModel cMod, AbstractTableModel cFragMod) {
		seqToRestrictionFragments = new HashMap<String, List<RestrictionFragment>>();
		seqToRestrictionFragments.put(cSeq.getName(), cRestrictionFragments);
		
		seqToLength = new HashMap<String,Integer>();
		seqToLength.put(cSeq.getName(), cSeq.getLength());
		
		// The name and counter changes are bracketed by startNoUndoBlock and endNoUndoBlock.
		startNoUndoBlock();
		setName("Restriction map with " + cSeq.getName());
		sequenceCount++;
		endNoUndoBlock();
		
		restrictionMapTable = cMod;
		restrictionFragmentTable = cFragMod;
		createGel(cRestrictionFragments, cSeq.getName(), cSeq.getLength());
	}

	/**
	 * Replaces the gel with a new one holding a single lane, and hooks the forwarding listener
	 * onto it. Callers add further lanes or bands afterwards and then call normalizeGelLanes.
	 */
	public void createGel(List<RestrictionFragment> fragments, String seqName, int seqLength) {
		initNewGel();
		
		GelLane gelLane = new GelLane(fragments,seqName, seqLength);

		findShortestFragmentLength(fragments);
		gel.addLane(gelLane);

		objectListener = new ObjectListener() {
			public void eventOccurred(final ObjectEvent e) {
				// Only GelEvent instances are re-fired; other events from the gel are dropped.
				if (e instanceof GelEvent) {
					fireEvent(e);
				}
			}
		};
		gel.addListener(objectListener);
	}

	/**
	 * Copies the old gel's user markers into the new gel. It also removes the listener so that
	 * events from the discarded gel no longer reach this object.
	 */
	private void initNewGel() {
		List<Integer> markers = CreateList.of();
		if(gel != null) {
			gel.removeListener(objectListener);
			markers.addAll(gel.getUserMarkers());
		}
		
		gel = new Gel();
		gel.setUserMarkers(markers);
	}

	/**
	 * Returns the running minimum held in the field, not the minimum of this list alone.
	 */
	private double findShortestFragmentLength(List<RestrictionFragment> cRestrictionFragments){
		int regionLength = -1;
		for (RestrictionFragment fragment:cRestrictionFragments) {
			regionLength = fragment.getRegionLength();
			shortestFragmentLength = Math.min(shortestFragmentLength, regionLength);
		}
		return shortestFragmentLength;
	}

	public void setTableModel(AbstractTableModel newModel){
		this.restrictionMapTable = newModel;
	}

	public AbstractTableModel getFragmentTableModel() {
		return restrictionFragmentTable;
	}

	public TableModel getTableModel(){
		return restrictionMapTable;
	}

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.restriction.RestrictionMap";
	}

	public String getTypeName() {
		return "Restriction map";
	}

	public void restoreState(Object value) throws ObjectStreamException {
		RestrictionMapValue rv = (RestrictionMapValue)value;
		super.restoreStateClcObject(rv);
		restrictionMapTable = (AbstractTableModel)rv.tableModel;
		
		restrictionFragmentTable =  (AbstractTableModel)rv.tableFragmentModel;
		
		seqToRestrictionFragments = new HashMap<String, List<RestrictionFragment>>();
		seqToLength = new HashMap<String,Integer>();
		// The stored fragment table must be a RestrictionFragmentTableModel, or this cast throws
		// ClassCastException.
		List<SeqAndFrags> seqAndFragsList = ((RestrictionFragmentTableModel)restrictionFragmentTable).getFragmentData();
		
		Iterator<SeqAndFrags> iter = seqAndFragsList.iterator();
		// The first entry seeds the gel through createGel, so the fragment data must hold at least
		// one sequence; on an empty list, iter.next() throws NoSuchElementException.
		SeqAndFrags saf = iter.next();
		
		seqToRestrictionFragments.put(saf.sequenceName, saf.fragments);
		seqToLength.put(saf.sequenceName, saf.sequenceLength);
		
		createGel(saf.fragments, saf.sequenceName, saf.sequenceLength);
		
		while(iter.hasNext()) {
			saf = iter.next();
			
			seqToRestrictionFragments.put(saf.sequenceName, saf.fragments);
			seqToLength.put(saf.sequenceName, saf.sequenceLength);
			
			// Each further sequence gets its own lane, because false is passed for
			// runAllInOneLane.
			addBands(saf.sequenceName, saf.sequenceLength, saf.fragments, false);
		}
		
		normalizeGelLanes();
	}

	public Object writeReplace() throws ObjectStreamException {
		RestrictionMapValue rv = new RestrictionMapValue();
		super.writeReplaceClcObject(rv);
		rv.tableModel = restrictionMapTable;
		rv.tableFragmentModel = restrictionFragmentTable;
		
		return rv;
	}

	public void addEnzymes(Sequence currentSequence, List<CutterAndSites> cutterAndSites) {
		((RestrictionMapTableModel)getTableModel()).addEnzymes(cutterAndSites);

		startNoUndoBlock();
		sequenceCount++;
		setName("Restriction Map with " + sequenceCount + " sequences");
		endNoUndoBlock();
	}

	public void addFragments(Sequence currentSequence, List<RestrictionFragment> fragments) {
		seqToRestrictionFragments.put(currentSequence.getName(), fragments);
		seqToLength.put(currentSequence.getName(), currentSequence.getLength());
		
		((RestrictionFragmentTableModel)getFragmentTableModel()).addFragments(currentSequence, fragments);

		GelLane gelLane = new GelLane(fragments, currentSequence.getName(), currentSequence.getLength());
		findShortestFragmentLength(fragments);
		gel.addLane(gelLane);
	}

	public void switchGelView(boolean runAllInOneLane) {
		
		String[] sequenceNames = seqToRestrictionFragments.keySet().toArray(new String[0]);
		// Sorting fixes which sequence seeds the gel, since HashMap iteration order is
		// unspecified. The alphabetically first name always supplies lane 0.
		Arrays.sort(sequenceNames);
		
		// At least one sequence is required; an empty map makes sequenceNames[0] throw.
		createGel(seqToRestrictionFragments.get(sequenceNames[0]), sequenceNames[0], seqToLength.get(sequenceNames[0]));
		
		for(int k = 1; k < sequenceNames.length; k++) {
			List<RestrictionFragment> fragments = seqToRestrictionFragments.get(sequenceNames[k]);
			
			addBands(sequenceNames[k], seqToLength.get(sequenceNames[k]), fragments, runAllInOneLane);
		}
			
		normalizeGelLanes();
	}

	/**
	 * With runAllInOneLane false, a separate lane is added. With it true, every fragment becomes a
	 * band in lane 0, and the band is tagged with seqName so its source stays known.
	 */
	public void addBands(String seqName, int seqLength, List<RestrictionFragment> fragments, boolean runAllInOneLane) {
		if(!runAllInOneLane) {
			GelLane gelLane = new GelLane(fragments, seqName, seqLength);
			findShortestFragmentLength(fragments);
			gel.addLane(gelLane);
		}
		else {
			((GelLane)(gel.getLanes().get(0))).setName("All Sequences");
			
			for (int i = 0; i < fragments.size(); i++) {
				RestrictionFragment restrictionFragment = fragments.get(i);
				int regionLength = restrictionFragment.getRegionLength();
				String rightCutterName = restrictionFragment.getRightEndEnzyme();
				((GelLane) (gel.getLanes().get(0))).addEnzyme(rightCutterName);
				
				// A start after the end means the fragment runs past the end of the sequence and
				// continues from its beginning. For example, length 1000, start 900 and end 100
				// give 1000 - 900 + 100 = 200.
				if(restrictionFragment.getRegionStart() > restrictionFragment.getRegionEnd())
					regionLength = seqLength - restrictionFragment.getRegionStart()+ restrictionFragment.getRegionEnd();
				
				GelBand currentBand = new GelBand(((GelLane) (gel.getLanes().get(0))).dist(regionLength), seqLength, seqName);
				
				currentBand.setLengthOfFragment(regionLength);
				currentBand.setRegionOfFragment(((GelLane) (gel.getLanes().get(0))).getCorrectRegion(restrictionFragment.getRegionStart(), restrictionFragment.getRegionEnd(), seqLength));
				currentBand.setLeftCutter(restrictionFragment.getLeftEndEnzyme());
				currentBand.setRightCutter(restrictionFragment.getRightEndEnzyme());
				
				((GelLane) (gel.getLanes().get(0))).addBand(currentBand);
			}
		}
	}
	
	public void normalizeGelLanes() {
		// The double is cast to int; if no fragment was ever seen, (int) Double.MAX_VALUE yields
		// Integer.MAX_VALUE.
		gel.normalize((int) shortestFragmentLength);
		gel.calculateMinBandPosition();
	}
	
	// GEL-INTERFACE
	public void addLane(final GelLane lane) {
		gel.addLane(lane);
	}

	public float calculateMinBandPosition() {
		return gel.calculateMinBandPosition();
	}

	public List<GelLane> getLanes() {
		return gel.getLanes();
	}

	public int getMinBandLength() {
		return gel.getMinBandLength();
	}

	public float getMinBandPosition() {
		return gel.getMinBandPosition();
	}

	public List<Integer> getUserMarkers() {
		return gel.getUserMarkers();
	}

	public void normalize(final int min) {
		gel.normalize(min);
	}

	public int nrOfLanes() {
		return gel.nrOfLanes();
	}

	public void removeLane(final GelLane lane) {
		gel.removeLane(lane);
	}

	public void removeLane(final int nr) {
		gel.removeLane(nr);
	}

	public boolean setUserMarkers(final List<Integer> markers) {
		boolean changed = gel.setUserMarkers(markers);
		return changed;
	}

	@Override
	public int getEstimatedSizeInBytes() {
		// Fixed per-part byte guesses. For example, 2 fragment rows and 3 site rows give
		// 2*(270+310+300+2*750+3*150) = 5660, plus one CLC_OBJECTS unit.
		final int sizeSiteTable = 270;
		final int sizeFragmentTable = 310;
		final int sizeMap = 300;

		final int sizeFragment = 750;
		final int sizeHit = 150;

		int numSiteRows = 0;
		int numFragRows = 0;
		if(restrictionFragmentTable != null) {
			numFragRows = restrictionFragmentTable.getRowCount();
		}
		if(restrictionMapTable != null) {
			numSiteRows = restrictionMapTable.getRowCount();
		}
		final int size = 2*(sizeSiteTable + sizeFragmentTable + sizeMap + ( (numFragRows * sizeFragment) + (numSiteRows * sizeHit)) );

		return size + SizeEstimateable.SizeUnit.CLC_OBJECTS.toBytes(1);
	}


	@Override
	public List<ClcTableModel> getTableModels() {
		// The fragment table comes first and the site table second. Both casts require the models
		// to implement ClcTableModel.
		List<ClcTableModel> tableModel = new ArrayList<ClcTableModel>();
		
		tableModel.add((ClcTableModel) getFragmentTableModel());
		tableModel.add((ClcTableModel) getTableModel());
		
		return tableModel;
	}

}
