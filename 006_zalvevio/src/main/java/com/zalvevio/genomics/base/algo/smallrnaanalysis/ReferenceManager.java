package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseSequenceInterpreter;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseTools;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

/**
 * Keeps track of all references.
 *
 */
public class ReferenceManager implements SmallRnaMatchScorer {
    /**
     * How to separate the strings.
     */
    private static final String SEPARATOR = "//";

    /**
     * Reference numbers run over all references in order: 0 to mirbaseOffset-1 are the miRBase
     * sequences, and the other sources' sequences follow in the order given.
     */
    private final SequenceList mirBase;
    /** Number of mirbase sequences, which come before the other references; 0 if no mirbase */
    private final int mirbaseOffset;
    /** Does mirbase have lower priority */
    private final boolean mirbaselow;
    /** {left, right} : Positions of mature mirnas in mirbase (-1 if none) */
    private final int[][] mirbaseMature;
    /** {left, right} : Positions of star mirnas in mirbase (-1 if none) */
    private final int[][] mirbaseStar;
    /** Left part of super sequence */
    private final int superLeft;
    /** Right part of super sequence */
    private final int superRight;
    /** Left part of subsequence */
    private final int subLeft;
    /** Right part of sub sequence */
    private final int subRight;

    /** Actual reference sequences, mirbase first */
    private final List<ClcObject> references;
    /**
     * One cached iterator per entry of references, created lazily by getSequence; entries that are
     * single sequences keep null.
     */
    private final List<MovableObjectIterator<BasicSequence>> referenceIterator;

    /** Score of each species, lowest number is more important */
    private final Map<String, Integer> speciesScores;
    /** Score of each source, lowest number is more important */
    private final Map<String, Integer> otherSourcesScores;

    /**
     * Scratch buffers shared by the getCombined methods; each call clears them, so nested or
     * concurrent calls would corrupt each other's result.
     */
    private final StringBuilder combineBuilder = new StringBuilder();
    private final Set<String> combineSet = new LinkedHashSet();

    private final List<String> speciesList;

    private final Comparator<Pair<String, String>> speciesAndNameComparator;

    /**
     * Set only when a miRBase is given; the preferred-name getters need it.
     */
    private IntObjectMap<String> referenceNrToPreferredName5p;

    private IntObjectMap<String> referenceNrToPreferredName3p;

    public ReferenceManager(ReferenceManagerBuilder builder, Activity activity) {
        mirBase = builder.mirBase;
        references = CreateList.of();
        if (builder.mirBase == null) {
            mirbaseOffset = 0;
        } else {
            mirbaseOffset = builder.mirBase.size();
            // The whole miRBase list is one entry in references, but it covers mirbaseOffset
            // reference numbers.
            references.add(builder.mirBase);
        }
        if (builder.otherSource != null) {
            references.addAll(builder.otherSource);
        }

        // Filled with nulls so getSequence can call set(index, ...) for any reference entry.
        referenceIterator = new ArrayList(Collections.nCopies(references.size(), (MovableObjectIterator<BasicSequence>) null));
        mirbaselow = builder.mirbaselow;
        mirbaseMature = builder.fivePrimeMirna;
        mirbaseStar = builder.threePrimeMirna;
        superLeft = builder.superLeft;
        superRight = builder.superRight;
        subLeft = builder.subLeft;
        subRight = builder.subRight;
        speciesList = builder.species;
        speciesAndNameComparator = new SpeciesAndNameComparator(speciesList);

        speciesScores = new HashMap();
        otherSourcesScores = new HashMap();
        if (builder.species != null) {
            // Ranks follow list order starting at 0. A duplicated species keeps its last position.
            int score = 0;
            for (String species : builder.species) {
                speciesScores.put(species, score++);
            }
        }
        if (builder.otherSource != null) {
            // Ranks follow the order of the other sources, keyed by object id.
            int score = 0;
            for (ClcObject otherSource : builder.otherSource) {
                otherSourcesScores.put(otherSource.getId(), score++);
            }
        }
        if (mirBase != null) {
          initializeReferenceNrToPreferredName(mirBase, speciesList);
        }
    }

    public SequenceList getMirBase() {
        return mirBase;
    }

    public boolean isInMirBase(int referenceNr) {
        return referenceNr < mirbaseOffset;
    }

