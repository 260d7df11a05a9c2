/*
 * Base for composite elements that stand for a whole substructure closed by one base pair. Both
 * the region and the energy come from the wrapped BasePairRnaStructureElement, and the energy is
 * that pair's energy of the enclosed structure. Subclasses supply only the description and the
 * icon path through the constructor, and every method except toString is final. The element
 * reports no feature type and a NaN probability, and it adds itself to no structure lists, so it
 * never occupies residue slots.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

/**
 * This is a class that can be derived from to give substructures of stable RNA structure.
 *
 */

public abstract class SubRnaStructureElement implements CompositeRnaStructureElement{
    /**
     * Closing pair that the substructure is measured by; region and energy queries are forwarded
     * to it on each call, and nothing is cached here.
     */
    private final BasePairRnaStructureElement basePair;
    private final String description;
    private final String iconFileName;

    public SubRnaStructureElement(BasePairRnaStructureElement basePair, String description, String iconFileName) {
        this.basePair = basePair;
        this.description = description;
        this.iconFileName = iconFileName;
    }

    public final String getFeatureType() {
        return null;
    }

    public final int getEnergyContribution() {
        return basePair.getEnergyOfEnclosedStructure();
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Joins the description, the region in user form and the formatted energy, e.g. "Stem with
     * hairpin at <region>: <energy>".
     */
    public final String getEnergyContributionDescription() {
        return description + " at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    /**
     * The sequence is ignored, so the text is the same as the no-argument form.
     */
    public final String getEnergyContributionDescription(Sequence sequence) {
        return getEnergyContributionDescription();
    }


    public final String getEnergyContributionForColocation(Colocation element) {
    	return "Substructure: " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    public final double getProbability() {
        return Double.NaN;
    }

    public final Region getRegion() {
        return basePair.getRegion();
    }

    public final void addReferenceToStructureLists(final RnaStructureElement[] structures,
                                                   final RnaStructureElement[] structuresUnique,
                                                   final RnaStructureElement[] probabilityProviders) {
        // do nothing
    }

    public String toString() {
        return "Substructure[" + basePair + "]";
    }

    /**
     * The icon is loaded again on every call from the path given to the constructor.
     */
    public final Icon getIcon() {
        return IconLoader.loadIcon(iconFileName);
    }
}
