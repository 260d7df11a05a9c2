/*
 * Serves as a Swing table model that lists restriction fragments for one or more sequences, one
 * row per fragment, with rows numbered across all sequences in the order they were added.
 * getSaFFromList maps a global row to its SeqAndFrags block and local index, and getValueAt,
 * getDescription and rowsSelected all read their fragment through it. Selecting rows highlights
 * the matching regions on the owning sequence and splits regions that wrap past the end of a
 * circular sequence. Sequences are found lazily through resolvers keyed by sequence id, which are
 * filled on add and rebuilt on demand from cached or persisted objects. Only the fragment blocks,
 * row count, overhang width and list ids pass through writeReplace and restoreState.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.lazyreference.IdStrategy;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.RowHeightMode;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionFragmentTableModelValue;

import java.awt.event.MouseEvent;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

public class RestrictionFragmentTableModel extends RepaintableTableModel implements Replaceable  {
    private static final long serialVersionUID = 8145563721391930222L;
    // stores 1 or more sequences and their fragments
    private transient List<SeqAndFrags> listOfSeqAndFrags;
    
    /**
     * The order here fixes the column indexes 0..6 used by getValueAt, getDescription, getToolTip
     * and getColumnClass; getColumnCount and getDefaultColumns take their size from this array,
     * while getColumnSizes hardcodes seven entries.
     */
    private static final String[] COLUMN_NAMES = {"Sequence", "Length including overhang", "Region",
        "Overhangs", "Left end", "Right end", "Conflicting  enzymes"};
    /**
     * Sum of the fragment list sizes of every block; it must stay in step with listOfSeqAndFrags,
     * because getSaFFromList returns null for any row at or past this total and its callers do not
     * check for that.
     */
    private int globalRowCount = 0;
    /**
     * Widest overhang-plus-stub text seen so far; it only grows, and column 3 pads every row to
     * this width so the dotted middles line up.
     */
    private int longestOverhangLength = 0;
    /**
     * Ids of the SequenceList containers of added sequences, appended once per added sequence, so
     * the same id can appear more than once; it is used to rebuild list resolvers for ids with no
     * resolver.
     */
    private transient List<String> sequenceListIds;
    /**
     * Maps a sequence id to the resolver that can find that sequence again; restoreState does not
     * refill it.
     */
    private transient Map<String, SequenceResolver> resolversById = new HashMap();
    /**
     * Last array passed to rowsSelected, returned as is by getSelectedRows; null until the first
     * selection.
     */
    private int[] selectedRows = null;
    /**
     * Sequence whose selection this model last set; the next rowsSelected call clears that
     * selection first.
     */
    private transient Sequence activeSequence;

    /**
     * Leaves the fragment list and id list null; restoreState fills them.
     */
    public RestrictionFragmentTableModel() {}

    /**
     * Starts the model with a single block, so its rows are 0..newlistOfFragments.size()-1.
     */
    public RestrictionFragmentTableModel(Sequence associatedSeq,
            List<RestrictionFragment> newlistOfFragments) {
        listOfSeqAndFrags = new ArrayList<SeqAndFrags>();
        SeqAndFrags sf = new SeqAndFrags(associatedSeq, newlistOfFragments);
        listOfSeqAndFrags.add(sf);
        globalRowCount += sf.fragments.size();
        
        // source ids
        sequenceListIds = new ArrayList<String>();
        // Must run after sequenceListIds is created, because it may append the container list id.
        addSequence(associatedSeq);

        //find longest overhangstring
        calculateLongestOverhangLength(newlistOfFragments);
    }

    /**
     * A sequence inside a SequenceList gets a resolver bound to its current position in that list,
     * and the list id is recorded; any other sequence is resolved by its own id.
     */
    private void addSequence(Sequence s) {
        if (s.getContainerObject() instanceof SequenceList) {
            SequenceList list = (SequenceList)s.getContainerObject();
            sequenceListIds.add(list.getId());
            resolversById.put(s.getId(), new ListSequenceResolver(list, list.getSequenceNumber(s.getId())));
        }else{
            resolversById.put(s.getId(), new TopLevelSequenceResolver(s.getId()));
        }
    }
    
    /**
     * Offers the open-fragment-as-new-sequence action whenever the passed selection holds at least
     * one row; otherwise there is no popup group.
     */
    @Override
    public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent e) {
        if (selectedRows.length >= 1) {
            OpenFragmentAsNewSequenceAction action = new OpenFragmentAsNewSequenceAction(this);
            action.init(WorkbenchManager.getSharedInstance());
            ActionGroup group = new ActionGroup(WorkbenchManager.getSharedInstance(), "", "", ActionGroup.AREATYPE, null);
            group.addAction(action);
            return group;
        }
        return null;
    }

    /**
     * For each fragment, joins overhang and stub at each of the four indexes and keeps the
     * longest; for example overhang "AATT" with stub "G" gives 5.
     */
    private void calculateLongestOverhangLength(List<RestrictionFragment> newlistOfFragments) {
        int longestbuf = 0;
        String buf = "";
        for (int k = 0; k < newlistOfFragments.size(); k++) {
            RestrictionFragment fragment = newlistOfFragments.get(k);
            for (int i = 0; i < 4; i++) {
                buf = fragment.getOverhangs()[i] + fragment.getStubs()[i];
                if (buf != null) {
                    if (buf.length() > longestbuf) {
                        longestbuf = buf.length();
                    }
                }
            }
        }
        // Only raises the stored width, so adding fragments with short overhangs never narrows
        // existing rows.
        if (longestOverhangLength < longestbuf) {
            longestOverhangLength = longestbuf;
        }
    }

    /**
     * Returns the live block list, so changes made through it affect this model's rows without
     * updating globalRowCount.
     */
    public List<SeqAndFrags> getFragmentData() {
        return listOfSeqAndFrags;
    }

    /**
     * The new block goes after the existing ones: with 3 rows already present, 2 new fragments
     * become rows 3 and 4.
     */
    public void addFragments(Sequence associatedSeq, List<RestrictionFragment> newlistOfFragments) {
        listOfSeqAndFrags.add(new SeqAndFrags(associatedSeq, newlistOfFragments));
        globalRowCount += newlistOfFragments.size();
        calculateLongestOverhangLength(newlistOfFragments);
        addSequence(associatedSeq);
    }
    
    public int[] getSelectedRows() {
        return selectedRows;
    }

    /**
     * Highlights the selected fragments on their sequence only when every resolvable row belongs
     * to the same sequence, then centres the view on that selection.
     */
    @Override
    public void rowsSelected(int[] rowsSelected) {
        //Clear all selections 
        if (activeSequence != null) {
            // Removes the highlight left by the previous selection, so a new selection never
            // leaves stale regions on another sequence.
            activeSequence.getSelection().clear();
            activeSequence = null;
        }
        selectedRows = rowsSelected;
        boolean newActiveSequenceSet = false;
        
        for (int i = 0; i < rowsSelected.length; i++) {
            ClcPair pair = getSaFFromList(rowsSelected[i]);
            SeqAndFrags currentSaF = (SeqAndFrags)pair.first;
            int indexToList = (Integer)pair.second;
            RestrictionFragment fragment = currentSaF.fragments.get(indexToList);
            // Only sequences already in use are considered; rows whose sequence cannot be resolved
            // that way are skipped without affecting the rest.
            Sequence currentSequence = resolveSequenceIfAvailable(currentSaF.sequenceId);
            
            if (currentSequence != null) {
                //Check whether an acttive sequence has been set
                if (!newActiveSequenceSet) {
                    // The first resolvable row decides the active sequence, and its old selection
                    // is cleared before regions are added.
                    activeSequence = currentSequence;
                    activeSequence.getSelection().clear();
                    newActiveSequenceSet = true;
                }else{
                    //If fragments are from different sequences we clear all selections before returning...
                    if (currentSequence != activeSequence) {
                        // Rows from two different sequences end the loop with no selection and no
                        // active sequence, so nothing is centred.
                        if (activeSequence != null) {
                            activeSequence.getSelection().clear();
                        }
                        activeSequence = null;
                        break;
                    }
                }
                // Fragment starts are reduced by 1 before building a Region, while the end is
                // passed unchanged.
                SequenceSelection sel = currentSequence.getSelection();
                //If there's a "jump" ...create multi-region selection
                if (!currentSequence.isLinear()
                        && fragment.getRegionEnd() > currentSequence.getLength()){
                    // A fragment running past the end of a circular sequence is split in two; with
                    // length 100 and fragment 95..105 this adds Region(94,100) and Region(0,5).
                    sel.addRegion(new Region(fragment.getRegionStart() - 1,
                            currentSequence.getLength(),Region.STRAND_UNDEFINED));
                    sel.addRegion(new Region(0,fragment.getRegionEnd() - currentSequence.getLength(),
                            Region.STRAND_UNDEFINED));
            }else{ //This a alone region that lies between the boundaires of the sequence length even after cyclization:
                // just add it..
            sel.addRegion(new Region(fragment.getRegionStart() - 1,
                        fragment.getRegionEnd(),Region.STRAND_UNDEFINED));
                }
            }
        }
        // Fires only if the loop kept a single active sequence; an empty selection or mixed
        // sequences fire nothing.
        if(activeSequence != null) {
            activeSequence.fireEvent(new SequenceCenterSelectionEvent(activeSequence));
        }
        super.rowsSelected(rowsSelected);
    }

    /**
     * Builds an index-based resolver for each sequence in the list, replacing any existing
     * resolver for those ids.
     */
    private void extractResolversFromList(SequenceList list) {
        int i = 0;
        for (Sequence seq : list.asListOfSequences()) {
            resolversById.put(seq.getId(), new ListSequenceResolver(list, i++));
        }
    }
    
    @Override
    public String getHeaderText() {
        return "Restriction fragment table";
    }

    /**
     * Any col outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public String getColumnName(int col) {
        return COLUMN_NAMES[col];
    }

    /**
     * Relative widths, one per column in COLUMN_NAMES order.
     */
    @Override
    public int[] getColumnSizes() {
        return new int[]{4, 1, 1, 3, 1, 1, 6};
    }

    @Override
    public boolean[] getDefaultColumns() {
        boolean[] boolArray = new boolean[COLUMN_NAMES.length];
        Arrays.fill(boolArray, true);
        return boolArray;
    }

    /**
     * Header tooltip; any column outside 0..6 gets an empty string.
     */
    @Override
    public String getToolTip(int col) {
        String desc = "";
        switch (col) {
            case 0:
                desc = "The name of the sequence where the fragment is located";
                break;
            case 1:
                desc = "Length of the fragment including overhangs";
                break;
            case 2:
                desc = "The range of the fragment on the sequence with start and end position including overhangs ";
                break;
            case 3:
                desc = "Left and right overhangs of the fragment";
                break;
            case 4:
                desc = "The enzyme which terminates the left boundary of the fragment";
                break;
            case 5:
                desc = "The enzyme which terminates the right boundary of the fragment";
                break;
            case 6:
                desc = "<html>All chosen enzymes which conflict with each other at this fragment.<br>"
                        + "A conflict occurs on different conditions like overlapping overhangs or restriction sites cutting off others etc.</html>";
                break;
        }
        return desc;
    }

    /**
     * Cell tooltip: columns 0..5 reuse the cell value's text, and column 6 builds an HTML list of
     * conflicting enzymes.
     */
    @Override
    public String getDescription(int rowindex, int col) {
        String tooltip = "";
        ClcPair pairSaF = getSaFFromList(rowindex);
        SeqAndFrags currentSaF = (SeqAndFrags)pairSaF.first;
        int indexToList = (Integer)pairSaF.second;
        RestrictionFragment fragment = currentSaF.fragments.get(indexToList);

        switch (col) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                tooltip = getValueAt(rowindex, col).toString();
            break;
            case 6:
                // Distinguishes conflicts that were never collected from an empty result, which
                // yields an empty string.
                if (!fragment.troubleCuttersCollected()) {
                    return "Not calculated";
                }
                String[] troublecutters = fragment.getCutterTrouble().toArray(new String[0]);
                StringBuilder troubleCuttersNames = new StringBuilder();
                if (troublecutters.length > 0) {
                    troubleCuttersNames.append("<html>");
                    int cnt = 1;
                    for (int i = 0; i < troublecutters.length - 1; i++) {
                        // cnt counts names on the current line, so a break follows every 8th name;
                        // with 10 names, names 1-7 end in ", ", the 8th in ",<br>", the 9th in ",
                        // " and the 10th ends the list.
                        if (cnt % 8 == 0) { //8 enzymes per line in tooltip
                            troubleCuttersNames.append(troublecutters[i]).append(",<br>");
                            cnt = 1;
                        }else{
                            troubleCuttersNames.append(troublecutters[i]).append(", ");
                            cnt++;
                        }
                    }
                    troubleCuttersNames.append(troublecutters[troublecutters.length - 1]);
                    if (fragment.hasMoreTrouble()) {
                        // When the count is a multiple of 8, the "(more)" marker goes on a new
                        // line to keep lines at eight names.
                        troubleCuttersNames.append(troublecutters.length % 8 == 0 ? ",<br>... (more)"
                                : ", ... (more)");
                    }
                    troubleCuttersNames.append("</html>");
                }
                tooltip = troubleCuttersNames.toString();
                break;
        }
        return tooltip;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return globalRowCount;
    }

    /**
     * Looks up the fragment for row r, then builds the value for column c; the row must be within
     * 0..getRowCount()-1.
     */
    @Override
    public Object getValueAt(int r, int c) {
        ClcPair pairSaF = getSaFFromList(r);
        SeqAndFrags currentSaF = (SeqAndFrags)pairSaF.first;
        int indexToList = (Integer)pairSaF.second;
        RestrictionFragment fragment = currentSaF.fragments.get(indexToList);
        
        int endreg = -1;
        int startreg = -1;

        switch (c) {
            case 0:
                return currentSaF.sequenceName;
            case 1:
                // A start after the end means the fragment crosses the origin; with length 100,
                // start 95 and end 5 the length is 100-95+5+1 = 11.
                if (fragment.getRegionStart() > fragment.getRegionEnd()){
                    return currentSaF.sequenceLength - fragment.getRegionStart() + fragment.getRegionEnd() + 1;
                }else{
                    return fragment.getRegionEnd() - fragment.getRegionStart() + 1;
                }
            case 2:
                startreg = fragment.getRegionStart();
                endreg = fragment.getRegionEnd();
                //if region needs cyclization
                if (startreg > endreg | endreg > currentSaF.sequenceLength) {
                    if (fragment.getRegionEnd() > currentSaF.sequenceLength) {
                        endreg = fragment.getRegionEnd() - currentSaF.sequenceLength;
                        if (endreg > currentSaF.sequenceLength) {
                            endreg -= currentSaF.sequenceLength;
                        }
                    }
                    if (fragment.getRegionStart() > currentSaF.sequenceLength) {
                        startreg = fragment.getRegionStart() - currentSaF.sequenceLength;
                        
                        // With length 100, fragment 102..108 shows as "2..8", while 95..105 shows
                        // as "join(95, 5)".
                        return startreg + ".." + endreg;
                    } else {
                        return "join(" + startreg + ", " + endreg + ")";
                    }
                } else {
                    // region is not spanning the beginning/end of the sequence,
                    // i.e. not cyclizing
                    if (fragment.getRegionStart() > currentSaF.sequenceLength
                            || fragment.getRegionEnd() > currentSaF.sequenceLength) {
                        if (fragment.getRegionStart() > currentSaF.sequenceLength) {
                            startreg = fragment.getRegionStart() - currentSaF.sequenceLength;
                        }
                        if (fragment.getRegionEnd() > currentSaF.sequenceLength) {
                            endreg = fragment.getRegionEnd() - currentSaF.sequenceLength;
                        }
                    }
                    return startreg + ".." + endreg;
                }
            // Builds two aligned lines in a preformatted HTML cell: indexes 0 and 1 on the first
            // line, 3 and 2 on the second, each side padded to longestOverhangLength around a
            // dotted middle.
            case 3:
                String stub0 = fragment.getStubs()[0];
                String stub1 = fragment.getStubs()[1];
                String stub2 = fragment.getStubs()[2];
                String stub3 = fragment.getStubs()[3];
                StringBuilder overhangOutput = new StringBuilder();

                //avoid Null Strings:
                String over0 = "";
                String over1 = "";
                String over2 = "";
                String over3 = "";
                if(fragment.getOverhangs()[0]!= null){
                    over0 = fragment.getOverhangs()[0];
                }if(fragment.getOverhangs()[1]!= null){
                    over1 = fragment.getOverhangs()[1];
                }if(fragment.getOverhangs()[2]!= null){
                    over2 = fragment.getOverhangs()[2];
                }if(fragment.getOverhangs()[3]!= null){
                    over3 = fragment.getOverhangs()[3];
                }
                overhangOutput.append("<html><pre>"
                        + StringTools.formatHTMLToWidthRightAdjust(over0+stub0, longestOverhangLength)
                        + "....."
                        + StringTools.formatHTMLToWidth(stub1+over1, longestOverhangLength) + "<br>"
                        + StringTools.formatHTMLToWidthRightAdjust(over3+stub3, longestOverhangLength)
                        + "....."
                        + StringTools.formatHTMLToWidth(stub2+over2, longestOverhangLength)
                        + "</pre></html>");
                return new HtmlString(overhangOutput.toString());
            case 4:
                return fragment.getLeftEndEnzyme();
            case 5:
                return fragment.getRightEndEnzyme();
            // Plain comma list of conflicting enzymes; null when conflicts were never collected,
            // and an empty string when none were found.
            case 6:
                if (!fragment.troubleCuttersCollected()) {
                    return null;
                } else {
                    String[] troublecutters = fragment.getCutterTrouble().toArray(new String[0]);
                    StringBuilder troubleCuttersNames = new StringBuilder();
                    if (troublecutters.length > 0) {
                        for (int i = 0; i < troublecutters.length - 1; i++) {
                            troubleCuttersNames.append(troublecutters[i] + ", ");
                        }
                        troubleCuttersNames.append(troublecutters[troublecutters.length - 1]);
                        if (fragment.hasMoreTrouble()) {
                             troubleCuttersNames.append(", ... (more)");
                        }
                    }

                    return troubleCuttersNames.toString();
                }

        }
        // Reached only for a column outside 0..6.
        return null;
    }

    /**
     * Unlike getValueAt, an out-of-range column throws instead of returning null.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch(columnIndex) {
            case 0 : return String.class;
            case 1 : return Integer.class;
            case 2 : return String.class;
            case 3 : return HtmlString.class;
            case 4 : return String.class;
            case 5 : return String.class;
            case 6 : return String.class;
            default: throw new IndexOutOfBoundsException("Column index is out of bounds [0..6]: " + columnIndex);
        }
    }

    /**
     * Walks the blocks, adding up their sizes until the row falls inside one, and returns that
     * block with the row's offset in it. With blocks of 3 and 2 fragments, row 4 passes the first
     * block (total 3) and lands in the second as index 1. Empty blocks are skipped, and any row at
     * or past the total returns null.
     */
    public ClcPair getSaFFromList(int row) {
        int seqcnt = 0;
        int fragmentsoffset = 0;
        Iterator<SeqAndFrags> iter = listOfSeqAndFrags.iterator();
        while (iter.hasNext()) {
            SeqAndFrags currentSaF = iter.next();
            seqcnt += currentSaF.fragments.size();
            if (row < seqcnt) {
                return new ClcPair(currentSaF, row - fragmentsoffset);
            }
            fragmentsoffset = seqcnt;
        }
        return null;
    }

    /**
     * Resolvers and the active sequence are not restored; the resolve methods rebuild resolvers
     * through id lookup or from sequenceListIds.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        RestrictionFragmentTableModelValue rm = (RestrictionFragmentTableModelValue) value;
        listOfSeqAndFrags = rm.SeqAndFragsList;
        globalRowCount = rm.globalRowCount;
        longestOverhangLength = rm.longestOverhangLength;
        // Copies the stored ids into a fresh list rather than keeping the stored list.
        sequenceListIds = new ArrayList();
        sequenceListIds.addAll(rm.sequences);
    }

    /**
     * Hands over the live list references without copying; selectedRows is not written.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        RestrictionFragmentTableModelValue nobj = new RestrictionFragmentTableModelValue();
        nobj.SeqAndFragsList = listOfSeqAndFrags;
        nobj.globalRowCount = globalRowCount;
        nobj.longestOverhangLength = longestOverhangLength;
        nobj.sequences = sequenceListIds;
        return nobj;
    }

    @Override
    public RowHeightMode getRowHeightMode() {
        // Every row uses the same fixed height of 70.
        return RowHeightMode.createFixedHeightMode(70);
    }

    /**
     * Returns a sequence only if it is already in use. It tries an existing resolver first, whose
     * result is returned even when null. Next it tries a direct id lookup and registers a
     * top-level resolver on success. Last, it rebuilds resolvers from every in-use list in
     * sequenceListIds and retries.
     */
    private Sequence resolveSequenceIfAvailable(String seqId) {
        SequenceResolver resolver = resolversById.get(seqId);
        if (resolver != null) {
            return resolver.getIfInUse();
        }

        Sequence s = getSequenceInUse(seqId);
        if (s != null) {
            resolversById.put(s.getId(), new RestrictionFragmentTableModel.TopLevelSequenceResolver(s.getId()));
            return s;
        } else {
            for (String sourceId : sequenceListIds) {
                SequenceList list = getSequenceListInUse(sourceId);
                if (list != null) {
                    extractResolversFromList(list);
                }
            }
            resolver = resolversById.get(seqId);
            if (resolver != null) {
                return resolver.getIfInUse();
            }
            return null;
        }
    }
    
    /**
     * Returns the sequence corresponding to this sequence id.
     */
    public Sequence resolveSequence(String seqId) {
        // Same lookup order as resolveSequenceIfAvailable, but it may load objects from
        // persistence rather than only using those in use.
        SequenceResolver resolver = resolversById.get(seqId);
        if (resolver != null) {
            return resolver.get();
        }
        
        // A failed fetch is ignored, so the search goes on through the containing lists.
        try {
            PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(seqId);
            if (ps != null && Sequence.class.isAssignableFrom(ps.getType())) {
                Sequence s = (Sequence)ps.getObject();
                resolversById.put(s.getId(), new RestrictionFragmentTableModel.TopLevelSequenceResolver(s.getId()));
                return s;
            }
        } catch (PersistenceException e) {
        }
        
        // Each recorded list is fetched independently, so one failure does not stop the others
        // from adding resolvers.
        for (String sourceId : sequenceListIds) {
            try {
                PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(sourceId);
                if (ps != null && SequenceList.class.isAssignableFrom(ps.getType())) {
                    extractResolversFromList((SequenceList)ps.getObject());
                }
            } catch (PersistenceException e) {
            }
        }
        
        resolver = resolversById.get(seqId);
        if (resolver != null) {
            return resolver.get();
        } else {
            return null;
        }
    }

    /**
     * getIfInUse finds only objects already loaded; get may also fetch from persistence.
     */
    private static interface SequenceResolver {
        Sequence getIfInUse();

        Sequence get();
    }

    /**
     * Finds a sequence stored on its own under its id.
     */
    private static final class TopLevelSequenceResolver implements SequenceResolver {
        private final String id;

        TopLevelSequenceResolver(String id) {
            this.id = id;
        }

        @Override
        public Sequence getIfInUse() {
            // Relies on the cache check in getSequenceInUse, so this never loads the sequence.
            return RestrictionFragmentTableModel.getSequenceInUse(this.id);
        }

        @Override
        public Sequence get() {
            Sequence s = this.getIfInUse();
            if (s != null) {
                return s;
            } else {
                try {
                    PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(this.id);
                    // Any fetch failure or a non-sequence object yields null instead of an
                    // exception.
                    return ps != null && Sequence.class.isAssignableFrom(ps.getType()) ? (Sequence)ps.getObject() : null;
                } catch (PersistenceException e) {
                    return null;
                }
            }
        }
    }

    /**
     * Finds a sequence by its position in a list, guarded by the local id it had when the resolver
     * was built.
     */
    private static final class ListSequenceResolver implements SequenceResolver {
        private final String listId;
        private final int index;
        private final String localSeqId;

        ListSequenceResolver(SequenceList list, int index) {
            this.listId = list.getId();
            this.index = index;
            // Captures the local id now, so later lookups can detect that another sequence has
            // taken this position.
            this.localSeqId = list.getSequence(index).getLocalId();
        }

        @Override
        public Sequence getIfInUse() {
            // Checks the cache under an id combined from the list id and the local id before
            // looking at the whole list.
            ClcObject cachedSeq = UsageCache.getInstance().getCached(IdStrategy.getId(this.listId, this.localSeqId));
            if (cachedSeq instanceof Sequence) {
                return (Sequence)cachedSeq;
            } else {
                SequenceList list = RestrictionFragmentTableModel.getSequenceListInUse(this.listId);
                return list != null ? this.extractFromList(list) : null;
            }
        }

        @Override
        public Sequence get() {
            Sequence s = this.getIfInUse();
            if (s != null) {
                return s;
            } else {
                try {
                    PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(this.listId);
                    return ps != null && SequenceList.class.isAssignableFrom(ps.getType()) ? this.extractFromList((SequenceList)ps.getObject()) : null;
                } catch (PersistenceException e) {
                    return null;
                }
            }
        }

        /**
         * Returns null if the list has shrunk below the stored index or the sequence there has a
         * different local id, for example after reordering.
         */
        private final Sequence extractFromList(SequenceList list) {
            return this.index < list.size() && list.getSequence(this.index).getLocalId().equals(this.localSeqId) ? list.getSequence(this.index) : null;
        }
    }

    /**
     * Treats a sequence as in use if it is cached under the requested id. Failing that, it accepts
     * a fetched object only when its id differs from the requested one and that other id is
     * cached. Persistence failures give null.
     */
    private static Sequence getSequenceInUse(String id) {
        ClcObject cached = UsageCache.getInstance().getCached(id);
        if (cached instanceof Sequence) {
            return (Sequence)cached;
        } else {
            try {
                PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(id);
                if (ps != null && !ps.getId().equals(id) && Sequence.class.isAssignableFrom(ps.getType()) && UsageCache.getInstance().isCached(ps.getId())) {
                    return (Sequence)ps.getObject();
                }
            } catch (PersistenceException e) {
            }

            return null;
        }
    }

    /**
     * Same test as getSequenceInUse, applied to sequence lists.
     */
    private static SequenceList getSequenceListInUse(String id) {
        ClcObject cached = UsageCache.getInstance().getCached(id);
        if (cached instanceof SequenceList) {
            return (SequenceList)cached;
        } else {
            try {
                PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(id);
                if (ps != null && !ps.getId().equals(id) && SequenceList.class.isAssignableFrom(ps.getType()) && UsageCache.getInstance().isCached(ps.getId())) {
                    return (SequenceList)ps.getObject();
                }
            } catch (PersistenceException e) {
            }

            return null;
        }
    }
}
