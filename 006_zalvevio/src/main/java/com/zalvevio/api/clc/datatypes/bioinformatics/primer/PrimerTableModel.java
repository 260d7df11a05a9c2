/*
 * Adapts a PrimerTupleList to a table model: each row is one tuple from list.tuples, and each
 * column is a property fetched by index from the list, whose getValue reads the cell from the
 * row's tuple. Right-clicking a row builds a popup group of actions that do one of three things:
 * export the tuple's primers as new DNA sequences, extract the fragment of the template between
 * forward and reverse primer, or mark the primers as features on their template sequence or
 * alignment. Both export paths use the two createPrimerSequence helpers, which build the sequence
 * and attach primer features and a history entry inside a no-undo block. getDefaultColumns works
 * out once, by list type and property name, which columns start visible, and caches the result.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSequenceIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.RowHeightMode;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Table model to represent a list of colloquially speaking the oligos (primers) generated.
 * 
 */
public class PrimerTableModel extends RepaintableTableModel{

  
	private static final long serialVersionUID = -7358855085474452431L;
	/**
	 * The model keeps a reference to the list, not a copy, and reads its size and properties on
	 * every call.
	 */
	private final PrimerTupleList list;

    /**
     * Create a PrimerTableModel.
     * 
     * @param list
     *            the list
     */
    public PrimerTableModel(PrimerTupleList list) {
        this.list = list;
    }

    /**
     * Lazily filled cache of default column visibility: built on the first getDefaultColumns call
     * and returned unchanged on later calls.
     */
    private boolean[] defaultColumns = null; 

    public int getRowCount() {
        return list.tuples.size();
    }

    public int getColumnCount() {
        return list.totalNumProperties;
    }

    public Object getValueAt(int row, int col) {
        // Cells are computed on demand: the column index picks a property of the list, and that
        // property extracts its value from the row's tuple.
        return list.getProperty(col).getValue(list.tuples.get(row));
    }

    public String getColumnName(int col) {
        return list.getProperty(col).getName();
    }

    public Class<?> getColumnClass(int c) {
        // The class is inferred from row 0's value, so at least one row must exist; a null value
        // in that row falls back to Object.
        Object valueAt = getValueAt(0, c);
        if (valueAt == null) {
            return Object.class;
        }
        return valueAt.getClass();
    }

    public String getDescription(int row, int col) {
        return list.getProperty(col).getToolTipText();
    }

    public String getHeaderText() {
        // Joins the list type, the word primers and the quoted list name, e.g. type T and name N
        // give: T primers for "N".
        return list.type + " primers for \"" + list.getName() + "\"";
    }



    
    public RowHeightMode getRowHeightMode() {
        // Collects every column whose first-row class is not String, Integer or Double; only those
        // indices are handed to RowHeightMode.createVariable.
        List<Integer> modelCols = new ArrayList<Integer>();
        for (int i = 0; i < getColumnCount(); i++) {
            Class<?> c = getColumnClass(i);
            // Example: with columns of class String, Integer, Boolean and Double, only index 2 is
            // collected, so createVariable receives {2}.
            if (String.class.isAssignableFrom(c)) {
                continue;
            }
            if (Integer.class.isAssignableFrom(c)) {
                continue;
            }
            if (Double.class.isAssignableFrom(c)) {
                continue;
            }
            modelCols.add(i);
        }
        // Copies the boxed indices into the primitive array that createVariable takes, keeping
        // ascending column order.
        int[] modelColsArray = new int[modelCols.size()];
        int i = 0;
        for (Integer integer : modelCols) {
            modelColsArray[i++] = integer;
        }
        return RowHeightMode.createVariable(modelColsArray);
    }

    private WorkbenchManager getManager(){
    	return WorkbenchManager.getSharedInstance();
    }


