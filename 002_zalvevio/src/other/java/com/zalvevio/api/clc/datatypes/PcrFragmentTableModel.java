/*
 * Backs a table of PCR fragments: each row is a Fragment from the wrapped PcrFragmentTable, and
 * the columns show primer names and sequences, fragment length and region, the count of other
 * fragments, and melting temperatures. When rows are selected, the sequence a fragment points at
 * is fetched from persistence through its id list, and its selection is set to the fragment
 * region. The cell action group offers two actions on the selected rows. One annotates each
 * fragment as a PCR_FRAGMENT feature on its source sequence, inside a single undo block and
 * history entry. The other builds a new sequence for each fragment, padding it where the region
 * runs past the sequence ends, and opens it in an editor.
 */
package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.Fragment;
import com.zalvevio.api.clc.datatypes.bioinformatics.epcr.PcrFragmentTable;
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

public class PcrFragmentTableModel extends RepaintableTableModel {

    private final static long serialVersionUID = 1;
    private final PcrFragmentTable table;
    private final WorkbenchManager manager = WorkbenchManager.getSharedInstance();

    /**
     * The position of each header is the column index used by getToolTip, getValueAt and
     * getDefaultColumns, so adding, removing or reordering a header means changing all three to
     * match; getColumnCount and getColumnName read this array directly.
     */
    private String[] colHeaders = {
            "Fwd. name",
            "Fwd. sequence",
            "Rev. name",
            "Rev. sequence",
            "Fragment length",
            "Region",
	    "Other fragments",
	    "Fwd. primer Melt. temp.",
	    "Rev. primer Melt. temp.",
	    "Diff. Melt. temp."
    };

    @Override
    public void rowsSelected(int[] rows) {
        // Only the first row fetches a sequence; later rows skip the fetch and have their regions
        // applied to that same sequence.
        Sequence sequence = null;

        for(int row : rows) {
            Fragment fragment = (Fragment) table.fragments().get(row);
            
            if(sequence == null) {
                try {
                    //Try to fetch pointed object
                    List ids = fragment.ids;
                    // Element 0 is the id of the persisted object; when the list has a second
                    // element, that element is the id of a sequence held inside a SequenceList.
                    String id = (String) ids.get(0);
                    PersistenceStructure struct = PersistenceModelManager.getInstance().fetch(id);
                    if(ids.size() == 2) { //A sub-object of a composite object has been fetched
                        sequence = (Sequence) ((SequenceList)struct.getObject()).getContainedObjectById((String) ids.get(1));
                    }
                    else sequence = (Sequence) struct.getObject();
                } catch (PersistenceException p) {
                    // A missing sequence ends the method early, so super.rowsSelected is not
                    // reached.
                    ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
                    return;
                }

                try {
                    int usage = sequence.getRootUsage();
                    // With a root usage of 0 the method returns before any region is selected and
                    // without calling super.rowsSelected.
                    if(usage == 0) return;
                } catch (PersistenceException pe) {
                    throw pe;
                }
            }
                Region r = fragment.region;
                sequence.getSelection().setRegionAndActivePosition(r);
        }
        // The superclass is told about the selection only after every row's region has been
        // applied.
        super.rowsSelected(rows);
    }

    @Override
    public void cellClicked(int row, int column, int[] selectedRows, MouseEvent event) {
        super.cellClicked(row, column, selectedRows, event);
    }

    public PcrFragmentTableModel(PcrFragmentTable table) {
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
        // One row per fragment; getValueAt and the actions index table.fragments() with these row
        // numbers, so they stay in step with this count.
        return table.fragments().size();
    }

    @Override
    public String getToolTip(int column) {
        // Indices match colHeaders; any index outside 0 to 9 gets an empty tooltip.
        switch(column) {
            case 0: return "Forward primer name";
            case 1: return "Forward sequence";
            case 2: return "Reverse primer name";
            case 3: return "Reverse sequence";
            case 4: return "Length of fragment";
            case 5: return "The region covered by the fragment";
            case 6: return "The total number of fragments created by the two primers on the sequence";
	    case 7: return "Melting temperature of forward primer in \u00b0C";
	    case 8: return "Melting temperature of reverse primer in \u00b0C";
	    case 9: return "Difference in melting temperature";
	    default: return "";	
        }
    }
    
