package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.StrandTools;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.ArrayList;
import java.util.List;

public class CloningInsert1WizardStepModel extends ClcWizardStepModel {
	
	/*
	 * Members containing the static and dynamic data:
	 */
	private ClcWizardStepView stepView = null;				// 1 The reference to the view.
	private List<Sequence> inputSeqs = null;						// 2 The list of input sequences.
	private ClcWizardStepModel nextStep = null;						// 3 The next wizard model - NULL if this is the last dialog.
	private boolean commitState = false;						// 4 The current state. TRUE when comitable.
	
	private Sequence insertSeq = null;							// 5 the insert sequence
	
	
	// insertion selection
	// row wise, one entry per calculated insert sequence
	private String [] insertFullSeqString = null;					// 6 The full insert sequence
	private String [] insertStartSeqString = null;				// 7 The string where we must start (right) in order to include overhangs
	
	private String [] insertFullSeqStringRc = null;					// 6 The full insert sequence, reverse-complement
	private String [] insertStartSeqStringRc = null;				// 7 The string where we must start (right) in order to include overhangs, reverse-complement
	
	private int insertInterspaceStartPos;							// 8 Start position of comming insert
	private int insertInterspaceEndPos;								// 9 End position of comming insert
	
	private Sequence lastSelectedSequence = null; // to remember last selected sequence
	
	// indicate omitted sequence
	private static final String PLACEHOLDER = "...";
	
	// number of residues shown next to the left overhang
	private static final int WIDTH_LEFT_NUC = 3;
	
	// number of residues shown next to the right overhang
	private static final int WIDTH_RIGHT_NUC = 3;
	
	public final void setView(ClcWizardStepView view){
		this.stepView = view;
	}
	
	public ClcWizardStepView getView(){
		return this.stepView;
	}
	
	public String getDescription(){
		return "Choose Insert Sequence";
	}
	
	public String getUniqueStepID(){
		return "CloningInsert1WizardStepModel";
	}
	
	public void setCommitable(boolean state){this.commitState = state;}
	
	public boolean isCommitable(){return this.commitState;}
	
	public ClcWizardStepModel next(){return this.nextStep;}
	
	public final void setNext(ClcWizardStepModel step){this.nextStep = step;}
	
	public List<Sequence> getInputObjects(){return this.inputSeqs;}
	
	@SuppressWarnings("unchecked")
	public void setInputObjects(List<Sequence> list){
		this.inputSeqs = list;
	}
	
	
	/**
	 * The index must refer to a row already added by calculateInsertSequences. Before the first
	 * call the collection is still null.
	 */
	public void setSelectedInsertFullSeqString(int insetFull) {
		this.insertFullSeqString = this.fullStrings.get(insetFull);
	}
	
	public void setSelectedInsertStartSeqString(int insetStart) {
		this.insertStartSeqString = this.startStrings.get(insetStart);
	}
	
	public String[] getSelectedInsertFullSeqString() {
		return this.insertFullSeqString;
	}
	
	public String[] getSelectedInsertStartSeqString() {
		return this.insertStartSeqString;
	}
	
	
	public void setSelectedInsertFullSeqStringRc(int insetFullRc) {
		this.insertFullSeqStringRc = this.fullStringsRc.get(insetFullRc);
	}
	
	public void setSelectedInsertStartSeqStringRc(int insetStartRc) {
		this.insertStartSeqStringRc = this.startStringsRc.get(insetStartRc);
	}
	
	public String[] getSelectedInsertFullSeqStringRc() {
		return this.insertFullSeqStringRc;
	}
	
	public String[] getSelectedInsertStartSeqStringRc() {
		return this.insertStartSeqStringRc;
	}
	
	
	/**
	 * Only the first element is kept. An empty array throws.
	 */
	public void setOutputObjects(Sequence[] objs){
		this.insertSeq = objs[0];
	}
	
	/**
	 * Always a one-element array, and the element is null until an output has been set.
	 */
	public Sequence[] getOutputObjects(){
		return new Sequence [] {this.insertSeq};
	}
	
	/**
	 * This index and the one for the end position should be the same row, because both lists grow
	 * together.
	 */
	public void setSelectedInsertInterspaceStartPos(int interstart) {
		this.insertInterspaceStartPos = this.interspaceStartPos.get(interstart);
	}
	