    /**
     * Only the first selected row is used, whatever row or col was clicked; the returned group
     * wraps one nested group holding five actions.
     */
    public ActionGroup getCellActionGroup(int row, int col, 
                                          int[] selectedRows, JTable table, MouseEvent event) {
    	// An empty selection or a first index of -1 means no row is selected, so no menu is
    	// offered.
    	if(selectedRows.length == 0){
			return null;
		}
    	int selection = selectedRows[0];
    	if(selection == -1){
    		return null;
    	}
    	PrimerTuple pt = (PrimerTuple) list.tuples.get(selection);
    	// The tuple's first primer stands for the whole tuple: its start position decides whether
    	// a menu is offered and its class decides whether the fragment actions apply.
    	Primer primer = (Primer) pt.get(0);
    	if(primer.getStartPosition()<0){ // not a proper primer
    		return null;
    	}
    	boolean isAlignmentPrimers = false;
    	if(primer instanceof AlignmentPrimer){
    		isAlignmentPrimers =  true;
    	}
    	// The outer group is what the caller receives; the actions go into the nested group extra,
    	// which is added to it last.
    	ActionGroup tmp = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
    	ActionGroup extra = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);
    	ClcAction a = new ExportAndSaveAction(pt.getPrimers());
    	// Each action is initialised with the shared workbench manager before it is added, because
    	// execute uses manager for frames, workspaces and history.
    	a.init(getManager());
    	extra.addAction(a);
    	a = new ExportAndOpenAction(pt.getPrimers());
    	a.init(getManager());
    	extra.addAction(a);
    	a = new ExportAndOpenFragmentAction(pt);
    	// The fragment actions already disable themselves when the tuple has no pairs; for
    	// alignment primers they are also disabled here and given a tooltip, since fragment
    	// extraction reads primerF.getTemplate().
    	if(isAlignmentPrimers){
    		a.setEnabled(false);
    		a.putValue(Action.SHORT_DESCRIPTION, "Not available for alignment primers");
    	}
    	a.init(getManager());
    	extra.addAction(a);
    	a = new ExportAndSaveFragmentAction(pt);
    	if(isAlignmentPrimers){
    		a.setEnabled(false);
    		a.putValue(Action.SHORT_DESCRIPTION, "Not available for alignment primers");
    	}
    	a.init(getManager());
    	extra.addAction(a);
    	a = new MarkTupleAction(pt);
    	a.init(getManager());
    	extra.addAction(a);
    	tmp.addActionGroup(extra);
    	return tmp;
    }


    /**
     * Shows the start position one-based and the end position as stored, e.g. start 9 and end 30
     * give "(10, 30)". Alignment primers use the alignment's name after the word Primer; other
     * primers use their own name, prefixed by the template name when a template exists.
     */
    private  String getPrimerSaveName(Primer primer){
    	String primerName;
    	NucleotideSequence ns = null;
    	if(primer instanceof AlignmentPrimer){
    		primerName = ((AlignmentPrimer)primer).getTemplateAlignment().getName();
    	}else{
    		ns = primer.getTemplate();
    		primerName = primer.getName();
    	}
    	if(ns == null){
    		return "Primer " + primerName + " (" + (primer.getStartPosition() + 1)
                    + ", " + primer.getEndPostition() + ")";	
    	}
    	return ns.getName() + " " + primerName + " (" + (primer.getStartPosition() + 1)
                + ", " + primer.getEndPostition() + ")";
    }

 
    /**
     * Popup action that turns each primer of the row into its own DNA sequence and passes all of
     * them to one save call.
     */
    private class ExportAndSaveAction extends DefaultClcAction {
        private static final long serialVersionUID = 5515528094209416542L;
       	private List<Primer> primers = null;
       	private String name = null;
    
       	
		/**
		 * The label lists every primer name, comma-separated and fixed at construction, e.g.
		 * primers A and B give "Save Primer(s)  A, B".
		 */
		public ExportAndSaveAction(List<Primer> primers){
       		this.primers = primers;
       		StringBuffer sb = new StringBuffer();
       		sb.append("Save Primer(s)  ");
       		Iterator<Primer> iter = primers.iterator();
       		while(iter.hasNext()) {
       			Primer primer = iter.next();
       			sb.append(primer.getName());
       			if(iter.hasNext()){
       				sb.append(", ");
       			}
       		}// while
       		name = sb.toString();
       	}

        @Override
        public void init(WorkbenchManager manager) {
        	super.init(manager);
        }
        
        public double getVersion() {
            return 1.0;
        }
        
        /**
         * Each action in this group returns a distinct class key.
         */
        public String getClassKey() {
            return "exportAndSaveAction";
        }
        
        public String getName() {
           return name;
        }
    
        public int getPreferredMenuLocation() {
        	// Ordering hint within the popup; the other actions here use 70, 90 and 100.
        	return 80;
        }
    
        protected void execute(ActionEvent e) {
        	// Sequences are created fresh on every run, so repeated saves yield separate objects,
        	// each with its own history entry.
        	List<Sequence> seqs = new ArrayList<Sequence>();
        	Iterator<Primer> iter = primers.iterator();
        	while(iter.hasNext()) {
        		Primer primer = iter.next();
        		NucleotideSequence seq = createPrimerSequence(primer);
        		seqs.add(seq);
        	}// while
           	// All created sequences are passed together in a single doSave call.
           	SaveAsPanel.doSave(manager.getCurrentMainFrame(), seqs.toArray(new ClcObject[0]),
                    manager, null);
        }
    }
    
    /**
     * Popup action that creates one DNA sequence per primer and opens each one in the current
     * workspace.
     */
    private class ExportAndOpenAction extends DefaultClcAction {
        private static final long serialVersionUID = 4873321197865188614L;
       	private List<Primer> primers = null;
       	private String name = null;
    
       	
		public ExportAndOpenAction(List<Primer> primers){
       		this.primers = primers;
       		StringBuffer sb = new StringBuffer();
       		sb.append("Open Primer(s)  ");
       		Iterator<Primer> iter = primers.iterator();
       		while(iter.hasNext()) {
       			Primer primer = iter.next();
       			sb.append(primer.getName());
       			if(iter.hasNext()){
       				sb.append(", ");
       			}
       		}// while
       		name = sb.toString();
       	}

        @Override
        public void init(WorkbenchManager manager) {
        	super.init(manager);
        }
        
        public double getVersion() {
            return 1.0;
        }
        
        public String getClassKey() {
            return "ExportAndOpenAction";
        }
        
        public String getName() {
           return name;
        }
    
        public int getPreferredMenuLocation() {
        	return 70;
        }
    
        protected void execute(ActionEvent event) {
        	Iterator<Primer> iter = primers.iterator();
        	while(iter.hasNext()) {
        		final Primer primer = iter.next();
        		NucleotideSequence seq = createPrimerSequence(primer);

        		// Each primer gets its own edit call, so a tuple of two primers leads to two edit
        		// requests.
        		final Editor e = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{seq});
        		if (e instanceof SequenceTypeEditor) {
        	      // The display settings are changed later via invokeLater, so they run on the
        	      // Swing event thread after the current event finishes.
        	      SwingUtilities.invokeLater(new Runnable() {
        	        public void run() {
        	          // The cast assumes the SequenceTypeEditor also implements
        	          // SequenceTypeCanvasRendererContext, which is how the editor model is
        	          // reached.
        	          SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) (SequenceTypeEditor) e).getEditorModel();
        	          editorModel.getFeatureLayoutModel().setShowFeatures(true);
        	          // Turning on features and the PRIMER type makes the whole-length Primer
        	          // feature added by createPrimerSequence visible.
        	          editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.PRIMER, true);
        	        }
        	    });
        	  }
        	}// while
       }
    }    

    
    /**
     * Action that extracts the region between the tuple's forward and reverse primers from the
     * template and saves it.
     */
    private class ExportAndSaveFragmentAction extends DefaultClcAction {
        private static final long serialVersionUID = 579869347904362552L;
    	private PrimerTuple tuple = null;


        public ExportAndSaveFragmentAction(PrimerTuple tuple){
        	this.tuple = tuple;
            // Enabled only when getNumPairs() is above zero, since a fragment needs both a forward
            // and a reverse primer.
            setEnabled(tuple.getNumPairs() > 0);
        }

        @Override
        public void init(WorkbenchManager manager) {
        	super.init(manager);
        }
        
        public double getVersion() {
            return 1.0;
        }
        
        public String getClassKey() {
            return "ExportAndSaveFragmentAction";
        }
        
        public String getName() {
            return "Save Fragment";
        }
    
        public int getPreferredMenuLocation() {
        	return 100;
        }
    
        protected void execute(ActionEvent e) {
        	// Only the first primer's template is checked; if it is null, the user is told the
        	// source sequence is gone and nothing is saved.
        	if (tuple.get(0).getTemplate() == null) {
        		ClcMessages.showInformation(manager.getCurrentMainFrame(),
        				"The sequence from which these primers were derived has been deleted. Fragment can not be extracted!",
        				"Missing sequence");
        		return;
        	}
        	NucleotideSequence seq = createPrimerSequence(tuple, manager);
        	// A null result means the list type is not STANDARD, TAQMAN or NESTED, for which
        	// createPrimerSequence builds no fragment.
        	if(seq == null){
        		ClcMessages.showInformation(manager.getCurrentMainFrame(), "Could not create fragment", "Error");
        		return;
        	}
           	SaveAsPanel.doSave(manager.getCurrentMainFrame(), seq,
                    manager, null);
        }
    }
    
    /**
     * Same steps as the save variant, but opens the fragment in the current workspace and also
     * turns on PROBE features, so a TaqMan probe annotation is shown.
     */
    private class ExportAndOpenFragmentAction extends DefaultClcAction {
        private static final long serialVersionUID = -4795221702759176408L;
    	private PrimerTuple tuple = null;


        public ExportAndOpenFragmentAction(PrimerTuple tuple){
        	this.tuple = tuple;
            setEnabled(tuple.getNumPairs() > 0);
        }

        @Override
        public void init(WorkbenchManager manager) {
        	super.init(manager);
        }
        
        public double getVersion() {
            return 1.0;
        }
        
        public String getClassKey() {
            return "ExportAndOpenFragmentAction";
        }
        
        public String getName() {
            return "Open Fragment";
        }
    
        public int getPreferredMenuLocation() {
        	return 90;
        }
    
        protected void execute(ActionEvent event) {
        	if (tuple.get(0).getTemplate() == null) {
        		ClcMessages.showInformation(manager.getCurrentMainFrame(),
        				"The sequence from which these primers were derived has been deleted. Fragment can not be extracted!",
        				"Missing sequence");
        		return;
        	}
        	NucleotideSequence seq = createPrimerSequence(tuple, manager);
        	if(seq == null){
        		ClcMessages.showInformation(manager.getCurrentMainFrame(), "Could not create fragment", "Error");
        		return;
        	}
        	final Editor e = manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{seq});
    		if (e instanceof SequenceTypeEditor) {
   	          SwingUtilities.invokeLater(new Runnable() {
   	            public void run() {
   	              SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) (SequenceTypeEditor) e).getEditorModel();
   	              editorModel.getFeatureLayoutModel().setShowFeatures(true);
   	              editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.PRIMER, true);
   	              editorModel.getFeatureShowModel().setShouldShow(FeatureTypes.PROBE, true);
   	            }
   	          });
    		}
       }
    }

    /**
     * Builds the fragment between the tuple's forward and reverse primers, using TYPE_PRIMER
     * primers for STANDARD and TAQMAN lists and TYPE_INNER ones for NESTED lists, and returns null
     * for any other type. Both a forward and a reverse primer of the matching type must be
     * present. If several primers match one role, the last one in the tuple wins.
     */
    private NucleotideSequence createPrimerSequence(PrimerTuple tuple, ApplicationContext ctx){
    	Primer primerF = null;
    	Primer primerR = null;
    	Primer taqman = null;
    	if(list.getPrimerTupleType().equals(PrimerTupleList.STANDARD) || list.getPrimerTupleType().equals(PrimerTupleList.TAQMAN)){
    		Iterator<Primer> iter = tuple.getPrimers().iterator();
    		while(iter.hasNext()) {
    			Primer primer = iter.next();
    			if(primer.getType().equals(Primer.TYPE_PRIMER)){
    				if(primer.isForward()){
    					primerF = primer;
    				}else{
    					primerR = primer;
    				}
    			}else if(primer.getType().equals(Primer.TYPE_TAQMAN)){
    				taqman = primer;
    			}
    		}// while
    	}else if(list.getPrimerTupleType().equals(PrimerTupleList.NESTED)){
    		Iterator<Primer> iter = tuple.getPrimers().iterator();
    		while(iter.hasNext()) {
    			Primer primer = iter.next();
    			if(primer.getType().equals(Primer.TYPE_INNER)){
    				if(primer.isForward()){
    					primerF = primer;
    				}else{
    					primerR = primer;
    				}
    			}
    		}// while
    	}else{
    		return null;
    	}
    	Region primerAmpliconRegion;
    	// A forward start before the reverse end gives a plain region; otherwise the fragment
    	// wraps the origin. Example: length 1000, forward start 950 and reverse end 40 give
    	// Region(950, 1040), which getCircularized maps onto the 1000-base sequence.
    	if (primerF.getStartPosition() < primerR.getEndPostition()) {
    		primerAmpliconRegion = new Region(primerF.getStartPosition(), primerR
    				.getEndPostition());
    	} else {
    		int sequenceLength = primerF.getTemplate().getLength();
    		primerAmpliconRegion = RegionTools
    		.getCircularized(new Region(primerF.getStartPosition(),
    				sequenceLength + primerR.getEndPostition()),
    				sequenceLength);
    	}
    	// The cast assumes the template yields a nucleotide subsequence; position 0 of the
    	// fragment corresponds to the forward primer's start.
    	NucleotideSequence seq = (NucleotideSequence) primerF.getTemplate().getSubsequence(primerAmpliconRegion);
    	// All feature and history changes happen inside this no-undo block, and every path after
    	// this point reaches endNoUndoBlock before returning.
    	seq.startNoUndoBlock();
    	// The forward primer sits at the start of the fragment, so its feature spans 0 to its own
    	// length, e.g. start 100 and end 120 give Region(0, 20).
    	Feature feature = new Feature("Primer", new Region(0, primerF.getEndPostition()-primerF.getStartPosition()));
    	feature.setType(FeatureTypes.PRIMER);
    	feature.addAnnotation("note", "GC: " + list.df.format(primerF.getGcContent()));
    	feature.addAnnotation("note", "Melting temperature: " + list.df.format(primerF.getMeltTemp()));
        feature.addAnnotation("note", "Self annealing: " + primerF.getSelfAnneal());
        feature.addAnnotation("note", "Self end annealing: " + primerF.getSelfEndAnneal());
    	seq.addFeature(feature);
    	// The reverse primer is placed on the minus strand at the fragment's end: a fragment of
    	// length 300 and a reverse primer from 380 to 400 give Region(280, 300).
    	feature = new Feature("Primer", new Region(
    			seq.getLength()-(primerR.getEndPostition()-primerR.getStartPosition()), seq.getLength(), Region.STRAND_MINUS));
    	feature.setType(FeatureTypes.PRIMER);
    	feature.addAnnotation("note", "GC: " + list.df.format(primerR.getGcContent()));
    	feature.addAnnotation("note", "Melting temperature: " + list.df.format(primerR.getMeltTemp()));
        feature.addAnnotation("note", "Self annealing: " + primerR.getSelfAnneal());
        feature.addAnnotation("note", "Self end annealing: " + primerR.getSelfEndAnneal());
    	seq.addFeature(feature);
    	if(list.getPrimerTupleType().equals(PrimerTupleList.TAQMAN)){
    		// The probe is shifted into fragment coordinates by subtracting the forward start,
    		// e.g. a probe from 150 to 175 with forward start 100 gives (50, 75); its strand
    		// follows isForward, and a TAQMAN tuple must contain a probe.
    		int startPos = taqman.getStartPosition()-primerF.getStartPosition();
        	feature = new Feature("Probe", new Region(
        			startPos, startPos + (taqman.getEndPostition()-taqman.getStartPosition()), taqman.isForward() ? Region.STRAND_PLUS : Region.STRAND_MINUS));
        	feature.setType(FeatureTypes.PROBE);
        	feature.addAnnotation("note", "GC: " + list.df.format(taqman.getGcContent()));
        	feature.addAnnotation("note", "Melting temperature: " + list.df.format(taqman.getMeltTemp()));
            feature.addAnnotation("note", "Self annealing: " + taqman.getSelfAnneal());
            feature.addAnnotation("note", "Self end annealing: " + taqman.getSelfEndAnneal());
        	seq.addFeature(feature);
    	}
    	// Existing history is cleared so the fragment's history begins with the export entry,
    	// which refers to the template object.
    	seq.clearHistory();
    	HistoryEntry entry = new HistoryEntry("Exported from primer analysis", ctx);
		// Records the stored forward start and reverse end, not the one-based form used in save
		// names.
		entry.addParameterEntry("Region in template sequence", ""+primerF.getStartPosition()+", "+ primerR.getEndPostition());
		Sequence template = primerF.getTemplate();
		entry.addReferredObject(template);
        seq.addHistory(entry);
        seq.endNoUndoBlock();
    	return seq;
    }


    /**
     * Builds a DNA sequence from a single primer's bases, named by getPrimerSaveName, with one
     * Primer feature covering the whole sequence.
     */
    private NucleotideSequence createPrimerSequence(Primer primer){
    	NucleotideSequence seq = (NucleotideSequence) FactoryManager.getInstance().getSequenceFactory().createSequence(getPrimerSaveName(primer), primer.getSeqString(), AlphabetTools.DNATYPE);
    	seq.startNoUndoBlock();
    	Feature feature = new Feature("Primer", new Region(0, seq.getLength()));
    	feature.setType(FeatureTypes.PRIMER);
    	// Each label is padded to 21 characters so the four note values line up.
    	feature.addAnnotation("note", "GC:                  " + list.df.format(primer.getGcContent()));
    	feature.addAnnotation("note", "Melting temperature: " + list.df.format(primer.getMeltTemp()));
        feature.addAnnotation("note", "Self annealing:      " + primer.getSelfAnneal());
        feature.addAnnotation("note", "Self end annealing:  " + primer.getSelfEndAnneal());
    	seq.addFeature(feature);
    	seq.clearHistory();
    	// Unlike the fragment path, this entry is derived from the list's construction entry with
    	// a new description, then gets a blank parameter followed by the stored start and end
    	// positions.
    	HistoryEntry entry =  list.getHistory().getConstructEntry().createEntryWithNewDescription("Exported from primer analysis");
		entry.addParameterEntry("");
		entry.addParameterEntry("Oligo start position",Integer.toString(primer.getStartPosition()));
		entry.addParameterEntry("Oligo end position",Integer.toString(primer.getEndPostition()));

        seq.addHistory(entry);
        seq.endNoUndoBlock();
    	return seq;
    }

    /**
     * Action that adds the tuple's primers as features on the template they came from: either the
     * single template sequence, or selected sequences of the template alignment.
     */
    private class MarkTupleAction extends DefaultClcAction{
  
		private static final long serialVersionUID = -1024533569087539355L;
		private PrimerTuple tuple = null;
    	
        public MarkTupleAction(PrimerTuple tuple){
        	this.tuple = tuple;
        }

        @Override
        public void init(WorkbenchManager manager) {
        	super.init(manager);
        }
                
        public double getVersion() {
            return 1.0;
        }
        
        public String getClassKey() {
            return "MarkTupleAction";
        }
        
        public String getName() {
            return "Mark Primer Annotation on Sequence";
        }
    
        public int getPreferredMenuLocation() {
        	return 90;
        
        }
    
        protected void execute(ActionEvent event) {
        	// The first primer's class decides the path for the whole tuple; a deleted alignment
        	// or sequence stops the action with a message.
        	Primer firstPrimer = tuple.get(0);
        	if(firstPrimer instanceof AlignmentPrimer){
        		Alignment alignment = ((AlignmentPrimer)firstPrimer).getTemplateAlignment();
        		if (alignment == null) {
        		  ClcMessages.showInformation(manager.getCurrentMainFrame(),
        				        "The alignment from which these primers were derived has been deleted. Annotations cannot be added!",
        				        "Missing sequence");
        		  return;
        		}
               	// These indices are used both with alignment.getSequence and with the
               	// AlignmentSequenceIndexer for each sequence.
               	int[] templateSeqs = ((AlignmentPrimer)firstPrimer).getTemplateSequences();
        		markOnAlign(alignment, templateSeqs);
        	}else{
        		NucleotideSequence sequence = firstPrimer.getTemplate();
        		if (sequence == null) {
        		  ClcMessages.showInformation(manager.getCurrentMainFrame(),
        				        "The sequence from which these primers were derived has been deleted. Annotations cannot be added!",
        				        "Missing sequence");
        		  return;
        		}  
        	  markOnSeq(sequence);
        	}
        }
        
        /**
         * Opens the alignment if no editor shows it yet, then adds features to each listed
         * sequence inside one undo-and-event block; each sequence gets its own history entry and
         * the alignment gets one summary entry.
         */
        private void markOnAlign(Alignment alignment, int[] seqs){
        	Collection<Editor> col = manager.getWorkspaceManager().getEditorsForObject(alignment);
        	if (col.isEmpty()) {
        		manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{alignment});
        	}      	
        	List<Primer> primers = tuple.getPrimers();
        	alignment.startUndoAndEventBlock("add annotation");
        	alignment.startNoChildHistoriesBlock();
        	HistoryEntry alignEntry = new HistoryEntry("Marked oligo regions on sequences", manager);
        	for(int j = 0; j < seqs.length; j++){	
        		Sequence sequence = alignment.getSequence(seqs[j]);
        		List<Feature> featuresOnSeq = new ArrayList<Feature>();
        	    HistoryEntry entry = new HistoryEntry("Marked oligo region on sequence", manager);
        		Iterator<Primer> i = primers.iterator();
        		while(i.hasNext()) {
        			Primer primer = i.next();
        			// The primer's region is in alignment coordinates; the indexer built for
        			// sequence seqs[j] converts it into that sequence's own coordinates, so each
        			// sequence can get a different region.
        			Feature feature = getFeature(primer);
                    Region region = feature.getRegion();
                    BasicIndexer indexProvider = new AlignmentSequenceIndexer(alignment, seqs[j]);
                    Region alignRegion = RegionTools.convertFromAlignmentCoordinates(region, indexProvider);
                    // A copy of the feature carrying the converted region is stored; the
                    // alignment-coordinate feature itself is not added.
                    featuresOnSeq.add(feature.getFeatureWithRegion(alignRegion));
                    entry.addParameterEntry(primer.getType()+ " oligo marked at ", alignRegion.toString());
                    alignEntry.addParameterEntry(primer.getType()+ " oligo marked on sequence " + sequence.getName() + " at ", alignRegion.toString());
                }
                // All features for one sequence are added in a single call, followed by that
                // sequence's history entry.
                sequence.addFeatures(featuresOnSeq);
                sequence.addHistory(entry);
            }
            alignment.addHistory(alignEntry);
        	alignment.endUndoAndEventBlock();
        	alignment.endNoChildHistoriesBlock();
        }
        
        /**
         * Opens the sequence if no editor shows it, then adds every primer feature in one
         * addFeatures call, which also takes the history entry and the undo label.
         */
        private void markOnSeq(Sequence sequence){
        	Collection<Editor> col = manager.getWorkspaceManager().getEditorsForObject(sequence);
        	if (col.isEmpty()) {
        		manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{sequence});
        	}
        	
        	List<Primer> primers = tuple.getPrimers();
        	List<Feature> featureList = new ArrayList<Feature>();       
            HistoryEntry entry = new HistoryEntry("Marked oligo region on sequence",manager);
            Iterator<Primer> i = primers.iterator();
              while(i.hasNext()) {
              	Primer primer = i.next();
            	Feature f = getFeature(primer);
            	featureList.add(f);
            	entry.addParameterEntry(primer.getType()+ " oligo marked at ", f.getRegion().toString());
              }
             sequence.addFeatures(featureList, entry, "add primer annotation");
        }

        /**
         * Builds a PRIMER feature named by direction: forward primers on the plus strand, reverse
         * primers on the minus strand, both over the stored start and end. The melting temperature
         * is rounded to two decimals, e.g. 59.8763 times 100 rounds to 5988, which gives 59.88.
         */
        private Feature getFeature(Primer primer){
    		Region region = null;
    		Feature feature;
    		if(primer.isForward()){
    			region = new Region(primer.getStartPosition(), primer.getEndPostition(), Region.STRAND_PLUS);
    			feature = new Feature("Fwd primer", region);
    		}else{
                region = new Region(primer.getStartPosition(), primer.getEndPostition(), Region.STRAND_MINUS);
                feature = new Feature("Rev primer", region);
    		}
            feature.setType(FeatureTypes.PRIMER);
            feature.addAnnotation("note", "Oligo predicted by CLC primer designer");
            feature.addAnnotation("note", "Oligo type: "+primer.getType());
            feature.addAnnotation("note", "Melting temp.: "+ (Math.round(primer.getMeltTemp()*100))/100.0);
          	return feature;
    	}
    }


	/**
	 * Builds the visibility flags on the first call and returns the cached array afterwards.
	 * Columns are switched on by index range and name prefix depending on the list type.
	 */
	public boolean[] getDefaultColumns() {
		if (defaultColumns == null) {
			defaultColumns = new boolean[list.totalNumProperties];
			Arrays.fill(defaultColumns, false);
			// The index ranges assume columns are ordered as tuple properties first, then pair
			// properties, then the remaining properties up to totalNumProperties; tuple columns
			// start visible here.
			for (int i = 0; i < list.tupleProperties.size(); i++) {
				defaultColumns[i] = true;
			}
			if (list.type.equals(PrimerTupleList.STANDARD)) {
				for (int i = list.tupleProperties.size(); i < list.tupleProperties.size()+list.pairProperties.size(); i++) {
					// For STANDARD lists, only pair columns whose name starts with "Pair annealing
					// align" are shown from the pair range.
					if (list.getProperty(i).getName().startsWith("Pair annealing align")) {
						defaultColumns[i] = true;
					}
				}
				for (int i = list.tupleProperties.size() + list.pairProperties.size(); i < list.totalNumProperties; i++) {
					if (list.getProperty(i).getName().startsWith("Melt. temp.")) {
						defaultColumns[i] = true;
					} else if (list.getProperty(i).getName().startsWith("Avg Melt. temp.")) {
							defaultColumns[i] = true;
					}
					else if (list.tupleSize == 1 &&list.getProperty(i).getName().startsWith("Secondary structure")) {
						if(list.getProperty(i).getName().startsWith("Secondary structure score")){
							//dont show
						}else{
							defaultColumns[i] = true;
						}
					} 
				}
			} else if (list.type.equals(PrimerTupleList.NESTED) || list.type.equals(PrimerTupleList.TAQMAN)) {
				for (int i = list.tupleProperties.size()+list.pairProperties.size(); i < list.totalNumProperties; i++) {
					if (list.getProperty(i).getName().startsWith("Melt. temp.")) {
						defaultColumns[i] = true;
					} else if (list.getProperty(i).getName().startsWith("Avg Melt. temp.")) {
						defaultColumns[i] = true;
					}
				}
			} else if (list.type.equals(PrimerTupleList.SEQUENCING)) {
				for (int i = list.tupleProperties.size() + list.pairProperties.size(); i < list.totalNumProperties; i++) {
					if (list.getProperty(i).getName().startsWith("Melt. temp.")) {
						defaultColumns[i] = true;
					} else if (list.getProperty(i).getName().startsWith(PrimerTupleList.REGION)) {
						defaultColumns[i] = true;
					}
					else if (list.tupleSize == 1 &&list.getProperty(i).getName().startsWith("Secondary structure")) {
						if(list.getProperty(i).getName().startsWith("Secondary structure score")){
							//dont show
						}else{
							defaultColumns[i] = true;
						}
					} 
				}
			} else if (list.type.equals(PrimerTupleList.HOMOLOGY_CLONING)) {
				// Homology cloning discards the tuple-column defaults set above and shows only the
				// five columns matched by exact name across every column index.
				Arrays.fill(defaultColumns, false);
				Set<String> shownColumns = Set.of("Score", "Sequence (Fwd)", "Region (Fwd)", "Sequence (Rev)", "Region (Rev)");
				for (int col = 0; col < getColumnCount(); col++) {
					if (shownColumns.contains(getColumnName(col))) {
						defaultColumns[col] = true;
					}
				}

			}

			// Runs for every list type, including homology cloning, so any column in the last
			// range whose name begins with "Sequence" is shown in addition to the type-specific
			// choices.
			for (int i = list.tupleProperties.size()+list.pairProperties.size(); i < list.totalNumProperties; i++) {
				if (list.getProperty(i).getName().startsWith("Sequence")) {
					defaultColumns[i] = true;
				}
			}
		}
		return defaultColumns;
	}

}
