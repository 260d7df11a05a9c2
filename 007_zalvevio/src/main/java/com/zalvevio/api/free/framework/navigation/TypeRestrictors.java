/*
 * Builds one fixed, shared list of seven type restrictors when the class is loaded: the
 * multi-select ALL restrictor first, then six anonymous restrictors. Each anonymous restrictor
 * accepts a selected structure when the class returned by getType() is one of one or two target
 * classes or a subclass of them. Each also supplies a display description and an icon under
 * "restrictors/", and lets every container show. getRestrictors hands out that list in the order
 * the static block filled it.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.gui.components.DefaultMultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.util.ArrayList;
import java.util.List;

//static class for the available type restrictors.
public final class TypeRestrictors {

    //empty private constructor
    private TypeRestrictors() {
    }

    /**
     * Filled once by the static block below. The order of its add calls is the order callers see.
     */
    private static List<TypeRestrictor> restrictors = new ArrayList<TypeRestrictor>();

    /**
     * Declared before the static block so it is already set when the block adds it. Java runs
     * static initializers in the order they appear in the source.
     */
    public static final TypeRestrictor ALL = new DefaultMultiSelectRestrictor();

    static {
        // Added first, so ALL is always at index 0 of the list.
        restrictors.add(ALL);
        restrictors.add(new TypeRestrictor() {

            public boolean persistenceStructureSelected(PersistenceStructure selectedStructure) {
                // isAssignableFrom also matches subtypes. A structure whose type extends Sequence,
                // such as a protein or nucleotide sequence, passes this filter as well as its more
                // specific one below.
                return Sequence.class.isAssignableFrom(selectedStructure.getType());
            }

            public String getRestrictionDescription() {
                return "All Sequences";
            }

            public ClcIcon getIcon() {
                // A new icon object is created on every call rather than cached.
                return new DefaultClcIcon("restrictors/all_sequences");
            }

            public boolean showContainer(PersistenceContainer container) {
                // Every restrictor here returns true, so none of them hides any container;
                // filtering happens only through persistenceStructureSelected.
                return true;
            }
        });
        restrictors.add(new TypeRestrictor() {

            public boolean persistenceStructureSelected(PersistenceStructure selectedStructure) {
                return Alignment.class.isAssignableFrom(selectedStructure.getType());
            }

            public String getRestrictionDescription() {
                return "Alignments";
            }

            public ClcIcon getIcon() {
                return new DefaultClcIcon("restrictors/alignment");
            }

            public boolean showContainer(PersistenceContainer container) {
                return true;
            }
        });
        restrictors.add(new TypeRestrictor() {

            public boolean persistenceStructureSelected(PersistenceStructure selectedStructure) {
                // Either check is enough. Both single protein sequences and protein sequence lists
                // are accepted.
                return ProteinSequence.class.isAssignableFrom(selectedStructure.getType()) ||
                       ProteinSequenceList.class.isAssignableFrom(selectedStructure.getType());
            }

            public String getRestrictionDescription() {
                return "Protein Sequences";
            }

            public ClcIcon getIcon() {
                return new DefaultClcIcon("restrictors/protein");
            }

            public boolean showContainer(PersistenceContainer container) {
                return true;
            }
        });
        restrictors.add(new TypeRestrictor() {

            public boolean persistenceStructureSelected(PersistenceStructure selectedStructure) {
                return NucleotideSequence.class.isAssignableFrom(selectedStructure.getType()) ||
                       NucleotideSequenceList.class.isAssignableFrom(selectedStructure.getType());
            }

            public String getRestrictionDescription() {
                return "Nucleotide Sequences";
            }

            public ClcIcon getIcon() {
                return new DefaultClcIcon("restrictors/nucleotide");
            }

            public boolean showContainer(PersistenceContainer container) {
                return true;
            }
        });
        restrictors.add(new TypeRestrictor() {

            public boolean persistenceStructureSelected(PersistenceStructure selectedStructure) {
                // Matches single tracks as well as track lists, including subclasses of either.
                return Track.class.isAssignableFrom(selectedStructure.getType()) ||
                       TrackList.class.isAssignableFrom(selectedStructure.getType());
            }

            public String getRestrictionDescription() {
                return "Genome Tracks";
            }

            public ClcIcon getIcon() {
                return new DefaultClcIcon("restrictors/track");
            }

            public boolean showContainer(PersistenceContainer container) {
                return true;
            }
        });
        restrictors.add(new TypeRestrictor() {

            public boolean persistenceStructureSelected(PersistenceStructure selectedStructure) {
                return Workflow.class.isAssignableFrom(selectedStructure.getType());
            }

            public String getRestrictionDescription() {
                return "Workflows";
            }

            public ClcIcon getIcon() {
                return new DefaultClcIcon("restrictors/workflows");
            }

            public boolean showContainer(PersistenceContainer container) {
                return true;
            }
        });
    }

    /**
     * Get the list of all available type restrictors
     * @return the list.
     */
    public static List<TypeRestrictor> getRestrictors() {
        // Returns the field itself, not a copy, so every caller gets the same list instance.
        return restrictors;
    }
}