	public void setSelectedInsertInterspaceEndPos(int interend) {
		this.insertInterspaceEndPos = this.interspaceEndPos.get(interend);
	}
	
	public int getSelectedInsertInterspaceStartPos() {
		return this.insertInterspaceStartPos;
	}
	
	public int getSelectedInsertInterspaceEndPos() {
		return this.insertInterspaceEndPos;
	}
	
	
	public Sequence getLastSelection() {
		return this.lastSelectedSequence;
	}

	public void setLastSelection(Sequence seq) {
		this.lastSelectedSequence = seq;
	}
	
	/** This calculates sequence strings and returns a line to be displayed in list model.
	 * @param seq the sequence to orientate on
	 * @return line the string to be displayed in the list model **/
	List<String> calculateInsertSequences(Sequence seq) {
		if (fullStrings==null)
			fullStrings = new ArrayList<String[]>();
		if (startStrings==null)
			startStrings = new ArrayList<String[]>();
		if (fullStringsRc==null)
			fullStringsRc = new ArrayList<String[]>();
		if (startStringsRc==null)
			startStringsRc = new ArrayList<String[]>();
		if (interspaceStartPos==null)
			interspaceStartPos = new ArrayList<Integer>();
		if (interspaceEndPos==null)
			interspaceEndPos = new ArrayList<Integer>();
	
	String leftOverhang = "";
	String rightOverhang = "";
	
	Interval leftOverhangInterval = null;
	Interval rightOverhangInterval = null;
	
	List<String> line = new ArrayList<String>();
	
	boolean insertSequenceIsOnlySingleStranded = false;
	
	line.add(seq.getName());
	line.add(String.valueOf(seq.getLength()));
	
	int currentAdditionalResiduesLeft = 0;
	int currentAdditionalResiduesRight = 0;
	
	/*
	 * Find indexes for strand overhangs and calculate indexes for left and right sides
	 */
	
	leftOverhangInterval = StrandTools.getStartOverhang(seq);
	rightOverhangInterval = StrandTools.getEndOverhang(seq);
	
	int isp = leftOverhangInterval.getLastPos().getMax(); //interspace start
	int ise = rightOverhangInterval.getFirstPos().getMin(); //interspace end
	
	int lssStart = leftOverhangInterval.getFirstPos().getMin(); //leftSideStubStart
	int lssEnd = isp; //leftSideStubEnd
	int rssStart = ise; //rightSideStubStart
	int rssEnd = rightOverhangInterval.getLastPos().getMax(); //rightSideStubEnd
	
	// Find out about stub lengths
	// here now hard coded:
	int currentWidthLeftResidues = WIDTH_LEFT_NUC;
	int currentWidthRightResidues = WIDTH_RIGHT_NUC;
	
	currentAdditionalResiduesLeft = currentWidthLeftResidues;
	currentAdditionalResiduesRight = currentWidthRightResidues;
	
	// The end overhang starts at or before the start overhang ends, so there is no double-stranded
	// stretch between them. The sequence is then handled as single stranded, and the stubs are
	// taken straight from both ends of the sequence.
	if(rssStart<=lssEnd){
		//here, no interspace
		//manual correction of current width
		insertSequenceIsOnlySingleStranded = true;
		
		// If both widths together would cover the whole sequence, each side gets half, rounded
		// down. For example, a length of 5 gives 2 and 2, and the middle residue is never shown.
		if (currentWidthLeftResidues+currentWidthRightResidues>=seq.getLength()){
			// the residues shown to the left and to the right would exceed the sequence, so show half of it on each side
			 currentWidthLeftResidues = (int) (seq.getLength() / 2);
			 currentWidthRightResidues = (int) (seq.getLength() / 2);
			
			currentAdditionalResiduesLeft = currentWidthLeftResidues;
			currentAdditionalResiduesRight = currentWidthRightResidues;
		}
		// now, interspace variables:
		isp = currentWidthLeftResidues;
		ise = seq.getLength() - currentWidthRightResidues;
		
		//together with lssStart = 0
		lssStart = 0;
		lssEnd = currentWidthLeftResidues;

		rssStart = ise;
		rssEnd = seq.getLength();
		
		// The overhangs are replaced by zero-width intervals at the sequence ends that keep their
		// original strands. These strands still decide which row is shown further down.
		leftOverhangInterval = new SimpleInterval(0, 0, leftOverhangInterval.getStrand());
		rightOverhangInterval = new SimpleInterval(seq.getLength(), seq.getLength(), rightOverhangInterval.getStrand());
		
		
	} else {
		//here, is interspace

		// reset curr wid res if interspace too narrow
		// allow maximum to be sensibly extracted from sequence and its overhangs
		if((currentWidthLeftResidues+currentWidthRightResidues)>=java.lang.Math.abs(ise-isp)){
			int diff = java.lang.Math.abs(isp-ise);
			currentWidthLeftResidues = (int) (diff / 2);
			currentWidthRightResidues = (int) (diff / 2);
			if(diff>(currentWidthLeftResidues+currentWidthRightResidues)){
				currentWidthLeftResidues += (diff - (currentWidthLeftResidues+currentWidthRightResidues) );
			}
			currentAdditionalResiduesLeft = currentWidthLeftResidues;
			currentAdditionalResiduesRight = currentWidthRightResidues;
		}
		
		// Moves the interspace inward by the display widths and widens the stubs by the same
		// amount. For example, overhangs [0,4] and [20,24] with widths of 3 give isp 7, ise 17, a
		// left stub of 0..7 and a right stub of 17..24.
		isp += currentWidthLeftResidues;
		ise -= currentWidthRightResidues;
		
		lssEnd += currentWidthLeftResidues;
		
		rssStart -= currentWidthRightResidues;
		
	}
	
	// get starts of sequences:
	interspaceStartPos.add(isp);
	interspaceEndPos.add(ise);
	
	// left side interspace stub
	Interval leftSideStub = new SimpleInterval(lssStart, lssEnd, leftOverhangInterval.getStrand());
	
	// right side interspace stub
	Interval rightSideStub = new SimpleInterval(rssStart, rssEnd, rightOverhangInterval.getStrand());
	
	// The overhang on the minus strand is reverse-complemented and the one on the plus strand is
	// only complemented. The resulting strings are used to look up compatible enzymes and to build
	// the overhang label.
	if(leftOverhangInterval.getStrand().equals(Region.STRAND_MINUS)){
		leftOverhang =  SequenceTools.getReverseComplement(
				seq.getSubsequence(
						new Region(leftOverhangInterval)
						)
				).getString();
	} else {
		leftOverhang =  SequenceTools.getComplement(
				seq.getSubsequence(
						new Region(leftOverhangInterval)
						)
				).getString();
	}
	if(rightOverhangInterval.getStrand().equals(Region.STRAND_MINUS)){
		rightOverhang =  SequenceTools.getReverseComplement(
				seq.getSubsequence(
						new Region(rightOverhangInterval)
						)
				).getString();
	} else {
		rightOverhang =  SequenceTools.getComplement(
				seq.getSubsequence(
						new Region(rightOverhangInterval)
						)
				).getString();
	}
	
	// Prepare variables used only here
		String upperLeftFull = "";
		String upperRightFull = "";
		String lowerLeftFull = "";
		String lowerRightFull = "";
		
		String upperLeftStart = "";
		String upperRightStart = "";
		String lowerLeftStart = "";
		String lowerRightStart = "";
		
		String upperLeftPadding = "";
		String lowerLeftPadding = "";
		String upperRightPadding = "";
		String lowerRightPadding = "";
		
		// for the inverted buttons
		String upperLeftFullRC = "";
		String upperRightFullRC = "";
		String lowerLeftFullRC = "";
		String lowerRightFullRC = "";
		
		String upperLeftStartRC = "";
		String upperRightStartRC = "";
		String lowerLeftStartRC = "";
		String lowerRightStartRC = "";
		
		String upperLeftPaddingRC = "";
		String lowerLeftPaddingRC = "";
		String upperRightPaddingRC = "";
		String lowerRightPaddingRC = "";
	 
	 /*
	  * Calculate the Sequence and Start-Sequence Strings
	  */
		
		// left side insertion stub
			if(leftSideStub.getMaxLength()>0){
				if(leftSideStub.getStrand().equals(Region.STRAND_MINUS)){
					upperLeftFull = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(leftSideStub))).getString();lowerLeftFull = SequenceTools.getReverse(seq.getSubsequence(new Region(leftSideStub))).getString();
					
					upperLeftStart = upperLeftFull;
					lowerLeftStart = lowerLeftFull.substring(leftOverhang.length(),
							lowerLeftFull.length());
					
					// Prepare padding
					lowerLeftPadding = StringTools.fillUp(" ", lowerLeftFull.length());
					
					// In the reversed view, the left stub shows up on the right side, so the
					// overhang is trimmed from the end instead of the front.
					lowerRightFullRC = SequenceTools.getComplement(seq.getSubsequence(new Region(leftSideStub))).getString();
					upperRightFullRC = seq.getSubsequence(new Region(leftSideStub)).getString();
					upperRightStartRC = upperRightFullRC.substring(0,
							upperRightFullRC.length()-leftOverhang.length());
					lowerRightStartRC = lowerRightFullRC;
					// Prepare padding
					upperRightPaddingRC = StringTools.fillUp(" ", upperRightFullRC.length());
					
				} else {
					upperLeftFull = seq.getSubsequence(new Region(leftSideStub)).getString();
					lowerLeftFull = SequenceTools.getComplement(seq.getSubsequence(new Region(leftSideStub))).getString();
					
					upperLeftStart = upperLeftFull.substring(leftOverhang.length(),
							upperLeftFull.length());
					// Prepare padding
					upperLeftPadding = StringTools.fillUp(" ", upperLeftFull.length());
					
					lowerLeftStart = lowerLeftFull;
					
					lowerRightFullRC =
						SequenceTools.getReverse(seq.getSubsequence(new Region(leftSideStub))).getString();
					upperRightFullRC =
						SequenceTools.getReverseComplement(seq.getSubsequence(new Region(leftSideStub))).getString();
					upperRightStartRC = upperRightFullRC;
					
					lowerRightStartRC = lowerRightFullRC.substring(0, lowerRightFullRC.length()-leftOverhang.length());
					// Prepare padding
					lowerRightPaddingRC = StringTools.fillUp(" ", lowerRightFullRC.length());
				}
			}
		
			// right side insertion stub
			if(rightSideStub.getMaxLength()>0){
				if(rightSideStub.getStrand().equals(Region.STRAND_MINUS)){
					upperRightFull = SequenceTools.getReverseComplement(seq.getSubsequence(new Region(rightSideStub))).getString();
					lowerRightFull = SequenceTools.getReverse(seq.getSubsequence(new Region(rightSideStub))).getString();
					
					upperRightStart = upperRightFull;
					// The right overhang lies at the end of the stub, so it is cut off the end of
					// the row.
					lowerRightStart = lowerRightFull.substring(0,
							lowerRightFull.length()-rightOverhang.length());
					
					// Prepare padding
					lowerRightPadding = StringTools.fillUp(" ", lowerRightFull.length());
					
					// In the reversed view, the right stub feeds the left-side strings, so the
					// overhang is trimmed from the front.
					lowerLeftFullRC = SequenceTools.getComplement(seq.getSubsequence(new Region(rightSideStub))).getString();
					upperLeftFullRC = seq.getSubsequence(new Region(rightSideStub)).getString();
					lowerLeftStartRC = lowerLeftFullRC;
					upperLeftStartRC = upperLeftFullRC.substring(rightOverhang.length(),
							upperLeftFullRC.length());
					
					// Prepare padding
					upperLeftPaddingRC = StringTools.fillUp(" ", upperLeftFullRC.length());
					
				} else {
					upperRightFull = seq.getSubsequence(new Region(rightSideStub)).getString();
					lowerRightFull = SequenceTools.getComplement(seq.getSubsequence(new Region(rightSideStub))).getString();
					
					lowerRightStart = lowerRightFull;
					upperRightStart = upperRightFull.substring(0,
							upperRightFull.length()-rightOverhang.length());
					
					// Prepare padding
					upperRightPadding = StringTools.fillUp(" ", upperRightFull.length());
					
					lowerLeftFullRC =
						SequenceTools.getReverse(seq.getSubsequence(new Region(rightSideStub))).getString();
					upperLeftFullRC =
						SequenceTools.getReverseComplement(seq.getSubsequence(new Region(rightSideStub))).getString();
					upperLeftStartRC = upperLeftFullRC;
					lowerLeftStartRC = lowerLeftFullRC.substring(rightOverhang.length(),
							lowerLeftFullRC.length());
					
					// Prepare padding
					lowerLeftPaddingRC = StringTools.fillUp(" ", lowerLeftFullRC.length());
				}
			}
			
			//Now take care of single stranded source sequences
			if(insertSequenceIsOnlySingleStranded){
				if(leftOverhangInterval.getStrand().equals(Region.STRAND_PLUS)){
					upperRightStart = "";
					upperLeftStart = "";
					lowerRightStart = lowerRightFull;
					lowerLeftStart = lowerLeftFull;
					upperRightPadding = StringTools.fillUp(" ", currentWidthRightResidues);
					upperLeftPadding = StringTools.fillUp(" ", currentWidthLeftResidues);
					lowerRightPadding = "";
					lowerLeftPadding = "";
					
					lowerLeftStartRC = ""; //nothing but padding upper
					lowerRightStartRC = "";
					upperLeftStartRC = upperLeftFullRC;
					upperRightStartRC = upperRightFullRC;
					lowerLeftPaddingRC = StringTools.fillUp(" ", currentWidthLeftResidues);
					lowerRightPaddingRC = StringTools.fillUp(" ", currentWidthRightResidues);
					upperLeftPaddingRC = "";
					upperRightPaddingRC = "";
				} else {
					//here one strand- upper situation
					lowerLeftStart = "";
					lowerRightStart = "";
					
					upperLeftStart = upperLeftFull;
					upperRightStart = upperRightFull;
					
					lowerLeftPadding = StringTools.fillUp(" ", currentWidthLeftResidues);
					lowerRightPadding = StringTools.fillUp(" ", currentWidthRightResidues);
					upperLeftPadding = "";
					upperRightPadding = "";
					
					upperRightStartRC = "";
					upperLeftStartRC = "";
					lowerRightStartRC = lowerRightFullRC;
					lowerLeftStartRC = lowerLeftFullRC;
					
					upperRightPaddingRC = StringTools.fillUp(" ", currentWidthRightResidues);
					upperLeftPaddingRC = StringTools.fillUp(" ", currentWidthLeftResidues);
					lowerRightPaddingRC = "";
					lowerLeftPaddingRC = "";
				}
			}
	
		// start filling items to display in list
		
		//every line item holds: name, length, overhang display, left compatible enzymes, right compatible enzymes
		
		// compose full lines consisting of upper and lower part
		
			// full lines
			String[] full = new String[] {upperLeftFull + PLACEHOLDER + upperRightFull, lowerLeftFull + PLACEHOLDER + lowerRightFull};
			// The full entry is {upper row, lower row}. The start entry has six parts: upper left
			// padding, upper row, upper right padding, then the same three for the lower row.
			fullStrings.add(full);
			// start lines
			String[] start = new String[] {upperLeftPadding, upperLeftStart + PLACEHOLDER + upperRightStart, upperRightPadding,
			lowerLeftPadding, lowerLeftStart + PLACEHOLDER + lowerRightStart, lowerRightPadding};
			startStrings.add(start);
			
			// full lines, reverse complemented
			String[] fullRC = new String[] {upperLeftFullRC + PLACEHOLDER + upperRightFullRC, lowerLeftFullRC + PLACEHOLDER + lowerRightFullRC};
			fullStringsRc.add(fullRC);
			// start lines, reverse complemented
			String[] startRC = new String[] {upperLeftPaddingRC, upperLeftStartRC + PLACEHOLDER + upperRightStartRC, upperRightPaddingRC,
			lowerLeftPaddingRC, lowerLeftStartRC + PLACEHOLDER + lowerRightStartRC, lowerRightPaddingRC};
			startStringsRc.add(startRC);
	
		//these method calls put HTML to the overhang labels, also adapt sizes
			
	String topLeftOverhang = "";
	String topRightOverhang = "";
	String bottomLeftOverhang = "";
	String bottomRightOverhang = "";
	
	/*
	 * Calculate additional residues
	 */
	
	int longestOverhangLength = 0;
	// On the plus strand, these are the residues right after the left overhang and right before
	// the right overhang. The minus strand gives the complement of the same ranges.
	topLeftOverhang = getAdditionalResidues(seq, Region.STRAND_PLUS, currentAdditionalResiduesLeft, leftOverhang.length());
	topRightOverhang = getAdditionalResidues(seq, Region.STRAND_PLUS, currentAdditionalResiduesRight,
			seq.getLength()-rightOverhang.length()-currentAdditionalResiduesRight);
	bottomLeftOverhang = getAdditionalResidues(seq, Region.STRAND_MINUS, currentAdditionalResiduesLeft, leftOverhang.length());
	bottomRightOverhang = getAdditionalResidues(seq, Region.STRAND_MINUS, currentAdditionalResiduesRight,
			seq.getLength()-rightOverhang.length()-currentAdditionalResiduesRight);
	// Both columns are padded to the longer side so that the top and bottom rows line up.
	longestOverhangLength = leftOverhang.length()+currentAdditionalResiduesLeft > rightOverhang.length()+currentAdditionalResiduesRight ?
			leftOverhang.length()+currentAdditionalResiduesLeft : rightOverhang.length()+currentAdditionalResiduesRight;
	
	// The overhang text goes at the outer end of the bottom row for plus-strand intervals and of
	// the top row otherwise.
	if(leftOverhangInterval.getStrand().equals(Region.STRAND_PLUS)){
		bottomLeftOverhang = leftOverhang+bottomLeftOverhang;
	} else {
		topLeftOverhang = leftOverhang+topLeftOverhang;
	}
	if(rightOverhangInterval.getStrand().equals(Region.STRAND_PLUS)){
		bottomRightOverhang = bottomRightOverhang+rightOverhang;
	} else {
		topRightOverhang = topRightOverhang+rightOverhang;
	}
	
	// placeholders as shown in the last column, between the overhangs
	String placeholderListViewTop = PLACEHOLDER;
	String placeholderListViewBottom = PLACEHOLDER;
	
	// A single-stranded insert shows only the top row in the list.
	if(insertSequenceIsOnlySingleStranded){
		placeholderListViewBottom = "";
		bottomLeftOverhang = "";
		bottomRightOverhang = "";
	}
	
		StringBuffer overhangOutput = new StringBuffer();
		overhangOutput.append("<html><pre>"+
				StringTools.formatHTMLToWidthRightAdjust(topLeftOverhang, longestOverhangLength)
				+placeholderListViewTop+
				StringTools.formatHTMLToWidth(topRightOverhang, longestOverhangLength)												
				+"<br>"+
				StringTools.formatHTMLToWidthRightAdjust(bottomLeftOverhang, longestOverhangLength)
				+placeholderListViewBottom+
				StringTools.formatHTMLToWidth(bottomRightOverhang, longestOverhangLength)
		+"</pre></html>");
		line.add(overhangOutput.toString());
	
		/*
		 * Get the enzymes with compatible ends
		 */
		
		line.add(getListOfEnzymes(SequenceCutterDB.getCompatibleCutters(leftOverhang)));
		line.add(getListOfEnzymes(SequenceCutterDB.getCompatibleCutters(rightOverhang)));
		
		return line;
	}

