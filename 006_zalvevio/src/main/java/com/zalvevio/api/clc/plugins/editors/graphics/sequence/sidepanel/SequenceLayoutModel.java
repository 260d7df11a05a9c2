/*
 * Holds the display settings of a sequence view's side panel: spacing, wrapping, strands, ticks,
 * locking of names and numbers, the chosen name formatter, alignment dots and the mark. Setters
 * change a field and call fireModelChanged so listeners can redraw, and several of them return
 * early when the value is unchanged. loadModel reads each key from a State and keeps the current
 * value when a key is absent, and saveModel writes the values back under the same keys.
 * getActualWrapLength turns the stored wrap length into the line length used for a given sequence
 * and may enlarge the stored value.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;

import java.util.ArrayList;
import java.util.List;

public class SequenceLayoutModel extends SidePanelModel {

	/**
	 * Upper bound on how many wrapped blocks getActualWrapLength allows; beyond it the wrap length
	 * is raised.
	 */
	private static final int MAX_BLOCKS = 5000000;
	private static final int MAX_WRAP_LENGTH = 200000000;
	/**
	 * Not persisted and changed without notification; it only affects isNumbersLocked.
	 */
	protected boolean isSequenceLocker = false;


	/**
	 * The modes this model accepts: all SpacingMode.VALUES for nucleotide models, only NO_SPACING
	 * and TEN otherwise.
	 */
	protected final List<SpacingMode> spacingModes;
	protected SpacingMode spacingMode = SpacingMode.NO_SPACING;
	
	/**
	 * isWrapped treats any value above zero as wrapped, so WRAP and AUTO_WRAP both wrap.
	 */
	public static final int WRAP_MODE_NO_WRAP = 0;
	public static final int WRAP_MODE_WRAP = 1;
	public static final int WRAP_MODE_AUTO_WRAP = 2;
	protected int wrapMode =WRAP_MODE_NO_WRAP;
	
	
	protected int wrapLength = 10000;
	protected boolean isDoubleStranded = false;
	protected boolean isTicked = true;
	protected int tickStart = 0;
	protected boolean ticksOnPositiveStrand = true;
	protected boolean lockNames = true;
	protected boolean hideNames = false;
	protected boolean lockNumbers = true;
	protected boolean isNucleotide;
	
	private final boolean markable;
	private boolean showMark = false;
	
	/**
	 * Index into sequenceFormatters, used directly by getSelectedFormatter.
	 */
	protected int selectedFormatter;
	
	private SelectionLines selectionLines = SelectionLines.NORMAL;
	
	private boolean showAlignmentDots = false;
	
	
	protected SequenceNameFormatter[] sequenceFormatters;


	//key names
	protected static final String KEY_SPACING_MODE = "spaceMode";
	/**
	 * Read by loadModel but never written by saveModel; because KEY_WRAP_MODE is read afterwards,
	 * a stored wrap mode overrides it.
	 */
	protected static final String KEY_IS_WRAPPED = "isWrapped";
	protected static final String KEY_WRAP_MODE = "wrapMode";
	protected static final String KEY_WRAP_LENGTH = "wrapLength";
	protected static final String KEY_IS_DOUBLE_STRANDED = "isDoubleStranded";
	protected static final String KEY_IS_TICKED = "isTicked";
	protected static final String KEY_FOLLOW_SELECTION = "followSelection";
	protected static final String KEY_TICK_START = "tickStart";
	protected static final String KEY_TICKS_ON_POSITIVE_STRAND = "ticksOnPositiveStrand";
	protected static final String KEY_SHOW_ALIGNMENT_DOTS = "showAlignmentDots";
	protected static final String KEY_SHOW_MARK = "showMark";
	
	protected static final String KEY_HIDE_NAMES = "hideNames";
	protected static final String KEY_LOCK_NAMES = "lockNames";
	protected static final String KEY_LOCK_NUMBERS = "lockNumbers";
	protected static final String KEY_FORMATTER = "sequenceFormatter";


	
	public SequenceLayoutModel(boolean isNucleotide, boolean markable) {
		this(SequenceNameFormatterTools.getDefaultFormatters(), isNucleotide, markable);
	}
	
	
	public SequenceLayoutModel(SequenceNameFormatter[] nameFormatters, boolean isNucleotide, boolean markable) {
		super("Sequence layout");
		
		this.sequenceFormatters = nameFormatters;
		this.markable = markable;
		this.isNucleotide = isNucleotide;
		if(isNucleotide){
			spacingModes = SpacingMode.VALUES;
		}else{
			spacingModes = new ArrayList<SpacingMode>(2);
			spacingModes.add(SpacingMode.NO_SPACING);			
			spacingModes.add(SpacingMode.TEN);			
		}
		// setToDefault only passes the current expanded flag back to setExpanded, so the layout
		// fields keep their initial values here.
		setToDefault();
	}

	public void setToDefault() {
		boolean isExpanded = getExpanded();
		setExpanded(isExpanded);
	}

	public void loadModel(State model) {
		Integer i = (Integer) model.get(KEY_SPACING_MODE,Integer.class);
		// The index must lie within all VALUES; a mode this model doesn't accept falls back to its
		// first allowed mode, so a protein model loading any mode but NO_SPACING or TEN gets
		// NO_SPACING.
		if (i != null && (0<=i) && (i<SpacingMode.VALUES.size())) {
			spacingMode = SpacingMode.VALUES.get(i);
			if(!spacingModes.contains(spacingMode))
				spacingMode = spacingModes.get(0);
		}
		
		Boolean b = (Boolean) model.get(KEY_IS_WRAPPED,Boolean.class);
		if (b != null) {
			if(b)
				wrapMode = WRAP_MODE_WRAP;
			else
				wrapMode = WRAP_MODE_NO_WRAP;
		}

		// Taken as stored, with no check against the three WRAP_MODE constants.
		i = (Integer) model.get(KEY_WRAP_MODE,Integer.class);
		if (i != null) {
			wrapMode = i;
		}

		
		// Stored without the negative check or MAX_WRAP_LENGTH cap that setWrapLength applies.
		i = (Integer) model.get(KEY_WRAP_LENGTH,Integer.class);
		if (i != null) {
			wrapLength = i;
		}
		
		b = (Boolean) model.get(KEY_IS_DOUBLE_STRANDED,Boolean.class);
		if (b != null) {
			isDoubleStranded = b;
		}
		
		b = (Boolean) model.get(KEY_IS_TICKED,Boolean.class);
		if (b != null) {
			isTicked = b;
		}
		

		i = (Integer) model.get(KEY_TICK_START,Integer.class);
		if (i != null) {
			tickStart = i;
		}

		b = (Boolean) model.get(KEY_TICKS_ON_POSITIVE_STRAND,Boolean.class);
		if (b != null) {
			ticksOnPositiveStrand = b;
		}
		
		b = (Boolean) model.get(KEY_HIDE_NAMES,Boolean.class);
		if (b != null) {
			hideNames = b;
		}
		
		b = (Boolean) model.get(KEY_LOCK_NAMES,Boolean.class);
		if (b != null) {
			lockNames = b;
		}
		
		b = (Boolean) model.get(KEY_LOCK_NUMBERS,Boolean.class);
		if (b != null) {
			lockNumbers = b;
		}
		
		i = (Integer) model.get(KEY_FORMATTER,Integer.class);
		if (i != null) {
			selectedFormatter = i;
			// An index at or past the end of sequenceFormatters resets to the first formatter.
			if(sequenceFormatters.length <= selectedFormatter)
				selectedFormatter = 0;
			
		}
		b = (Boolean) model.get(KEY_SHOW_ALIGNMENT_DOTS,Boolean.class);
		if (b != null) {
			showAlignmentDots = b;
		}
		
		b = (Boolean) model.get(KEY_SHOW_MARK,Boolean.class);
		if (b != null) {
			showMark = b;
		}
		
		
		// One notification after all fields are read, rather than one per key.
		fireModelChanged();
	}

	public State saveModel() {
		State model = new State();
		
		model.put(KEY_SPACING_MODE, spacingMode.intValue());
		model.put(KEY_WRAP_MODE, getWrapMode());
		model.put(KEY_WRAP_LENGTH, wrapLength);
		// Only nucleotide models write the double-stranded flag.
		if (isDoubleStrandable()) {
			model.put(KEY_IS_DOUBLE_STRANDED, isDoubleStranded);
		}
		 
			model.put(KEY_IS_TICKED, isTicked);
			model.put(KEY_TICK_START, tickStart);
			model.put(KEY_TICKS_ON_POSITIVE_STRAND, ticksOnPositiveStrand);
		model.put(KEY_HIDE_NAMES, hideNames);
		model.put(KEY_LOCK_NAMES, lockNames);
		model.put(KEY_LOCK_NUMBERS, lockNumbers);
		model.put(KEY_FORMATTER, selectedFormatter);
		
		model.put(KEY_SHOW_ALIGNMENT_DOTS, showAlignmentDots);
		model.put(KEY_SHOW_MARK, showMark);
		

		return model;
	}
	
	public boolean isNucleotide() {
		return isNucleotide;
	}
	
	public boolean isDoubleStrandable() {
		return isNucleotide();
	}
	
	public List<SpacingMode> getSpacingModes() {
		return spacingModes;
	}

	public SpacingMode getSpacingMode() {
		return spacingMode;
	}
	
	/**
	 * Set the spacing mode. This method does not support null values! 
	 * @param spacingMode The new spacing mode
	 * @throws IllegalArgumentException If the spacing mode is null or not recognized 
	 */
	public void setSpacingMode(SpacingMode spacingMode) {
		// The identity check runs before validation; a null argument never equals the initialised
		// current mode and is rejected by the contains check.
		if (this.spacingMode == spacingMode)
			return;
		
		if(!spacingModes.contains(spacingMode))
			throw new IllegalArgumentException("Invalid spacing mode " + spacingMode);
		this.spacingMode = spacingMode;
		fireModelChanged();
	}
	
	
	public int getWrapMode() {
		return wrapMode;
	}

	
	
	public void setWrapMode(int wrapMode)  {
		this.wrapMode = wrapMode;
		fireModelChanged();
	}
	
	public boolean isWrapped() {
		return (getWrapMode() > 0);
	}

	
	public int getWrapLength() {
		return wrapLength;
	}

	
	public void setWrapLength(int wrapLength) {
		if (this.wrapLength == wrapLength)
			return;
		if(wrapLength < 0)
			throw new IllegalArgumentException("Negative wrapLength not allowed " + wrapLength);
		// Values above MAX_WRAP_LENGTH are stored as MAX_WRAP_LENGTH.
		this.wrapLength = Math.min(MAX_WRAP_LENGTH,wrapLength);
		fireModelChanged();
	}

	public boolean isDoubleStranded() {
		// A stored true flag still reads as false for non-nucleotide models.
		return isDoubleStranded && isDoubleStrandable();
	}

	public void setDoubleStranded(boolean isDoubleStranded) {
		if (this.isDoubleStranded == isDoubleStranded)
			return;
		this.isDoubleStranded = isDoubleStranded;
		fireModelChanged();
	}
	
	public boolean isTicked() {
		return isTicked;
	}

	public void setTicked(boolean isTicked) {
		if (this.isTicked == isTicked)
			return;
		this.isTicked = isTicked;
		fireModelChanged();
	}


	/**
	 * Returns the whole sequence length when not wrapped or when wrapLength is zero; otherwise the
	 * stored length, capped and never longer than the sequence. For a 500-long sequence with
	 * wrapLength 10000 it returns 500.
	 */
	public int getActualWrapLength(int sequenceLength) {
		if(!isWrapped() || wrapLength == 0)
			return sequenceLength;
		int numBlocks = (sequenceLength + wrapLength - 1) / wrapLength;
		if (numBlocks > MAX_BLOCKS) {
			// Ceiling division, then rounding up to a multiple of ten: for length 100000000 and
			// wrapLength 10 there would be 10000000 blocks, so wrapLength becomes 104999999 /
			// 5000000 = 20, and (20 + 9) / 10 * 10 = 20. The field is changed without
			// fireModelChanged, and saveModel later writes the new value.
			wrapLength = (sequenceLength + MAX_BLOCKS - 1) / MAX_BLOCKS;
			wrapLength = (wrapLength + 9) / 10;
			wrapLength = wrapLength * 10;
		}
		if(wrapLength > MAX_WRAP_LENGTH)
			wrapLength = MAX_WRAP_LENGTH;
		// A sequence shorter than the wrap length fits on one line.
		if(wrapLength > sequenceLength)
			return sequenceLength;
		return wrapLength;
	}

	public int getTickStart() {
		return tickStart;
	}

	public void setTickStart(int tickStart) {
		if (this.tickStart == tickStart)
			return;
		this.tickStart = tickStart;
		fireModelChanged();
	}
	
	public boolean isTicksOnPositiveStrand() {
		return ticksOnPositiveStrand;
	}
	
	public void setTicksOnPositiveStrand(boolean ticksOnPositiveStrand) {
		this.ticksOnPositiveStrand = ticksOnPositiveStrand;
		fireModelChanged();
	}
	
	public boolean isNamesHidden() {
		return hideNames;
	}
	public boolean isNamesHiddenSet() {
		return hideNames;
	}
	public void setHideNames(boolean hideNames) {
		if (hideNames == this.hideNames)
			return;
		this.hideNames = hideNames;
		fireModelChanged();
	}
	
	public boolean isNamesLocked() {
		return lockNames;
	}
	public boolean isNamesLockedSet() {
		return lockNames;
	}
	public void setLockNames(boolean lockNames) {
		if (lockNames == this.lockNames)
			return;
		this.lockNames = lockNames;
		fireModelChanged();
	}
	
	public boolean isNumbersLocked() {
		// The effective lock needs the flag set, no wrapping, and either ticks shown or the
		// sequence-locker flag; isNumbersLockedSet returns only the raw flag.
		return (lockNumbers && !isWrapped()) && (isTicked || isSequenceLocker);
	}
	public boolean isNumbersLockedSet() {
		return lockNumbers;
	}
	
	public void setLockNumbers(boolean lockNumbers) {
		if (lockNumbers == this.lockNumbers)
			return;
		this.lockNumbers = lockNumbers;
		fireModelChanged();
	}
	
	public int getSequenceFormatterIndex(){
		return selectedFormatter;
	}
	
	public void setSequenceFormatter(int sequenceFormatter){
		if(selectedFormatter == sequenceFormatter)
			return;
		this.selectedFormatter = sequenceFormatter;
		fireModelChanged();
	}
	
	public SequenceNameFormatter getSelectedFormatter(){
		// Relies on the index being within the array; loadModel resets values that are too large,
		// but setSequenceFormatter stores its argument as given.
		return sequenceFormatters[selectedFormatter];
	}
	

	/**
	 * Names are in array order, so a name's position is the index to pass to setSequenceFormatter.
	 */
	public String[] getSequenceFormatterNames() {
		String[] names = new String[sequenceFormatters.length];
		for(int i = 0; i < names.length; i++)
			names[i] = sequenceFormatters[i].getFormatterName();
		return names;
	}

	@Override
	public String getId() {
		return "SequenceLayoutModel";
	}
	public boolean isSequenceLocker() {
		return isSequenceLocker;
	}
	/**
	 * Neither notifies listeners nor is saved by saveModel.
	 */
	public void setSequenceLocker(boolean isSequenceLocker) {
		this.isSequenceLocker = isSequenceLocker;
	}

	/**
	 *  Sets the model to default values
	 */
	public void setToFactory() {		
		// Unlike the field initialisers, this uses TEN spacing and AUTO_WRAP; selectionLines and
		// isSequenceLocker are left unchanged, and listeners get one notification at the end.
		spacingMode = SpacingMode.TEN;
		
		wrapMode = WRAP_MODE_AUTO_WRAP;
		wrapLength = 10000;
		
		
		isDoubleStranded = false;
		isTicked = true;
		tickStart = 0;
		ticksOnPositiveStrand = true;
		
		hideNames = false;
		lockNames = true;
		lockNumbers = true;
		selectedFormatter = 0;
		
		showAlignmentDots = false;
		showMark = false;
		
		
		fireModelChanged();
	}
	
	public SelectionLines getSelectionLines() {
		return selectionLines;
	}
	public void setSelectionLines(SelectionLines selectionLines) {
		// Notifies even when the value is unchanged; selection lines are not part of saveModel or
		// loadModel.
		this.selectionLines = selectionLines;
		fireModelChanged();
	}
	public boolean isMarkable() {
		return markable;
	}

	public boolean showMark() {
		return showMark;
	}
	
	public void setShowMark(boolean showMark) {
		// Stored whether or not isMarkable is true; markable is fixed by the constructor and not
		// checked here.
		this.showMark = showMark;
		fireModelChanged();
	}
	
	public boolean showAlignmentDots() {
		return showAlignmentDots;
	}
	public void setShowAlignmentDots(boolean showAlignmentDots) {
		this.showAlignmentDots = showAlignmentDots;
		fireModelChanged();
		
	}
}
