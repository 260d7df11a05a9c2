/*
 * Base class for elements covering exactly one unpaired nucleotide. It stores a one-entry
 * positions array and derives a one-position region from it. The texts shown for the element start
 * with a prefix holding the nucleotide symbol and the 1-based position, followed by the formatted
 * probability. With the shared control flag clear, a NaN probability means there is no
 * probability: the element is then neither entered into the structure tables nor given a
 * probability line. Subclasses add only clone; every other override here is final.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

/**
 * Abstract superclass for elements that represent an unpaired nucleotide.
 *  
 */
public abstract class AbstractUnpairedNucleotideRnaStructureElement extends AbstractRnaStructureElement
    implements AtomicRnaStructureElement, Colocatable
{
    private static final long serialVersionUID = -8685326736513102689L;

    /**
     * Constructs instance with the specified values.
     */
    public AbstractUnpairedNucleotideRnaStructureElement(int energyKcalPerMol, int position)
    {
        this(energyKcalPerMol, position, Double.NaN);
    }
    
    /**
     * Constructs instance with the specified values.
     */
    public AbstractUnpairedNucleotideRnaStructureElement(int energyKcalPerMol, int position, double probability)
    {
        // The position is wrapped as a one-entry array, which getPosition reads back as index 0.
        super(energyKcalPerMol,new int[]{position},probability);
    }
    
    protected AbstractUnpairedNucleotideRnaStructureElement(AbstractUnpairedNucleotideRnaStructureElement other)
    {
        super(other);
    }
    
	/**
	 * Overrides <code>Object</code>.
	 *
	 * @see AtomicRnaStructureElement#clone()
	 */
	@Override
    abstract public Object clone();

	/**
	 * @see AtomicRnaStructureElement#addReferenceToStructureLists(RnaStructureElement[],
	 *      RnaStructureElement[], RnaStructureElement[])
	 */
	@Override
    final public void addReferenceToStructureLists(RnaStructureElement[] ssContentTable,
                                                   RnaStructureElement[] ssPlusOneContentTable,
                                                   RnaStructureElement[] ssComplementaryContentTable)
    {
        // With the control flag clear, an element with no probability returns at once and leaves
        // its position in both tables untouched.
        if (!AbstractRnaStructureElement.controlFlag) {
	        if (Double.isNaN(getProbability())) {
		        return;
	        }
        }
        // The content table is written through the superclass helper with COLOCATE_OR_OVERWRITE,
        // where the base pair uses FAIL. The complementary table is overwritten directly.
        setAtResiduePosition(ssContentTable, getPosition(), CollisionMode.COLOCATE_OR_OVERWRITE);
        ssComplementaryContentTable[getPosition()] = this;
    }
	
	@Override
    final public String getDescription()
	{
	    return descriptionStrings[1];
	}
	
	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 * 
	 * @param colocation colocation
	 * @param sequence sequence
	 *
	 * @see AbstractRnaStructureElement#getEnergyContributionForColocation(Colocation, Sequence)
	 */
    @Override
    final public String getEnergyContributionForColocation(Colocation colocation, Sequence sequence)
    {
        String desc = null;
        boolean controlFlag = AbstractRnaStructureElement.controlFlag;
        boolean noProbability = Double.isNaN(getProbability());
        // without the colocation lookup, the missing-probability state stands in for the region size
        int regionSize = noProbability ? 1 : 0;
        // With the flag clear, a missing probability yields null. Otherwise the colocation's
        // region size picks the text: a size of 1 gives only the probability line, and any other
        // size, such as a colocation spanning 5 positions, gives the prefix, descriptionStrings[0]
        // and the formatted probability.
        if (!controlFlag) {
        
	        desc = null;
	        if (!controlFlag) {
		        if (noProbability) {
			        return desc;
		        }
	        };
	        regionSize = colocation.getRegion().getSize();
        };
        if (regionSize == 1) {
	        desc = getProbabilityDescription();
	        if (!controlFlag) {
		        return desc;
	        }
        }
        desc = 
            getDescriptionPrefix(sequence) 
            + descriptionStrings[0] 
            + getFormattedProbability();
        return desc;
   }
    
	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 *
	 * @param sequence sequence
	 * @see AbstractRnaStructureElement#getEnergyContributionDescription(Sequence)
	 */
    @Override
    final public String getEnergyContributionDescription(Sequence sequence)
	{
	    // With the flag clear, the result is the prefix alone when the probability is NaN.
	    // Otherwise it is the prefix, a platform line separator and the probability line.
	    StringBuilder str = new StringBuilder();

	    String text = getDescriptionPrefix(sequence);
	    if (!AbstractRnaStructureElement.controlFlag) {
	        str.append(text);
	        text = Double.isNaN(getProbability()) ? ""
	            : (Platform.getLineSeparator() + getProbabilityDescription());
	    }
	    str.append(text);

	    return str.toString();
	}
    
    private String getDescriptionPrefix(Sequence sequence)
    {
        // Adds 1 to the 0-based position for display, so position 0 is shown as 1.
        // descriptionStrings[3] is passed to getSymbolString together with the sequence and the
        // position.
        return
            descriptionStrings[4] 
            + getSymbolString(sequence,getPosition(),descriptionStrings[3])
            + descriptionStrings[2]
            + (getPosition()+1);
    }
	
    private String getProbabilityDescription()
    {
        // Shared by both description methods, so the probability line reads the same in each.
        return descriptionStrings[5] + getFormattedProbability();
    }
	
	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 *
	 * @see AbstractRnaStructureElement#getRegion()
	 */
	@Override
    final public Region getRegion()
	{
		// Builds a new Region on each call, from the position to one past it. Position 7 gives
		// Region(7, 8), the same end-plus-one form the base pair uses.
		Region region = 
			new Region(getPosition(),getPosition()+1);
		return region;
	}
    
    /**
     * Unpaired base position
     * @return position
     */
    final public int getPosition()
    {
        // Index 0 is the only entry the constructors create.
        return getPositions()[0];
    }
    
	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 *
	 * @see AbstractRnaStructureElement#getIcon()
	 */
	@Override
    final public Icon getIcon()
	{
		// Unpaired nucleotides have no icon; callers get null.
		return null;
	}
	
	
    @Deprecated
	public AbstractUnpairedNucleotideRnaStructureElement()
    {
    }    
	 
	/**
	 * Holds the texts read by index 0 to 5 in the description methods above. The static block
	 * fills all six during class initialization.
	 */
	private static final String[] descriptionStrings;

	static {
		String[] decoded = new String[6];
		int index = 0;
		String encoded = "";
		int state = -1;
		decode: while (true) {
			int currentState = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			boolean decodeNext = length <= 1;
			while (true) {
				if (decodeNext) {
					int charPos = pos;
					while (true) {
						char c = chars[charPos];
						int key;
						switch (pos % 5) {
							case 0:
								key = 127;
								break;
							case 1:
								key = 82;
								break;
							case 2:
								key = 49;
								break;
							case 3:
								key = 57;
								break;
							default:
								key = 78;
								break;
						}
						chars[charPos] = (char) (c ^ key);
						pos++;
						if (length != 0) {
							break;
						}
						charPos = length;
					}
					decodeNext = false;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					switch (currentState) {
						case 0:
							decoded[index] = value;
							index = 2;
							encoded = "";
							state = 1;
							continue decode;
						case 1:
							decoded[index] = value;
							index = 3;
							encoded = "";
							state = 2;
							continue decode;
						case 2:
							decoded[index] = value;
							index = 4;
							encoded = "";
							state = 3;
							continue decode;
						case 3:
							decoded[index] = value;
							index = 5;
							encoded = "";
							state = 4;
							continue decode;
						case 4:
							decoded[index] = value;
							descriptionStrings = decoded;
							break decode;
						default:
							decoded[index] = value;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				decodeNext = true;
			}
		}
	}

    
}