    @Override
    public Score getScore(int start, int end, int referenceNr) {
        // Non-miRBase references return here, before the miRBase arrays are indexed; those arrays
        // only cover the miRBase range. When mirbaselow is set, other references get the high
        // score.
        if (mirbaseOffset <= referenceNr) {
            return mirbaselow ? Score.OTHER_HIGH : Score.OTHER_LOW;
        }
        // A negative left position means the entry has no mature 5p region.
        if (0 <= mirbaseMature[0][referenceNr]) {
            // A positive startOffset means the read starts before the mature region, and a
            // positive endOffset means it ends after it. For a mature region 20..41, read 18..42
            // gives 2 and 1 (super), and read 21..40 gives -1 and -1 (sub).
            int startOffset = mirbaseMature[0][referenceNr] - start;
            int endOffset = end - mirbaseMature[1][referenceNr];
            if (startOffset == 0 && endOffset == 0) {
                return Score.MATURE;
            }
            // The order of the tests matters: when one offset is 0, a read can satisfy both super
            // and sub, and super wins.
            if (startOffset >= 0 && startOffset <= superLeft && endOffset >= 0 && endOffset <= superRight) {
                return Score.MATURE_SUPER;
            }
            if (startOffset <= 0 && startOffset >= -subLeft && endOffset <= 0 && endOffset >= -subRight) {
                return Score.MATURE_SUB;
            }
            if (startOffset <= 0 && startOffset >= -subLeft && endOffset >= 0 && endOffset <= superRight) {
                return Score.MATURE_SUB_SUPER;
            }
            if (startOffset >= 0 && startOffset <= superLeft && endOffset <= 0 && endOffset >= -subRight) {
                return Score.MATURE_SUB_SUPER;
            }
        }
        // Checked only after the mature tests fail, so a read fitting both regions scores as
        // mature.
        if (0 <= mirbaseStar[0][referenceNr]) {
            int startOffset = mirbaseStar[0][referenceNr] - start;
            int endOffset = end - mirbaseStar[1][referenceNr];
            if (startOffset == 0 && endOffset == 0) {
                return Score.MATURE_STAR;
            }
            if (startOffset >= 0 && startOffset <= superLeft && endOffset >= 0 && endOffset <= superRight) {
                return Score.MATURE_STAR_SUPER;
            }
            if (startOffset <= 0 && startOffset >= -subLeft && endOffset <= 0 && endOffset >= -subRight) {
                return Score.MATURE_STAR_SUB;
            }
            if (startOffset <= 0 && startOffset >= -subLeft && endOffset >= 0 && endOffset <= superRight) {
                return Score.MATURE_STAR_SUB_SUPER;
            }
            if (startOffset >= 0 && startOffset <= superLeft && endOffset <= 0 && endOffset >= -subRight) {
                return Score.MATURE_STAR_SUB_SUPER;
            }
        }
        // Reached by any miRBase read that is not within the allowed extension of either region.
        return Score.PRECURSOR;
    }

    /**
     * Return the source object using references numbering (possibly add a miRBase file).
     * @param referenceNr requested reference number.
     * @return The source object where the reference number is
     *         - a miRBase file
     *         - a mRNA list
     *         - a mRNA object.
     */
    public ClcObject getSource(int referenceNr) {
        int index = 0;
        // Subtracts each entry's sequence count until referenceNr is local to one entry. A
        // Sequence counts as 1 and a list counts as its size.
        while (0 <= referenceNr) {
            ClcObject obj = references.get(index);
            long seqcount = SequenceTools.getSequenceCount(SequenceType.ALL, obj);
            if (referenceNr < seqcount) {
                return obj;
            }
            ++index;
            referenceNr -= seqcount;
        }
        throw new IllegalArgumentException("Referencenr is larger than " + SequenceTools.getSequenceCount(SequenceType.ALL, references));
    }

    /**
     * Get a sequence that matches using references numbering (possibly add a miRBase file).
     * @param referenceNr requested reference number.
     * @return sequence that matches this reference number.
     */
    public BasicSequence getSequence(int referenceNr) {
        int index = 0;
        while (0 <= referenceNr) {
            ClcObject obj = references.get(index);
            long seqcount = SequenceTools.getSequenceCount(SequenceType.ALL, obj);
            if (referenceNr < seqcount) {
                if (obj instanceof Sequence) {
                    return (Sequence) obj;
                }
                if (obj instanceof SequenceList) {
                    SequenceList sl = (SequenceList) obj;
                    // Reusing one iterator per list and moving it avoids reopening the list on
                    // every lookup. This makes the method stateful.
                    MovableObjectIterator<BasicSequence> iterator = referenceIterator.get(index);
                    if (iterator == null) {
                        iterator = sl.asIoListofBasicSequences().movableIterator(referenceNr);
                        referenceIterator.set(index, iterator);
                    } else {
                        iterator.moveTo(referenceNr);
                    }
                    return iterator.next();
                }
            }
            ++index;
            referenceNr -= seqcount;
        }
        throw new IllegalArgumentException("Referencenr is larger than " + SequenceTools.getSequenceCount(SequenceType.ALL, references));
    }

