/*
 * Holds the settings of a translation track (translation table, reading frame choice, AUG-only
 * start rule and single-letter codes) and answers translation and start-codon questions from them.
 * The constructor copies the RNA-to-protein tables into two parallel arrays, one of entries and
 * one of first names, and translatorIndex indexes both. frameIndex indexes three parallel arrays:
 * frameNames, frameValues and strandValues. Setters fire a graph change, and a frame change also
 * updates the spacing mode of sequenceLayoutModel, but only after showGraphChanged(true). Saved
 * state keeps the table by name and the frame by index.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.translation.TranslationTableEntry;
import com.zalvevio.api.base.translation.TranslatorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SpacingMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTranslateInfoProviderModel extends AbstractInfoProviderModel implements
	GraphInfoProviderModel, SequenceGraphNodeProviderModel
{

	private static final String KEY_TRANSLATOR = "translator";
	private static final String KEY_FRAME = "frame";
	private static final String KEY_ONLY_AUG = "onlyAug";
	private static final String KEY_SINGLE_LETTER = "singleLetter";

	protected SequenceLayoutModel sequenceLayoutModel;

	private boolean updateSequenceLayoutModel;

	private TranslationTableEntry[] translators;
	private String[] translatorNames;
	private String[] frameNames = new String[] {"+1", "+2", "+3", "-1", "-2", "-3", "All forward", "All reverse", "All",
		"Selection", "ORF/CDS"};
	/**
	 * Frame offset for each entry of frameNames: 0 to 2 for the six single frames, -2 for the
	 * three "All" entries, -1 for "Selection" and -3 for "ORF/CDS". For example, index 4 ("-2")
	 * gives frame 1 on the negative strand.
	 */
	private int[] frameValues = new int[] {0, 1, 2, 0, 1, 2, -2, -2, -2, -1, -3};
	/**
	 * False only for the three minus-strand entries, which share their offsets with the plus
	 * frames.
	 */
	private boolean[] strandValues = new boolean[] {true, true, true, false, false, false, true, true, true, true, true};
	/**
	 * Filled in the constructor with the RNA alphabet's residue indices for A, U and G.
	 */
	private byte[] augCodon;

	/**
	 * Per sequence id, the features the user chose to translate.
	 */
	private Map<String, Set<Feature>> userPreferredTranslatableFeatures;

	private int translatorIndex;
	private int frameIndex;
	private boolean onlyAug;
	private boolean useSingleLetterCodes;

	public AbstractTranslateInfoProviderModel()
	{
		{
			List<TranslationTableEntry> translators = null;
			Alphabet rna = AlphabetTools.getRnaAlphabet();
			translators = TranslatorTools.getRnaToProteinTranslationTable();
			translatorNames = new String[translators.size()];
			this.translators = new TranslationTableEntry[translators.size()];
			int trCount = 0;
			for(TranslationTableEntry tte : translators)
			{
				translatorNames[trCount] = tte.names[0];
				this.translators[trCount] = tte;
				trCount++;
			}
			augCodon = new byte[3];
			augCodon[0] = rna.getResidueIndex('A');
			augCodon[1] = rna.getResidueIndex('U');
			augCodon[2] = rna.getResidueIndex('G');
		}
		userPreferredTranslatableFeatures = new HashMap<String, Set<Feature>>();
	}


	@Override
	public String getName()
	{
		return "Translation";
	}


	public int getTranslatorIndex()
	{
		return translatorIndex;
	}


	/**
	 * The index must be within translatorNames, because getTranslationTableEntry reads the array
	 * with it unchecked.
	 */
	public void setTranslatorIndex(int translatorIndex)
	{
		this.translatorIndex = translatorIndex;
		fireGraphChange();
	}


	public int getFrameIndex()
	{
		return frameIndex;
	}


	public void setFrameIndex(int frameIndex)
	{
		this.frameIndex = frameIndex;
		// The layout spacing is updated before listeners are told of the change.
		updateSequenceLayoutModel(false);
		fireGraphChange();
	}


	public String[] getTranslatorNames()
	{
		return translatorNames;
	}


	public boolean isOnlyAug()
	{
		return onlyAug;
	}


	public void setOnlyAug(boolean onlyAug)
	{
		this.onlyAug = onlyAug;
		fireGraphChange();
	}


	public void setUseSingleLetterCodes(boolean useSingleLetterCodes)
	{
		this.useSingleLetterCodes = useSingleLetterCodes;
		fireGraphChange();
	}


	private TranslationTableEntry getTranslationTableEntry()
	{
		return translators[translatorIndex];
	}


	private int getTranslatorIndexFromName(String name)
	{
		// A null or unknown name falls back to the first table, so a saved name that is no longer
		// listed still loads.
		if(name == null)
		{
			return 0;
		}
		for(int i = 0; i < translatorNames.length; i++)
		{
			if(name.equals(translatorNames[i]))
			{
				return i;
			}
		}
		return 0;
	}


	@Override
	public void showGraphChanged(boolean show)
	{
		// This flag gates updateSequenceLayoutModel, so frame changes leave the spacing alone
		// while the graph is hidden.
		updateSequenceLayoutModel = show;
		if(show)
		{
			updateSequenceLayoutModel(false);
		}
	}


	private void updateSequenceLayoutModel(boolean forceUpdate)
	{
		if(!updateSequenceLayoutModel)
		{
			return;
		}
		// Unless forced, the spacing is replaced only when it is already one of the codon-grouped
		// modes. For example, "+2" gives frame 1, which maps to THREE_ONE. The multi-frame,
		// selection and ORF entries map to null and leave the mode unchanged.
		if(forceUpdate || sequenceLayoutModel.getSpacingMode() == SpacingMode.THREE ||
			sequenceLayoutModel.getSpacingMode() == SpacingMode.THREE_ONE ||
			sequenceLayoutModel.getSpacingMode() == SpacingMode.THREE_TWO)
		{
			SpacingMode newSpacingMode;
			switch(getFrame())
			{
				case 0:
					newSpacingMode = SpacingMode.THREE;
					break;
				case 1:
					newSpacingMode = SpacingMode.THREE_ONE;
					break;
				case 2:
					newSpacingMode = SpacingMode.THREE_TWO;
					break;
				default:
					newSpacingMode = null;
					break;
			}
			if(newSpacingMode != null)
			{
				sequenceLayoutModel.setSpacingMode(newSpacingMode);
			}
		}
	}


	protected final String getCanvasName()
	{
		// The three "All" entries (frame -2) get an empty name. Any other entry gets, for example,
		// "Translation +1".
		if(getFrame() == -2)
		{
			return "";
		}
		else
		{
			return "Translation " + getFrameNames()[frameIndex];
		}
	}


	public int getFrame()
	{
		return frameValues[frameIndex];
	}


	public String[] getFrameNames()
	{
		return frameNames;
	}


	public int[] getFrameValues()
	{
		return frameValues;
	}


	public boolean[] getStrandValues()
	{
		return strandValues;
	}


	public byte translate(byte[] codon)
	{
		// Only the first byte of the translator's result is used.
		return getTranslationTableEntry().translator.translate(codon)[0];
	}


	public DoubleInt getFrames()
	{
		// Gives the range of single-frame indices covered by an "All" entry. For example, "All
		// reverse" (7) gives 3 to 6. Any other index throws, so call this only when getFrame() is
		// -2.
		if(frameIndex == 6)
		{
			return new DoubleInt(0, 3);
		}
		else if(frameIndex == 7)
		{
			return new DoubleInt(3, 6);
		}
		else if(frameIndex == 8)
		{
			return new DoubleInt(0, 6);
		}
		else
		{
			throw new IllegalStateException();
		}
	}


	public boolean isPositiveStrand()
	{
		return strandValues[frameIndex];
	}


	public boolean useSingleLetterCodes()
	{
		return useSingleLetterCodes;
	}


	public boolean isStartCodon(byte[] codon)
	{
		// With onlyAug set, the table's start codons are ignored and only one fixed index triple
		// matches.
		if(isOnlyAug())
		{
			return codon[0] == 0 && codon[1] == 3 && codon[2] == 2;
		}
		for(byte[] startCodon : getTranslationTableEntry().startCodons)
		{
			boolean isStart = true;
			// This is a prefix match over the start codon's length, so codon must be at least that
			// long.
			for(int i = 0; i < startCodon.length; i++)
			{
				if(codon[i] != startCodon[i])
				{
					isStart = false;
					break;
				}
			}
			if(isStart)
			{
				return true;
			}
		}
		return false;
	}


	public Set<Feature> getUserPreferredTranslatableFeatures(String sequenceId)
	{
		Set<Feature> set = userPreferredTranslatableFeatures.get(sequenceId);
		if(set == null)
		{
			// An unknown id yields an immutable empty set; a stored set is returned as the same
			// reference.
			return Collections.emptySet();
		}
		return set;
	}


	public void setUserPreferredTranslatableFeatures(String sequenceId, Set<Feature> features)
	{
		userPreferredTranslatableFeatures.put(sequenceId, features);
	}


	@Override
	protected void loadModelInternal(State state)
	{
		super.loadModelInternal(state);
		// A null state, or any missing key, keeps the current field value.
		if(state != null)
		{
			String translator = (String)state.get(KEY_TRANSLATOR, String.class);
			if(translator != null)
			{
				this.translatorIndex = getTranslatorIndexFromName(translator);
			}
			Integer frame = (Integer)state.get(KEY_FRAME, Integer.class);
			if(frame != null)
			{
				// The frame index is not range-checked here.
				this.frameIndex = frame;
			}
			Boolean aug = (Boolean)state.get(KEY_ONLY_AUG, Boolean.class);
			if(aug != null)
			{
				this.onlyAug = aug;
			}
			Boolean sl = (Boolean)state.get(KEY_SINGLE_LETTER, Boolean.class);
			if(sl != null)
			{
				this.useSingleLetterCodes = sl;
			}
		}
	}


	@Override
	protected State saveModelInternal()
	{
		State state = super.saveModelInternal();
		// The table is saved by its first name and restored through getTranslatorIndexFromName.
		state.put(KEY_TRANSLATOR, getTranslationTableEntry().names[0]);
		state.put(KEY_FRAME, frameIndex);
		state.put(KEY_ONLY_AUG, onlyAug);
		state.put(KEY_SINGLE_LETTER, useSingleLetterCodes);
		return state;
	}


	@Override
	protected void setToFactoryInternal()
	{
		translatorIndex = 0;
		// The default frame is the last entry, "ORF/CDS".
		frameIndex = frameNames.length - 1;
		onlyAug = true;
		useSingleLetterCodes = true;
	}


}
