/*
 * Shows the fragments of a PcrFragmentTable as a ten-column table and ties each row back to the
 * sequence the fragment was found on. Selecting rows fetches that sequence through the persistence
 * layer and selects the fragment region on it. The context menu builds two actions over the
 * selected rows. One opens each fragment as a new sequence carrying a three-part PCR fragment
 * feature. The other adds the same kind of feature to the source sequence, inside one undo block
 * with one shared history entry. All three paths resolve the sequence from a fragment's id list in
 * the same way.
 */
package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/* Contains forward primer name and sequence,
 * reverse primer name and sequence,
 * fragment length, region and number of
 * fragments created between two primers on sequence.
 * 
 */

public class PcrFragmentTableModel extends RepaintableTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Source of every row; each row index from the view is passed to table.fragments().get, so
     * indices must stay below fragments().size(), which getRowCount reports.
     */
    private final PcrFragmentTable table;
        
    /**
     * Shared workbench instance used for warning dialogs, action initialisation, history entries
     * and opening editors.
     */
    private final WorkbenchManager manager = WorkbenchManager.getSharedInstance();
    
    /**
     * The order here must match the column switches in getValueAt and getToolTip and the ten flags
     * in getDefaultColumns; the column count is taken from this array's length.
     */
    private String[] colHeaders = new String[] { "Fwd. name", "Fwd. sequence", "Rev. name", "Rev. sequence",
        "Fragment length", "Region", "Other fragments", "Fwd. primer Melt. temp.", "Rev. primer Melt. temp.", "Diff. Melt. temp."};
    
    /**
     * Makes the selection in the sequence view respond to clicking on a row in the table
     */
    
    @Override
    public void rowsSelected(int[] selectedRows) {
        // Resolved only from the first selected row and then reused, so the regions of all later
        // rows are applied to that first row's sequence.
        Sequence s = null;

        int n = selectedRows.length;
        
        for(int i = 0; i < n; i++) {
            int rowsSelected = selectedRows[i];
            Fragment fragmentRowId = table.fragments().get(rowsSelected);
            if (s == null) {
				try {
					List<String> ids = fragmentRowId.ids;
					// The id list must hold at least one entry; get(0) throws on an empty list.
					String id = ids.get(0);
					PersistenceStructure fetch = PersistenceModelManager.getInstance().fetch(id);
					// Two ids mean the first names a SequenceList and the second the sequence
					// inside it; otherwise the first id is fetched and cast directly to a
					// Sequence.
					if(ids.size() == 2) {
						s = (Sequence) ((SequenceList) fetch.getObject()).getContainedObjectById(ids.get(1));
					} else {
						s = (Sequence) fetch.getObject();
					}
				} catch (PersistenceException e2) {
					// Returning here skips super.rowsSelected, so the base class never sees this
					// selection.
					ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
					return;
				}
                // When getRootUsage reports zero, nothing is selected and super.rowsSelected is
                // skipped as well.
                if (s.getRootUsage() == 0) {
                    return;
                }
            }
            Region r = fragmentRowId.region;
            // Called once per selected row, each time with that row's region.
            s.getSelection().setRegionAndActivePosition(r);
        }

        // Reached only after every selected row has been applied without an early return.
        super.rowsSelected(selectedRows);
    }
    
    @Override
    public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
        
        super.cellClicked(row, col, selectedRows, event);
    }
    
    public PcrFragmentTableModel(PcrFragmentTable table) {
        // The table is kept by reference and read on every call, so the rows shown follow whatever
        // fragments() returns at the time of each call.
        this.table = table;
    }

    @Override
    public String getHeaderText() {
        return "Fragment Table";
    }

    @Override
    public int getColumnCount() {
        return colHeaders.length;
    }

    @Override
    public int getRowCount() {
        return table.fragments().size();
    }
    
    @Override
    public String getToolTip(int columnIndex) {
        // Any index outside 0–9 yields an empty tip.
        String tip = "";
        switch (columnIndex) {
        case 0:
            tip = "Forward primer name";
            break;
        case 1:
            tip = "Forward sequence";
            break;
        case 2:
            tip = "Reverse primer name";
            break;
        case 3:
            tip = "Reverse sequence";
            break;
        case 4:
            tip = "Length of fragment";
            break;
        case 5:
            tip = "The region covered by the fragment";
            break;
        case 6:
            tip = "The total number of fragments created by the two primers on the sequence";
            break;
        case 7:
            tip = "Melting temperature of forward primer in \u00B0C";
            break;
        case 8:
            tip = "Melting temperature of reverse primer in \u00B0C";
            break;
        case 9:
            tip = "Difference in melting temperature";
            break;
        }
        return tip;
    } 
        
    @Override
    public Object getValueAt(int row, int column){
        Fragment fragmentRowId = table.fragments().get(row);
        
        // Both melting points are read up front because columns 7, 8 and 9 all use them.
        double fwdMeltingPoint = fragmentRowId.fwdMeltingPoint;
        double revMeltingPoint = fragmentRowId.revMeltingPoint;
        
        switch (column) {
        case 0:
            return fragmentRowId.fwdName;
        case 1:
            return fragmentRowId.fwdSeq;
        case 2:
            return fragmentRowId.revName;
        case 3:
            return fragmentRowId.revSeq;
        case 4:
            return fragmentRowId.fragmentLength;
        case 5:
            return fragmentRowId.region.toUserString();
        case 6:
            return fragmentRowId.otherFragment;
        case 7:
            return fwdMeltingPoint;
        case 8:
            return revMeltingPoint;
        case 9:
            // Column 9 is the unsigned gap, e.g. forward 58.2 and reverse 61.0 give -2.8, returned
            // as 2.8.
            double diffTemp = fwdMeltingPoint - revMeltingPoint;
            return Math.abs(diffTemp);
      default:
          // Only reached for a column index outside 0–9.
          return "not available";
        }
    }

    @Override
    public String getColumnName(int column) {
        // There is no bounds check; an index of 10 or more throws ArrayIndexOutOfBoundsException.
        return colHeaders[column];
    }
    
    @Override
    public boolean[] getDefaultColumns() {
        // Visible by default: both names, fragment length, region and other fragments; both primer
        // sequences and the three temperature columns start hidden.
        boolean b[] = new boolean[] {true, false, true, false, true, true, true, false, false, false};
        return b;
    }


    @Override
    public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
        // A new group and new actions are built on each request, and each action keeps the
        // selectedRows array passed in at that moment.
        ActionGroup group = new ActionGroup(
                manager,
                "",
                "",
                ActionGroup.AREATYPE,
                null
                );
        // annotate fragment
        ClcAction annotateFragmentAction = new AnnotateFragmentAction(selectedRows);
        // Each action is initialised with the manager before it is added to the group.
        annotateFragmentAction.init(manager);
        group.addAction(annotateFragmentAction);
        
        // open fragment
        ClcAction openFragmentAction = new OpenFragmentAction(selectedRows);
        openFragmentAction.init(manager);
        group.addAction(openFragmentAction);
        return group;
    }

    /**
     * Opens the selected fragments as new sequences
     * 
     */

    private class OpenFragmentAction extends DefaultClcAction {
        private static final long serialVersionUID = 1L;

        /**
         * Row indices into table.fragments(), fixed when the context menu was built.
         */
        int[] rows;

        public OpenFragmentAction(int[] selectedRows) {
            rows = selectedRows;
        }

        protected void execute(ActionEvent e) throws Exception {
            
            // Unlike rowsSelected, the sequence is fetched again for every row, so rows may come
            // from different sequences.
            Sequence s = null;
            
            int n = rows.length;
            
            for(int i = 0; i < n; i++) {
                
                int row = rows[i];
                
                Fragment f = table.fragments().get(row);
                
                try {
					List<String> ids = f.ids;
					String id = ids.get(0);
					PersistenceStructure fetch = PersistenceModelManager.getInstance().fetch(id);
					if(ids.size() == 2) {
						s = (Sequence) ((SequenceList) fetch.getObject()).getContainedObjectById(ids.get(1));
					} else {
						s = (Sequence) fetch.getObject();
					}
				} catch (PersistenceException e2) {
					ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
					// A missing sequence skips only this row; the remaining rows are still opened.
					continue;
				}
                
                String seqName = s.getName();
                Region fragmentRegion = f.region;
                
                // min and max are the outer bounds of the fragment region and can fall outside
                // 0..length when the fragment wraps around.
                int min = fragmentRegion.getFirstPos().getMin(); // first position of fragment
                int max = fragmentRegion.getLastPos().getMax(); // last position of fragment
                int seqLength = s.getLength();
                Sequence fragment = null;
                // Inside the bounds the fragment is a plain subsequence; otherwise the part that
                // lies on the sequence is copied and each overhang is padded.
                if (min >= 0 && max <= seqLength) {
                    fragment = s.getSubsequence(fragmentRegion);
                } else {
                    // it is a circular fragment
                    byte nByte = s.getAlphabet().getMostAmbiguousSymbolIndex();
                    byte[] tempSeqArray = null;
                    byte[] tempSeqArrayStart = null;
                    byte[] tempSeqArrayEnd = null;
                    
                    // Bounds are clamped to 0 and the sequence length, so only real symbols are
                    // copied here.
                    byte[] tempSeqMiddlePart = s.getSubsequence(new Region(Math.max(min, 0), Math.min(s.getLength(), max))).getSymbols();
                    if (min < 0) {
                        // Padding uses the alphabet's most ambiguous symbol: a min of -5 gives 5
                        // padding symbols at the start.
                        tempSeqArrayStart = ArrayTools.createFilled(-min, nByte);
                    }
                    if (max > s.getLength()) {
                        // A length of 100 and a max of 110 give 10 padding symbols at the end.
                        tempSeqArrayEnd = ArrayTools.createFilled(max - seqLength, nByte);
                    }
                    // A missing start or end part is replaced by an empty array so that
                    // concatenate always gets the three parts in order.
                    tempSeqArray = ArrayTools.concatenate(new byte[][] { tempSeqArrayStart != null ? tempSeqArrayStart
                        : new byte[0], tempSeqMiddlePart, tempSeqArrayEnd != null ? tempSeqArrayEnd : new byte[0] });
                    fragment = FactoryManager.getInstance().getSequenceFactory().createSequence(seqName, tempSeqArray,
                        s.getAlphabet().getType());
                    
                }
                
                // The edits below, up to endNoUndoBlock at the end of this iteration, are made
                // inside a no-undo block.
                fragment.startNoUndoBlock();
                
                int lengthForward = f.fwdSeq.length();
                int lengthReverse = f.revSeq.length();
                // Start of the reverse primer in fragment coordinates, e.g. a length of 500 with a
                // 20-symbol reverse primer gives 480.
                int revStartIndex = f.fragmentLength - lengthReverse;
                
                // replace misprimes
                Alphabet alphabet = fragment.getAlphabet();
                // With misprimes, the primer site in the fragment is overwritten with the primer's
                // own sequence: the forward primer at 0..lengthForward, and the reverse primer as
                // its reverse complement at revStartIndex..fragmentLength.
                if (f.fwdMisPrimes > 0) {
                    byte[] fwdPrimerByByte = AlphabetTools.convertToBytes(f.fwdSeq, alphabet);
                    fragment.replaceSymbols(fwdPrimerByByte, 0, lengthForward);                    
                } 
                if (f.revMisPrimes > 0) {
                    byte[] revPrimerByByte = AlphabetTools.convertToBytes(f.revSeq, alphabet);
                    AlphabetTools.reverseComplement(revPrimerByByte, alphabet);
                    fragment.replaceSymbols(revPrimerByByte, revStartIndex, f.fragmentLength);
                }
                
                // creating an ArrayList with the intervals
                Interval interval1 = new SimpleInterval(0, lengthForward, Region.STRAND_PLUS);
                Interval interval2 = new SimpleInterval(lengthForward, revStartIndex, Region.STRAND_PLUS);
                Interval interval3 = new SimpleInterval(revStartIndex, f.fragmentLength, Region.STRAND_MINUS);
                List<Interval> listI = new ArrayList<Interval>();
                listI.add(interval1);
                listI.add(interval2);
                listI.add(interval3);
                
                // making a new region using the interval list
                Region r = new Region(listI, true);
                // Unlike the annotate action, the name includes the source sequence name, since
                // the feature lives on a new object.
                String fragmentName = "Fragment (" + seqName + " (" + f.fwdName + " - " + f.revName + "))";
                Feature feature = new Feature(fragmentName, r);
                
                feature.addAnnotation("note", "Forward primer name: " + f.fwdName);
                feature.addAnnotation("note", "Forward primer: " + f.fwdSeq);
                feature.addAnnotation("note", "Forward primer misprimes: " + f.fwdMisPrimes);
                feature.addAnnotation("note", "Reverse primer name: " + f.revName);
                feature.addAnnotation("note", "Reverse primer: " + f.revSeq);
                feature.addAnnotation("note", "Reverse primer misprimes: " + f.revMisPrimes);
                feature.addAnnotation("note", "Fragment length: " + f.fragmentLength);
                
                feature.setType(FeatureTypes.PCR_FRAGMENT);
                
                // Adding the new feature to the fragment
                fragment.addFeature(feature);
                
                // Cleared so the new fragment carries only the entry built below.
                fragment.getHistory().clear();
                // getName() supplies the history entry's title, "Open Fragment".
                final HistoryEntry historyEntry = new HistoryEntry(getName(), manager); 			
                
                historyEntry.addParameterEntry("Forward primer name", f.fwdName);
                historyEntry.addParameterEntry("Forward primer", f.fwdSeq);
                historyEntry.addParameterEntry("Forward primer misprimes", "" + f.fwdMisPrimes);
                historyEntry.addParameterEntry("Reverse primer name", f.revName);
                historyEntry.addParameterEntry("Reverse primer", f.revSeq);
                historyEntry.addParameterEntry("Reverse primer misprimes", "" + f.revMisPrimes);
                historyEntry.addParameterEntry("Fragment length", "" + f.fragmentLength);

                historyEntry.addReferredObject(s);
                String fwdPrimerId = f.fwdPrimerId;
                String revPrimerId = f.revPrimerId;
                // The forward primer is always referred to; the reverse one only when its id
                // differs, so a single primer source is not listed twice.
                historyEntry.addReferredObject(fwdPrimerId, "Primer");
                if (!fwdPrimerId.equals(revPrimerId)) {
                    historyEntry.addReferredObject(revPrimerId, "Primer");
                }
                historyEntry.addReferredObject(table);
                
                // The first fragment opens in a bottom split of the current editor area; later
                // ones go through the workspace's edit call.
                if (i == 0) {
                    Editor editor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[]{ fragment });
                    if (editor instanceof SequenceTypeEditor) {
                        // Display of PCR fragment features is switched on later on the Swing event
                        // thread, after the editor returned by doBottomSplit exists.
                        SwingUtilities.invokeLater(
                                    new Runnable() {
                                        public void run() {
                                            ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getFeatureShowModel().setShouldShow(FeatureTypes.PCR_FRAGMENT,true);
                                        }   
                                    }) ;
                    }
                } else {
                    // Same as the branch above, except the editor comes from the workspace's edit
                    // call.
                    Editor editor = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{ fragment });
                    if (editor instanceof SequenceTypeEditor) {
                        SwingUtilities.invokeLater(
                                new Runnable() {
                                    public void run() {
                                        ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getFeatureShowModel().setShouldShow(FeatureTypes.PCR_FRAGMENT,true);
                                    }   
                                }) ;
                    }
                }
                
                // History and final name are set after the editor is opened, still inside the
                // no-undo block.
                fragment.addHistory(historyEntry);            
                fragment.setName(fragmentName);
                
                fragment.endNoUndoBlock();
            }
            
        }
        
        public String getName() {
            return "Open Fragment";
        }
    }
    
    /**
     * Annotates the fragment on the original sequence found using the primers.
     * 
     */
    private class AnnotateFragmentAction extends DefaultClcAction {
        
        int[] rows;
                
        private static final long serialVersionUID = 1L;

        public AnnotateFragmentAction(int[] selectedRows) {
            rows = selectedRows;
        }

        protected void execute(ActionEvent e) throws Exception {
            
            // Both are shared across rows: the undo block and the single history entry are created
            // on the first row, and both are closed after the loop on the last sequence fetched.
            Sequence s = null;
            HistoryEntry historyEntry = null;                        
            
            int n = rows.length;

            for(int i = 0; i < n; i++) {

                int row = rows[i];

                Fragment f = table.fragments().get(row);

                
                try {
					List<String> ids = f.ids;
					String id = ids.get(0);
					PersistenceStructure fetch = PersistenceModelManager.getInstance().fetch(id);
					if(ids.size() == 2) {
						s = (Sequence) ((SequenceList) fetch.getObject()).getContainedObjectById(ids.get(1));
					} else {
						s = (Sequence) fetch.getObject();
					}
				} catch (PersistenceException e2) {
					ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
					// Unlike the open action, a missing sequence ends the whole action, so later
					// rows are not processed.
					return;
				}
                // A sequence with zero usage is opened in an editor before it is annotated.
                if (s.getUsage() == 0) {
                    manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{ s });
                }
                
                // Only the first row starts the undo and event block and creates the history
                // entry; later rows add to the same entry.
                if (i == 0) {
                    s.startUndoAndEventBlock("fragmentTableAddFeature");                   	
                    historyEntry = new HistoryEntry("Added annotations", manager);
                }      
                
                int lengthForward = f.fwdSeq.length();
                int lengthReverse = f.revSeq.length();
                // Start of the reverse primer in sequence coordinates, e.g. fwdPosition 1000,
                // length 500 and a 20-symbol reverse primer give 1480.
                int revStartIndex = f.fwdPosition + f.fragmentLength - lengthReverse;
                
                // creating an ArrayList with the intervals
                Interval interval1 = new SimpleInterval(f.fwdPosition, f.fwdPosition + lengthForward, Region.STRAND_PLUS);
                Interval interval2 = new SimpleInterval(f.fwdPosition + lengthForward, revStartIndex, Region.STRAND_PLUS);
                Interval interval3 = new SimpleInterval(revStartIndex, revStartIndex + lengthReverse, Region.STRAND_MINUS);
                List<Interval> listI = new ArrayList<Interval>();
                listI.add(interval1);
                listI.add(interval2);
                listI.add(interval3);
                
                // making a new region using the ArrayList
                Region r = new Region(listI, true);
                // The name holds only the primer names, because the feature is added to the source
                // sequence itself.
                String fragmentName = "Fragment (" + f.fwdName + " - " + f.revName + ")";
                
                // fragment lies within the sequence bounds
                if (f.fwdPosition >= 0 && f.region.getLastPos().getMax() <= s.getLength()) {
                    // getCircularized is given the sequence length and its result replaces r for
                    // the feature, the notes and the selection below.
                    r = RegionTools.getCircularized(r, s.getLength()); 
                }
                
                        Feature feature = new Feature(fragmentName, r);
            
                        feature.addAnnotation("note", "Forward primer name: " + f.fwdName);
                        feature.addAnnotation("note", "Forward primer: " + f.fwdSeq);
                        feature.addAnnotation("note", "Forward primer misprimes: " + f.fwdMisPrimes);
                        feature.addAnnotation("note", "Reverse primer name: " + f.revName);
                        feature.addAnnotation("note", "Reverse primer: " + f.revSeq);
                        feature.addAnnotation("note", "Reverse primer misprimes: " + f.revMisPrimes);
                        // The region text is taken after r may have been replaced above, so it
                        // matches the stored feature.
                        feature.addAnnotation("note", "Fragment region: " + r.toUserString());
                        feature.addAnnotation("note", "Fragment length: " + f.fragmentLength);
                            
                        feature.setType(FeatureTypes.PCR_FRAGMENT);
                        
                       
                        historyEntry.addParameterEntry("Forward primer name", f.fwdName);                     
                        historyEntry.addParameterEntry("Forward primer", f.fwdSeq);
                        historyEntry.addParameterEntry("Forward primer misprimes", "" + f.fwdMisPrimes);
                        historyEntry.addParameterEntry("Reverse primer name", f.revName);
                        historyEntry.addParameterEntry("Reverse primer", f.revSeq);
                        historyEntry.addParameterEntry("Reverse primer misprimes", "" + f.revMisPrimes);
                        historyEntry.addParameterEntry("Fragment region", r.toUserString());
                        historyEntry.addParameterEntry("Fragment length", "" + f.fragmentLength);     
                        // A blank parameter entry separates each row's group of parameters within
                        // the shared history entry.
                        historyEntry.addParameterEntry("");
                                
                        // Each primer id is added only if it is not already listed, so rows that
                        // share primers add one reference each.
                        if (!historyEntry.getReferredObjects().contains(f.fwdPrimerId)) {
                            historyEntry.addReferredObject(f.fwdPrimerId, f.fwdName);
                        }
                        if (!historyEntry.getReferredObjects().contains(f.revPrimerId)) {
                            historyEntry.addReferredObject(f.revPrimerId, f.revName);
                        }
                    
                    // Adding the new feature to the Sequence
                    s.addFeature(feature);
                    // Each row sets the selection again, this time to its own feature region.
                    s.getSelection().setRegionAndActivePosition(r);
            }
            
           
            // Records the count of selected rows, not the count actually annotated.
            historyEntry.addParameterEntry("Annotations added", "" + rows.length);              
           
            // The table is referred to once, after all rows, next to the primer references
            // gathered in the loop.
            historyEntry.addReferredObject(table);
            // The history is added and the undo block ended on s, the sequence of the last row
            // processed.
            s.addHistory(historyEntry);
            s.endUndoAndEventBlock();	
          
        }

        /**
         * Label shown for this action in the cell context menu.
         */
        public String getName() {
            return "Annotate Fragment";
        }
        
    }
}