    @Override
    public Object getValueAt(int row, int column) {
        // The melting points are read before the switch because column 9 uses both; the numeric
        // values are autoboxed on return.
        Fragment fragment = (Fragment) table.fragments().get(row);
	double fwdMelt = fragment.fwdMeltingPoint;
	double revMelt = fragment.revMeltingPoint;
        switch(column) {
            case 0: return fragment.fwdName;
            case 1: return fragment.fwdSeq;
            case 2: return fragment.revName;
            case 3: return fragment.revSeq;
            case 4: return fragment.fragmentLength;
            case 5: return fragment.region.toUserString();
            case 6: return fragment.otherFragment;
	    case 7: return fwdMelt;
	    case 8: return revMelt;
	    // The difference is unsigned, so the order of the primers does not matter: 60.5 and 58.0
	    // give 2.5 either way.
	    case 9: return Math.abs(fwdMelt - revMelt); 
            default: return "not available";
        }
    }

    @Override
    public String getColumnName(int columnInx) {
        return colHeaders[columnInx];
    }

    @Override
    public boolean[] getDefaultColumns() {
        // Ten flags, one per header: only the forward and reverse names, fragment length, region
        // and other fragments are shown by default.
        return new boolean[] { true, false,  true, false,  true, true, true , false, false, false};
    }

    @Override
    public ActionGroup getCellActionGroup(int row, int column, int[] selectedRows, JTable table, MouseEvent mouseEvent) {
        // A new group is built on every call, and each action gets the whole selectedRows array
        // rather than just the clicked row, so it works on every selected fragment.
        ActionGroup group = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
        ClcAction action = new AnnotateFragmentAction(selectedRows);
        // Each action is initialised with the shared workbench manager before it is added to the
        // group.
        action.init(manager);
        group.addAction(action);
        action = new OpenFragmentAction(selectedRows);
        action.init(manager);
        group.addAction(action);
        return group;
    }

    private class AnnotateFragmentAction extends DefaultClcAction {
        /**
         * Row indices into table.fragments(), captured when the menu was built.
         */
        int[] rows;
        private static final long serialVersionUID = 1L;

        public AnnotateFragmentAction(int[] rows) {
            this.rows = rows;

        }

