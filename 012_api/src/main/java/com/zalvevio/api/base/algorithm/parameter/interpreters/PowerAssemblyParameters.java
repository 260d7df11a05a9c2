/*
 * Holds the settings of a read mapping or assembly algorithm as named parameters in the inherited
 * parameter store, with typed getters and setters that each read or replace one entry by its KEY_
 * constant. Enum-valued settings are stored as strings (the enum name, a short name or a display
 * name) and are turned back into enums by string comparison, with a fixed fallback when nothing
 * matches. Per-object overrides live in ReadsParameters holders kept in readParms, and every
 * change to one is serialized back into the single KEY_READ_SETTINGS string, which
 * getReadParameters re-parses whenever it differs from the last parsed copy. ReadLength sorts
 * inputs into short and long reads by their longest sequence, which drives both validate and the
 * group of settings getReadParmsAsString reports. Subclasses supply defaults through setToDefault
 * and createDefaultParms.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class PowerAssemblyParameters extends AlgoParametersInterpreter {

    /**
     * The key strings also appear inside the read-settings string, so they must not contain ':',
     * ';', ',' or '='. Several end in a parenthesized note, which toSettingString strips when it
     * shortens a single override.
     */
    protected static final String KEY_MISMATCH_COST = "Mismatch cost (applies to long reads)";
    protected static final String KEY_INSERTION_COST = "Insertion cost (applies to long reads)";
    protected static final String KEY_DELETION_COST = "Deletion cost (applies to long reads)";
    protected static final String KEY_LENGTH = "Length";
    protected static final String KEY_SIMILARITY = "Similarity";
    protected static final String KEY_ALIGNMENT_MODE = "Alignment mode (applies to long reads)";
    protected static final String KEY_SHORT_MISMATCH_COST = "Mismatch cost (applies to short reads)";
    protected static final String KEY_SHORT_INSERTION_COST = "Insertion cost (applies to short reads)";
    protected static final String KEY_SHORT_DELETION_COST = "Deletion cost (applies to short reads)";
    protected static final String KEY_SHORT_LIMIT = "Score limit";
    protected static final String KEY_SHORT_UNGAPPED_ALIGNMENT = "Ungapped alignment (applies to short reads)";
    protected static final String KEY_SHORT_ALIGNMENT_MODE = "Alignment mode (applies to short reads)";
    protected static final String KEY_MIN_DISTANCE = "Min distance";

    protected static final String KEY_MAX_DISTANCE = "Max distance";

    protected static final String KEY_MATCH_MODE = "Match mode";

    protected static final String KEY_CONFLICT_ANNOTATIONS = "Add conflict annotations";
    protected static final String KEY_CONFLICT_RESOLUTION_MODE = "Conflict resolution";
    protected static final String KEY_CONFLICT_RESOLUTION_MODE_TIP = "Conflict resolution possible values: Unknown nucleotide, Ambiguity nucleotides, Vote";


    /**
     * The one string parameter that carries every per-object override; its format is parsed by
     * initReadsParameters and written by setReadParameters.
     */
    protected static final String KEY_READ_SETTINGS = "Read settings";
    protected static final String KEY_READ_SETTINGS_TIP = "Read settings (internal use only)";
    protected static final String KEY_CREATE_REPORT = "Create report";
    protected static final String KEY_CREATE_SEQUENCELIST = "Create list of un-mapped reads";
    /**
     * Read and written only through ReadsParameters, and getGuidanceOnly consults it only for the
     * de novo subclass.
     */
    protected static final String KEY_GUIDANCE_ONLY = "Guidance only";
    protected static final String KEY_OVERRIDE_DISTANCE = "Override paired distance";
    protected static final String KEY_MAX_ALIGNMENTS = "Max reported alignments";
    protected static final String KEY_MAX_ALIGNMENTS_TIP = "Max reported alignments (internal use only)";

    protected static final String KEY_ONE_STRANDONLY = "Strand specific";

    protected static final String KEY_ONE_STRAND_STRAND = "Strand";

    protected static final String KEY_SHORTREAD_SCORE_OFFSET = "Score limit offset";
    protected static final String KEY_SHORTREAD_SCORE_OFFSET_TIP = "Lowers the max limit of the very short reads. By default the limit is 0 for reads smaller than 22 nt, 1 for 22-25 nt and 2 for 26-29 nt. you can lower this limit by x nt.";
    protected static final String KEY_ASSEMBLE_AS_LONG_READS = "Map as long reads";
    protected static final String KEY_ASSEMBLE_AS_SINGLE_READS = "Map as single reads";

    /**
     * Persisted by name() through setDoubleMatch, not by the description; the description is only
     * what toString returns.
     */
    public enum DoubleMatches {
        DOUBLE_MATCH_RANDOM("random"),
        DOUBLE_MATCH_IGNORE("ignore");

        private DoubleMatches(String d) {
            desc = d;
        }

        public String getDescription() {
            return desc;
        }

        @Override
        public String toString() {
            return desc;
        }

        private final String desc;
    }

    /**
     * Shared by the long-read and short-read alignment settings and by per-object overrides, all
     * of which store name().
     */
    public enum AlignmentMode {

        ALIGNMENT_LOCAL("local"),
        ALIGNMENT_GLOBAL("global");

        private AlignmentMode(String d) {
            desc = d;
        }

        public String getDescription() {
            return desc;
        }

        @Override
        public String toString() {
            return desc;
        }

        private final String desc;
    }

    /**
     * Hands algoParms to the superclass; this constructor puts no settings itself, so values must
     * be put before the getters can read them.
     */
    public PowerAssemblyParameters(AlgoParameters algoParms) {
        super(algoParms);
    }

    /**
     * Per-object override holders keyed by object id, mirrored into the KEY_READ_SETTINGS string
     * and rebuilt from it by initReadsParameters.
     */
    private final Map<String, ReadsParameters> readParms = new HashMap<String, ReadsParameters>();
    /**
     * The read-settings string as of the last parse. setReadParameters does not update it, so
     * after any override change the next getReadParameters call sees a different string and
     * re-parses.
     */
    private String lastReadsParameters = "";

    /**
     * The LinkedHashSet keeps insertion order, so callers iterating the keys get them grouped as
     * long-read, paired, short-read, general and internal settings.
     */
    @Override
    public Set<String> getKeys() {
        // Built on the first call only and cached in keys; every later call returns the same set
        // instance.
        if (keys == null) {
            keys = new LinkedHashSet<String>();
            // Long reads
            keys.add(KEY_MISMATCH_COST);
            keys.add(KEY_INSERTION_COST);
            keys.add(KEY_DELETION_COST);
            keys.add(KEY_LENGTH);
            keys.add(KEY_SIMILARITY);
            keys.add(KEY_ALIGNMENT_MODE);
            // Paired reads
            keys.add(KEY_MIN_DISTANCE);
            keys.add(KEY_MAX_DISTANCE);
            keys.add(KEY_OVERRIDE_DISTANCE);
            // Short reads
            keys.add(KEY_SHORT_MISMATCH_COST);
            keys.add(KEY_SHORT_INSERTION_COST);
            keys.add(KEY_SHORT_DELETION_COST);
            keys.add(KEY_SHORT_LIMIT);
            keys.add(KEY_SHORT_UNGAPPED_ALIGNMENT);
            keys.add(KEY_SHORT_ALIGNMENT_MODE);

            keys.add(KEY_MATCH_MODE);
            keys.add(KEY_CONFLICT_ANNOTATIONS);
            keys.add(KEY_CONFLICT_RESOLUTION_MODE);
            keys.add(KEY_READ_SETTINGS);
            keys.add(KEY_CREATE_REPORT);
            keys.add(KEY_CREATE_SEQUENCELIST);

            // Internal use
            keys.add(KEY_MAX_ALIGNMENTS);
            keys.add(KEY_ONE_STRANDONLY);
            keys.add(KEY_SHORTREAD_SCORE_OFFSET);
            keys.add(KEY_ASSEMBLE_AS_LONG_READS);
            keys.add(KEY_ASSEMBLE_AS_SINGLE_READS);
        }
        return keys;
    }

    /**
     * Walks every input once and throws AlgoException at the first object that is neither a
     * NucleotideSequenceList nor a NucleotideSequence. The iterator is consumed, so callers that
     * need the inputs again need a fresh iterator.
     */
    @Override
    public void validate(KnownEndIterator<? extends ClcObject> inputObjects) throws AlgoException {
        int longReads = 0;
        int shortReads = 0;
        while (inputObjects.hasNext()) {
            ClcObject input = inputObjects.next();
            ReadLength length = null;
            // A list is classified by its statistics' maximum sequence length, so one read of 100
            // makes the whole list long even if every other read is 40.
            if (input instanceof NucleotideSequenceList) {
                int maxLength = ((NucleotideSequenceList) input).getStatistics().getMaxSequenceLength();
                length = ReadLength.getReadLength(maxLength);
            } else if (input instanceof NucleotideSequence) {
                int maxLength = ((NucleotideSequence) input).getLength();
                length = ReadLength.getReadLength(maxLength);
            } else {
                throw new AlgoException("Input object should be a nucleotide sequence or nucleotide sequencelist");
            }
            // Anything ReadLength does not report as LONG_READS counts as short.
            if (length == ReadLength.LONG_READS) {
                longReads++;
            } else {
                shortReads++;
            }
            if (shortReads == 0 && longReads == 0) {
                throw new AlgoException("Input object should contain at least 1 sequence");
            }
        }
    }

    /**
     * Subclasses put the initial value of each setting here.
     */
    @Override
    public abstract void setToDefault();


    /**
     * Like every getter here, this casts getValue() to a wrapper and unboxes it, so if the value
     * were null the unboxing would throw NullPointerException.
     */
    public boolean isCreateReport() {
        return (Boolean) getBooleanParameter(KEY_CREATE_REPORT).getValue();
    }

    /**
     * Only the de novo subclass honours the guidance-only setting; ReadsParameters.getGuidanceOnly
     * checks this first.
     */
    private boolean isDeNovoParameters() {
        return this instanceof PowerDeNovoAssemblyParameters;
    }

    /**
     * Setters here do not modify an existing parameter: each builds a fresh one through pf and
     * puts it under the same key, so the last call wins.
     */
    public void setCreateReport(boolean report) {
        putBooleanParameter(KEY_CREATE_REPORT, pf.createBooleanParameter("create-report", KEY_CREATE_REPORT,
                null, pf.createBooleanParameterValueDefinition(), false, report));
    }

    public boolean isCreateSequenceList() {
        return (Boolean) getBooleanParameter(KEY_CREATE_SEQUENCELIST).getValue();
    }

    public void setCreateSequenceList(boolean sequencelist) {
        putBooleanParameter(KEY_CREATE_SEQUENCELIST, pf.createBooleanParameter("create-sequence-list", KEY_CREATE_SEQUENCELIST,
                null, pf.createBooleanParameterValueDefinition(), false, sequencelist));
    }

    /**
     * Global long-read value; ReadsParameters.getInsertionCost returns a per-object override
     * instead when one is stored.
     */
    public int getInsertionCost() {
        return (Integer) getIntegerParameter(KEY_INSERTION_COST).getValue();
    }

    public int getDeletionCost() {
        return (Integer) getIntegerParameter(KEY_DELETION_COST).getValue();
    }

    public int getMisMatchCost() {
        return (Integer) getIntegerParameter(KEY_MISMATCH_COST).getValue();
    }

    /**
     * Fraction setting; setLength declares it with the value-definition arguments 0.0, false, 1.0,
     * true.
     */
    public double getLength() {
        return (Double) getDoubleParameter(KEY_LENGTH).getValue();
    }

    public double getSimilarity() {
        return (Double) getDoubleParameter(KEY_SIMILARITY).getValue();
    }

    /**
     * Global paired distance; a ReadsParameters holder may override it per object.
     */
    public int getMinDistance() {
        return (Integer) getIntegerParameter(KEY_MIN_DISTANCE).getValue();
    }

    public int getMaxDistance() {
        return (Integer) getIntegerParameter(KEY_MAX_DISTANCE).getValue();
    }

    public int getShortMismatchCost() {
        return (Integer) getIntegerParameter(KEY_SHORT_MISMATCH_COST).getValue();
    }

    public int getShortLimit() {
        return (Integer) getIntegerParameter(KEY_SHORT_LIMIT).getValue();
    }

    public int getShortInsertionCost() {
        return (Integer) getIntegerParameter(KEY_SHORT_INSERTION_COST).getValue();
    }

    public int getShortDeletionCost() {
        return (Integer) getIntegerParameter(KEY_SHORT_DELETION_COST).getValue();
    }

    public void setShortUngappedAlignment(boolean ungappedAlignment) {
        putBooleanParameter(KEY_SHORT_UNGAPPED_ALIGNMENT, pf.createBooleanParameter("short-reads-ungapped",
                KEY_SHORT_UNGAPPED_ALIGNMENT, null, pf.createBooleanParameterValueDefinition(), false, ungappedAlignment));
    }

    public boolean getShortUngappedAlignment() {
        return (Boolean) getBooleanParameter(KEY_SHORT_UNGAPPED_ALIGNMENT).getValue();
    }

    /**
     * Only the exact string DOUBLE_MATCH_IGNORE, the form setDoubleMatch writes, selects ignore;
     * any other stored string yields DOUBLE_MATCH_RANDOM.
     */
    public DoubleMatches getDoubleMatch() {
        String mode = (String) getStringParameter(KEY_MATCH_MODE).getValue();
        if (mode.equals(DoubleMatches.DOUBLE_MATCH_IGNORE.name())) {
            return DoubleMatches.DOUBLE_MATCH_IGNORE;
        } else {
            return DoubleMatches.DOUBLE_MATCH_RANDOM;
        }
    }

    /**
     * Only the name ALIGNMENT_GLOBAL yields global; any other stored string gives local.
     */
    public AlignmentMode getShortAlignmentMode() {
        String mode = (String) getStringParameter(KEY_SHORT_ALIGNMENT_MODE).getValue();
        if (mode.equals(AlignmentMode.ALIGNMENT_GLOBAL.name())) {
            return AlignmentMode.ALIGNMENT_GLOBAL;
        } else {
            return AlignmentMode.ALIGNMENT_LOCAL;
        }
    }

    /**
     * Same decoding as getShortAlignmentMode, applied to the long-read key.
     */
    public AlignmentMode getAlignmentMode() {
        String mode = (String) getStringParameter(KEY_ALIGNMENT_MODE).getValue();
        if (mode.equals(AlignmentMode.ALIGNMENT_GLOBAL.name())) {
            return AlignmentMode.ALIGNMENT_GLOBAL;
        } else {
            return AlignmentMode.ALIGNMENT_LOCAL;
        }
    }

    public int getMaxAlignment() {
        return (Integer) getIntegerParameter(KEY_MAX_ALIGNMENTS).getValue();
    }

    /**
     * The stored value is the enum's short name, as written by setConflictResolutionMode. Two
     * short names are matched explicitly and any other string falls back to VOTE_UNAMBIGUOUS.
     */
    public ConflictResolutionMode getConflictResolutionMode() {
        String desc = (String) getStringParameter(KEY_CONFLICT_RESOLUTION_MODE).getValue();
        if (desc.equals(ConflictResolutionMode.IUPAC_CONSENSUS.getShortName())) {
            return ConflictResolutionMode.IUPAC_CONSENSUS;
        } else if (desc.equals(ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS.getShortName())) {
            return ConflictResolutionMode.MOST_AMBIGUOUS_IF_AMBIGUOUS;
        } else {
            return ConflictResolutionMode.VOTE_UNAMBIGUOUS;
        }
    }

    public boolean isAnnotateConflicts() {
        return (Boolean) getBooleanParameter(KEY_CONFLICT_ANNOTATIONS).getValue();
    }

    /**
     * Replaces the global long-read insertion cost. Per-object overrides are compared with the
     * global only when they are set, so changing the global later leaves in place overrides that
     * now equal it.
     */
    public void setInsertionCost(int insertionCost) {
        putIntegerParameter(KEY_INSERTION_COST, pf.createIntegerParameter("long-reads-insertion-cost", KEY_INSERTION_COST,
                null, pf.createIntegerParameterValueDefinition(1, null), false, insertionCost));
    }

    public void setDeletionCost(int deletionCost) {
        putIntegerParameter(KEY_DELETION_COST, pf.createIntegerParameter("long-reads-deletion-cost", KEY_DELETION_COST,
                null, pf.createIntegerParameterValueDefinition(1, null), false, deletionCost));
    }

    public void setMismatchCost(int misMatchCost) {
        putIntegerParameter(KEY_MISMATCH_COST, pf.createIntegerParameter("long-reads-match-cost", KEY_MISMATCH_COST,
                null, pf.createIntegerParameterValueDefinition(1, null), false, misMatchCost));
    }

    /**
     * Declared with the same value-definition arguments as setSimilarity.
     */
    public void setLength(double length) {
        putDoubleParameter(KEY_LENGTH, pf.createDoubleParameter("long-reads-length-fraction", KEY_LENGTH,
                null, pf.createDoubleParameterValueDefinition(0.0, false, 1.0, true), false, length));
    }

    public void setSimilarity(double similarity) {
        putDoubleParameter(KEY_SIMILARITY, pf.createDoubleParameter("long-reads-similarity-fraction", KEY_SIMILARITY,
                null, pf.createDoubleParameterValueDefinition(0.0, false, 1.0, true), false, similarity));
    }

    public void setMinDistance(int minDistance) {
        putIntegerParameter(KEY_MIN_DISTANCE, pf.createIntegerParameter("minimum-distance", KEY_MIN_DISTANCE, null,
                pf.createIntegerParameterValueDefinition(1, null), false, minDistance));
    }

    public void setMaxDistance(int maxDistance) {
        putIntegerParameter(KEY_MAX_DISTANCE, pf.createIntegerParameter("maximum-distance", KEY_MAX_DISTANCE, null,
                pf.createIntegerParameterValueDefinition(1, null), false, maxDistance));
    }

    public void setOverrideDistance(boolean b) {
        putBooleanParameter(KEY_OVERRIDE_DISTANCE, pf.createBooleanParameter("override-distance", KEY_OVERRIDE_DISTANCE,
                null, pf.createBooleanParameterValueDefinition(), false, b));
    }

    public boolean getOverrideDistance() {
        return (Boolean) getBooleanParameter(KEY_OVERRIDE_DISTANCE).getValue();
    }

    /**
     * Stores doubleMatch.name() under an enum value definition; getDoubleMatch decodes that name.
     */
    public void setDoubleMatch(DoubleMatches doubleMatch) {
        putStringParameter(KEY_MATCH_MODE, pf.createStringParameter("match-mode", KEY_MATCH_MODE,
                "Set multimatch mode possible values: ignore, random",
                pf.createEnumParameterValueDefinition(DoubleMatches.class), false, doubleMatch.name()));
    }

    /**
     * Stores mode.name(), which getShortAlignmentMode and ReadsParameters.setShortAlignmentMode
     * both compare against.
     */
    public void setShortAlignmentMode(AlignmentMode mode) {
        putStringParameter(KEY_SHORT_ALIGNMENT_MODE, pf.createStringParameter("short-reads-alignment-mode",
                KEY_SHORT_ALIGNMENT_MODE, null,
                pf.createEnumParameterValueDefinition(AlignmentMode.class), false, mode.name()));
    }


    public void setAlignmentMode(AlignmentMode mode) {
        putStringParameter(KEY_ALIGNMENT_MODE, pf.createStringParameter("long-reads-alignment-mode", KEY_ALIGNMENT_MODE,
                "Alignment mode for long reads possible values: local, global",
                pf.createEnumParameterValueDefinition(AlignmentMode.class), false, mode.name()));
    }

    public void setMaxAlignment(int maxAlignments) {
        putIntegerParameter(KEY_MAX_ALIGNMENTS, pf.createIntegerParameter("maximum-alignment-count", KEY_MAX_ALIGNMENTS,
                KEY_MAX_ALIGNMENTS_TIP, pf.createIntegerParameterValueDefinition(1, null), false, maxAlignments));
    }

    public void setAnnotateConflicts(boolean annotateConflicts) {
        putBooleanParameter(KEY_CONFLICT_ANNOTATIONS, pf.createBooleanParameter("annotate-conflicts",
                KEY_CONFLICT_ANNOTATIONS, null, pf.createBooleanParameterValueDefinition(), false, annotateConflicts));
    }

    /**
     * Unlike the other enum settings, this one uses a plain string value definition and stores
     * getShortName(), the form getConflictResolutionMode matches.
     */
    public void setConflictResolutionMode(ConflictResolutionMode mode) {
        putStringParameter(KEY_CONFLICT_RESOLUTION_MODE, pf.createStringParameter("conflict-resolution-mode",
                KEY_CONFLICT_RESOLUTION_MODE, KEY_CONFLICT_RESOLUTION_MODE_TIP,
                pf.createStringParameterValueDefinition(), false, mode.getShortName()));
    }

    public void setShortMismatchCost(int maxMismatches) {
        putIntegerParameter(KEY_SHORT_MISMATCH_COST, pf.createIntegerParameter("short-reads-mismatch-cost", KEY_SHORT_MISMATCH_COST,
                null, pf.createIntegerParameterValueDefinition(1, null), false, maxMismatches));
    }

    public void setShortInsertionCost(int i) {
        putIntegerParameter(KEY_SHORT_INSERTION_COST, pf.createIntegerParameter("short-reads-insertion-cost",
                KEY_SHORT_INSERTION_COST, null, pf.createIntegerParameterValueDefinition(1, null),
                false, i));
    }

    public void setShortDeletionCost(int i) {
        putIntegerParameter(KEY_SHORT_DELETION_COST, pf.createIntegerParameter("short-reads-deletion-cost",
                KEY_SHORT_DELETION_COST, null, pf.createIntegerParameterValueDefinition(1, null),
                false, i));
    }

    /**
     * Global short-read score limit, which ReadsParameters can override per object.
     */
    public void setShortLimit(int i) {
        putIntegerParameter(KEY_SHORT_LIMIT, pf.createIntegerParameter("score-limit", KEY_SHORT_LIMIT, null,
                pf.createIntegerParameterValueDefinition(1, null), false, i));
    }

    public void setStrandSpecific(boolean b) {
        putBooleanParameter(KEY_ONE_STRANDONLY, pf.createBooleanParameter("strand-specific", KEY_ONE_STRANDONLY, null,
                pf.createBooleanParameterValueDefinition(), false, b));
    }

    public boolean isStrandSpecific() {
        return (Boolean) getBooleanParameter(KEY_ONE_STRANDONLY).getValue();
    }

    /**
     * Stores the display name from getName(), e.g. "Forward", rather than name(); getStrand
     * matches on that same form.
     */
    public void setStrand(Strand b) {
        putStringParameter(KEY_ONE_STRAND_STRAND, pf.createStringParameter("strand", KEY_ONE_STRAND_STRAND,
                "Strand for strand specific mapping, possible values: forward, backward",
                pf.createEnumParameterValueDefinition(Strand.class), false, b.getName()));
    }

    /**
     * Cache for getKeys; null until its first call.
     */
    private Set<String> keys;

    /**
     * Only an exact match of FORWARD's display name gives FORWARD; any other stored string gives
     * BACKWARD.
     */
    public Strand getStrand() {
        String b = (String) getStringParameter(KEY_ONE_STRAND_STRAND).getValue();
        if (b.equals(Strand.FORWARD.getName())) {
            return Strand.FORWARD;
        } else {
            return Strand.BACKWARD;
        }
    }

    /**
     * Its tip text describes the default limits by read length that this offset lowers.
     */
    public void setShortScoreOffset(int i) {
        putIntegerParameter(KEY_SHORTREAD_SCORE_OFFSET, pf.createIntegerParameter("score-limit-offset", KEY_SHORTREAD_SCORE_OFFSET, KEY_SHORTREAD_SCORE_OFFSET_TIP,
                pf.createIntegerParameterValueDefinition(1, null), false, i));
    }

    public int getShortScoreOffset() {
        return (Integer) getIntegerParameter(KEY_SHORTREAD_SCORE_OFFSET).getValue();
    }

    /**
     * Plain boolean flag, read back by isAssembleAsLongReads.
     */
    public void setAssembleAsLongReads(boolean b) {
        putBooleanParameter(KEY_ASSEMBLE_AS_LONG_READS, pf.createBooleanParameter("map-as-long-reads", KEY_ASSEMBLE_AS_LONG_READS,
                null, pf.createBooleanParameterValueDefinition(), false, b));
    }

    public boolean isAssembleAsLongReads() {
        return (Boolean) getBooleanParameter(KEY_ASSEMBLE_AS_LONG_READS).getValue();
    }

    public void setAssembleAsSingleReads(boolean b) {
        putBooleanParameter(KEY_ASSEMBLE_AS_SINGLE_READS, pf.createBooleanParameter("map-as-single-reads", KEY_ASSEMBLE_AS_SINGLE_READS,
                null, pf.createBooleanParameterValueDefinition(), false, b));
    }

    public boolean isAssembleAsSingleReads() {
        return (Boolean) getBooleanParameter(KEY_ASSEMBLE_AS_SINGLE_READS).getValue();
    }

    /**
     * Returns the override holder for one object, creating an empty one on first request. The
     * empty holder stays in readParms but reaches the stored string only when setReadParameters
     * next runs, where it is written as "Default".
     */
    public ReadsParameters getReadParameters(String objectId) {
        // Check that parameters string has not been changed outside of this interpreter
        if (!lastReadsParameters.equals(getStringParameter(KEY_READ_SETTINGS).getValue())) {
            // A mismatch discards every held ReadsParameters and rebuilds them from the string, so
            // instances returned earlier are no longer the ones in readParms.
            initReadsParameters();
        }
        if (!readParms.containsKey(objectId)) {
            readParms.put(objectId, new ReadsParameters());
        }
        return readParms.get(objectId);
    }

    /**
     * Parses the stored string of the form id;settings:id;settings. For example "a;Default:b;X=1"
     * yields holder a with no overrides and holder b parsed from "X=1".
     */
    public void initReadsParameters() {
        readParms.clear();
        lastReadsParameters = (String) getStringParameter(KEY_READ_SETTINGS).getValue();
        // lastReadsParameters is recorded before this early return, so an empty or null string is
        // not parsed again on the next getReadParameters call.
        if (StringTools.isEmptyOrNull(lastReadsParameters)) {
            return;
        }
        // Ids must not contain ':' or ';', and every chunk needs a ';', otherwise reading
        // setting[1] throws ArrayIndexOutOfBoundsException.
        final String[] reads = lastReadsParameters.split(":");
        for (String read : reads) {
            String[] setting = read.split(";");
            readParms.put(setting[0], new ReadsParameters(setting[1]));
        }
    }

    /**
     * Serializes readParms back into KEY_READ_SETTINGS as id;asString() pairs joined by ':', the
     * inverse of initReadsParameters. Every ReadsParameters setter and clear calls this, so the
     * string always reflects the current holders.
     */
    protected void setReadParameters() {
        // With no holders the setting becomes an empty string, which initReadsParameters reads as
        // no overrides.
        if (Null.isEmpty(readParms)) {
            putStringParameter(KEY_READ_SETTINGS, pf.createStringParameter("read-settings", KEY_READ_SETTINGS, KEY_READ_SETTINGS_TIP,
                    pf.createStringParameterValueDefinition(), false, ""));
            return;
        }
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Pairs follow HashMap iteration order, so their order in the string is not stable. The
        // first flag suppresses the separator before the first pair, giving e.g.
        // "a;Default:b;X=1".
        for (String id : readParms.keySet()) {
            if (!first) {
                sb.append(":");
            } else {
                first = false;
            }
            sb.append(id);
            sb.append(';');
            sb.append(readParms.get(id).asString());
        }
        putStringParameter(KEY_READ_SETTINGS, pf.createStringParameter("read-settings", KEY_READ_SETTINGS, null,
                pf.createStringParameterValueDefinition(), false, sb.toString()));
    }

    public abstract void resetValues(boolean reset);

    /**
     * getReadParmsAsString calls setters on the returned object's holders, so each call must
     * return a fresh instance holding default values.
     */
    protected abstract PowerAssemblyParameters createDefaultParms();

    /**
     * The display name is also the persisted form used by setStrand and getStrand.
     */
    public enum Strand implements Named {
        FORWARD("Forward"),
        BACKWARD("Backward");

        private Strand(String s) {
            name = s;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        private final String name;

    }

    /**
     * Ranges are inclusive and contiguous: 0 to 55 is short, 56 and above is long.
     */
    public enum ReadLength {
        SHORT_READS("Short", 0, 55),
        LONG_READS("Long", 56, Integer.MAX_VALUE);

        ReadLength(String d, int min, int max) {
            this.min = min;
            this.max = max;
            description = d;
        }

        public String getDescription() {
            return description;
        }

        public int getMaxLength() {
            return max;
        }

        public static int getLowerLimitAssemblers() {
            return 15;
        }

        public static int getUpperLimitAssemblers() {
            return 8000;
        }

        final String description;
        final int max;
        final int min;

        /**
         * Returns the first constant whose range contains length. For example 55 gives SHORT_READS
         * and 56 gives LONG_READS, while a value outside every range, such as a negative length,
         * falls through to LONG_READS.
         */
        private static ReadLength getReadLength(int length) {
            for (ReadLength obj : ReadLength.values()) {
                if (obj.min <= length && length <= obj.max) {
                    return obj;
                }
            }
            return LONG_READS;
        }

        /**
         * Unlike validate, this accepts any SequenceList or BasicSequence and classifies every
         * other object as long instead of failing.
         */
        public static ReadLength getReadLength(ClcObject obj) {
            if (obj instanceof SequenceList) {
                return getReadLength(getReadLengthSequenceList((SequenceList) obj));
            } else if (obj instanceof BasicSequence) {
                return getReadLength(((BasicSequence) obj).getLength());
            } else {
                return LONG_READS;
            }
        }

        private static int getReadLengthSequenceList(SequenceList sl) {
            return sl.getStatistics().getMaxSequenceLength();
        }

        /**
         * Does not use this constant's range. An object that is neither a sequence nor a list
         * keeps length 0 and so always counts as too short, as does an empty sequence.
         */
        public boolean isTooShort(ClcObject input) {
            int len = 0;
            if (input instanceof BasicSequence) {
                len = ((BasicSequence) input).getLength();
            } else if (input instanceof SequenceList) {
                len = getReadLengthSequenceList((SequenceList) input);
            }
            return len < getLowerLimitAssemblers();
        }
    }

    /**
     * Returns the read settings for a read as a string, or "Default" if the settings equal the default values.
     * @param obj  nucleotide sequence
     * @return the read settings as a string
     */
    public String getReadParmsAsString(ClcObject obj) {
        // The holder comes from the default instance, so each setter below compares against
        // default globals and keeps only values that differ. The result is this object's
        // differences from the defaults: a current short mismatch cost of 3 against a default of 2
        // gives "Mismatch cost (applies to short reads)=3".
        PowerAssemblyParameters defaultParms = createDefaultParms();
        ReadsParameters defaultReadParms = defaultParms.getReadParameters(obj.getId());
        // The current values merge this object's overrides with this instance's globals, so a
        // global change also shows up here.
        ReadsParameters currentReadParms = getReadParameters(obj.getId());
        final ReadLength length = ReadLength.getReadLength(obj);

        // Only the group matching the object's read length is copied, so long-read settings are
        // omitted for short inputs and the reverse; paired distances and guidance are never
        // included.
        if (length == ReadLength.LONG_READS) {
            defaultReadParms.setSimilarity(currentReadParms.getSimilarity());
            defaultReadParms.setLength(currentReadParms.getLength());
            defaultReadParms.setAlignmentMode(currentReadParms.getAlignmentMode());
            defaultReadParms.setDeletionCost(currentReadParms.getDeletionCost());
            defaultReadParms.setInsertionCost(currentReadParms.getInsertionCost());
            defaultReadParms.setMismatchCost(currentReadParms.getMismatchCost());
        } else {
            defaultReadParms.setShortAlignmentMode(currentReadParms.getShortAlignmentMode());
            defaultReadParms.setShortDeletionCost(currentReadParms.getShortDeletionCost());
            defaultReadParms.setShortInsertionCost(currentReadParms.getShortInsertionCost());
            defaultReadParms.setShortLimit(currentReadParms.getShortLimit());
            defaultReadParms.setShortMismatchCost(currentReadParms.getShortMismatchCost());
            defaultReadParms.setShortUngappedAlignment(currentReadParms.isShortUngappedAlignment());
        }
        // Gives "Default" when no copied value differs from the defaults.
        return defaultReadParms.asString();
    }

    public abstract void enrichHistoryEntryWithRelevantParameters(HistoryEntry historyEntry, ApplicationContext context);

    /**
     * Inner class: every accessor reads the globals of its enclosing instance, and a holder stores
     * only the keys whose values differ from those globals. Getters return the override if
     * present, else the global.
     */
    public class ReadsParameters {
        /**
         * Keyed by KEY_ constants; values are Integer, Double, Boolean or String, matching what
         * the getters cast to.
         */
        final Map<String, Object> parms = new HashMap<String, Object>();

        /**
         * Used by getReadParameters for an object with no stored overrides.
         */
        private ReadsParameters() {
        }

        /**
         * Parses "key=value,key=value" as produced by asString, with "Default" meaning no
         * overrides. Splitting on both ',' and '=' gives alternating keys and values, e.g.
         * "A=1,B=true" becomes [A, 1, B, true].
         */
        private ReadsParameters(String string) {
            if (string.equals("Default")) {
                return;
            }
            final String[] settings = string.split("[,=]");

            // Builds a lookup from each parameter's short description to the parameter; tokens
            // matching no short description are skipped without error.
            final Map<String, Parameter<?>> algoParameterMap = getAlgoParameters().asMap();
            final Map<String, Parameter<?>> parameterMap = new HashMap<>();
            for (Object o : algoParameterMap.values()) {
                if (o instanceof Parameter<?>) {
                    Parameter<?> currentParameter = (Parameter<?>) o;
                    parameterMap.put(currentParameter.getShortDescription(), currentParameter);
                }
            }

            // Steps two tokens at a time; an odd token count makes settings[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < settings.length; i += 2) {
                String key = settings[i];
                String value = settings[i + 1];
                Parameter<?> parameter = parameterMap.get(key);
                if (parameter != null) {
                    // The type of the current global value picks the parser, so an override is
                    // read back as the same wrapper its getter casts to. Integer.parseInt and
                    // Double.parseDouble throw NumberFormatException on bad text, and
                    // Boolean.parseBoolean gives false for anything but "true" in any letter case.
                    Object objectType = parameter.getValue();
                    if (objectType instanceof Integer) {
                        parms.put(key, Integer.parseInt(value));
                    } else if (objectType instanceof Double) {
                        parms.put(key, Double.parseDouble(value));
                    } else if (objectType instanceof Boolean) {
                        parms.put(key, Boolean.parseBoolean(value));
                    } else if (objectType instanceof String) {
                        parms.put(key, value);
                    }
                }
            }
        }

        /**
         * Inverse of the parsing constructor. Values are written with toString, so an Integer 3
         * becomes "3" and a Boolean becomes "true" or "false", both of which parse back.
         */
        public String asString() {
            // Map to string
            if (parms.isEmpty()) {
                return "Default";
            }
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String key : parms.keySet()) {
                if (!first) {
                    sb.append(',');
                } else {
                    first = false;
                }
                sb.append(key);
                sb.append('=');
                sb.append(parms.get(key).toString());
            }
            return sb.toString();
        }

        /**
         * The setters below share one pattern: store the value only if it differs from the
         * enclosing global, otherwise drop any override, then rewrite the whole read-settings
         * string. With a global cost of 3, setting 5 stores 5 and setting 3 removes the entry.
         */
        public void setInsertionCost(int insertionCost) {
            if (insertionCost != (Integer) getIntegerParameter(KEY_INSERTION_COST).getValue()) {
                parms.put(KEY_INSERTION_COST, insertionCost);
            } else {
                parms.remove(KEY_INSERTION_COST);
            }
            setReadParameters();
        }

        public void setDeletionCost(int deletionCost) {
            if (deletionCost != (Integer) getIntegerParameter(KEY_DELETION_COST).getValue()) {
                parms.put(KEY_DELETION_COST, deletionCost);
            } else {
                parms.remove(KEY_DELETION_COST);
            }
            setReadParameters();
        }

        public void setMismatchCost(int mismatchCost) {
            if (mismatchCost != (Integer) getIntegerParameter(KEY_MISMATCH_COST).getValue()) {
                parms.put(KEY_MISMATCH_COST, mismatchCost);
            } else {
                parms.remove(KEY_MISMATCH_COST);
            }
            setReadParameters();
        }

        public void setLength(double length) {
            // The double values are unboxed and compared with !=, so only an exactly equal value
            // removes the override.
            if (length != (Double) getDoubleParameter(KEY_LENGTH).getValue()) {
                parms.put(KEY_LENGTH, length);
            } else {
                parms.remove(KEY_LENGTH);
            }
            setReadParameters();
        }

        public void setSimilarity(double similarity) {
            if (similarity != (Double) getDoubleParameter(KEY_SIMILARITY).getValue()) {
                parms.put(KEY_SIMILARITY, similarity);
            } else {
                parms.remove(KEY_SIMILARITY);
            }
            setReadParameters();
        }

        public void setMinDistance(int minDistance) {
            if (minDistance != (Integer) getIntegerParameter(KEY_MIN_DISTANCE).getValue()) {
                parms.put(KEY_MIN_DISTANCE, minDistance);
            } else {
                parms.remove(KEY_MIN_DISTANCE);
            }
            setReadParameters();
        }

        public void setMaxDistance(int maxDistance) {
            if (maxDistance != (Integer) getIntegerParameter(KEY_MAX_DISTANCE).getValue()) {
                parms.put(KEY_MAX_DISTANCE, maxDistance);
            } else {
                parms.remove(KEY_MAX_DISTANCE);
            }
            setReadParameters();
        }

        public void setShortMismatchCost(int mismatchCost) {
            if (mismatchCost != (Integer) getIntegerParameter(KEY_SHORT_MISMATCH_COST).getValue()) {
                parms.put(KEY_SHORT_MISMATCH_COST, mismatchCost);
            } else {
                parms.remove(KEY_SHORT_MISMATCH_COST);
            }
            setReadParameters();
        }

        public void setShortAlignmentMode(AlignmentMode mode) {
            // Compares name() with the stored global string, the same encoding
            // getShortAlignmentMode decodes.
            if (!mode.name().equals(getStringParameter(KEY_SHORT_ALIGNMENT_MODE).getValue())) {
                parms.put(KEY_SHORT_ALIGNMENT_MODE, mode.name());
            } else {
                parms.remove(KEY_SHORT_ALIGNMENT_MODE);
            }
            setReadParameters();
        }

        public void setAlignmentMode(AlignmentMode mode) {
            if (!mode.name().equals(getStringParameter(KEY_ALIGNMENT_MODE).getValue())) {
                parms.put(KEY_ALIGNMENT_MODE, mode.name());
            } else {
                parms.remove(KEY_ALIGNMENT_MODE);
            }
            setReadParameters();
        }

        public void setShortInsertionCost(int insertionCost) {
            if (insertionCost != (Integer) getIntegerParameter(KEY_SHORT_INSERTION_COST).getValue()) {
                parms.put(KEY_SHORT_INSERTION_COST, insertionCost);
            } else {
                parms.remove(KEY_SHORT_INSERTION_COST);
            }
            setReadParameters();
        }

        /**
         * Compared with the global even for instances that are not de novo, where getGuidanceOnly
         * ignores the result.
         */
        public void setGuidanceOnly(boolean b) {
            if (b != (Boolean) getBooleanParameter(KEY_GUIDANCE_ONLY).getValue()) {
                parms.put(KEY_GUIDANCE_ONLY, b);
            } else {
                parms.remove(KEY_GUIDANCE_ONLY);
            }
            setReadParameters();
        }

        public void setOverrideDistance(boolean b) {
            if (b != (Boolean) getBooleanParameter(KEY_OVERRIDE_DISTANCE).getValue()) {
                parms.put(KEY_OVERRIDE_DISTANCE, b);
            } else {
                parms.remove(KEY_OVERRIDE_DISTANCE);
            }
            setReadParameters();
        }

        public void setShortDeletionCost(int deletionCost) {
            if (deletionCost != (Integer) getIntegerParameter(KEY_SHORT_DELETION_COST).getValue()) {
                parms.put(KEY_SHORT_DELETION_COST, deletionCost);
            } else {
                parms.remove(KEY_SHORT_DELETION_COST);
            }
            setReadParameters();
        }

        public void setShortLimit(int limit) {
            if (limit != (Integer) getIntegerParameter(KEY_SHORT_LIMIT).getValue()) {
                parms.put(KEY_SHORT_LIMIT, limit);
            } else {
                parms.remove(KEY_SHORT_LIMIT);
            }
            setReadParameters();
        }

        /**
         * Returns the override if present, else the enclosing global; the other numeric and
         * boolean getters follow the same rule.
         */
        public int getInsertionCost() {
            if (parms.containsKey(KEY_INSERTION_COST)) {
                return (Integer) parms.get(KEY_INSERTION_COST);
            }
            return (Integer) getIntegerParameter(KEY_INSERTION_COST).getValue();
        }

        public int getDeletionCost() {
            if (parms.containsKey(KEY_DELETION_COST)) {
                return (Integer) parms.get((KEY_DELETION_COST));
            }
            return (Integer) getIntegerParameter(KEY_DELETION_COST).getValue();
        }

        public int getMismatchCost() {
            if (parms.containsKey(KEY_MISMATCH_COST)) {
                return (Integer) parms.get(KEY_MISMATCH_COST);
            }
            return (Integer) getIntegerParameter(KEY_MISMATCH_COST).getValue();
        }

        public int getShortMismatchCost() {
            if (parms.containsKey(KEY_SHORT_MISMATCH_COST)) {
                return (Integer) parms.get(KEY_SHORT_MISMATCH_COST);
            }
            return (Integer) getIntegerParameter(KEY_SHORT_MISMATCH_COST).getValue();
        }

        /**
         * Overrides hold name(), and only ALIGNMENT_GLOBAL's name maps to global. Without an
         * override this defers to the enclosing instance's own decoding.
         */
        public AlignmentMode getShortAlignmentMode() {
            if (parms.containsKey(KEY_SHORT_ALIGNMENT_MODE)) {
                if (parms.get(KEY_SHORT_ALIGNMENT_MODE).equals(AlignmentMode.ALIGNMENT_GLOBAL.name())) {
                    return AlignmentMode.ALIGNMENT_GLOBAL;
                } else {
                    return AlignmentMode.ALIGNMENT_LOCAL;
                }
            }
            return PowerAssemblyParameters.this.getShortAlignmentMode();
        }

        public AlignmentMode getAlignmentMode() {
            if (parms.containsKey(KEY_ALIGNMENT_MODE)) {
                if (parms.get(KEY_ALIGNMENT_MODE).equals(AlignmentMode.ALIGNMENT_GLOBAL.name())) {
                    return AlignmentMode.ALIGNMENT_GLOBAL;
                } else {
                    return AlignmentMode.ALIGNMENT_LOCAL;
                }
            }
            return PowerAssemblyParameters.this.getAlignmentMode();
        }

        public int getShortInsertionCost() {
            if (parms.containsKey(KEY_SHORT_INSERTION_COST)) {
                return (Integer) parms.get(KEY_SHORT_INSERTION_COST);
            }
            return (Integer) getIntegerParameter(KEY_SHORT_INSERTION_COST).getValue();
        }

        public int getShortDeletionCost() {
            if (parms.containsKey(KEY_SHORT_DELETION_COST)) {
                return (Integer) parms.get(KEY_SHORT_DELETION_COST);
            }
            return (Integer) getIntegerParameter(KEY_SHORT_DELETION_COST).getValue();
        }

        public int getShortLimit() {
            if (parms.containsKey(KEY_SHORT_LIMIT)) {
                return (Integer) parms.get(KEY_SHORT_LIMIT);
            }
            return (Integer) getIntegerParameter(KEY_SHORT_LIMIT).getValue();
        }

        public double getLength() {
            if (parms.containsKey(KEY_LENGTH)) {
                return (Double) parms.get(KEY_LENGTH);
            }
            return (Double) getDoubleParameter(KEY_LENGTH).getValue();
        }

        public double getSimilarity() {
            if (parms.containsKey(KEY_SIMILARITY)) {
                return (Double) parms.get(KEY_SIMILARITY);
            }
            return (Double) getDoubleParameter(KEY_SIMILARITY).getValue();
        }

        public int getMinDistance() {
            if (parms.containsKey(KEY_MIN_DISTANCE)) {
                return (Integer) parms.get(KEY_MIN_DISTANCE);
            }
            return (Integer) getIntegerParameter(KEY_MIN_DISTANCE).getValue();
        }

        public int getMaxDistance() {
            if (parms.containsKey(KEY_MAX_DISTANCE)) {
                return (Integer) parms.get(KEY_MAX_DISTANCE);
            }
            return (Integer) getIntegerParameter(KEY_MAX_DISTANCE).getValue();
        }

        /**
         * Always false unless the enclosing instance is the de novo subclass, where the override
         * or else the global value applies.
         */
        public boolean getGuidanceOnly() {
            if (isDeNovoParameters()) {
                if (parms.containsKey(KEY_GUIDANCE_ONLY)) {
                    return (Boolean) parms.get(KEY_GUIDANCE_ONLY);
                }
                return (Boolean) getBooleanParameter(KEY_GUIDANCE_ONLY).getValue();
            } else {
                return false;
            }
        }

        public boolean getOverrideDistance() {
            if (parms.containsKey(KEY_OVERRIDE_DISTANCE)) {
                return (Boolean) parms.get(KEY_OVERRIDE_DISTANCE);
            }
            return (Boolean) getBooleanParameter(KEY_OVERRIDE_DISTANCE).getValue();
        }

        /**
         * Short display label: "Default" when there are no overrides, "key=value" when there is
         * exactly one, and "User setting" when there are two or more.
         */
        public String toSettingString() {
            if (parms.isEmpty()) {
                return "Default";
            }
            if (parms.size() == 1) {
                final String key = parms.keySet().iterator().next();
                // Removes an optional space plus one parenthesized run of letters and spaces, so
                // "Mismatch cost (applies to long reads)" becomes "Mismatch cost".
                String shortKey = key.replaceAll(" ?\\([A-Za-z ]*\\)", "");
                Object value = parms.get(key);
                // Booleans are shown as Yes or No, e.g. "Ungapped alignment=Yes" for the
                // short-read ungapped override.
                if (value instanceof Boolean) {
                    return shortKey + "=" + ((Boolean) value ? "Yes" : "No");
                } else {
                    return shortKey + "=" + parms.get(key);
                }
            }

            return "User setting";
        }

        /**
         * Same compare-then-store pattern as the other setters, against the global short-read
         * ungapped flag.
         */
        public void setShortUngappedAlignment(boolean ungapped) {
            if (ungapped != (Boolean) getBooleanParameter(KEY_SHORT_UNGAPPED_ALIGNMENT).getValue()) {
                parms.put(KEY_SHORT_UNGAPPED_ALIGNMENT, ungapped);
            } else {
                parms.remove(KEY_SHORT_UNGAPPED_ALIGNMENT);
            }
            setReadParameters();
        }

        public boolean isShortUngappedAlignment() {
            if (parms.containsKey(KEY_SHORT_UNGAPPED_ALIGNMENT)) {
                return (Boolean) parms.get(KEY_SHORT_UNGAPPED_ALIGNMENT);
            }
            return (Boolean) getBooleanParameter(KEY_SHORT_UNGAPPED_ALIGNMENT).getValue();
        }

        /**
         * Drops every override for this object. The holder stays in readParms and is then written
         * as "Default".
         */
        public void clear() {
            parms.clear();
            setReadParameters();
        }
    }

}