    /**
     * Get the type of a reference or combined
     * @param referenceNr
     * @param score
     * @param mismatches
     * @return either OTHER (Exact/Variant), or miRBase part + (Exact/Variant)
     */
    public String getType(int referenceNr, Score score, int mismatches) {
        // The referenceNr is not used; the type depends only on the score and whether there are
        // mismatches.
        if (score == Score.OTHER_HIGH || score == Score.OTHER_LOW) {
            return mismatches == 0 ? "Exact" : "Variant";
        } else {
            return score.name + (mismatches == 0 ? "" : " variant");
        }
    }

    /**
     * Get the name of a reference
     * @param referenceNr
     * @param unique add the resource to the name.
     * @return the name of the reference
     */
    public String getName(int referenceNr, boolean unique) {
        String name = getSequence(referenceNr).getName();
        if (unique) {
            // The resource is the species name for miRBase references and the source name for the
            // others.
            return name + " (" + getResource(referenceNr) + ")";
        } else {
            return name;
        }
    }

    /**
     * Get the preferred name of a miRBase entry for an mature mirRNA described as 5p.
     *
     * For example if a mature mirRNA is described by the miRBase entries hsa-miR-849-1 and hsa-miR-849-2 and we get the
     * referenceNr for hsa-miR-849-2. This means that we determine which mirBase entry that has the mature mirRNA
     * described with the highest preference. This is done using then species and then the name.
     *
     * If the species or name should change then the preferred miRBase entry might change.
     *
     * If we want to consistently describe a mature mirRNA with the name of one of the miRBase entries that refer to it,
     * then we should use the preferred name.
     *
     * Only valid values for references pointing at the mature mirRNA.
     *
     * @param referenceNr to get the preferred name.
     * @return the preferred name.
     */
    public Optional<String> getPreferred5pName(int referenceNr) {
        return Optional.ofNullable(referenceNrToPreferredName5p.get(referenceNr));
    }

    /**
     * same as getPreferred5pName only used for 3p start of mature mirRNA.
     * @param referenceNr to get the preferred name.
     * @return the preferred name.
     */
    public Optional<String> getPreferred3pName(int referenceNr) {
        return Optional.ofNullable(referenceNrToPreferredName3p.get(referenceNr));
    }

    /**
     * Get the Combined reference names.
     * @param referenceNrs
     * @param unique add the resource to each name.
     * @return The names separated by SEPARATOR
     */
    public String getCombinedName(int[] referenceNrs, boolean unique) {
        combineBuilder.setLength(0);
        combineSet.clear();
        // The LinkedHashSet drops duplicate names and keeps their first-seen order: "a", "b", "a"
        // gives "a//b".
        for (int referenceNr : referenceNrs) {
            combineSet.add(getName(referenceNr, unique));
        }
        return createCombinedString(false);
    }

    /**
     * Get the Combined reference types.
     * @param referenceNrs
     * @param score
     * @param mismatches
     * @return The types separated by SEPARATOR
     */
    public String getCombinedType(int[] referenceNrs, Score score, int mismatches) {
        combineBuilder.setLength(0);
        combineSet.clear();
        for (int referenceNr : referenceNrs) {
            combineSet.add(getType(referenceNr, score, mismatches));
        }
        return createCombinedString(true);
    }

    /**
     * Get the Combined resources.
     * @param referenceNrs
     * @return The resources separated by SEPARATOR
     */
    public String getCombinedResource(int[] referenceNrs) {
        combineBuilder.setLength(0);
        combineSet.clear();
        for (int referenceNr : referenceNrs) {
            combineSet.add(getResource(referenceNr));
        }
        return createCombinedString(true);
    }

