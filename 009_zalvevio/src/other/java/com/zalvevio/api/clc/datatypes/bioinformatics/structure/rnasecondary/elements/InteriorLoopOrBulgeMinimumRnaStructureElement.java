/*
 * Models an interior loop or bulge of an RNA secondary structure. It stores four paired positions
 * in the stem-loop base class and keeps a minimum free energy of its own. Getters read the
 * positions in two ways: in the order the constructor stores them, or as outer and inner bounds
 * taken from a sorted copy that is built on first use. The bounds drive the bulge test, the
 * two-interval region and the marking of the stem and loop lists. They also decide the
 * description, feature type and icon. The sorted copy and the region are cached, and the copy
 * constructor does not copy them, so each clone builds its own.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.InteriorLoopOrBulgeMinimumRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class InteriorLoopOrBulgeMinimumRnaStructureElement extends AbstractStemLoopRnaStructureElement
{
    /**
     * Kept here rather than in the base class, and copied by the copy constructor; the deprecated
     * no-argument constructor sets it to 0.
     */
    private final transient int minimumFreeEnergy;

    /**
     * Ascending copy of the four positions, filled by initSortedPositions; indexes 0 and 3 are the
     * outer bounds, 1 and 2 the inner ones.
     */
    private transient int[] sortedPositions;
    /**
     * Cache for getRegion, built on its first call.
     */
    private transient Region region;

    public InteriorLoopOrBulgeMinimumRnaStructureElement(final int startPosition,
                                                         final int endPosition,
                                                         final int fivePrimeLoopOrBulgeEnd,
                                                         final int threePrimeLoopOrBulgeEnd,
                                                         final int minimumFreeEnergy,
                                                         final int energyContribution)
    {
        // The last two positions are stored in reverse of the parameter order, with the 3' end
        // before the 5' end, which is why getThreePrimeLoopOrBulgeEnd reads index 2 and
        // getFivePrimeLoopOrBulgeEnd reads index 3.
        super(energyContribution,
              new int[]{startPosition,
                        endPosition,
                        threePrimeLoopOrBulgeEnd,
                        fivePrimeLoopOrBulgeEnd});

        this.minimumFreeEnergy = minimumFreeEnergy;
    }

    /**
     * Copies the base state and the free energy but leaves both caches null, so the copy sorts and
     * builds its region again on first use.
     */
    private InteriorLoopOrBulgeMinimumRnaStructureElement(final InteriorLoopOrBulgeMinimumRnaStructureElement el)
    {
        super(el);

        this.minimumFreeEnergy = el.minimumFreeEnergy;
    }

    @Override
    public Object clone()
    {
        return new InteriorLoopOrBulgeMinimumRnaStructureElement(this);
    }

    public int getMinimumFreeEnergy()
    {
        return this.minimumFreeEnergy;
    }

    public int getStartPosition()
    {
        return this.getPositions()[0];
    }

    public int getEndPosition()
    {
        return this.getPositions()[1];
    }

    public int getThreePrimeLoopOrBulgeEnd()
    {
        return this.getPositions()[2];
    }

    public int getFivePrimeLoopOrBulgeEnd()
    {
        return this.getPositions()[3];
    }

    /**
     * The outer and inner getters ignore the stored order: for stored positions 10, 40, 32, 15 the
     * sorted copy is 10, 15, 32, 40, giving outer first 10, inner first 15, inner last 32 and
     * outer last 40.
     */
    public int getOuterFirstPosition()
    {
        this.initSortedPositions();

        return this.sortedPositions[0];
    }

    public int getInnerFirstPosition()
    {
        this.initSortedPositions();

        return this.sortedPositions[1];
    }

    public int getInnerLastPosition()
    {
        this.initSortedPositions();

        return this.sortedPositions[2];
    }

    public int getOuterLastPosition()
    {
        this.initSortedPositions();

        return this.sortedPositions[3];
    }

    /**
     * With bounds 10, 15, 32, 40 neither 11 == 15 nor 33 == 40 holds, so the element is an
     * interior loop; with an inner first of 11 the 5' side has no unpaired residue and it is a
     * bulge.
     */
    public boolean isBulge()
    {
        // a bulge has no unpaired residues on one of its two sides
        return ((this.getOuterFirstPosition() + 1) == this.getInnerFirstPosition()) ||
               ((this.getInnerLastPosition() + 1) == this.getOuterLastPosition());
    }

    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] stemList,
                                             final RnaStructureElement[] loopList,
                                             final RnaStructureElement[] collisions)
    {
        // The stem list gets two ranges, from just inside each outer bound up to the facing inner
        // bound, e.g. 11 to 15 and 33 to 40 for bounds 10, 15, 32, 40.
        this.setAtAllPositions(stemList,
                               this.getOuterFirstPosition() + 1,
                               this.getInnerFirstPosition(),
                               CollisionMode.IGNORE);


        this.setAtAllPositions(stemList,
                               this.getInnerLastPosition() + 1,
                               this.getOuterLastPosition(),
                               CollisionMode.IGNORE);

        // Only one residue goes into the loop list: the first unpaired residue on the 5' side when
        // that side has any (11 in the example), otherwise the residue after the inner last
        // position; this call passes FAIL while the stem marking passes IGNORE.
        if(this.getOuterFirstPosition() + 1 < this.getInnerFirstPosition())
        {
            this.setAtResiduePosition(loopList,
                                      this.getOuterFirstPosition() + 1,
                                      CollisionMode.FAIL);
        }
        else
        {
            this.setAtResiduePosition(loopList,
                                      this.getInnerLastPosition() + 1,
                                      CollisionMode.FAIL);
        }
    }

    @Override
    public Region getRegion()
    {
        // Each side becomes one interval, and a side with no unpaired residue gets a
        // BetweenInterval in place of a SimpleInterval, so a bulge still gives two intervals;
        // bounds 10, 11, 32, 40 give BetweenInterval 11..11 and SimpleInterval 33..40.
        if(this.region == null)
        {
            this.region = new Region(Arrays.<Interval>asList(this.getOuterFirstPosition() + 1 == this.getInnerFirstPosition() ?
                                                             new BetweenInterval(this.getOuterFirstPosition() + 1,
                                                                                 this.getInnerFirstPosition()) :
                                                             new SimpleInterval(this.getOuterFirstPosition() + 1,
                                                                                this.getInnerFirstPosition()),
                                                             this.getInnerLastPosition() + 1 == this.getOuterLastPosition() ?
                                                             new BetweenInterval(this.getInnerLastPosition() + 1,
                                                                                 this.getOuterLastPosition()) :
                                                             new SimpleInterval(this.getInnerLastPosition() + 1,
                                                                                this.getOuterLastPosition())));
        }

        return this.region;
    }

    @Override
    public String getDescription()
    {
        // The bulge test picks between the two texts, as in getFeatureType and getIcon.
        return this.isBulge() ? STRINGS[7] : STRINGS[6];
    }

    @Override
    public String getEnergyContributionDescription(final Sequence sequence)
    {
        // Joins the description, the region in user form and the formatted energy contribution,
        // separated by two stored texts.
        return this.getDescription() +
               STRINGS[5] +
               this.getRegion().toUserString() +
               STRINGS[4] +
               RnaStructure.formatEnergy(this.getEnergyContribution());
    }

    @Override
    public String getFeatureType()
    {
        return this.isBulge() ? FeatureTypes.BULGE : FeatureTypes.INTERIOR_LOOP;
    }

    /**
     * Sorts a clone so that the array from getPositions keeps its stored order, which the start,
     * end and loop-end getters index into; the null check limits the sort to once per instance.
     */
    private void initSortedPositions()
    {
        if(this.sortedPositions == null)
        {
            this.sortedPositions = this.getPositions().clone();

            Arrays.sort(this.sortedPositions);
        }
    }

    @Override
    public String toString()
    {
        return STRINGS[1] + super.toString() + STRINGS[0] + this.minimumFreeEnergy + "";
    }

    @Override
    public Icon getIcon()
    {
        return this.isBulge() ? IconLoader.loadIcon(STRINGS[2]) : IconLoader.loadIcon(STRINGS[3]);
    }

    @Deprecated
    public Object writeReplace()
    {
        // Creates a fresh value object and lets the base class write this element's state into it;
        // restoreState is the matching read side.
        final InteriorLoopOrBulgeMinimumRnaStructureElementValue value = new InteriorLoopOrBulgeMinimumRnaStructureElementValue();

        super.writeReplace(value);

        return value;
    }

    @Deprecated
    public void restoreState(final Object o)
    {
        // An argument that is not of the value type fails this cast with a ClassCastException.
        super.restoreState((InteriorLoopOrBulgeMinimumRnaStructureElementValue)o);
    }

    @Deprecated
    public InteriorLoopOrBulgeMinimumRnaStructureElement()
    {
        // A final field must be assigned in every constructor, so it is set to 0 here.
        this.minimumFreeEnergy = 0;
    }

    private static final long serialVersionUID = -4163108005917581354L;

    // texts are stored obfuscated and decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Gives each stored text its display form: every character is XOR-ed with one of five keys,
     * chosen by its index modulo 5, and the result is interned.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();

        for(int i = 0; i < chars.length; i++)
        {
            final int key;

            switch(i % 5)
            {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 110;
                    break;
            }

            chars[i] = (char)(chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
