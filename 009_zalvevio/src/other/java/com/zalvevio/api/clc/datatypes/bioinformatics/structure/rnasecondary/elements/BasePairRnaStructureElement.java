/*
 * Represents one base pair as two positions kept in the order given, plus the energy of the
 * structure the pair closes. Most logic works with the smaller and larger position, so a pair
 * built as (12, 3) behaves like (3, 12) in region, table entries, equality and hashing. Elements
 * colocated with the pair are kept in a ColocationSupport. With the control flag clear, the latest
 * multiloop decorator and multiloop helix among them are also remembered for the getters. State
 * transfer goes through BasePairRnaStructureElementValue, which carries the superclass state and
 * the enclosed energy but none of the transient colocation fields.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.BasePairRnaStructureElementValue;

import java.util.List;

import javax.swing.Icon;

public final class BasePairRnaStructureElement extends AbstractRnaStructureElement
    implements AtomicRnaStructureElement, Colocation
{
	private static final long serialVersionUID = 291717911196982308L;

	/**
	 * Energy of the enclosed structure, kept apart from the superclass energy, which the public
	 * constructor sets to 0. It is printed by getEnergyContributionDescription and toString, and
	 * copied by clone and by state transfer.
	 */
	private int energyOfStructureClosedByBasePair;

	/**
	 * Transient and created per instance by this initializer, so a clone or a restored instance
	 * starts with no colocated elements.
	 */
	private final transient ColocationSupport colocationSupport = new ColocationSupport(this);

	/**
	 * Set only by addColocatedElement. Stays null until a matching element is added, including
	 * after clone or restoreState.
	 */
	private transient MultiLoopMinimumRnaStructureElementDecorator openedMultiLoop;
	private transient MultiLoopBasePairRnaStructureElement openedHelix;

    public static boolean enabled;

	/**
	 * Constructs instance with the specified values.
	 */
	public BasePairRnaStructureElement(int energyOfStructureClosedByBasePair, int posA, int posB)
	{
		// Positions are stored as given, so getStartPosition and getEndPosition may return the
		// larger position first.
		super(0,new int[]{posA,posB});
		this.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
	}

	private BasePairRnaStructureElement(BasePairRnaStructureElement other)
	{
		super(other);
		energyOfStructureClosedByBasePair = other.energyOfStructureClosedByBasePair;
	}

	/**
	 * Overrides <code>Object</code>.
	 * 
	 * @see AtomicRnaStructureElement#clone()
	 */
	@Override
    public Object clone()
	{
		return new BasePairRnaStructureElement(this);
	}

	/**
	 * Start base position of the base pair.
	 * 
	 * @return Position
	 */
	public int getStartPosition()
	{
		return getPositions()[0];
	}

	/**
	 * End base position of the base pair.
	 * 
	 * @return Position
	 */
	public int getEndPosition()
	{
		return getPositions()[1];
	}
	
    public int getFirstPosition()
	{
		// Orientation-independent ends: for positions (12, 3), first is 3 and last is 12.
		return Math.min(getPositions()[0], getPositions()[1]);
	}
	
    public int getLastPosition()
	{
		return Math.max(getPositions()[0], getPositions()[1]);
	}

	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 * 
	 * @see AbstractRnaStructureElement#getRegion()
	 */
	@Override
    public Region getRegion()
	{
		// The end is last + 1, so the pair (3, 12) covers Region(3, 13), with both paired bases
		// included.
		return new Region(getFirstPosition(), getLastPosition() + 1);
	}

	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 * 
	 * @see AbstractRnaStructureElement#addReferenceToStructureLists(RnaStructureElement[],
	 *      RnaStructureElement[], RnaStructureElement[])
	 */
	@Override
    public void addReferenceToStructureLists(RnaStructureElement[] structureContentTable, RnaStructureElement[] structureMinusOneContentTable,
	        RnaStructureElement[] structureComplementaryContentTable)
	{
		// FAIL is requested for both ends in the content table, unlike the unpaired nucleotide's
		// COLOCATE_OR_OVERWRITE. The minus-one table records the pair only at its first position,
		// and the complementary table is written directly at both ends.
		setAtResiduePosition(structureContentTable, getFirstPosition(), CollisionMode.FAIL);
		setAtResiduePosition(structureContentTable, getLastPosition(), CollisionMode.FAIL);
		setAtResiduePosition(structureMinusOneContentTable, getFirstPosition(), CollisionMode.FAIL);
		structureComplementaryContentTable[getFirstPosition()] = this;
		structureComplementaryContentTable[getLastPosition()] = this;
	}

	@Override
    public void addColocatedElement(Colocatable element)
	{
		// Every element is kept in colocationSupport. With the flag clear, an instanceof check
		// then stores decorators in openedMultiLoop and multiloop base pairs in openedHelix, and a
		// later match replaces an earlier one.
		colocationSupport.addColocatedElement(element);
		boolean matches = element instanceof MultiLoopMinimumRnaStructureElementDecorator;
		if (!AbstractRnaStructureElement.controlFlag) {
	        if (matches) {
		        openedMultiLoop = (MultiLoopMinimumRnaStructureElementDecorator) element;
	        }
			matches = element instanceof MultiLoopBasePairRnaStructureElement;
		}
		if (matches) {
			openedHelix = (MultiLoopBasePairRnaStructureElement) element;
		}
	}

	@Override
    public List<Colocatable> getColocatedElements()
	{
		return colocationSupport.getColocatedElements();
	}

	/**
	 * @return the multiloop opened by this base pair
	 */
	public MultiLoopMinimumRnaStructureElementDecorator getOpenedMultiLoop()
	{
		return openedMultiLoop;
	}

	/**
	 * @return the helix opened by this base pair.
	 */
	public MultiLoopBasePairRnaStructureElement getOpenedHelix()
	{
		return openedHelix;
	}

	/**
	 * Gets energy of structure closed by this base pair.
	 * 
	 * @return energy
	 */
	public int getEnergyOfEnclosedStructure()
	{
		return energyOfStructureClosedByBasePair;
	}

	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 * 
	 * @see AbstractRnaStructureElement#getDescription()
	 */
	@Override
    public String getDescription()
	{
		return BasePairRnaStructureElement.descriptionStrings[0];
	}

	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 * 
	 * @see AbstractRnaStructureElement#getEnergyContributionDescription(Sequence)
	 */
	@Override
    public String getEnergyContributionDescription(Sequence sequenceStringDescriptor)
	{
		// Positions in the text are printed 1-based and in stored order, so (12, 3) prints 13 then
		// 4. The symbol pair uses the first and then the last position.
		StringBuilder buf = new StringBuilder();

		String pairString = getSymbolPairString(sequenceStringDescriptor,
		    getFirstPosition(),getLastPosition(),BasePairRnaStructureElement.descriptionStrings[4]);
    
		buf.append(pairString)
		        .append(
		            BasePairRnaStructureElement.descriptionStrings[5])
		        .append(
		            getPositions()[0] + 1)
		        .append(
		            BasePairRnaStructureElement.descriptionStrings[2])
		        .append((getPositions()[1] + 1)).append("")
		        .append((Platform.getLineSeparator()));
    // With the flag clear, a probability line is added only when the probability is not NaN.
    boolean controlFlag = AbstractRnaStructureElement.controlFlag;
    if (!controlFlag) {
      buf.append(Double.isNaN(getProbability()) ? "" : BasePairRnaStructureElement.descriptionStrings[1] + getFormattedProbability()+ Platform.getLineSeparator());
    }

		// Colocated elements contribute their own descriptions, followed by a line separator,
		// before the closing energy line.
		if (colocationSupport.hasColocatedElements())
		{
			buf.append(colocationSupport.getEnergyContributionDescription(sequenceStringDescriptor))
			        .append(Platform.getLineSeparator());
		}
    
    // The last line formats the enclosed energy, not the superclass energy.
    String energyString =
        RnaStructure.formatEnergy(energyOfStructureClosedByBasePair);
        
		buf.append(BasePairRnaStructureElement.descriptionStrings[3])
       .append(energyString);
      
		return buf.toString();
	}
	
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append(descriptionStrings[6])
           .append(super.toString())
           .append(BasePairRnaStructureElement.descriptionStrings[2])
           .append(energyOfStructureClosedByBasePair)
           .append(BasePairRnaStructureElement.descriptionStrings[2])
           .append(colocationSupport)
           .append("");
      
        return buf.toString();
    }	

	@Override
    public boolean equals(Object obj)
	{
	    // With the flag clear, identity returns true and anything that is not a
	    // BasePairRnaStructureElement returns false. Then the first and last positions are
	    // compared in turn, so (3, 12) equals (12, 3), and energy, probability and colocations are
	    // ignored.
	    boolean controlFlag = AbstractRnaStructureElement.controlFlag;
		if (!controlFlag)
		{
	  	  if (obj == this) {
	  		  return true;
	  	  }
			if (!(obj instanceof BasePairRnaStructureElement)) {
				return false;
			}
		}
		BasePairRnaStructureElement other = (BasePairRnaStructureElement)obj;

		int pos1 = getFirstPosition();
		int pos2 = other.getFirstPosition();
    if (!controlFlag)
    {
      if (pos1 != pos2) {
          return false;
      }
      pos1 = getLastPosition();
      if (controlFlag) {
          return (pos1 != 0);
      }
      pos2 = other.getLastPosition();
    }
    if (pos1 == pos2) {
        return true;
    }
    pos1 = 0;
    return (pos1 != 0);
   
	}

	@Override
    public int hashCode()
	{
		// Uses the same first and last positions as equals, so equal pairs hash alike. For (3,
		// 12), 19*31 + 3 = 592, then 19*592 + 12 = 11260.
		int result = 31;
		result = 19*result + getFirstPosition();
		result = 19*result + getLastPosition();
		return result;
	}

	/**
	 * Overrides <code>AbstractRnaStructureElement</code>.
	 * 
	 * @see AbstractRnaStructureElement#getIcon()
	 */
	@Override
    public Icon getIcon()
	{
		// No icon is provided for a base pair.
		return null;
	}

	@Deprecated
	public BasePairRnaStructureElement()
	{
	}

	/**
	 * Seven texts, read by index 0 to 6. Index 2 is reused in toString as the separator between
	 * parts.
	 */
	private static final String[] descriptionStrings;

	static {
		String[] decoded = new String[7];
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
								key = 86;
								break;
							case 1:
								key = 91;
								break;
							case 2:
								key = 19;
								break;
							case 3:
								key = 2;
								break;
							default:
								key = 59;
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
							index = 6;
							encoded = "";
							state = 5;
							continue decode;
						case 5:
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

	// ******************************
	// State transfer
	// ******************************
	
    @Deprecated
	public Object writeReplace()
    {
		// The superclass writes its own fields into the value first; only the enclosed energy is
		// added here. Colocations, the opened multiloop and the opened helix are not transferred.
		BasePairRnaStructureElementValue value = new BasePairRnaStructureElementValue();
		super.writeReplace(value);
		value.energyOfStructureClosedByBasePair = energyOfStructureClosedByBasePair;
		return value;
    }

    @Deprecated
	public void restoreState(Object in)
	{
		// Counterpart of writeReplace: it restores the superclass fields from the same value, then
		// the enclosed energy. The transient colocation fields are left as they are.
		BasePairRnaStructureElementValue value = (BasePairRnaStructureElementValue) in;
		super.restoreState(value);
		energyOfStructureClosedByBasePair = value.energyOfStructureClosedByBasePair;
	}
		
}
