/*
 * Opens the restriction fragments selected in a fragment table as new sequences. For each selected
 * row, execute finds the fragment and its source sequence and cuts out the fragment region,
 * wrapping across the origin of a circular sequence. It then marks single-stranded overhang ends
 * as features, replaces the history with one entry and adds the result to a sequence list builder.
 * With one row the fragment opens in a new bottom split; with several, the finished list opens
 * instead, and editor tweaks are deferred to the Swing event queue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class OpenFragmentAsNewSequenceAction extends ClcAction {
	private static final long serialVersionUID = -7256673127610529432L;

	/**
	 * Source of the selected rows and of the SeqAndFrags entries they map to. It is also used to
	 * resolve a sequence when persistence returns none.
	 */
	private RestrictionFragmentTableModel table;

	public OpenFragmentAsNewSequenceAction(RestrictionFragmentTableModel table) {
		this.table = table;
	}

	/**
	 * Offered for any selection type, since the rows to open come from the table and not from the
	 * passed types.
	 */
	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	protected void execute(ActionEvent ae) throws Exception {
		
		SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
	
		SequenceListBuilder sequenceListBuilder = sequenceListFactory.createBuilder();
		
		int numberOfSelectedRows = table.getSelectedRows().length;
		
		for (int k = 0; k < numberOfSelectedRows; k++) {
						
			// Each row maps to a pair: the SeqAndFrags entry and the index of the fragment within
			// its fragments list.
			ClcPair cp=table.getSaFFromList(table.getSelectedRows()[k]);
			SeqAndFrags currentSaF = (SeqAndFrags)cp.first;
			int indexToList=(Integer)cp.second;
			
			RestrictionFragment fragment = currentSaF.fragments.get(indexToList);
			
			Sequence seq=null;
			Sequence subseq=null;
			
			// Look up the sequence in persistence first, fall back to the table model
			try {
				// A persistence failure is ignored, as is a stored object that is not a Sequence;
				// both leave seq null for the fallback below.
				PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(currentSaF.sequenceId);
				if (ps!=null&&Sequence.class.isAssignableFrom(ps.getType()))
					seq = (Sequence)ps.getObject();
			} catch (PersistenceException e1) {
			}

			if (seq==null) seq=table.resolveSequence(currentSaF.sequenceId);
						
			if (seq==null) {
				// Returning here stops at the first unresolved sequence, so later rows are skipped
				// and no list is opened.
				ClcMessages.showError(getManager().getCurrentMainFrame(),"Sequence not found","The appropriate sequence could not be found. Thus, the fragment can not be opened.");
				return;
			}
			
			// A fragment on a circular sequence may end past the sequence length. For example,
			// length 100 and fragment 90..110 give regions 89..100 and 0..10, which are joined and
			// circularized so the subsequence wraps the origin.
			if (!seq.isLinear() && fragment.getRegionEnd()>seq.getLength()) {
				Region wholeRegion = new Region(fragment.getRegionStart()-1,seq.getLength());
				Region restRegion = new Region(0, fragment.getRegionEnd()-seq.getLength());				
				Region fullRegion = wholeRegion.getUnion(restRegion);
				Region circularizedRegion = RegionTools.getCircularized(fullRegion, seq.getLength());
				subseq = seq.getSubsequence(circularizedRegion);				
			} else {
				// The start is lowered by one while the end is kept, as in the wrapped case, so
				// fragment 10..50 becomes Region(9, 50).
				subseq = seq.getSubsequence(new Region(fragment.getRegionStart()-1, fragment.getRegionEnd()));
			}
			
			// Overhangs come in the order top-left, top-right, bottom-right, bottom-left, as
			// RestrictionFragment.getOverhangs returns them.
			String[] overhangs = fragment.getOverhangs();
						
			// The feature, name and history changes below share one no-undo block, which closes
			// after the history entry is added.
			subseq.startNoUndoBlock();
			
			// Left end: a top-strand overhang is marked over the first positions on the plus
			// strand. Only if it is empty is a bottom-strand overhang marked, on the minus strand.
			if (!overhangs[0].equals("")) {
				Feature f = new Feature("SS", new Region(0,overhangs[0].length()), FeatureTypes.SINGLE_STRANDED);
				f.addAnnotation("note", "Type: Single stranded");
				f.addAnnotation("note", "Strand: Plus");
				subseq.addFeature(f);
			} else if (!overhangs[3].equals("")) {
				Feature f = new Feature("SS", new Region(0,overhangs[3].length(),Region.STRAND_MINUS), FeatureTypes.SINGLE_STRANDED);
				f.addAnnotation("note", "Type: Single stranded");
				f.addAnnotation("note", "Strand: Minus");
				subseq.addFeature(f);
			}
			
			// Right end: the same rule applies over the last positions, so a subsequence of length
			// 40 with a 4-letter overhang gives Region(36, 40).
			if (!overhangs[1].equals("")) {
				Feature f = new Feature("SS", new Region(subseq.getLength()-overhangs[1].length(),subseq.getLength()), FeatureTypes.SINGLE_STRANDED);
				f.addAnnotation("note", "Type: Single stranded");
				f.addAnnotation("note", "Strand: Plus");
				subseq.addFeature(f);
			} else if (!overhangs[2].equals("")) {
				Feature f = new Feature("SS", new Region(subseq.getLength()-overhangs[2].length(),subseq.getLength(),Region.STRAND_MINUS), FeatureTypes.SINGLE_STRANDED);
				f.addAnnotation("note", "Type: Single stranded");
				f.addAnnotation("note", "Strand: Minus");
				subseq.addFeature(f);
			}
			

			//		 	new fragment
			subseq.setName("Fragment of "+subseq.getName());	
			//					 new history:
			subseq.getHistory().clear();
			// The copied history is cleared and replaced by one entry, which records the displayed
			// region and refers back to the source sequence.
			HistoryEntry entry = new HistoryEntry("Fragment selection from "+seq.getName(), getManager());		
			entry.addParameterEntry("Selected fragment region", getProperRegionString(fragment,currentSaF));
			entry.addReferredObject(seq);
			subseq.addHistory(entry);
			subseq.endNoUndoBlock();
			//			 open sequence:
			
			Editor editor = null;
			EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
	
			sequenceListBuilder.addSequence(subseq);
			
			if (ea != null) {
				// Only a single selection opens its own view. With several rows the current editor
				// is taken, and the fragments are shown afterwards as a list.
				if( numberOfSelectedRows == 1) {
					editor = ea.doBottomSplit(new ClcObject[] {subseq});
				} else {
					editor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getCurrentEditor();
				}
				final Editor e1 = editor;
				
				// Queued on the Swing event thread, so the editor tweaks run after the current
				// event has been handled.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (e1 instanceof SequenceTypeEditor) {
							// The view state is copied from the current editor only when its class
							// check against GraphicsEditor passes.
							if ( (((Object)getManager().getEditorManager().getCurrentEditor()).getClass()).isAssignableFrom(GraphicsEditor.class) ) {
								((SequenceTypeEditor)e1).setState(((GraphicsEditor)getManager().getEditorManager().getCurrentEditor()).getState());
							}
							
							SequenceTypeCanvasRendererContext ctx = (SequenceTypeCanvasRendererContext)((SequenceTypeEditor)e1);
							SequenceTypeEditorModel editorModel = ctx.getEditorModel();					
							int ts = editorModel.getLayoutModel().getTickStart();
							// Shifts the ruler by the fragment's offset so ticks keep source
							// coordinates; a fragment starting at 90 lowers the tick start by 89.
							ts -= (fragment.getRegionStart()-1);
							editorModel.getLayoutModel().setTickStart(ts);	
							editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.SINGLE_STRANDED, true);
						}
					}
				});
			}
			
			
		}
				
		// Several rows are shown together as one list named Fragments, with a single history
		// entry, in a bottom split of the current editor area.
		if( numberOfSelectedRows> 1) {
			final SequenceList sequenceList = sequenceListBuilder.finish();
			sequenceList.startNoUndoBlock();
			sequenceList.setName("Fragments");
			HistoryEntry entry = new HistoryEntry("Fragments",getManager());
			sequenceList.addHistory(entry);
			final Editor sequenceListEditor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[] {sequenceList});			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(sequenceListEditor instanceof SequenceTypeEditor) {
						SequenceTypeCanvasRendererContext ctx = (SequenceTypeCanvasRendererContext)sequenceListEditor;
						SequenceTypeEditorModel editorModel = ctx.getEditorModel();		
						editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.SINGLE_STRANDED, true);
					}
				}
			});
		}
	}

	/**
	 * Helper method for displaying the full region properly, when the fragment
	 * spans the origin.
	 * 
	 * @param fragment the selected fragment
	 * @param currentSaF the sequence and fragment of the current selection
	 * @return a saner string to display
	 */
	private String getProperRegionString(RestrictionFragment fragment, SeqAndFrags currentSaF) {
		// Formats the region for the history entry, bringing positions past the sequence length
		// back into range. For example, with length 100, fragment 90..110 gives join(90, 10) and
		// fragment 105..110 gives 5..10.
		int startreg=fragment.getRegionStart();
		int endreg=fragment.getRegionEnd();
		boolean startgtend=startreg>endreg;
		
		if (startgtend | endreg>currentSaF.sequenceLength) {
			if (fragment.getRegionEnd()>currentSaF.sequenceLength) {
				endreg=fragment.getRegionEnd()-currentSaF.sequenceLength;				
				// An end more than one length past the sequence is reduced once more.
				if (endreg>currentSaF.sequenceLength) endreg-=currentSaF.sequenceLength;
			}
			if (fragment.getRegionStart()>currentSaF.sequenceLength) {
				startreg=fragment.getRegionStart()-currentSaF.sequenceLength;				
				return startreg+".."+endreg;
			}
			return "join("+startreg+", "+endreg+")";
		} else {
			if (fragment.getRegionStart()>currentSaF.sequenceLength || 
				fragment.getRegionEnd()>currentSaF.sequenceLength) {
				if (fragment.getRegionStart()>currentSaF.sequenceLength) {
					startreg=fragment.getRegionStart()-currentSaF.sequenceLength;				
				}
				if (fragment.getRegionEnd()>currentSaF.sequenceLength) {
					endreg=fragment.getRegionEnd()-currentSaF.sequenceLength;				
				}
			}
			// A region inside the sequence prints as start..end, for example 10..50.
			return startreg+".."+endreg;
		}
	}	
	
	

	@Override
	public String getName() {
		return "Open Selected Fragment Sequence(s)";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 0;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	public boolean isInToolBar() {
		return true;
	}

	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return "OpenFragmentAsNewSequenceAction";
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/open_selection_in_new_view");
	}
	
	
}