	/**
	 * Every row re-fetches its own sequence, but the undo block and history entry are opened only
	 * on the first row's sequence and are closed after the loop on the last fetched one. The
	 * method needs a non-empty rows array, because entry and sequence are first assigned inside
	 * the loop.
	 */
	protected void execute(ActionEvent event) throws Exception {
	    Sequence sequence = null;
	    HistoryEntry entry = null;

	    for (int k = 0, sz = rows.length; k < sz; k++) {
		int selectedRow = rows[k];
		Fragment fragment = (Fragment) table.fragments().get(selectedRow);

		try {
		    //Try to fetch pointed object
		    List ids = fragment.ids;
		    String id = (String) ids.get(0);
		    PersistenceStructure struct = PersistenceModelManager.getInstance().fetch(id);
		    if(ids.size() == 2) { //A sub-object of a composite object has been fetched
			sequence = (Sequence) ((SequenceList)struct.getObject()).getContainedObjectById((String) ids.get(1));
		    }
		    else sequence = (Sequence) struct.getObject();
		} catch (PersistenceException p) {
		    ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
		    // Returning here skips the remaining rows and the history step after the loop.
		    return;
		}
		    
		try {
		    int usage = sequence.getUsage();
		    if(usage == 0) {
			// A sequence with usage 0 is opened in the current workspace before features are added
			// to it.
			manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {sequence});
		    }
		} catch (PersistenceException pe) {
		    throw pe;
		}


		// A single undo block and one history entry cover all annotated rows.
		if (k == 0) {
		    sequence.startUndoAndEventBlock("fragmentTableAddFeature");
		    entry = new HistoryEntry("Added annotations", manager);
		}
		int fwdSeqLength = fragment.fwdSeq.length();
		int revSeqLength = fragment.revSeq.length();
		// The fragment ends at fwdPosition + fragmentLength, and the reverse primer occupies its
		// last revSeqLength positions. Example: fwdPosition 100, length 500, primers of 20 and 22
		// give forward 100 to 120, template 120 to 578, reverse 578 to 600.
		int reverseRegionStart = (fragment.fwdPosition + fragment.fragmentLength) - revSeqLength;

		SimpleInterval fwdInterval = new SimpleInterval(fragment.fwdPosition, fragment.fwdPosition + fwdSeqLength, Region.STRAND_PLUS);
		SimpleInterval templateInterval = new SimpleInterval(fragment.fwdPosition + fwdSeqLength, reverseRegionStart, Region.STRAND_PLUS);
		// The reverse primer interval is placed on the minus strand, while the forward primer and
		// template intervals stay on the plus strand.
		SimpleInterval revInterval = new SimpleInterval(reverseRegionStart, reverseRegionStart + revSeqLength, Region.STRAND_MINUS);

		List intervals = new ArrayList();
		intervals.add(fwdInterval);
		intervals.add(templateInterval);
		intervals.add(revInterval);

		Region newRegion = new Region(intervals, true);
		String featureName = "Fragment (" + fragment.fwdName + " - " + fragment.revName + ")";
		try {
		    //Only a region lying fully inside the sequence is circularized
		    if(fragment.fwdPosition >= 0 && fragment.region.getLastPos().getMax() <= sequence.getLength()) {
			// Regions that start before 0 or end past the sequence length are left as built,
			// without circularizing.
			newRegion = RegionTools.getCircularized(newRegion, sequence.getLength());
		    }
		} catch (PersistenceException pe) {
		    throw pe;
		}

		// The feature's notes repeat the fragment's details, and the region note uses newRegion,
		// which may have been circularized.
		Feature feature = new Feature(featureName, newRegion);
		try {
		    feature.addAnnotation("note", "Forward primer name: " + fragment.fwdName);
		    feature.addAnnotation("note", "Forward primer: " + fragment.fwdSeq);
		    feature.addAnnotation("note", "Forward primer misprimes: " + fragment.fwdMisPrimes);
		    feature.addAnnotation("note", "Reverse primer name: " + fragment.revName);
		    feature.addAnnotation("note", "Reverse primer: " + fragment.revSeq);
		    feature.addAnnotation("note", "Reverse primer misprimes: " + fragment.revMisPrimes);
		    feature.addAnnotation("note", "Fragment region: " + newRegion.toUserString());
		    feature.addAnnotation("note", "Fragment length: " + fragment.fragmentLength);
		    feature.setType(FeatureTypes.PCR_FRAGMENT);

		    // The history entry gains one block of parameters per fragment, and the empty
		    // parameter entry ends each block.
		    entry.addParameterEntry("Forward primer name", fragment.fwdName);
		    entry.addParameterEntry("Forward primer", fragment.fwdSeq);
		    entry.addParameterEntry("Forward primer misprimes", fragment.fwdMisPrimes + "");
		    entry.addParameterEntry("Reverse primer name", fragment.revName);
		    entry.addParameterEntry("Reverse primer", fragment.revSeq);
		    entry.addParameterEntry("Reverse primer misprimes", fragment.revMisPrimes + "");
		    entry.addParameterEntry("Fragment region", newRegion.toUserString());
		    entry.addParameterEntry("Fragment length", fragment.fragmentLength + "");
		    entry.addParameterEntry("");
		    // Primer ids are checked before being added, so a primer shared by several selected
		    // fragments is listed once as a referred object.
		    if (!entry.getReferredObjects().contains(fragment.fwdPrimerId)) {
			entry.addReferredObject(fragment.fwdPrimerId, fragment.fwdName);
		    }
		} catch (PersistenceException pe) {
		    throw pe;
		}
      
		try {
		    if (!entry.getReferredObjects().contains(fragment.revPrimerId)) {
			entry.addReferredObject(fragment.revPrimerId, fragment.revName);
		    }
		} catch (PersistenceException pe) {
		    throw pe;
		}
      
                sequence.addFeature(feature);
                // Each row moves the selection onto its new feature region.
                sequence.getSelection().setRegionAndActivePosition(newRegion);
            }

            // These steps run once after the loop: they record how many rows were annotated, link
            // the fragment table, attach the entry and close the undo block opened on the first
            // row.
            entry.addParameterEntry("Annotations added", rows.length + "");

            entry.addReferredObject(table);
            sequence.addHistory(entry);
            sequence.endUndoAndEventBlock();

        }

        @Override
        public String getName() {
            return "Annotate Fragment";
        }

