/*
 * Static helpers for miRBase sequence lists: checking that a list is usable, listing and selecting
 * species, and cleaning up imported names. Latin names come from each Sequence, and "N/A" stands
 * in when none is set. fixLatinName derives that name from the description and trims the name
 * prefix, and getSpecies and getSubSelection then group sequences by it. The 5p and 3p region
 * helpers use the same centre-position rule as MirBaseSequenceInterpreter.
 */
package com.zalvevio.api.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.base.util.iterator.SequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class MirBaseTools {

    public static final String MIRBASE_NAME = "miRBase";
    public static final String SPECIES_UNKNOWN = "N/A";

    public static final String ANNOTATION_TYPE = FeatureTypes.MI_RNA;

    private static final SequenceListFactory SLFACTORY = FactoryManager.getInstance().getSequenceListFactory();
    private static final SequenceFactory SFACTORY = FactoryManager.getInstance().getSequenceFactory();

    /**
     * Outcomes by feature count: two gives the first feature; one gives it only when it is not in
     * the 3p half; zero gives null; three or more gives the first feature, because is3pProduct is
     * false there.
     */
    public static Region get5pRegion(final BasicSequence seq) {
	if (is3pProduct(seq)) {
	    if (seq.getFeatureCount(ANNOTATION_TYPE) == 1) {
		return null;
	    } else if (seq.getFeatureCount(ANNOTATION_TYPE) == 2) {
		final Iterator<Feature> iter = seq
			.getFeatureIterator(ANNOTATION_TYPE);
		return iter.next().getRegion();
	    } else {
		return null;
	    }
	} else {
	    final Iterator<Feature> iter = seq.getFeatureIterator(ANNOTATION_TYPE);
	    if (iter.hasNext()) {
		return iter.next().getRegion();
	    }
	}
	return null;
    }

    /**
     * Reached only when is3pProduct holds, which needs one or two features, so f is set before
     * getRegion; the last feature is returned.
     */
    public static Region get3pRegion(final BasicSequence seq) {
	if (is3pProduct(seq)) {
	    final Iterator<Feature> iter = seq.getFeatureIterator(ANNOTATION_TYPE);
	    Feature f = null;
	    while (iter.hasNext()) {
		f = iter.next();
	    }
	    return f.getRegion();
	}
	return null;
    }

    /**
     * Two features always count as a 3p product. A single feature counts only when its integer
     * centre lies past half the sequence length. Any other count is false.
     */
    private static final boolean is3pProduct(final BasicSequence seq) {
	final Iterator<Feature> iter = seq.getFeatureIterator(ANNOTATION_TYPE);
	int count = 0;
	while (iter.hasNext()) {
	    iter.next();
	    count++;
	}
	if (count == 2) {
	    return true;
	} else if (count == 1) {
	    final Region region = seq.getFeatureIterator(ANNOTATION_TYPE).next()
		    .getRegion();
	    if (region.getFirstPos().getMin() + region.getSize() / 2 > seq.getLength() / 2) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Accepts only a nucleotide sequence list whose statistics report at least one miRNA feature.
     */
    public static boolean isValidMirBase(final ClcObject mirbase) {
	if (mirbase instanceof NucleotideSequenceList) {
	    final SequenceList list = (SequenceList) mirbase;
	    return list.getStatistics().getFeatureTypes().contains(ANNOTATION_TYPE);
	}
	return false;
    }


    /**
     * The TreeSet sorts and removes duplicates, and sequences without a latin name add "N/A"; a
     * null list gives an empty set.
     */
    public static SortedSet<String> getSpecies(final SequenceList list) {
	final SortedSet<String> species = new TreeSet<String>();
	if(list == null) {
	    return species;
	}
	final MovableSequenceIterator sequenceIterator = list.getSequenceIterator();
	while(((SequenceIterator) sequenceIterator).hasNext()) {
	    final String latinName = getLatinName(((SequenceIterator) sequenceIterator).next());
	    species.add(latinName);
	}
	return species;
    }

    public static SequenceList getSubSelection(final SequenceList mirBase, final List<String> species) {
	if(species == null || species.isEmpty()) {
	    return SLFACTORY.createEmptyNucleotideSequenceList();
	}
	// A HashSet makes each membership test constant time; "N/A" in the list selects sequences with
	// no latin name.
	final Set<String> copy = new HashSet<>(species);
	final SequenceListBuilder builder = SLFACTORY.createBuilder();
	final MovableSequenceIterator sequenceIterator = mirBase.getSequenceIterator();
	while(((SequenceIterator) sequenceIterator).hasNext()) {
	    final Sequence seq = ((SequenceIterator) sequenceIterator).next();
	    final String latinName = getLatinName(seq);
	    if(copy.contains(latinName)) {
		// Each match is copied as a new basic sequence into the builder.
		builder.addSequence(SFACTORY.createBasicSequence(seq));
	    }

	}
	if(builder.getSequenceCount() > 0) {
	    final SequenceList selection = builder.finish();
	    selection.startNoUndoBlock();
	    final String mirName = mirBase.getName();
	    selection.setName(mirName + " (selection)");
	    selection.endNoUndoBlock();
	    return selection;
	} else {
	    // An empty builder is cleaned up and not finished, so no empty named selection is ever
	    // returned.
	    builder.cleanup();
	    return SLFACTORY.createEmptyNucleotideSequenceList();
	}
    }


    /**
     * Empty and null latin names, and any BasicSequence that is not a Sequence, all map to
     * SPECIES_UNKNOWN.
     */
    public static String getLatinName(final BasicSequence seq) {
	if (seq instanceof Sequence) {
	    final String latinName = ((Sequence) seq).getLatinName();
	    if (latinName != null && !latinName.isEmpty()) {
		return latinName;
	    }
	    return SPECIES_UNKNOWN;

	} else {
	    return SPECIES_UNKNOWN;
	}
    }

    /**
     * Derives the latin name of each sequence from its description and strips
     * the prefix up to the first '-' from its name.
     */
    public static void fixLatinName(final SequenceList list) {
	fixLatinName(list, NullActivity.INSTANCE);
    }

    static void fixLatinName(final SequenceList list, final Activity activity) {
	// The count is a double so the progress ratio is fractional; progress is reported every 10
	// sequences, for example 0.25 after 10 of 40.
	double count = 0;
	final MovableSequenceIterator sequenceIterator = list.getSequenceIterator();
	while(((SequenceIterator) sequenceIterator).hasNext()) {
	    final Sequence seq = ((SequenceIterator) sequenceIterator).next();
	    // Each sequence gets its own no-undo block around both edits.
	    seq.startNoUndoBlock();
	    fixLatinName(seq);
	    fixName(seq);
	    seq.endNoUndoBlock();
	    count++;
	    if(count % 10 == 0) {
		activity.setProgress(count / list.size());
	    }
	}
    }

    private static void fixLatinName(final Sequence seq) {
	final String desc = seq.getDescription();
	if(desc == null) {
	    // nothing to derive the latin name from
	    return;
	}
	// Markers are tried in this fixed order, are case-sensitive and include the leading space; the
	// first marker found wins even if a later marker occurs earlier in the text. For "Homo sapiens
	// miR-21 stem-loop", " miR" is found at 12 and the latin name becomes "Homo sapiens".
	int index = desc.indexOf(" miR");
	if(index == -1) {
	    index = desc.indexOf(" mir");
	}
	if(index == -1) {
	    index = desc.indexOf(" let");
	}
	if(index == -1) {
	    index = desc.indexOf(" bantam");
	}
	if(index == -1) {
	    index = desc.indexOf(" lin");
	}
	if(index == -1) {
	    index = desc.indexOf(" lsy");
	}
	if(index == -1 && desc.length() > 10) {
	    // use the entire string
	    seq.setLatinName(desc);
	    return;
	}
	// take the text before the matched miRNA name
	final String latinName = desc.substring(0, index);
	seq.setLatinName(latinName);
    }

    /**
     * Only the text up to and including the first dash is removed, so "abc-def-1" becomes "def-1";
     * a name without a dash is left as is.
     */
    private static void fixName(final Sequence seq) {
	final String name = seq.getName();
	if(name == null) {
	    return;
	}
	final int index = name.indexOf("-");
	if(index >= 0) {
	    seq.setName(name.substring(index + 1));
	}
    }

    /**
     * Empty both for sequences that are not a Sequence and for a null accession.
     */
    public static Optional<String> getAccession(final BasicSequence seq) {
	if(seq instanceof Sequence) {
	    return Optional.ofNullable(((Sequence) seq).getAccession());
	} else {
	    return Optional.empty();
	}

    }

    /**
     * Same per-sequence edits as the list loop, without progress reporting.
     */
    static void fixSequence(final Sequence seq) {
	seq.startNoUndoBlock();
	fixLatinName(seq);
	fixName(seq);
	seq.endNoUndoBlock();
    }


}
