/*
 * Holds the result of cutting one or more sequences with restriction enzymes: each sequence's
 * fragment list and length, two table models, and a simulated gel built from the fragments.
 * Fragments enter through the constructor or addFragments, and each of these adds a gel lane.
 * switchGelView and restoreState rebuild the gel from the two maps, then normalizeGelLanes scales
 * it by the shortest fragment seen. Gel events are re-fired as this object's events, and the
 * Gelable methods forward to the current gel. Only the two table models are serialized;
 * restoreState rebuilds the maps and the gel from the fragment table.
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

public class RestrictionMap extends AbstractClcObject implements Replaceable, Gelable, SizeEstimateable, MultiTabular {

    private AbstractTableModel restrictionMapTable = null;

    private AbstractTableModel restrictionFragmentTable = null;

    /**
     * Maps each sequence name to its fragments and is kept in step with seqToLength. Names are the
     * keys, so a second sequence with the same name replaces the first entry.
     */
    private Map<String, List<RestrictionFragment>> seqToRestrictionFragments = null;

    private Map<String, Integer> seqToLength = null;

    /**
     * createGel replaces this with a new Gel each time; the Gelable methods below act on whichever
     * gel is current.
     */
    private Gelable gel;

    /**
     * Running minimum over every fragment length passed to findShortestFragmentLength; nothing
     * resets it, so it only shrinks. If no fragment was ever seen, the int cast in
     * normalizeGelLanes gives Integer.MAX_VALUE.
     */
    private double shortestFragmentLength = java.lang.Double.MAX_VALUE;

    private ObjectListener objectListener;

    /**
     * Counts the sequences added through the constructor and addEnzymes; addEnzymes puts the count
     * into the object's name.
     */
    private int sequenceCount = 0;

    private static final long serialVersionUID = -1841546332958649697l;

    public static final String PLUGIN_GROUP = "free";

    public RestrictionMap() {
    }

    /**
     * Starts a map for one sequence, whose name keys both maps and becomes the first gel lane. The
     * rename and the count change are wrapped in a no-undo block.
     */
    public RestrictionMap(Sequence seq, List<RestrictionFragment> cutInstances, List<CutterAndSites> cutSites, AbstractTableModel mapTable, AbstractTableModel fragmentTable) {
        seqToRestrictionFragments = new HashMap<String, List<RestrictionFragment>>();
        seqToRestrictionFragments.put(seq.getName(), cutInstances);
        seqToLength = new HashMap<String, Integer>();
        seqToLength.put(seq.getName(), seq.getLength());
        startNoUndoBlock();
        this.setName("Restriction map with " + seq.getName());
        this.sequenceCount += 1;
        endNoUndoBlock();
        this.restrictionMapTable = mapTable;
        this.restrictionFragmentTable = fragmentTable;
        createGel(cutInstances, seq.getName(), seq.getLength());
    }

    /**
     * Swaps the current gel for a fresh one with a single lane for the given fragments, then
     * subscribes a new listener that passes on only GelEvents. initNewGel must run first, because
     * it detaches the previous listener from the old gel before objectListener is overwritten.
     */
    public void createGel(List<RestrictionFragment> cutInstances, String seqName, int seqLength) {
        initNewGel();
        
        
        GelLane lane = new GelLane(cutInstances, seqName, seqLength);
        findShortestFragmentLength(cutInstances);
        gel.addLane(lane);
        objectListener = new ObjectListener() {
            @Override
            public void eventOccurred(ObjectEvent event) {
                if (event instanceof GelEvent) {
                    fireEvent(event);
                }
            }
        };
        gel.addListener(objectListener);
    }

	// Replaces the gel with an empty one, carrying over the user markers of the previous gel
	private void initNewGel() {
		// Markers are copied out before the old gel is dropped; on the first call there is no gel
		// yet, so the list stays empty.
		List<Integer> userMarkers = CreateList.of();
        if (gel!=null) {
        	gel.removeListener(objectListener);
        	userMarkers.addAll(gel.getUserMarkers());
        }
        
        gel = new Gel();
        gel.setUserMarkers(userMarkers);

		
	}

    /**
     * Folds each fragment's region length into shortestFragmentLength and returns the updated
     * field. An empty list leaves the field unchanged, and callers here ignore the return value.
     */
    private double findShortestFragmentLength(List<RestrictionFragment> resFragmentList) {
        int length = -1;
        for (RestrictionFragment fr : resFragmentList) {
            length = fr.getRegionLength();
            shortestFragmentLength = Math.min(shortestFragmentLength, length);
        }
        return shortestFragmentLength;
    }

    public void setTableModel(AbstractTableModel drtm) {
        restrictionMapTable = drtm;
    }

    public AbstractTableModel getFragmentTableModel() {
        return restrictionFragmentTable;
    }

    public TableModel getRestrictionMapTableModel() {
        return restrictionMapTable;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.sequence.restriction.RestrictionMap";
    }

    @Override
    public String getTypeName() {
        return "Restriction map";
    }

    /**
     * The first SeqAndFrags entry creates a new gel, each later entry adds its own lane (sameSeq
     * false), and the lanes are normalized at the end. The fragment table must be a
     * RestrictionFragmentTableModel with at least one entry; otherwise the cast or it.next()
     * throws.
     */
    @Override
    public void restoreState(Object stateObject) throws ObjectStreamException {
        RestrictionMapValue v = (RestrictionMapValue) stateObject;
        super.restoreStateClcObject(v);
        restrictionMapTable = (AbstractTableModel) v.tableModel;
        restrictionFragmentTable = (AbstractTableModel) v.tableFragmentModel;
        seqToRestrictionFragments = new HashMap<String, List<RestrictionFragment>>();
        seqToLength = new HashMap<String, Integer>();
        Iterator<SeqAndFrags> it = ((RestrictionFragmentTableModel) restrictionFragmentTable).getFragmentData().iterator();
        SeqAndFrags tempSeqAndFrag = it.next();
        seqToRestrictionFragments.put(tempSeqAndFrag.sequenceName, tempSeqAndFrag.fragments);
        seqToLength.put(tempSeqAndFrag.sequenceName, tempSeqAndFrag.sequenceLength);
        createGel(tempSeqAndFrag.fragments, tempSeqAndFrag.sequenceName, tempSeqAndFrag.sequenceLength);
        while (it.hasNext()) {
            tempSeqAndFrag = it.next();
            seqToRestrictionFragments.put(tempSeqAndFrag.sequenceName, tempSeqAndFrag.fragments);
            seqToLength.put(tempSeqAndFrag.sequenceName, tempSeqAndFrag.sequenceLength);
            addBands(tempSeqAndFrag.sequenceName, tempSeqAndFrag.sequenceLength, tempSeqAndFrag.fragments, false);
        }
        normalizeGelLanes();

    }

    /**
     * Stores only the base object state and the two table models; restoreState recovers the
     * fragments through the fragment table.
     */
    public Object writeReplace() throws ObjectStreamException {
        RestrictionMapValue v = new RestrictionMapValue();
        super.writeReplaceClcObject(v);
        v.tableModel = restrictionMapTable;
        v.tableFragmentModel = restrictionFragmentTable;
        return v;
    }

    /**
     * Adds the enzymes to the map table and renames the object by the new count. For example, the
     * constructor's sequence plus one call gives "Restriction Map with 2 sequences". Fragments and
     * lanes are added separately through addFragments.
     */
    public void addEnzymes(Sequence seq, List<CutterAndSites> cutSites) {
        ((RestrictionMapTableModel) getRestrictionMapTableModel()).addEnzymes(cutSites);
        startNoUndoBlock();
        this.sequenceCount += 1;
        setName("Restriction Map with " + sequenceCount + " sequences");
        endNoUndoBlock();
    }

    /**
     * Records the sequence in both maps and in the fragment table, then appends one lane to the
     * current gel. Lane scaling is left to normalizeGelLanes.
     */
    public void addFragments(Sequence seq, List<RestrictionFragment> cutInstances) {
        seqToRestrictionFragments.put(seq.getName(), cutInstances);
        seqToLength.put(seq.getName(), seq.getLength());
        ((RestrictionFragmentTableModel) getFragmentTableModel()).addFragments(seq, cutInstances);
        GelLane lane = new GelLane(cutInstances, seq.getName(), seq.getLength());
        findShortestFragmentLength(cutInstances);
        gel.addLane(lane);
    }

    /**
     * Rebuilds the gel with sequences in name order: the alphabetically first gets a fresh gel
     * through createGel, and the rest go through addBands. With gelView true, every later
     * sequence's bands merge into lane 0, named "All Sequences"; with false, each gets its own
     * lane. At least one sequence must be present, since array[0] is read.
     */
    public void switchGelView(boolean gelView) {
        String[] array = seqToRestrictionFragments.keySet().toArray(new String[0]);
        Arrays.sort(array);

        createGel(seqToRestrictionFragments.get(array[0]), array[0], seqToLength.get(array[0]));

        List<RestrictionFragment> temp;

        for (int i = 1; i < array.length; i++) {
            temp = seqToRestrictionFragments.get(array[i]);
            addBands(array[i], seqToLength.get(array[i]), temp, gelView);
        }
        normalizeGelLanes();
    }

    /**
     * With sameSeq false, adds a separate lane. With true, appends this sequence's bands to lane 0
     * and registers each fragment's right-end enzyme on that lane.
     */
    public void addBands(String seqName, int seqLength, List<RestrictionFragment> cutInstances, boolean sameSeq) {
        if (!sameSeq) {
            GelLane lane = new GelLane(cutInstances, seqName, seqLength);
            findShortestFragmentLength(cutInstances);
            gel.addLane(lane);
        } else {
            ((GelLane) gel.getLanes().get(0)).setName("All Sequences");
            for (int i = 0; i < cutInstances.size(); i++) {
                RestrictionFragment cut = cutInstances.get(i);
                int length = cut.getRegionLength();
                String cutter = cut.getRightEndEnzyme();
                ((GelLane) gel.getLanes().get(0)).addEnzyme(cutter);
                // A start after the end means the fragment wraps past the end of the sequence:
                // with seqLength 1000, start 900 and end 100, the length is 1000 - 900 + 100 =
                // 200.
                if (cut.getRegionStart() > cut.getRegionEnd()) {
                    length = seqLength - cut.getRegionStart() + cut.getRegionEnd();
                }
                GelBand band = new GelBand(((GelLane) gel.getLanes().get(0)).dist(length), seqLength, seqName);
                band.setLengthOfFragment(length);
                band.setRegionOfFragment(((GelLane) gel.getLanes().get(0)).getCorrectRegion(cut.getRegionStart(), cut.getRegionEnd(), seqLength));
                band.setLeftCutter(cut.getLeftEndEnzyme());
                band.setRightCutter(cut.getRightEndEnzyme());
                ((GelLane) gel.getLanes().get(0)).addBand(band);
            }
        }
    }

    /**
     * Scales the gel against the shortest fragment seen, truncated to int, then recomputes the
     * minimum band position.
     */
    public void normalizeGelLanes() {
        gel.normalize((int) shortestFragmentLength);
        gel.calculateMinBandPosition();
    }


	/**
	 * Each Gelable method from here on forwards to the current gel. Its effect is lost when
	 * createGel or switchGelView replaces the gel, except for user markers, which initNewGel
	 * carries over.
	 */
	@Override
	public void addLane(GelLane lane) {
		gel.addLane(lane);
	}


	@Override
	public float calculateMinBandPosition() {
		return gel.calculateMinBandPosition();
	}


	@Override
	public List<GelLane> getLanes() {
		return gel.getLanes();
	}


	
	@Override
	public int getMinBandLength() {
		return gel.getMinBandLength();
	}


	@Override
	public float getMinBandPosition() {
		return gel.getMinBandPosition();
	}


	@Override
	public List<Integer> getUserMarkers() {
		return gel.getUserMarkers();
	}


	@Override
	public void normalize(int fragmentLength) {
		gel.normalize(fragmentLength);
	}


	@Override
	public int nrOfLanes() {
		return gel.nrOfLanes();
	}

	@Override
	public void removeLane(GelLane l) {
		gel.removeLane(l);
	}


	@Override
	public void removeLane(int index) {
		gel.removeLane(index);
	}


	@Override
	public boolean setUserMarkers(List<Integer> list) {
		return gel.setUserMarkers(list);
	}
	
	/**
	 * A missing table counts as zero rows. Example: 2 fragment rows and 3 map rows give 2 * (880 +
	 * 1500 + 450) = 5660 bytes, plus what SizeUnit reports for one object.
	 */
	@Override
	public int getEstimatedSizeInBytes() {
        final int bytesRequiredBaseMemory = 880; // Amount of bytes used when the models are empty..
        final int bytesPerRestrictionFragmentTableRowMemory = 750;
        final int bytesPerRestrictionMapTableRowMemory = 150;
	
        int nrOfRestrictionMapTableRows = 0;
        int nrOfRestrictionFragmentTableRows = 0;
        
        if (restrictionFragmentTable!=null) {
        	nrOfRestrictionFragmentTableRows = restrictionFragmentTable.getRowCount();
        }
        if (restrictionMapTable!=null) {
        	nrOfRestrictionMapTableRows = restrictionMapTable.getRowCount();
        }
        
        return	2*(bytesRequiredBaseMemory + (nrOfRestrictionFragmentTableRows * bytesPerRestrictionFragmentTableRowMemory +
        			nrOfRestrictionMapTableRows * bytesPerRestrictionMapTableRowMemory)) +
        SizeUnit.CLC_OBJECTS.toBytes(1);
	}

	/**
	 * Puts the fragment table first, then the map table. Both must be ClcTableModel instances or
	 * the casts throw; a null table is added as null.
	 */
	@Override
	public List<ClcTableModel> getTableModels() {
		List<ClcTableModel> res = new ArrayList<ClcTableModel>();
		res.add((ClcTableModel)getFragmentTableModel());
		res.add((ClcTableModel)getRestrictionMapTableModel());
		return res;
	}

}
