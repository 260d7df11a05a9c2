/*
 * Presents the fragments of a PCR fragment table as table rows, and lets users select, open or
 * annotate them on their source sequences. Row indexes are positions in the shared
 * `table.fragments()` list. `getValueAt`, `getToolTip`, `getDefaultColumns` and `colHeaders` all
 * use the same eleven column positions. `rowsSelected` and both context-menu actions resolve a
 * fragment's sequence from its ids in the same way. One id names a stand-alone sequence. Two ids
 * name a container (a sequence list or alignment) plus the contained sequence's id.
 * `OpenFragmentAction` builds and opens a new sequence for each fragment, while
 * `AnnotateFragmentAction` adds PCR fragment features to the existing sequences.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class PcrFragmentTableModelWithNames extends RepaintableTableModel
{
    private static final long serialVersionUID = 1L;
    /**
     * Source of every row; a row index is used directly as an index into its fragments list, so it
     * must be within that list's size.
     */
    private final PcrFragmentTable table;
    private final WorkbenchManager manager = WorkbenchManager.getSharedInstance();
    /**
     * Eleven headers whose positions must stay aligned with the cases in getValueAt and getToolTip
     * and with the eleven flags in getDefaultColumns.
     */
    private final String[] colHeaders = {"Name", "Fwd. name", "Fwd. sequence", "Rev. name", "Rev. sequence", "Fragment length", "Region", "Other fragments", "Fwd. primer Melt. temp.", "Rev. primer Melt. temp.", "Diff. Melt. temp." };

    
	/**
	 * Resolves the sequence only from the first selected row, then applies every selected row's
	 * region to that one sequence's selection; the super call is reached only if that lookup
	 * succeeds.
	 */
	@Override
	public void rowsSelected(int[] selectedRows)
	{
	    //the sequence is looked up only once, for the first selected row

	    Sequence s = null;

	    for (int row : selectedRows)
	    {
	        Fragment fragment = (Fragment) table.fragments().get(row);

	        if (s == null)
	        {
	        try
	        {
	            List<String> ids = fragment.ids;
	            String id = ids.get(0);
	            PersistenceStructure fetch = PersistenceModelManager.getInstance().fetch(id);
	            // With two ids, the first is the container and the second the contained sequence;
	            // if the container is neither a list nor an alignment, s stays null and the null
	            // check below ends the method.
	            if (ids.size() == 2)
	            {
	                //this is a contained sequence
	                ClcObject object = fetch.getObject();
	                if (object instanceof SequenceList)
	                {
	                    SequenceList list = (SequenceList) object;
	                    String containedId = ids.get(1);
	                    s = (Sequence) list.getContainedObjectById(containedId);
	                }
	                else if (object instanceof Alignment)
	                {
	                    Alignment alignment = (Alignment) object;
	                    String containedId = ids.get(1);
	                    s = (Sequence) alignment.getContainedObjectById(containedId);
	                }
	            } else
	            {
	                s = (Sequence) fetch.getObject();
	            }
	        }
	        catch (PersistenceException ex)
	        {
	            // A failed fetch shows a warning and returns before super.rowsSelected, so the
	            // base class is not told about this selection.
	            ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
	            return;
	        }

	        if (s == null)
	        {
	            // Covers a container of another type or a missing contained id; the selection is
	            // left untouched.
	            return;
	        }

            //only select in a sequence that is shown
            if (s.getRootUsage() == 0)
            {
                return;
            }
	        }

            Region r = fragment.region;
                    // Runs for every row, including rows after the first, always on the sequence
                    // found for the first row.
                    s.getSelection().setRegionAndActivePosition(r);

	    }
        super.rowsSelected(selectedRows);
	}

    /**
     * Only delegates; it is kept as an override point next to rowsSelected.
     */
    @Override
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event)
	{
		super.cellClicked(row, col, selectedRows, event);
	}

    public PcrFragmentTableModelWithNames(PcrFragmentTable table)
    {
        this.table = table;
    }

    @Override
	public String getHeaderText()
    {
        return "Fragments";
    }

    @Override
	public int getColumnCount()
    {
        return colHeaders.length;
    }

    @Override
	public int getRowCount()
    {
        // Read live from the fragment table on each call, so the row count follows any change to
        // that list.
        return table.fragments().size();
    }

	@Override
	public String getToolTip(int columnIndex) {
		// Cases 0 to 10 follow the colHeaders order; any other index gets an empty tooltip.
		switch (columnIndex) {
		case 0:
			return "Name";
		case 1:
			return "Forward primer name";
		case 2:
			return "Forward sequence";
		case 3:
			return "Reverse primer name";
		case 4:
			return "Reverse sequence";
		case 5:
			return "Length of fragment";
		case 6:
			return "The region covered by the fragment";
		case 7:
			return "The total number of fragments created by the two primers on the sequence";
		case 8:
			return "Melting temperature of forward primer in °C";
		case 9:
			return "Melting temperature of reverse primer in °C";
		case 10:
			return "Difference in melting temperature";
		}
		return "";

	}

	/* (non-Javadoc)
     * @see com.zalvevio.api.free.editors.framework.RepaintableTableModel#getValueAt(int, int)
     */
    @Override
	public Object getValueAt(int row, int column)
    {
        // Both melting points are read before the switch because columns 8, 9 and 10 share them.
        Fragment fragment = (Fragment) table.fragments().get(row);
        double fwdMeltingPoint = fragment.fwdMeltingPoint;
        double revMeltingPoint = fragment.revMeltingPoint;
        double diffTemp;


        switch (column)
        {
            case 0:
                return fragment.sequenceName;
            case 1:
                return fragment.fwdName;
            case 2:
                return fragment.fwdSeq;
            case 3:
                return fragment.revName;
            case 4:
                return fragment.revSeq;
            case 5:
                return fragment.fragmentLength;
            case 6:
                return fragment.region.toUserString();
            case 7:
                return fragment.otherFragment;
            case 8:
                    return fwdMeltingPoint;
            case 9:
            		return revMeltingPoint;
            case 10:
            		// The difference is reported without sign, e.g. forward 58.2 and reverse 60.0
            		// give -1.8, returned as 1.8.
            		diffTemp = fwdMeltingPoint - revMeltingPoint;
                    return Math.abs(diffTemp);
        
        }
        // Reached only for a column outside 0 to 10, since every listed case returns.
        return "not available";
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.free.editors.framework.RepaintableTableModel#getColumnName(int)
     */
    @Override
	public String getColumnName(int column)
    {
        // A column outside the header array throws ArrayIndexOutOfBoundsException instead of a
        // fallback text.
        return colHeaders[column];
    }

    /* (non-Javadoc)
     * @see com.zalvevio.api.free.editors.framework.RepaintableTableModel#getDefaultColumns()
     */
    @Override
	public boolean[] getDefaultColumns()
    {
        // Flags by column position: the name, both primer names, the length, the region and other
        // fragments are shown by default, while both primer sequences and the three temperature
        // columns are hidden.
        boolean[] b = {true, true, false, true, false, true, true, true, false, false, false};
        return b;
    }

    @Override
	public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event)
    {
        // Built anew for each click, with both actions given the same selectedRows array as it was
        // at the time of the click.
        ActionGroup group = new ActionGroup(manager, "", "", ActionGroup.AREATYPE, null);
        
        ClcAction annotateFragmentAction = new AnnotateFragmentAction(selectedRows);
        annotateFragmentAction.init(manager);
        group.addAction(annotateFragmentAction);

        ClcAction openFragmentAction = new OpenFragmentAction(selectedRows);
        openFragmentAction.init(manager);
        group.addAction(openFragmentAction);

        return group;
    }

    /**
     * Builds a new sequence for each selected fragment: it cuts the fragment out of its source,
     * writes mismatched primers into it, adds a PCR fragment feature and history, and opens it in
     * an editor.
     */
    private class OpenFragmentAction extends DefaultClcAction
    {
        private static final long serialVersionUID = 1L;
        int[] rows;

        public OpenFragmentAction(int[] selectedRows)
        {
            rows = selectedRows;
        }

        /**
         * A failed lookup for one row shows a warning and moves on to the next row, so the other
         * rows are still opened.
         */
        protected void execute(ActionEvent e) throws Exception
        {
        	Sequence s = null;

            int n = rows.length;
            for (int i = 0; i < n; i++)
			{
                int row = rows[i];
                Fragment f = (Fragment) table.fragments().get(row);

                try
                {
                    List<String> ids = f.ids;
                    String id = ids.get(0);
                    PersistenceStructure fetch = PersistenceModelManager.getInstance().fetch(id);
                    ClcObject fetchedObject = fetch.getObject();
                    if (ids.size() == 2)
                    {
                        // this is a contained sequence
                        if (fetchedObject instanceof SequenceList)
                        {
                            SequenceList list = (SequenceList) fetchedObject;
                            String containedId = ids.get(1);
                            s = (Sequence) list.getContainedObjectById(containedId);

                        }
                        else if (fetchedObject instanceof Alignment)
                        {
                            Alignment alignment = (Alignment) fetchedObject;
                            String containedId = ids.get(1);
                            s = (Sequence) alignment.getContainedObjectById(containedId);
                        }
                        if (s == null)
                        {
                            // Turned into a PersistenceException so the catch below handles a
                            // missing contained sequence like a failed fetch.
                            throw new PersistenceException("Unable to locate contained object " + ids.get(1));
                        }
                    }
                    else
                    {
                        s = (Sequence) fetchedObject;
                    }
                }
                catch (PersistenceException ex)
                {
                    ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
                    continue;
                }

            	String seqName = s.getName();
            	Region fragmentRegion = f.region;
                //might be off the end of the sequence
                int min = fragmentRegion.getFirstPos().getMin();
                // The outer bounds of the whole region, which may go below 0 or past the sequence
                // end.
                int max = fragmentRegion.getLastPos().getMax();

                
                int seqLength = s.getLength();
                
                Sequence fragment = null;
                // A region fully inside the sequence is cut out directly; otherwise the overhang
                // is padded with the alphabet's most ambiguous symbol.
                if(min >= 0 && max <= seqLength) {
                	fragment = s.getSubsequence(fragmentRegion);
                } else {
                	
                	byte nByte = s.getAlphabet().getMostAmbiguousSymbolIndex();
                	byte[] tempSeqArray = null, 
                		   tempSeqArrayStart = null,
                		   tempSeqArrayEnd = null;
                	// The part that lies inside the sequence is clamped to 0 and to the sequence
                	// length; e.g. min -3 and max 100 on a 95-long sequence clamp to 0 and 95.
                	byte[] tempSeqMiddlePart = s.getSubsequence(new Region(Math.max(min, 0), Math.min(s.getLength(), max))).getSymbols();
                	
                	if(min < 0) {
                		// Continuing the example, -min gives 3 padding symbols before the real
                		// bases.
                		tempSeqArrayStart = ArrayTools.createFilled(-min, nByte);
                	}
                	if(max > s.getLength()) {
                		// Continuing the example, 100 - 95 gives 5 padding symbols after the real
                		// bases.
                		tempSeqArrayEnd = ArrayTools.createFilled(max-seqLength, nByte);
                	}
 
                	// A missing pad is replaced with an empty array so concatenate always gets
                	// three parts in start, middle, end order.
                	tempSeqArray = ArrayTools.concatenate(new byte[][] {tempSeqArrayStart != null ? tempSeqArrayStart : new byte[0], tempSeqMiddlePart, tempSeqArrayEnd != null ? tempSeqArrayEnd : new byte[0]});
                	
                	// The padded copy takes the source's name and alphabet type.
                	fragment = FactoryManager.getInstance().getSequenceFactory().createSequence(seqName, tempSeqArray, s.getAlphabet().getType());
                }

                // Opens a block that is closed by endNoUndoBlock at the end of the loop body, so
                // every edit below falls inside it.
                fragment.startNoUndoBlock();

                int lengthForward = f.fwdSeq.length();
                int lengthReverse = f.revSeq.length();
                // Start of the reverse primer in fragment coordinates, e.g. a 500-long fragment
                // with a 20-long reverse primer gives 480.
                int revStartIndex = f.fragmentLength - lengthReverse;

                Alphabet alphabet = fragment.getAlphabet();
                if (f.fwdMisPrimes > 0)  //only add if there is a mistake in the fw primer
                {
                    // The primer's own bases overwrite the first lengthForward positions, so the
                    // fragment carries the primer instead of the template there.
                    byte[] fwdPrimerByByte = AlphabetTools.convertToBytes(f.fwdSeq, alphabet);
                    //replace symbols: (byte[] subsequence, int ofRegionStart, int ofRegionEnd)
                    fragment.replaceSymbols(fwdPrimerByByte, 0, lengthForward);
                }
                if (f.revMisPrimes > 0)  //only add if there is a mistake in the rev primer
                {
                    byte[] revPrimerByByte = AlphabetTools.convertToBytes(f.revSeq, alphabet);
                    // Reverse-complemented so it matches the plus strand before it is written over
                    // the end of the fragment, from revStartIndex to fragmentLength.
                    AlphabetTools.reverseComplement(revPrimerByByte, alphabet);

                    fragment.replaceSymbols(revPrimerByByte, revStartIndex, f.fragmentLength);
                }

                // Three parts, e.g. 0–20 and 20–480 on the plus strand and 480–500 on the minus
                // strand for a 20-long forward primer, a 20-long reverse primer and a 500-long
                // fragment.
                Interval interval1 = new SimpleInterval(0, lengthForward, Region.STRAND_PLUS);
                Interval interval2 = new SimpleInterval(lengthForward, revStartIndex, Region.STRAND_PLUS);
                Interval interval3 = new SimpleInterval(revStartIndex, f.fragmentLength, Region.STRAND_MINUS);
                List<Interval> listI = new ArrayList<Interval>();
                listI.add(interval1);
                listI.add(interval2);
                listI.add(interval3);
                Region r = new Region(listI, true);
                // Also used below as the new sequence's name, set after the history is added.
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
                fragment.addFeature(feature);

                // Cleared so the new sequence's history starts with this entry, which refers to
                // the source sequence, the primers and the fragment table.
                fragment.getHistory().clear();
                // getName here resolves to this action's own getName, so the entry is titled with
                // the action name.
                HistoryEntry h = new HistoryEntry(getName(), manager);
                h.addParameterEntry("Forward primer name", f.fwdName);
                h.addParameterEntry("Forward primer", f.fwdSeq);
                h.addParameterEntry("Forward primer misprimes", "" + f.fwdMisPrimes);
                h.addParameterEntry("Reverse primer name", f.revName);
                h.addParameterEntry("Reverse primer", f.revSeq);
                h.addParameterEntry("Reverse primer misprimes", "" + f.revMisPrimes);
                h.addParameterEntry("Fragment length", "" + f.fragmentLength);
                h.addReferredObject(s);

                String fwdPrimerId = f.fwdPrimerId;
                String revPrimerId = f.revPrimerId;
                h.addReferredObject(fwdPrimerId, "Primer");
                // When both primers share one id, it is referred to only once.
                if (!fwdPrimerId.equals(revPrimerId))
                {
                    h.addReferredObject(revPrimerId, "Primer");
                }
                h.addReferredObject(table);

                // The first fragment opens in a bottom split of the current editor area; later
                // fragments open through the workspace's edit call.
                if (i == 0)
                {
                    final Editor editor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[]{fragment});
                    if (editor instanceof SequenceTypeEditor)
                    {
                        // Turning on the PCR fragment display is queued on the Swing event thread
                        // to run after the current event, instead of during editor creation.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((SequenceTypeCanvasRendererContext) (SequenceTypeEditor) editor).getEditorModel().getFeatureShowModel().setShouldShow(FeatureTypes.PCR_FRAGMENT, true);
                            }
                        });
                    }
                }
                else
                {
                    final Editor editor = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{fragment});
                    if (editor instanceof SequenceTypeEditor)
                    {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ((SequenceTypeCanvasRendererContext) (SequenceTypeEditor) editor).getEditorModel().getFeatureShowModel().setShouldShow(FeatureTypes.PCR_FRAGMENT, true);
                            }
                        });
                    }
                }

                fragment.addHistory(h);

                fragment.setName(fragmentName);

                fragment.endNoUndoBlock();
            }
        }

        @Override
        public String getName()
        {
            return "Open Fragment";
        }

    }

    /**
     * Adds a PCR fragment feature to each selected fragment's own sequence, with one undo block
     * and one history entry for each group of fragments that share a sequence name.
     */
    private class AnnotateFragmentAction extends DefaultClcAction
	{
		int[] rows;
        private static final long serialVersionUID = 1L;

		public AnnotateFragmentAction(int[] selectedRows)
		{
			rows = selectedRows;
		}

		protected void execute(ActionEvent e) throws Exception
		{
    		// Both live across iterations: h is created on the first fragment of each group and
    		// filled by the rest of that group.
    		Sequence s = null;
    		HistoryEntry h = null;

			//Group the selected fragments per sequence name
			Map<String,List<Fragment>> fragmentSorter = new HashMap<String, List<Fragment>>();
			// Groups by sequenceName, so fragments from different sequences with the same name end
			// up in one group.
			for (int row : rows)
			{
				Fragment f = (Fragment) table.fragments().get(row);
				String sequenceName = f.sequenceName;
				if(fragmentSorter.containsKey(sequenceName)) {
					List<Fragment> list = fragmentSorter.get(sequenceName);
					list.add(f);
				} else {
					List<Fragment> arrayList = new ArrayList<Fragment>();
					arrayList.add(f);
					fragmentSorter.put(f.sequenceName, arrayList);
				}
			}
			
			//Now that our fragments are sorted - we read them one by one per sequence and add them to history, editor and sequence
			Set<Map.Entry<String, List<Fragment>>> entrySet = fragmentSorter.entrySet();
			// HashMap iteration order is unspecified, so groups are annotated in no set order.
			Iterator<Map.Entry<String, List<Fragment>>> iterator = entrySet.iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, List<Fragment>> next = iterator.next();
				List<Fragment> value = next.getValue();
				
				for (int i = 0; i < value.size(); i++)
				{
					Fragment f = value.get(i);
				
		            try
		            {
		                List<String> ids = f.ids;
		                String id = ids.get(0);
		                PersistenceStructure fetch = PersistenceModelManager.getInstance().fetch(id);
		                ClcObject fetchedObject = fetch.getObject();
		                if (ids.size() == 2)
		                {
		                    // this is a contained sequence
		                    if (fetchedObject instanceof SequenceList)
		                    {
		                        SequenceList list = (SequenceList) fetchedObject;
		                        String containedId = ids.get(1);
		                        s = (Sequence) list.getContainedObjectById(containedId);

		                    }
		                    else if (fetchedObject instanceof Alignment)
		                    {
		                        Alignment alignment = (Alignment) fetchedObject;
		                        String containedId = ids.get(1);
		                        s = (Sequence) alignment.getContainedObjectById(containedId);
		                    }
		                } else {
		                	s = (Sequence) fetchedObject;
		                }
		            }
		            catch (PersistenceException ex)
		            {
		                ClcMessages.showWarning(manager.getCurrentMainFrame(), "The sequence does not exist", "Warning");
		                // Unlike the open action, a failed lookup ends the whole action; groups
		                // already finished keep their features.
		                return;
		            }
		            
		            // A sequence not currently in use is opened in an editor before it is changed.
		            if (s.getUsage() == 0)
		            {
		                manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{s});
		            }
		            
					if(i==0) {
							// One undo and event block per group, opened at its first fragment and
							// closed after the inner loop.
							s.startUndoAndEventBlock("fragmentTableAddFeature");
						h = new HistoryEntry("Added annotations", manager);
					}
					
					Region r = f.region;
					
					String fragmentName = "Fragment (" + f.fwdName + " - " + f.revName + ")";
	
					// The region is circularized against the sequence length only when fwdPosition
					// is not negative and the region does not run past the sequence end.
					if (f.fwdPosition >= 0 && f.region.getLastPos().getMax() <= s.getLength())
					{
						r = RegionTools.getCircularized(r, s.getLength());
					}
	
					Feature feature = new Feature(fragmentName, r);
					feature.addAnnotation("note", "Forward primer name: " + f.fwdName);
					feature.addAnnotation("note", "Forward primer: " + f.fwdSeq);
					feature.addAnnotation("note", "Forward primer misprimes: " + f.fwdMisPrimes);
					feature.addAnnotation("note", "Reverse primer name: " + f.revName);
					feature.addAnnotation("note", "Reverse primer: " + f.revSeq);
					feature.addAnnotation("note", "Reverse primer misprimes: " + f.revMisPrimes);
					feature.addAnnotation("note", "Fragment region: " + r.toUserString());
					feature.addAnnotation("note", "Fragment length: " + f.fragmentLength);
					feature.setType(FeatureTypes.PCR_FRAGMENT);

					h.addParameterEntry("Forward primer name", f.fwdName);
					h.addParameterEntry("Forward primer", f.fwdSeq);
					h.addParameterEntry("Forward primer misprimes", "" + f.fwdMisPrimes);
					h.addParameterEntry("Reverse primer name", f.revName);
					h.addParameterEntry("Reverse primer", f.revSeq);
					h.addParameterEntry("Reverse primer misprimes", "" + f.revMisPrimes);
					h.addParameterEntry("Fragment region", r.toUserString());
					h.addParameterEntry("Fragment length", "" + f.fragmentLength);
					// An empty entry separates one fragment's parameters from the next within the
					// shared history entry.
					h.addParameterEntry("");
					// A primer id is referred to only once per history entry, even if several
					// fragments in the group use it.
					if (!h.getReferredObjects().contains(f.fwdPrimerId))
					h.addReferredObject(f.fwdPrimerId, f.fwdName);
					if (!h.getReferredObjects().contains(f.revPrimerId))
					h.addReferredObject(f.revPrimerId, f.revName);
					s.addFeature(feature);
					// The selection moves to each new feature in turn, so the group's last
					// fragment stays selected.
					s.getSelection().setRegionAndActivePosition(r);
					}
	
					// Closes the group's block: it records how many annotations were added and
					// attaches the history entry before ending the block.
					if (s.isInEventBlock())
					{
						h.addParameterEntry("Annotations added", "" + value.size());
						s.addHistory(h);
						s.endUndoAndEventBlock();
				}
			}
			h.addReferredObject(table);
		}


		@Override
		public String getName()
		{
			return "Annotate Fragment";
		}

	}
    
}
