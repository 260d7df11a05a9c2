/*
 * Holds the state of the wizard step that adapts an insert sequence to a vector, and builds the
 * two-strand text rows that show the insert between the vector's flanking stubs. Other code first
 * stores the insert's strings through the set...InsertSequenceString methods.
 * calculateSequenceStrings then reads the vector's start and end overhangs from the wizard model,
 * cuts short stubs around them from the vector, and fills four String arrays that the view reads
 * through the getters. The remaining fields are values that other code sets and reads: replacement
 * range, selections, interspace, stub features and offsets, insertion type and history text.
 * restoreToFactory and refreshView forward to the view, so setView must first have been given a
 * CloningInsert2WizardStepView.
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

public class CloningInsert2WizardStepModel extends ClcWizardStepModel implements FactoryRestorable {
	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CloningInsert2WizardStepModel");

	/**
	 * Number of vector nucleotides shown beyond each overhang; calculateSequenceStrings reduces it
	 * where the sequence ends sooner.
	 */
	private static final int WIDTH_LEFT_NUC = 3;
	private static final int WIDTH_RIGHT_NUC = 3;

	/**
	 * Rows are the top and the bottom strand; columns are the left stub, the insert and the right
	 * stub.
	 */
	private String[][] fullSequenceString = null;
	/**
	 * Seven columns per strand: left stub, left padding, three insert pieces, right padding, right
	 * stub.
	 */
	private String[][] startSequenceString = null;

	/**
	 * Null until setView is called.
	 */
	private ClcWizardStepView stepView = null;
	private List<Sequence> inputSeqs = null;

	private ClcWizardStepModel nextStep = null;

	private boolean commitState = false;

	private Sequence vecseq; // the vector sequence

	/**
	 * calculateSequenceStrings reads entries 0 and 1 of the full arrays and entries 0 to 5 of the
	 * start arrays, so all four must be set before it runs or it throws a NullPointerException.
	 */
	private String[] insetFullSeqString = null;
	private String[] insetStartSeqString = null;
	private String[] insetStartSeqStringRc = null;
	private String[] insetFullSeqStringRc = null;

	/**
	 * Same layout as the forward arrays, with the reverse-complement insert strings between
	 * identical stubs.
	 */
	private String[][] fullSequenceStringRc;
	private String[][] startSequenceStringRc;

	/**
	 * Vector range covered by both stubs; calculateSequenceStrings writes it, and the setters can
	 * override it.
	 */
	private int startPosReplacement;
	private int endPosReplacement;

	private Sequence mergedSequence;
	
	private int selStart;
	private int selEnd;
	
	private int interspaceStart;
	private int interspaceEnd;
	
	private String historyCloning;
	
	private List<Feature> rightStubFeatureList = null;
	private List<Feature> leftStubFeatureList = null;
	
	private int leftStubOffset = 0;
	private int rightStubOffset = 0;
	
	/**
	 * Stub widths used by the last calculateSequenceStrings call, from 0 up to the width
	 * constants.
	 */
	private int leftOff;
	private int rightOff;
	
	/**
	 * Both stay -1 until set.
	 */
	private int rightEndOfSelection = -1;
	private int leftEndOfSelection = -1;
	
	/**
	 * Holds "none" until setTypeOfInsertion replaces it.
	 */
	private String typeOfInsertion = "none";
	
	/**
	 * Null until setRemoveTheseFeaturesFirst stores a list.
	 */
	private List<Feature> removeTheseFeaturesFirst;

	//recovered features from both stubs
	private List<Feature> recoveredFeaturesVectorStubs = null;

	/**
	 * Circular vectors are wrapped in CircularSequenceHelper, and linear ones are stored as given.
	 * The stub feature lists start empty rather than null.
	 */
	public CloningInsert2WizardStepModel(Sequence vs) {
		if (vs.isLinear()) {
			vecseq = vs;
		} else {
			vecseq = new CircularSequenceHelper(vs);
		}
		rightStubFeatureList = new ArrayList<Feature>();
		leftStubFeatureList = new ArrayList<Feature>();
	}

	public void calculateSequenceStrings() {
		Interval leftVectorOverhang = null;
		Interval rightVectorOverhang = null;
		Interval leftSideStub = null;
		Interval rightSideStub = null;

		String leftSideStubPosStrandFull = "";
		String leftSideStubNegStrandFull = "";

		String rightSideStubPosStrandFull = "";
		String rightSideStubNegStrandFull = "";
		
		String leftSideStubPosStrandStart = "";
		String leftSideStubNegStrandStart = "";

		String rightSideStubPosStrandStart = "";
		String rightSideStubNegStrandStart = "";
		
		String leftSideStubPosStrandPadding = "";
		String rightSideStubPosStrandPadding = "";
		String leftSideStubNegStrandPadding = "";
		String rightSideStubNegStrandPadding = "";

		try {
			// The left stub attaches to the vector's end overhang and the right stub to its start
			// overhang.
			leftVectorOverhang = ((CloningInsertUniversalWizardModel)getModel()).getEndOverhang();
			rightVectorOverhang = ((CloningInsertUniversalWizardModel)getModel()).getStartOverhang();
			
            // Without an overhang the left stub anchors at position 0 and the right one at the
            // vector length, that is, at the two sequence ends.
            if(leftVectorOverhang == null) {
            	leftVectorOverhang = new SimpleInterval(0,0);
            }
            if(rightVectorOverhang == null) {
            	rightVectorOverhang = new SimpleInterval(vecseq.getLength(),vecseq.getLength());
            }  

			//making sure that the stubs stay within the sequence
            int diffleft = leftVectorOverhang.getFirstPos().getMin() - WIDTH_LEFT_NUC;
            int diffright = rightVectorOverhang.getLastPos().getMax() + WIDTH_RIGHT_NUC;
            
            leftOff = WIDTH_LEFT_NUC;
            rightOff = WIDTH_RIGHT_NUC;
            
            if(diffleft < 0) {
                leftOff = WIDTH_LEFT_NUC - Math.abs(diffleft);
            }
            // Example: length 100 and overhang maximum 99 give diffright 102 and rightOff 3 - (102
            // - 100) = 1, so the stub ends at 100.
            if(diffright > vecseq.getLength()) {
                rightOff = WIDTH_RIGHT_NUC - (Math.abs(diffright) - vecseq.getLength());
            }
            
            // Each stub is its overhang widened by the clipped width on the outer side and keeps
            // the overhang's strand.
            leftSideStub = new SimpleInterval(leftVectorOverhang.getFirstPos().getMin() - leftOff, leftVectorOverhang.getLastPos().getMax(), leftVectorOverhang.getStrand());
			rightSideStub = new SimpleInterval(rightVectorOverhang.getFirstPos().getMin(), rightVectorOverhang.getLastPos().getMax() + rightOff, rightVectorOverhang.getStrand());

			// Same bounds as the two stubs, stored for the later replacement.
			startPosReplacement = leftVectorOverhang.getFirstPos().getMin() - leftOff;
			endPosReplacement = rightVectorOverhang.getLastPos().getMax() + rightOff;
			
			// Plus or unspecified strand: the top row is the stub as read and the bottom row its
			// complement. In the start form the bottom row loses its last overhang-length
			// characters, so the overhang shows single-stranded on top. That side's bottom padding
			// comes from the full stub length.
			if(!leftSideStub.getStrand().equals(Region.STRAND_MINUS)) {
				leftSideStubPosStrandFull = vecseq.getSubsequence(new Region(leftSideStub)).getString();
				leftSideStubNegStrandFull = SequenceTools.getComplement(vecseq.getSubsequence(new Region(leftSideStub))).getString();				
				leftSideStubPosStrandStart = leftSideStubPosStrandFull;
				leftSideStubNegStrandStart = leftSideStubNegStrandFull.substring(0, leftSideStubNegStrandFull.length()-leftVectorOverhang.getMaxLength());
				leftSideStubNegStrandPadding = StringTools.fillUp(" ", leftSideStubNegStrandFull.length());
			} else {
				// Minus strand: the top row is the reverse complement and the bottom row the
				// reverse. Here the top row loses the overhang and receives the padding instead.
				leftSideStubPosStrandFull = SequenceTools.getReverseComplement(vecseq.getSubsequence(new Region(leftSideStub))).getString();
				leftSideStubNegStrandFull = SequenceTools.getReverse(vecseq.getSubsequence(new Region(leftSideStub))).getString();	
				leftSideStubNegStrandStart = leftSideStubNegStrandFull;
				leftSideStubPosStrandStart = leftSideStubPosStrandFull.substring(0, leftSideStubPosStrandFull.length()-leftVectorOverhang.getMaxLength());
				leftSideStubPosStrandPadding = StringTools.fillUp(" ", leftSideStubPosStrandFull.length());
			}
			
			// On the right side the overhang sits at the front of the stub, so the start form cuts
			// from the beginning of the strand that loses it.
			if(!rightSideStub.getStrand().equals(Region.STRAND_MINUS)) {
				rightSideStubPosStrandFull = vecseq.getSubsequence(new Region(rightSideStub)).getString();
				rightSideStubNegStrandFull = SequenceTools.getComplement(vecseq.getSubsequence(new Region(rightSideStub))).getString();
				rightSideStubPosStrandStart = rightSideStubPosStrandFull;
				rightSideStubNegStrandStart = rightSideStubNegStrandFull.substring(rightVectorOverhang.getMaxLength(), rightSideStubNegStrandFull.length());
				rightSideStubNegStrandPadding = StringTools.fillUp(" ", rightSideStubPosStrandFull.length());
			} else {
				rightSideStubPosStrandFull = SequenceTools.getReverseComplement(vecseq.getSubsequence(new Region(rightSideStub))).getString();
				rightSideStubNegStrandFull = SequenceTools.getReverse(vecseq.getSubsequence(new Region(rightSideStub))).getString();
				rightSideStubNegStrandStart = rightSideStubNegStrandFull;
				rightSideStubPosStrandStart = rightSideStubPosStrandFull.substring(rightVectorOverhang.getMaxLength(), rightSideStubPosStrandFull.length());
				rightSideStubPosStrandPadding = StringTools.fillUp(" ", rightSideStubNegStrandFull.length());
			}
		} catch (PersistenceException pe) {
			LOGGER.warn("", pe);
		}

		// The "..." marks show that the vector continues past each stub.
		fullSequenceString = new String[][] {
				{ "..." + leftSideStubPosStrandFull, insetFullSeqString[0], rightSideStubPosStrandFull + "..." }, 
				{ "..." + leftSideStubNegStrandFull, insetFullSeqString[1], rightSideStubNegStrandFull + "..." } };
		
		startSequenceString = new String[][] {
				{ "..." + leftSideStubPosStrandStart,
				leftSideStubPosStrandPadding,		
				insetStartSeqString[0],
				insetStartSeqString[1],
				insetStartSeqString[2],
				rightSideStubPosStrandPadding,
				rightSideStubPosStrandStart + "..." },
				{ "..." + leftSideStubNegStrandStart,
				leftSideStubNegStrandPadding,
				insetStartSeqString[3],
				insetStartSeqString[4],
				insetStartSeqString[5],
				rightSideStubNegStrandPadding, 
				rightSideStubNegStrandStart + "..." } };
		
		// Uses the same stub strings as the forward arrays; only the insert columns differ.
		fullSequenceStringRc = new String[][] {
				{ "..." + leftSideStubPosStrandFull, insetFullSeqStringRc[0], rightSideStubPosStrandFull + "..." }, 
				{ "..." + leftSideStubNegStrandFull, insetFullSeqStringRc[1], rightSideStubNegStrandFull + "..." } };
		
		startSequenceStringRc = new String[][] {
				{ "..." + leftSideStubPosStrandStart, leftSideStubPosStrandPadding, insetStartSeqStringRc[0], insetStartSeqStringRc[1], insetStartSeqStringRc[2], rightSideStubPosStrandPadding, rightSideStubPosStrandStart + "..." }, 
				{ "..." + leftSideStubNegStrandStart, leftSideStubNegStrandPadding, insetStartSeqStringRc[3], insetStartSeqStringRc[4], insetStartSeqStringRc[5], rightSideStubNegStrandPadding, rightSideStubNegStrandStart + "..." } };
	}

	public final void setView(ClcWizardStepView view) {
		this.stepView = view;
	}

	@Override
	public ClcWizardStepView getView() {
		return this.stepView;
	}

	@Override
	public String getDescription() {
		return "Adapt Insert Sequence to Vector";
	}

	@Override
	public String getUniqueStepID() {
		return "CloningInsert2WizardStepModel";
	}
	
	public void setCommitable(boolean state) {
		commitState = state;
	}

	@Override
	public boolean isCommitable() {
		return commitState;
	}

	/**
	 * Casts the stored view, so it fails unless setView received a CloningInsert2WizardStepView.
	 */
	@Override
	public void restoreToFactory() {
		((CloningInsert2WizardStepView)getView()).restoreDefault();
	}

	public void setHistoryCloning(String he) {
		historyCloning = he;
	}
	
	public String getHistoryCloning() {
		return historyCloning;
	}
	
	/**
	 * Returns whatever setNext stored, or null before that.
	 */
	@Override
	public ClcWizardStepModel next() {
		return nextStep;
	}

	public final void setNext(ClcWizardStepModel step) {
		nextStep = step;
	}

	public List<Sequence> getInputObjects() {
		return inputSeqs;
	}

	public void setInputObjects(List<Sequence> list) {
		inputSeqs = list;
	}

	public Sequence getVectorSequence() {
		return vecseq;
	}

	public void setFullInsertSequenceString(String[] insetFull) {
		this.insetFullSeqString = insetFull;
	}

	public void setStartInsertSequenceString(String[] insetStart) {
		this.insetStartSeqString = insetStart;
	}
	
	public void setFullInsertSequenceStringRc(String[] insetFullRc) {
		this.insetFullSeqStringRc = insetFullRc;
	}

	public void setStartInsertSequenceStringRc(String[] insetStartRc) {
		this.insetStartSeqStringRc = insetStartRc;
	}
	
	public String[][] getFullSequenceString() {
		return this.fullSequenceString;
	}

	public String[][] getStartSequenceString() {
		return this.startSequenceString;
	}
	
	public String[][] getFullSequenceStringRc() {
		return this.fullSequenceStringRc;
	}

	public String[][] getStartSequenceStringRc() {
		return this.startSequenceStringRc;
	}
	
	public void setReplacementSequence(Sequence merger) {
		this.mergedSequence = merger;
	}

	public Sequence getReplacementSequence() {
		return this.mergedSequence;
	}
	
	public int getStartPosReplacement() {
		return this.startPosReplacement;
	}

	public int getEndPosReplacement() {
		return this.endPosReplacement;
	}
	
	public void setStartPosReplacement(int sp) {
		startPosReplacement = sp;
	}

	public void setEndPosReplacement(int ep) {
		endPosReplacement = ep;
	}
	
	/**
	 * Relies on the same view cast as restoreToFactory.
	 */
	public void refreshView() {
		((CloningInsert2WizardStepView)getView()).refresh();
	}
	
	public int getSelectionStart() {
		return selStart;
	}
	
	public int getSelectionEnd() {
		return selEnd;
	}
	
	public void setSelectionStart(int ss) {
		selStart = ss;
	}
	
	public void setSelectionEnd(int se) {
		selEnd = se;
	}
	
	public void setInterspaceStart(int is) {
		interspaceStart = is;
	}
	
	public void setInterspaceEnd(int ie) {
		interspaceEnd = ie;
	}
	
	public int getInterspaceStart() {
		return this.interspaceStart;
	}
	
	public int getInterspaceEnd() {
		return this.interspaceEnd;
	}
	
	/**
	 * Returns the list itself, so changes by the caller show up in this model; it is empty unless
	 * a setter replaced it.
	 */
	public List<Feature> getFeaturesRightStub() {
		return rightStubFeatureList;
	}

	public List<Feature> getFeaturesLeftStub() {
		return leftStubFeatureList;
	}
	
	public void setFeaturesRightStub(List<Feature> rsf) {
		rightStubFeatureList = rsf;
	}
	
	public void setFeaturesLeftStub(List<Feature> lsf) {
		leftStubFeatureList = lsf;
	}
	
	public int getLeftStubOffset() {
		return leftStubOffset;
	}
	
	public int getRightStubOffset() {
		return rightStubOffset;
	}
	
	public void setLeftStubOffset(int lso) {
		leftStubOffset = lso;
	}
	
	public void setRightStubOffset(int rso) {
		rightStubOffset = rso;
	}
	public void setRightEndOfSelection(int reos) {
		rightEndOfSelection = reos;
	}
	
	public void setLefttEndOfSelection(int leos) {
		leftEndOfSelection = leos;
	}
	
	public int getRightEndOfSelection() {
		return rightEndOfSelection;
	}
	
	public int getLeftEndOfSelection() {
		return leftEndOfSelection;
	}

	public String getTypeOfInsertion() {
		return typeOfInsertion;
	}
	
	public void setTypeOfInsertion(String toi) {
		typeOfInsertion = toi;
	}
	
	/**
	 * Null until setRecoveredFeaturesVectorStubs is called.
	 */
	public List<Feature> getRecoveredFeaturesVectorStubs() {
		return recoveredFeaturesVectorStubs;
	}
	
	public void setRecoveredFeaturesVectorStubs(List<Feature> list) {
		recoveredFeaturesVectorStubs = list;
	}
	
	public void setRemoveTheseFeaturesFirst(List<Feature> list) {
		removeTheseFeaturesFirst = list;
	}
	
	public List<Feature> getRemoveTheseFeaturesFirst() {
		return removeTheseFeaturesFirst;
	}
}