        @Override
        public String getClassKey() {
            return null;
        }
    }

    private class OpenFragmentAction extends DefaultClcAction {

        private final static long serialVersionUID = 1;
        int[] rows;

        public OpenFragmentAction(int[] rows) {
            this.rows = rows;
        }

        /**
         * Unlike the annotate action, a missing sequence here only skips that row. Each fragment
         * yields a new, separate sequence whose coordinates start at 0 at the fragment start.
         */
        protected void execute(ActionEvent event) throws Exception {

            Editor newEditor = null;
	    		    
            for (int k = 0, sz = rows.length; k < sz; k++) {
                int selectedRow = rows[k];
                Fragment fragment = (Fragment) table.fragments().get(selectedRow);
      
		Sequence originalSequence;
		try {
		    //Try to fetch pointed object
		    List ids = fragment.ids;
		    String id = (String) ids.get(0);
		    PersistenceStructure struct = PersistenceModelManager.getInstance().fetch(id);
		    if(ids.size() == 2) { //A sub-object of a composite object has been fetched
			originalSequence = (Sequence) ((SequenceList)struct.getObject()).getContainedObjectById((String) ids.get(1));
		    }
		    else originalSequence = (Sequence) struct.getObject();
		} catch (PersistenceException p) {
		    ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
		    continue;
		}
    
                String name = originalSequence.getName();
                Region r = fragment.region;
                // The outermost bounds of the fragment region decide whether it fits inside the
                // original sequence.
                int start = r.getFirstPos().getMin();
                int stop = r.getLastPos().getMax();
                int oriSeqLength = originalSequence.getLength();

		Sequence sequence = null;
		try {
		    if(start >= 0 && stop <= oriSeqLength) {
			// When the region lies within the sequence, the subsequence is taken directly.
			sequence = originalSequence.getSubsequence(r);
		    }
		    else {
			Alphabet alphabet = originalSequence.getAlphabet();
			// The alphabet's most ambiguous symbol fills positions that lie outside the original
			// sequence.
			byte alphabetSymbol = alphabet.getMostAmbiguousSymbolIndex();
			byte[] leftFill = null;
			byte[] rightFill = null;
			// The real symbols are taken from the clamped range. Example: length 1000, start -30,
			// stop 1020 reads Region(0, 1000), then adds 30 filler symbols on the left and 20 on
			// the right.
			byte[] symbols = originalSequence.getSubsequence(new Region(Math.max(start, 0), Math.min(originalSequence.getLength(), stop))).getSymbols();
			if(start < 0) {
			    leftFill = ArrayTools.createFilled(-start, alphabetSymbol);
			}
			if(stop > originalSequence.getLength()) {
			    rightFill = ArrayTools.createFilled(stop - oriSeqLength, alphabetSymbol);
			}
			// A side that needs no filler contributes an empty array, so the concatenation never
			// sees null.
			byte[] symbolsFilled = ArrayTools.concatenate(new byte[][] { leftFill != null? leftFill : new byte[0], symbols, rightFill != null? rightFill : new byte[0]});
			// The padded sequence is created fresh, with the original's name and alphabet type.
			sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(name, symbolsFilled, originalSequence.getAlphabet().getType());
		    }
		} catch (PersistenceException pe) {
		    throw pe;
		}
		
		// Edits to the new sequence up to endNoUndoBlock are not recorded as undo steps.
		sequence.startNoUndoBlock();
		
                //Generate feature
		int fwdSeqLength = fragment.fwdSeq.length();
		int revSeqLength = fragment.revSeq.length();
		// The reverse primer's start is relative to the new sequence. Example: length 500 with a
		// 22-long reverse primer gives 478 to 500.
		int revStart = fragment.fragmentLength - revSeqLength;
		
		Alphabet alphabet = sequence.getAlphabet();
                    // When the forward primer has mispriming positions, the first fwdSeqLength
                    // symbols are overwritten with the primer's own bases, so the product carries
                    // the primer sequence.
                    if(fragment.fwdMisPrimes > 0) {
			byte[] forwardSymbols = AlphabetTools.convertToBytes(fragment.fwdSeq, alphabet);
			sequence.replaceSymbols(forwardSymbols, 0, fwdSeqLength);
                    }
                    if(fragment.revMisPrimes > 0) {
                        //Reverse complement the revSeq
			byte[] revTempl = AlphabetTools.convertToBytes(fragment.revSeq, alphabet);
			// The reverse primer is reverse-complemented in place before it overwrites the
			// fragment's last revSeqLength symbols.
			AlphabetTools.reverseComplement(revTempl, alphabet);
			sequence.replaceSymbols(revTempl, revStart, fragment.fragmentLength);
                    }
                // These intervals mirror the annotate action's layout, but start at 0 instead of
                // at fwdPosition.
                SimpleInterval fwdInterval = new SimpleInterval(0, fwdSeqLength, Region.STRAND_PLUS);
		SimpleInterval templateInterval = new SimpleInterval(fwdSeqLength, revStart, Region.STRAND_PLUS);
		SimpleInterval revInterval = new SimpleInterval(revStart, fragment.fragmentLength, Region.STRAND_MINUS);
                List intervals = new ArrayList();
                intervals.add(fwdInterval);
		intervals.add(templateInterval);
		intervals.add(revInterval);
                Region newRegion = new Region(intervals, true);

                String featureName = "Fragment (" + name + " (" + fragment.fwdName + " - " + fragment.revName + "))";
                Feature feature = new Feature(featureName, newRegion);
                feature.addAnnotation("note", "Forward primer name: " + fragment.fwdName);
                feature.addAnnotation("note", "Forward primer: " + fragment.fwdSeq);
                feature.addAnnotation("note", "Forward primer misprimes: " + fragment.fwdMisPrimes);
                feature.addAnnotation("note", "Reverse primer name: " + fragment.revName);
                feature.addAnnotation("note", "Reverse primer: " + fragment.revSeq);
                feature.addAnnotation("note", "Reverse primer misprimes: " + fragment.revMisPrimes);
                feature.addAnnotation("note", "Fragment length: " + fragment.fragmentLength);
                feature.setType(FeatureTypes.PCR_FRAGMENT);
                sequence.addFeature(feature);
                // History carried over from building the sequence is cleared, so this action's
                // entry is added to an empty history.
                sequence.getHistory().clear();
                // create history
                HistoryEntry entry = new HistoryEntry(getName(), manager);

                entry.addParameterEntry("Forward primer name", fragment.fwdName);
                entry.addParameterEntry("Forward primer", fragment.fwdSeq);
                entry.addParameterEntry("Forward primer misprimes", fragment.fwdMisPrimes + "");
                entry.addParameterEntry("Reverse primer name", fragment.revName);
                entry.addParameterEntry("Reverse primer", fragment.revSeq);
                entry.addParameterEntry("Reverse primer misprimes", fragment.revMisPrimes + "");
                entry.addParameterEntry("Fragment length", fragment.fragmentLength + "");
                entry.addReferredObject(originalSequence);
                String fwdPrimerID = fragment.fwdPrimerId;
                String revPrimerID = fragment.revPrimerId;
		try {
		    entry.addReferredObject(fwdPrimerID, "Primer");
		    // A primer used for both directions is referred to only once.
		    if(!fwdPrimerID.equals(revPrimerID)) {
			entry.addReferredObject(revPrimerID, "Primer");
		    }
		} catch (PersistenceException pe) {
		    throw pe;
		}
                entry.addReferredObject(table);

                if(k == 0) {
                    // The first fragment opens in a bottom split of the current editor area, and
                    // the others open through the workspace.
                    newEditor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[] {sequence});
		    try {
			if(newEditor instanceof SequenceTypeEditor) {
			    final Editor editor = newEditor;
			    // The show flag is set later on the Swing event thread, once the editor has been
			    // returned.
			    SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
				    ((SequenceTypeEditor)editor).getFeatureShowModel().setShouldShow(FeatureTypes.PCR_FRAGMENT, true);
				}
			    });
			}
		    } catch (PersistenceException pe) {
			throw pe;
		    }
                }
                else {
  		    newEditor = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] {sequence});
		    try {
			if(newEditor instanceof SequenceTypeEditor) {
			    final Editor editor = newEditor;
			    SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
				    ((SequenceTypeEditor)editor).getFeatureShowModel().setShouldShow(FeatureTypes.PCR_FRAGMENT, true);
				}
			    });
			}
		    } catch (PersistenceException pe) {
			throw pe;
		    }
               }

                sequence.addHistory(entry);
                // The sequence takes the feature name only after the editor has opened and the
                // history entry has been added.
                sequence.setName(featureName);
	      
		sequence.endNoUndoBlock();
            }
        }

        @Override
        public String getName() {
            return "Open Fragment";
        }

        @Override
        public String getClassKey() {
            return null;
        }
    }
}
