/*
 * Opens the restriction fragments selected in a fragment table model as new sequences. For each
 * selected row, execute finds the owning sequence, first in the persistence model and then through
 * the table model. It cuts out the fragment region, wrapping past the origin on circular
 * sequences, marks any overhangs as single-stranded features and records a history entry. With one
 * row selected the fragment opens in a bottom split; with several, the fragments go into a builder
 * and open together as one "Fragments" list. Editor tweaks are queued with
 * SwingUtilities.invokeLater so they run later on the Swing event thread.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.graphics.GraphicsEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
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
     * Table model holding the fragments
     */
    private RestrictionFragmentTableModel table;


    public OpenFragmentAsNewSequenceAction(RestrictionFragmentTableModel model){
         super();
        table = model;
   }

    /**
     * Always true, so availability never depends on the classes of the selected objects.
     */
    public boolean appliesTo(Class[] objects){
        return true;
    }


    protected void execute(ActionEvent actionEvent) throws Exception {
        // Use to build a SequenceList if multiple sequences.
        SequenceListBuilder saBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();

        // To count the number of Selected fragments. If count != 1 then it is a bulk "open"
        int count = table.getSelectedRows().length;

        // Index into the selected rows
        int ii = 0;

        for (int i : table.getSelectedRows()){

            // The pair holds the SeqAndFrags entry and the fragment's index within its fragments
            // list.
            ClcPair p = table.getSaFFromList(table.getSelectedRows()[ii]);
            SeqAndFrags saf = (SeqAndFrags) p.first;
            int row = (Integer) p.second;

            final RestrictionFragment frag = saf.fragments.get(row);

            Sequence seq = null;
            // The inner rethrow lands in the outer catch, so any PersistenceException simply
            // leaves seq null for the fallback below.
            try {
                PersistenceStructure ps = PersistenceModelManager.getInstance().fetch(saf.sequenceId);
                if (ps!=null && Sequence.class.isAssignableFrom(ps.getType())){
                    try {
                        seq = (Sequence)ps.getObject();
                    } catch (PersistenceException e) {
                        throw e;
                    }
                }
            } catch (PersistenceException e) {
                // Sequence not found.
            }
            if (seq==null){
                // Not found in the persistence model; ask the table model
                seq = table.resolveSequence(saf.sequenceId);
            }

            if (seq==null){
                ClcMessages.showError(getManager().getCurrentMainFrame(), "Sequence not found", "The appropriate sequence could not be found. Thus, the fragment can not be opened.");
                // Returning here ends the whole action; fragments already added to the builder are
                // never opened as a list.
                return;
            }

            Sequence s = null;

            try {
                // Fragment coordinates start at 1, so the start is lowered by one for Region;
                // fragment 5..10 becomes Region(4, 10).
                if (seq.isLinear() || frag.getRegionEnd()<=seq.getLength()){
                    s = seq.getSubsequence(new Region(frag.getRegionStart()-1, frag.getRegionEnd()));
                }else{
                    // A circular fragment that runs past the end is split into two regions and
                    // joined: with length 100, fragment 90..110 becomes Region(89, 100) plus
                    // Region(0, 10).
                    s = seq.getSubsequence(RegionTools.getCircularized(new Region(frag.getRegionStart()-1, seq.getLength()).getUnion(new Region(0, frag.getRegionEnd()-seq.getLength())), seq.getLength()));
                }
            } catch (PersistenceException e) {
                throw e;
            }

            // Indexes 0 and 3 are used for the fragment's start (plus and minus strand), and 1 and
            // 2 for its end.
            String[] overhangs = frag.getOverhangs();

            // The feature, name and history edits go into one no-undo block that closes once the
            // history entry is added.
            s.startNoUndoBlock();

            // At most one single-stranded feature goes on each end, and a plus-strand overhang
            // takes precedence; overhang "AATT" gives region 0..4.
            if (!overhangs[0].equals("")){
                Feature f1 = new Feature("SS", null);
                f1.addAnnotation("note", "Type: Single stranded");
                f1.addAnnotation("note", "Strand: Plus");
                f1.setRegion(new Region(0, overhangs[0].length()));
                f1.setType(FeatureTypes.SINGLE_STRANDED);
                s.addFeature(f1);
            }else if (!overhangs[3].equals("")){
                Feature f1 = new Feature("SS", null);
                f1.addAnnotation("note", "Type: Single stranded");
                f1.addAnnotation("note", "Strand: Minus");
                f1.setRegion(new Region(0, overhangs[3].length(), Region.STRAND_MINUS));
                f1.setType(FeatureTypes.SINGLE_STRANDED);
                s.addFeature(f1);
            }

            if (!overhangs[1].equals("")){
                Feature f1 = new Feature("SS", null);
                f1.addAnnotation("note", "Type: Single stranded");
                f1.addAnnotation("note", "Strand: Plus");
                // Covers the last overhang-length positions: length 50 with a four-letter overhang
                // gives 46..50.
                f1.setRegion(new Region(s.getLength()-overhangs[1].length(), s.getLength()));
                f1.setType(FeatureTypes.SINGLE_STRANDED);
                s.addFeature(f1);
            }else if (!overhangs[2].equals("")){
                Feature f1 = new Feature("SS", null);
                f1.addAnnotation("note", "Type: Single stranded");
                f1.addAnnotation("note", "Strand: Minus");
                f1.setRegion(new Region(s.getLength()-overhangs[2].length(), s.getLength(), Region.STRAND_MINUS));
                f1.setType(FeatureTypes.SINGLE_STRANDED);
                s.addFeature(f1);
            }

            s.setName("Fragment of " + s.getName());
            // Drops the history copied with the subsequence and keeps one entry that refers to the
            // source sequence and the fragment's region.
            s.getHistory().clear();
            HistoryEntry h = new HistoryEntry("Fragment selection from " + seq.getName(), getManager());
            h.addParameterEntry("Selected fragment region", getProperRegionString(frag, saf));
            h.addReferredObject(seq);
            s.addHistory(h);

            s.endNoUndoBlock();

            final EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();

            // Add to the builder; the list is only opened if count > 1
            saBuilder.addSequence(s);
            if (ea!=null){
                // If count > 1 after loop the list will be opened otherwise the seq
                Editor editor = null;
                // Only a single fragment gets its own split here; with several, the editor already
                // current receives the tick adjustment.
                if(count==1){
                    editor = ea.doBottomSplit(new ClcObject[] {s});
                }else{
                    editor = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().getCurrentEditor();
                }

                final Editor fring = editor;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if(fring instanceof SequenceTypeEditor){

                            // The view state is copied when the current editor's class is
                            // GraphicsEditor or one of its supertypes.
                            if (getManager().getEditorManager().getCurrentEditor().getClass().isAssignableFrom(GraphicsEditor.class)){
                                 ((SequenceTypeEditor)fring).setState(((GraphicsEditor)getManager().getEditorManager().getCurrentEditor()).getState());
                            }
                            // Lowers the tick start by the fragment's 0-based offset: tick start 1
                            // with a fragment starting at 101 gives -99.
                            int currentTick = ((SequenceTypeEditor)fring).getLayoutModel().getTickStart()-(frag.getRegionStart()-1);

                            ((SequenceTypeEditor)fring).getLayoutModel().setTickStart(currentTick);
                            ((SequenceTypeEditor)fring).getFeatureShowModel().setShouldShow(FeatureTypes.SINGLE_STRANDED, true);
                        }
                    }
                });
            }
            // Keeps ii in step with the loop, so each pass reads the next selected row.
            ii++;
        }
        // With zero or one selected rows no list is built; the builder is only finished here.
        if (count>1){
            // Opening the List
            SequenceList sl = saBuilder.finish();
            sl.startNoUndoBlock();
            sl.setName("Fragments");
            sl.addHistory(new HistoryEntry("Fragments", getManager()));
            final Editor fring = manager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea().doBottomSplit(new ClcObject[] {sl});

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(fring instanceof SequenceTypeEditor){
                        ((SequenceTypeEditor) fring).getFeatureShowModel().setShouldShow(FeatureTypes.SINGLE_STRANDED, true);
                    }
                }
            });
        }


    }

    /**
     *
     * Reports the fragment position in coordinates relative to the sequence length,
     * wrapping positions that lie past the origin
     *
     * @param frag The Fragment
     * @param saf The Sequence and Corresponding RestrictionFragments
     * @return The proper String describing the position of the Fragment rel to sequence length
     */
    private String getProperRegionString(RestrictionFragment frag, SeqAndFrags saf){

        int start = frag.getRegionStart();
        int end = frag.getRegionEnd();

        // The non-short-circuit | evaluates both tests. This branch handles wrapped fragments,
        // with the end reduced by the length at most twice. For length 100, start 90 and end 110,
        // the result is "join(90, 10)".
        if (start > end | end > saf.sequenceLength){
            if (frag.getRegionEnd()>saf.sequenceLength){
                 end = frag.getRegionEnd()-saf.sequenceLength;
                if (end > saf.sequenceLength){
                    end = end-saf.sequenceLength;
                }
            }
            // If the start is also past the length, both ends wrap and a plain range results:
            // start 120 and end 130 with length 100 give "20..30".
            if (frag.getRegionStart()>saf.sequenceLength){
                 start = frag.getRegionStart()-saf.sequenceLength;
                return start + ".." + end;
            }else{
                return "join("+start + ", "+ end +")";
            }
        }else if (frag.getRegionStart()>saf.sequenceLength||frag.getRegionEnd()>saf.sequenceLength){
            if (frag.getRegionStart()>saf.sequenceLength){
                 start = frag.getRegionStart()-saf.sequenceLength;
            }
            if (frag.getRegionEnd()>saf.sequenceLength){
                 end = frag.getRegionEnd()-saf.sequenceLength;
            }

        }

        // Fragments lying inside the sequence give "start..end" unchanged, e.g. "5..10".
        return start + ".." + end;
    }

    public String getName() {
        return "Open Selected Fragment Sequence(s)";
    }


    public int getPreferredMenuLocation() {
        return 0;
    }


    /**
     * Together with isInToolBar, this offers the action both in the menu and on the toolbar.
     */
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return true;
    }


    public double getVersion() {
        return 1.0;
    }


    public String getClassKey() {
        return "OpenFragmentAsNewSequenceAction";
    }


    public ClcIcon createIcon() {
        return new DefaultClcIcon("editoractions/open_selection_in_new_view");
    }
}
