/*
 * Holds the state of the cloning wizard step that fits an insert to a vector, and builds text rows
 * that show the two ends of the chosen region. computeRows reads two intervals from the wizard's
 * CloningWizardModel and widens them by up to three bases without leaving the sequence. It then
 * records insertStart and insertEnd and turns the widened pieces into top-strand and bottom-strand
 * strings. Those strings are combined with the four label arrays, which must be set beforehand,
 * into four tables the view reads through getters. The other members store and return values for
 * the view and later steps.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSequenceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * This model is used for the "Adapt Insert to Vector" wizard step.
 * 
 * 
 */
public class InsertVectorAdaptStepModel extends ClcWizardStepModel implements FactoryRestorable {

    /** The logger. */
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "CloningInsert2WizardStepModel");

    /**
     * Both tables are filled by computeRows and stay null until it runs.
     */
    private String[][] insertTableRows = null;
    private String[][] vectorTableRows = null;

    private ClcWizardStepView view = null;

    private List<Sequence> sequences = null;

    private ClcWizardStepModel nextStep = null;

    private boolean commitable = false;

    private Sequence sequence;

    private String[] insertLabels1 = null;
    private String[] vectorLabels1 = null;

    private String[] vectorLabels2 = null;
    private String[] insertLabels2 = null;

    /**
     * Preview tables, also filled by computeRows.
     */
    private String[][] insertPreviewRows;
    private String[][] vectorPreviewRows;

    private int insertStart;
    private int insertEnd;

    private Sequence insertSequence;

    private int insertCutStart;
    private int insertCutEnd;
    private int vectorCutStart;
    private int vectorCutEnd;

    private String vectorName;

    private List<Feature> startFeatures = null;
    private List<Feature> endFeatures = null;

    private int startExtension = 0;
    private int endExtension = 0;

    private int startPadding;
    private int endPadding;

    /**
     * Both are -1 until a setter stores a value.
     */
    private int selectedFeatureStart = -1;
    private int selectedFeatureEnd = -1;

    private String selectionMode = "none";

    private List<Feature> allFeatures;

    private List<Feature> selectedFeatures = null;


    /** Creates a new model for the given sequence. */
    public InsertVectorAdaptStepModel(Sequence sequence2) {
	// A circular sequence is wrapped in CircularSequenceHelper and a linear one is kept as it is;
	// the feature lists start empty, not null.
	if (sequence2.isLinear()) {
	    sequence = sequence2;
	} else {
	    sequence = new CircularSequenceHelper(sequence2);
	}

	startFeatures = new ArrayList<Feature>();
	endFeatures = new ArrayList<Feature>();
    }


    public void computeRows() {
	Interval overhangStart = null;
	Interval overhangEnd = null;

	String t1 = "";
	String t2 = "";
	String t1b = "";
	String t2b = "";

	String t1_tail = "";
	String t2_tail = "";
	String t1b_tail = "";
	String t2b_tail = "";

	String t1_pad_t = "";
	String t2_pad_t = "";
	String t1_pad_b = "";
	String t2_pad_b = "";

	try {
	    // The wizard model's end interval is used as the insert side and its start interval as the
	    // vector side; getModel must return a CloningWizardModel, or the cast throws.
	    Interval insertInterval = ((CloningWizardModel) getModel()).getEndInterval();
	    Interval vectorInterval = ((CloningWizardModel) getModel()).getStartInterval();

	    // With no interval set, the insert side falls back to position 0 and the vector side to
	    // the sequence length, the two ends of the sequence.
	    if (insertInterval == null) {
		insertInterval = new SimpleInterval(0, 0);
	    }

	    if (vectorInterval == null) {
		vectorInterval = new SimpleInterval(sequence.getLength(), sequence.getLength());
	    }

	    // Three bases of context are wanted outside each interval; a and b are where that context
	    // would begin and end.
	    int insertSlultiplyer = 3;

	    int a = insertInterval.getFirstPos().getMin() - insertSlultiplyer;
	    int b = vectorInterval.getLastPos().getMax() + insertSlultiplyer;

	    {
		startPadding = 3;
		endPadding = 3;
		// The start padding shrinks so the piece never begins before 0: a first position of 1
		// gives a = -2, so startPadding is 3 - 2 = 1.
		if (a < 0) {
		    startPadding = insertSlultiplyer - (new Double(Math.abs(a))).intValue();
		}
	    }

	    {
		// The same happens at the end: with length 100 and a last position of 99, b = 102 and
		// endPadding becomes 3 - (102 - 100) = 1.
		if (b > sequence.getLength()) {
		    endPadding = insertSlultiplyer - ((new Double(Math.abs(b))).intValue() - sequence.getLength());
		}
	    }

	    // Each piece is its interval widened outward only, and it stays on the interval's own
	    // strand.
	    Interval overhangInsert = new SimpleInterval(insertInterval.getFirstPos().getMin() - startPadding, insertInterval.getLastPos().getMax(), insertInterval.getStrand());
	    Interval overhangVector = new SimpleInterval(vectorInterval.getFirstPos().getMin(), vectorInterval.getLastPos().getMax() + endPadding, vectorInterval.getStrand());

	    // These overwrite any values stored earlier through setInsertStart and setInsertEnd.
	    insertStart = insertInterval.getFirstPos().getMin() - startPadding;
	    insertEnd = vectorInterval.getLastPos().getMax() + endPadding;

	    overhangStart = overhangInsert;
	    overhangEnd = overhangVector;

	    // For a minus-strand start piece the top row is the reverse complement and the bottom row
	    // the reverse, and the top tail loses the interval's length from its end. For plus, the
	    // bottom tail is trimmed instead. The string of spaces is as wide as the full piece.
	    if (overhangStart.getStrand().equals(Region.STRAND_MINUS)) {
		t1 = SequenceTools.getReverseComplement(sequence.getSubsequence(new Region(overhangStart))).getString();
		t1b = SequenceTools.getReverse(sequence.getSubsequence(new Region(overhangStart))).getString();

		t1b_tail = t1b;
		t1_tail = t1.substring(0, t1.length() - insertInterval.getMaxLength());

		t1_pad_t = StringTools.fillUp(" ", t1.length());
	    } else { //Strand=plus
		t1 = sequence.getSubsequence(new Region(overhangStart)).getString();
		t1b = SequenceTools.getComplement(sequence.getSubsequence(new Region(overhangStart))).getString();

		t1_tail = t1;
		t1b_tail = t1b.substring(0, t1b.length() - insertInterval.getMaxLength());

		t1_pad_b = StringTools.fillUp(" ", t1b.length());
	    }

	    // The end piece mirrors this and trims the interval's length from the front of its tail.
	    if (overhangEnd.getStrand().equals(Region.STRAND_MINUS)) {
		t2 = SequenceTools.getReverseComplement(sequence.getSubsequence(new Region(overhangEnd))).getString();
		t2b = SequenceTools.getReverse(sequence.getSubsequence(new Region(overhangEnd))).getString();

		t2b_tail = t2b;
		t2_tail = t2.substring(vectorInterval.getMaxLength(), t2.length());

		t2_pad_t = StringTools.fillUp(" ", t2b.length());
	    } else { //Strand=plus
		t2 = sequence.getSubsequence(new Region(overhangEnd)).getString();
		t2b = SequenceTools.getComplement(sequence.getSubsequence(new Region(overhangEnd))).getString();

		t2_tail = t2;
		t2b_tail = t2b.substring(vectorInterval.getMaxLength(), t2b.length());

		t2_pad_b = StringTools.fillUp(" ", t2.length());
	    }

	} catch (PersistenceException e1) {
	    // A PersistenceException is only logged; the rows below are then built from the strings
	    // set so far, which are empty if nothing was set before the failure.
	    logger.warn("", e1);
	}

	// insertLabels1 and insertLabels2 need at least two entries, and vectorLabels1 and
	// vectorLabels2 at least six, all set before this runs; otherwise building the tables throws.
	insertTableRows = new String[][] {

	  {"..." + t1, insertLabels1[0], t2 + "..."},

	  {"..." + t1b, insertLabels1[1], t2b + "..."}
	};

	// Vector rows have seven cells: the trimmed start piece, its spaces, three labels, the end
	// piece's spaces and the trimmed end piece; labels 0 to 2 go on the top row and labels 3 to 5
	// on the bottom row.
	vectorTableRows = new String[][] {

	  {"..." + t1_tail, t1_pad_t, vectorLabels1[0], vectorLabels1[1], vectorLabels1[2], t2_pad_t, t2_tail + "..."},

	  {"..." + t1b_tail, t1_pad_b, vectorLabels1[3], vectorLabels1[4], vectorLabels1[5], t2_pad_b, t2b_tail + "..."}
	};

	// The preview tables repeat the same layout with the second label sets.
	insertPreviewRows = new String[][] {

	  {"..." + t1, insertLabels2[0], t2 + "..."},

	  {"..." + t1b, insertLabels2[1], t2b + "..."}
	};

	vectorPreviewRows = new String[][] {

	  {"..." + t1_tail, t1_pad_t, vectorLabels2[0], vectorLabels2[1], vectorLabels2[2], t2_pad_t, t2_tail + "..."},

	  {"..." + t1b_tail, t1_pad_b, vectorLabels2[3], vectorLabels2[4], vectorLabels2[5], t2_pad_b, t2b_tail + "..."}
	};

    }

    public final void setView(ClcWizardStepView view) {
	this.view = view;
    }


    @Override
    public ClcWizardStepView getView() {
	return view;
    }


    public String getDescription() {
	return "Adapt Insert Sequence to Vector";
    }


    @Override
    public String getUniqueStepID() {
	return "CloningInsert2WizardStepModel";
    }


    public void setCommitable(boolean commitable) {
	this.commitable = commitable;
    }


    @Override
    public boolean isCommitable() {
	return commitable;
    }

    /**
     * Assumes the view is a CloningInsert2WizardStepView; any other view makes the cast throw
     * ClassCastException.
     */
    public void restoreToFactory() {
	((CloningInsert2WizardStepView) getView()).restoreDefault();
    }


    public void setVectorName(String s) {
	vectorName = s;
    }


    public String getVectorName() {
	return vectorName;
    }


    public ClcWizardStepModel next() {
	return nextStep;
    }


    public final void setNextStep(ClcWizardStepModel nextStep) {
	this.nextStep = nextStep;
    }


    public List<Sequence> getSequences() {
	return sequences;
    }


    public void setSequences(List<Sequence> sequences) {
	this.sequences = sequences;
    }


    public Sequence getSequence() {
	return sequence;
    }


    public void setInsertLabels1(String[] s1) {
	insertLabels1 = s1;
    }


    public void setVectorLabels1(String[] s1) {
	vectorLabels1 = s1;
    }

    public void setInsertLabels2(String[] s1) {
	insertLabels2 = s1;
    }


    public void setVectorLabels2(String[] s1) {
	vectorLabels2 = s1;
    }

    public String[][] getInsertTableRows() {
	return insertTableRows;
    }


    public String[][] getVectorTableRows() {
	return vectorTableRows;
    }

    public String[][] getInsertPreviewRows() {
	return insertPreviewRows;
    }


    public String[][] getVectorPreviewRows() {
	return vectorPreviewRows;
    }


    public void setInsertSequence(Sequence s1) {
	insertSequence = s1;
    }


    public Sequence getInsertSequence() {
	return insertSequence;
    }


    public int getInsertStart() {
	return insertStart;
    }


    public int getInsertEnd() {
	return insertEnd;
    }


    public void setInsertStart(int s1) {
	insertStart = s1;
    }


    public void setInsertEnd(int s1) {
	insertEnd = s1;
    }

    /**
     * Uses the same cast as restoreToFactory, and refreshes the view without recomputing the rows.
     */
    public void refreshView() {
	((CloningInsert2WizardStepView) getView()).refresh();
    }

    public int getInsertCutStart() {
	return insertCutStart;
    }


    public int getInsertCutEnd() {
	return insertCutEnd;
    }

    public void setInsertCutStart(int s1) {
	insertCutStart = s1;
    }


    public void setInsertCutEnd(int s1) {
	insertCutEnd = s1;
    }

    public void setVectorCutStart(int s1) {
	vectorCutStart = s1;
    }


    public void setVectorCutEnd(int s1) {
	vectorCutEnd = s1;
    }


    public int getVectorCutStart() {
	return vectorCutStart;
    }


    public int getVectorCutEnd() {
	return vectorCutEnd;
    }


    public List<Feature> getStartFeatures() {
	return startFeatures;
    }


    public List<Feature> getEndFeatures() {
	return endFeatures;
    }


    public void setStartFeatures(List<Feature> startFeatures) {
	this.startFeatures = startFeatures;
    }


    public void setEndFeatures(List<Feature> endFeatures) {
	this.endFeatures = endFeatures;
    }


    public int getStartExtension() {
	return startExtension;
    }


    public int getEndExtension() {
	return endExtension;
    }


    public void setStartExtension(int s1) {
	startExtension = s1;
    }


    public void setEndExtension(int s1) {
	endExtension = s1;
    }


    public void setSelectedFeatureStart(int s1) {
	selectedFeatureStart = s1;
    }


    public void setSelectedFeatureEnd(int s1) {
	selectedFeatureEnd = s1;
    }


    public int getSelectedFeatureStart() {
	return selectedFeatureStart;
    }


    public int getSelectedFeatureEnd() {
	return selectedFeatureEnd;
    }


    public String getSelectionMode() {
	return selectionMode;
    }


    public void setSelectionMode(String s) {
	selectionMode = s;
    }


    public List<Feature> getSelectedFeatures() {
	return selectedFeatures;
    }


    public void setSelectedFeatures(List<Feature> s1) {
	selectedFeatures = s1;
    }


    public void setAllFeatures(List<Feature> s1) {
	allFeatures = s1;
    }


    public List<Feature> getAllFeatures() {
	return allFeatures;
    }


}