    /**
     * Get the Combined accessions for miRBase entries.
     * @param referenceNrs
     * @return The accessions separated by SEPARATOR
     */
    public Optional<String> getCombinedAccession(int[] referenceNrs) {
        combineBuilder.setLength(0);
        combineSet.clear();
        for (int referenceNr : referenceNrs) {
            // References without an accession, such as all non-miRBase ones, add nothing. If none
            // has one, the result is empty.
            getAccession(referenceNr).ifPresent(combineSet::add);
        }
        if (combineSet.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(createCombinedString(false));
    }

    /**
     * Separators go only between entries. When reuse is true, equal results come back as the same
     * cached String instance.
     */
    private String createCombinedString(boolean reuse) {
        for (String s : combineSet) {
            if (0 < combineBuilder.length()) {
                combineBuilder.append(SEPARATOR);
            }
            combineBuilder.append(s);
        }
        return reuse ? reuse(combineBuilder.toString()) : combineBuilder.toString();
    }

    /**
     * Return the padded reference
     * @param ref the reference sequence
     * @return the reference padded with N on both sides
     */
    public String getPaddedReference(String ref) {
        // With superLeft 2 and superRight 3, "ACG" becomes "NNACGNNN". This leaves room for reads
        // that extend past the region by up to the super limits.
        return StringTools.createStringOf(superLeft, 'N') + ref + StringTools.createStringOf(superRight, 'N');
    }

    /**
     * Offset from precursor coordinates into the padded string. With superLeft 2 and a mature
     * start of 20, precursor position 20 maps to 2. Non-miRBase references need no shift.
     */
    public int getMatureAdjust(int referenceNr, Score score) {
        if (mirbaseOffset <= referenceNr) {
            return 0;
        }
        switch(score.getGroup()) {
            case MATURE: return superLeft - mirbaseMature[0][referenceNr];
            case MATURE_STAR: return superLeft - mirbaseStar[0][referenceNr];
            case PRECURSOR: return 0;
            // Any other score group is rejected.
            default: throw new IllegalArgumentException("Unknown score group: " + score);
        }
    }

    public String getResource(int referenceNr) {
        if (referenceNr < mirbaseOffset) {
            return MirBaseTools.getLatinName(getSequence(referenceNr));
        } else {
            return getSource(referenceNr).getName();
        }
    }

    /**
     * @param referenceNr to get the database accession from.
     * @return Database accession for MiRBase references else empty.
     */
    public Optional<String> getAccession(int referenceNr) {
        if (referenceNr < mirbaseOffset) {
            return MirBaseTools.getAccession(getSequence(referenceNr));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public int getSubScore(int start, int end, int referenceNr) {
        if (mirbaseOffset <= referenceNr) {
            // With fewer than two sources every reference ties at 0.
            if (otherSourcesScores.size() < 2) {
                return 0;
            }
            // Lower is preferred. The id is always present, because every other source was ranked
            // in the constructor.
            return otherSourcesScores.get(getSource(referenceNr).getId());
        }
        if (speciesScores.size() < 2) {
            return 0;
        }
        String species = getResource(referenceNr);
        Integer score = speciesScores.get(species);
        if (score == null) {
            // Species outside the list rank after all listed species.
            return Integer.MAX_VALUE;
        } else {
            return score;
        }
    }

    static private final int MAX_REUSED_STRING_COUNT = 1024;
    /**
     * Access-ordered map, so once it holds more than 1024 strings the least recently used entry is
     * evicted.
     */
    private final Map<String, String> reusedStrings = new LinkedHashMap<String, String>(MAX_REUSED_STRING_COUNT, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return MAX_REUSED_STRING_COUNT < size();
        }
    };

    private String reuse(String s) {
        String reused = reusedStrings.get(s);
        if (reused == null) {
            reusedStrings.put(s, s);
            return s;
        } else {
            return reused;
        }
    }

    /**
     * Using the MiRBase data structure to initialize the map from reference number (referenceNrToPreferredName5p
     * and referenceNrToPreferredName3p) to preferred names for 5p and 3p miRBase sub sequences.
     */
    private void initializeReferenceNrToPreferredName(SequenceList mirBase, List<String> speciesList) {

        // create intermediate mappings from sub mirna mature seqeuence (mature either mature sequence) to preferred species and name
        Map<String, Pair<String, String>> matureToPreferredSpeciesAndName = new HashMap<>();

        // create intermediate mappings from sequence reference number to mature sequence
        IntObjectHashMap<String> referenceNrToMature5p = new IntObjectHashMap<>();
        IntObjectHashMap<String> referenceNrToMature3p = new IntObjectHashMap<>();

        // first pass for collecting the data from mirna parent sequences
        MovableSequenceIterator iterator = mirBase.getSequenceIterator();
        // Counts from 0 in list order, which matches the reference numbering because miRBase comes
        // first.
        int referenceNr = 0;
        while (iterator.hasNext()) {
            BasicSequence sequence = iterator.next();
            MirBaseSequenceInterpreter seqInterpreter = new MirBaseSequenceInterpreter(sequence);

            // mirna feature for 5p
            MirBaseSequenceInterpreter.MirnaFeature for5p = seqInterpreter.get5p();
            if (for5p != null) {
                addMatureToMap(matureToPreferredSpeciesAndName, referenceNrToMature5p, sequence, seqInterpreter, for5p,
                    referenceNr);
            }

            MirBaseSequenceInterpreter.MirnaFeature for3p = seqInterpreter.get3p();
            if (for3p != null) {
                addMatureToMap(matureToPreferredSpeciesAndName, referenceNrToMature3p, sequence, seqInterpreter, for3p,
                        referenceNr);
            }
            referenceNr++;
        }

        // Both maps share one table keyed by mature sequence, so a sequence that is 5p in one
        // entry and 3p in another gets the same preferred name.
        referenceNrToPreferredName5p = createReferenceNrToPreferredName(matureToPreferredSpeciesAndName, referenceNrToMature5p);
        referenceNrToPreferredName3p = createReferenceNrToPreferredName(matureToPreferredSpeciesAndName, referenceNrToMature3p);
    }

    private IntObjectMap<String> createReferenceNrToPreferredName(
        Map<String, Pair<String, String>> matureToPreferredSpeciesAndName, IntObjectMap<String> referenceNrToMature5p) {
        IntObjectHashMap<String> preferredNames = new IntObjectHashMap<>();
        for (IntObjectPair<String> entry : referenceNrToMature5p.keyValuesView()) {
            // Never null: every mature sequence in the map was entered by addMatureToMap.
            String name = matureToPreferredSpeciesAndName.get(entry.getTwo()).right();
            preferredNames.put(entry.getOne(), name);
        }
        return preferredNames.toImmutable();
    }

    private void addMatureToMap(Map<String, Pair<String, String>> matureToSpeciesAndName,
        MutableIntObjectMap<String> referenceNrToMature, BasicSequence sequence,
        MirBaseSequenceInterpreter seqInterpreter, MirBaseSequenceInterpreter.MirnaFeature mirnaFeature, int referenceNr) {
        Region region = mirnaFeature.getRegion();
        String mature = AlphabetTools.convertToString(sequence.getSymbols(region),
                sequence.getAlphabet());
        referenceNrToMature.put(referenceNr, mature);

        // A missing species becomes "" and a missing mature name falls back to the sequence name,
        // so the comparator never sees null.
        String species = Optional.ofNullable(seqInterpreter.getSpecies()).orElse("");
        String name = Optional.ofNullable(mirnaFeature.getMirnaSequenceName()).orElse(sequence.getName());
        Pair<String, String> speciesAndName = Pair.of(species, name);
        // use the speciesAndNameComparator compare values in the context of mirna primary sequence. This by merging
        // the speciesAndName with the old one if it exist.
        matureToSpeciesAndName.merge(mature, speciesAndName, (newSpeciesAndName, oldSpeciesAndName) -> {
            // Map.merge passes the existing pair first and the incoming pair second. The incoming
            // pair is kept when it orders before or equal to the existing one, so on a tie the
            // later entry wins.
            if (speciesAndNameComparator.compare(oldSpeciesAndName, newSpeciesAndName) <= 0) {
                return oldSpeciesAndName;
            } else {
                return newSpeciesAndName;
            }
        });
    }

    /**
     * Orders pairs of species and name by the position of the species in the species list, then by name.
     */
    static class SpeciesAndNameComparator implements Comparator<Pair<String, String>> {
        List<String> speciesList;

        public SpeciesAndNameComparator(List<String> speciesList) {
            this.speciesList = speciesList;
        }

        @Override
        public int compare(Pair<String, String> o1, Pair<String, String> o2) {
            // Without a species list, only the names are compared.
            if (speciesList != null) {
                // species not found in the list (-1) are ordered after all species found in the list
                int o1SpeciesPriority = speciesList.indexOf(o1.left());
                int o2SpeciesPriority = speciesList.indexOf(o2.left());
                // Two species both missing from the list share -1 and fall through to the name
                // comparison.
                if (o1SpeciesPriority != o2SpeciesPriority) {
                    if (o1SpeciesPriority == -1) {
                        return 1;
                    }
                    if (o2SpeciesPriority == -1) {
                        return -1;
                    }
                    return o1SpeciesPriority - o2SpeciesPriority;
                }
            }
            // if they are from the same species, we just look at the name
            return o1.right().compareTo(o2.right());
        }
    }
}
