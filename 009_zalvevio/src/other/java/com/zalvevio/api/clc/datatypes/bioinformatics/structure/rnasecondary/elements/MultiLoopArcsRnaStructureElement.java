/*
 * Builds the unpaired stretches of a multiloop as a Region. The constructor computes it once by
 * sweeping the enclosing base region, the arcs and the helices from left to right. The region is
 * set only in the constructor; the stem-list marking, the description text and toString all read
 * it. The element carries a fixed energy contribution and reports NaN as its probability.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class MultiLoopArcsRnaStructureElement implements CompositeRnaStructureElement
{
    private final int energyContribution;
    /**
     * Set by the constructor's sweep and read by getRegion, addReferenceToStructureLists and
     * toString.
     */
    private Region region;

    public MultiLoopArcsRnaStructureElement(final int energyContribution,
                                            final MultiLoopMinimumRnaStructureElementDecorator baseRegion,
                                            final List<MultiLoopBasePairRnaStructureElement> arcs,
                                            final List<MultiLoopMinimumRnaStructureElementDecorator> helices)
    {
        this.energyContribution = energyContribution;

        final List<Interval> intervals = new ArrayList<Interval>();
        // The sweep keeps start at the first position after the last paired stretch it has passed,
        // beginning just inside the base region.
        int start = baseRegion.getFirstPosition() + 1;
        int k = 0;

        // the first arc is not taken into account
        for(int arcIndex = 1; arcIndex < arcs.size(); arcIndex++)
        {
            final MultiLoopBasePairRnaStructureElement arc = arcs.get(arcIndex);

            // Helices are consumed through one forward index shared across arcs, so both lists are
            // expected in ascending position order. A helix that starts before the arc closes a
            // gap ending at its first position and moves start past it. A helix that starts after
            // the arc's last position stops the scan for this arc. A helix inside the arc is
            // skipped without adding a gap.
            while(k < helices.size())
            {
                final MultiLoopMinimumRnaStructureElementDecorator helix = helices.get(k);

                if(helix.getFirstPosition() < arc.getFirstPosition())
                {
                    intervals.add(this.createInterval(start, helix.getFirstPosition()));
                    start = helix.getLastPosition() + 1;
                }
                else if(helix.getFirstPosition() > arc.getLastPosition())
                {
                    break;
                }
                k++;
            }
            intervals.add(this.createInterval(start, arc.getFirstPosition()));
            start = arc.getLastPosition() + 1;
        }

        // Helices left after the last arc each close one more gap; when arcs has fewer than two
        // entries the loop above never runs and every helix is handled here.
        for(MultiLoopMinimumRnaStructureElementDecorator helice : helices.subList(k, helices.size()))
        {
            intervals.add(this.createInterval(start, helice.getFirstPosition()));
            start = helice.getLastPosition() + 1;
        }
        // Example: base region 1..100, a second arc 40..60 and helices 10..20, 45..50, 70..80 give
        // gaps 2..10, 21..40, 61..70 and 81..100; the helix 45..50 inside the arc adds nothing.
        intervals.add(this.createInterval(start, baseRegion.getLastPosition()));
        this.region = new Region(intervals);
    }

    private Interval createInterval(final int start, final int end)
    {
        // Equal ends mean no unpaired position lies between two paired stretches, so a zero-length
        // BetweenInterval marks the spot; a helix ending at 20 followed by one starting at 21
        // gives start 21 and end 21.
        return start == end ? new BetweenInterval(start, end) : new SimpleInterval(start, end);
    }


    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] stemList,
                                             final RnaStructureElement[] loopList,
                                             final RnaStructureElement[] collisions)
    {
        final Iterator<?> intervalIterator = this.getRegion().getIntervalIterator();

        while(intervalIterator.hasNext())
        {
            final Interval interval = (Interval)intervalIterator.next();

            // A zero-length interval claims its one slot even if another element holds it. A
            // longer interval fills only empty slots, from the index of its first position up to
            // but not including the index of its last position's maximum, so elements placed
            // earlier keep their slots.
            if(interval.getMaxLength() == 0)
            {
                stemList[AbstractRnaStructureElement.getIndexFromPosition(interval.getFirstPos().getMin())] = this;
            }
            else
            {
                for(int i = AbstractRnaStructureElement.getIndexFromPosition(interval.getFirstPos().getMin());
                    i < AbstractRnaStructureElement.getIndexFromPosition(interval.getLastPos().getMax());
                    i++)
                {
                    if(stemList[i] == null)
                    {
                        stemList[i] = this;
                    }
                }
            }
        }
    }

    @Override
    public String getFeatureType()
    {
        return FeatureTypes.MULTILOOP;
    }

    @Override
    public Region getRegion()
    {
        return this.region;
    }

    @Override
    public String getDescription()
    {
        return STRINGS[3];
    }

    public String getEnergyContributionDescription()
    {
        // Same text as the Sequence overload, which delegates here.
        return STRINGS[2] + this.getRegion().toUserString() + STRINGS[1] +
               RnaStructure.formatEnergy(this.getEnergyContribution());
    }

    @Override
    public String getEnergyContributionDescription(final Sequence sequence)
    {
        return this.getEnergyContributionDescription();
    }


    public String getEnergyContributionForColocation(final Colocation colocation)
    {
        return STRINGS[4] + RnaStructure.formatEnergy(this.getEnergyContribution());
    }

    @Override
    public int getEnergyContribution()
    {
        return this.energyContribution;
    }

    @Override
    public double getProbability()
    {
        // No probability is kept for this element, so NaN is returned.
        return Double.NaN;
    }

    @Override
    public String toString()
    {
        return STRINGS[0] + this.region + "";
    }

    @Override
    public Icon getIcon()
    {
        return IconLoader.loadIcon(STRINGS[5]);
    }

    // texts are stored obfuscated and decoded once when the class is loaded
    private static final String[] STRINGS = {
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
                    key = 14;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 49;
                    break;
            }

            chars[i] = (char)(chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