/**
 * Produces the names separated by ", ". A null or empty list gives "".
 */
private String getListOfEnzymes(List<SequenceCutter> enzymesWithCompatibleEndsByPattern) {
	StringBuilder resbuf = new StringBuilder();
	
	if(enzymesWithCompatibleEndsByPattern!=null){
		for(int i=0;i<enzymesWithCompatibleEndsByPattern.size();i++){
			if(0<i){ // with ,
				resbuf.append(", ");
			}
			resbuf.append(enzymesWithCompatibleEndsByPattern.get(i).getName());
		}
	}
		
	return resbuf.toString();
	}

/**
 * Returns "" when offset plus length runs past the sequence end, or when the strand is neither
 * plus nor minus.
 */
private String getAdditionalResidues(Sequence seq, Region.Strand strand,
			int length, int offset){
	String res = "";
	if(seq.getLength()>=offset+length){
		if(strand.equals(Region.STRAND_PLUS)){
			res = seq.getSubsequence(new Region(offset, offset+length)).getString();
		} else if(strand.equals(Region.STRAND_MINUS)){
			res = SequenceTools.getComplement
			(seq.getSubsequence(new Region(offset, offset+length))).getString();
		}
	}
		return res;
	}

	
	/*
	 * Collections filled per input sequence by calculateInsertSequences()
	 */
		// full string collection
		private List<String[]> fullStrings;
		// start string collection
		private List<String[]> startStrings;
		// full string collection rc
		private List<String[]> fullStringsRc;
		// start string collection rc
		private List<String[]> startStringsRc;
		
		// end pos collection
		private List<Integer> interspaceEndPos;
		// start pos collection
		private List<Integer> interspaceStartPos;
	
}
