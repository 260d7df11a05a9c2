/*
 * Keeps the tunable primer-design limits for standard, nested, TaqMan and sequencing runs, builds
 * annotated Primer objects for a stretch of a sequence, and saves and restores all of it through a
 * State. A subclass supplies the side-panel model in the constructor, and the concentration and
 * mode getters read through to that model. initProviders must be called, and its queued task must
 * have run on the Swing event thread, before getForwardPrimer or getReversePrimer, because both
 * dereference the eight data providers that task creates. getState and setState go through the
 * same KEY_ constants, so each value written under a key is read back under that key.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.Primer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.NussinovPrediction;
import com.zalvevio.api.gene.base.algo.primer.structureprediction.ScoreMatrix;
import com.zalvevio.gene.editors.primer.info.BinaryLazyDataProvider;
import com.zalvevio.gene.editors.primer.info.Gc3endDataProvider;
import com.zalvevio.gene.editors.primer.info.Gc5endDataProvider;
import com.zalvevio.gene.editors.primer.info.GcContentDataProvider;
import com.zalvevio.gene.editors.primer.info.LimitedDataProvider;
import com.zalvevio.gene.editors.primer.info.MeltingTemperatureDataProvider;
import com.zalvevio.gene.editors.primer.info.Probe5endDataProvider;
import com.zalvevio.gene.editors.primer.info.SecStructureDataProvider;
import com.zalvevio.gene.editors.primer.info.SelfAnnealingDataProvider;
import com.zalvevio.gene.editors.primer.info.SelfEndAnnealingDataProvider;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerSidePanelModel;

import javax.swing.SwingUtilities;

/**
 * Only getNewSidePanelModel is left to subclasses; the settings, their persistence and primer
 * construction are all implemented here.
 */
public abstract class AbstractPrimerEngine implements Cleanupable {

    /**
     * These strings are the names stored in saved state, so the text, not the constant name, is
     * what must stay stable: changing a string would stop setState from finding values saved under
     * the old text.
     */
    private static final String KEY_PRIMER_MODEL = "primerModel";
    private static final String KEY_NESTED_MAX_TEMP = "KEY_NESTED_MAX_TEMP";
    private static final String KEY_NESTED_MAX_PA = "KEY_NESTED_MAX_PA";
    private static final String KEY_NESTED_MAX_PEA = "KEY_NESTED_MAX_PEA";
    private static final String KEY_NESTED_MAX_GC = "KEY_NESTED_MAX_GC";
    /**
     * The stored text differs from the constant name here and in several keys below; getState and
     * setState both use the constant, so they stay paired as long as the string itself is
     * unchanged.
     */
    private static final String KEY_NESTED_MIN_TM_DIFF_IN_OUT = "KEY_NESTED_MIN_TM";
    /**
     * This key carries the standard maximum temperature difference whatever its text says; it must
     * stay distinct from the text of KEY_STD_GC, or the two values would overwrite each other in
     * the State.
     */
    private static final String KEY_STD_TEMP = "KEY_STD_MAX_GC";
    private static final String KEY_STD_PA = "KEY_STD_PA";
    private static final String KEY_STD_PEA = "KEY_STD_PEA";
    private static final String KEY_STD_GC = "KEY_STD_GC";
    private static final String KEY_FAST = "KEY_FAST";

    private static final String KEY_TAQMAN_MAX_TEMP = "KEY_TAQMAN_MAX_TEMP";
    private static final String KEY_TAQMAN_MAX_PA = "KEY_TAQMAN_MAX_PA";
    private static final String KEY_TAQMAN_MAX_PEA = "KEY_TAQMAN_MAX_PEA";
    private static final String KEY_TAQMAN_MAX_GC = "KEY_TAQMAN_MAX_GC";
    private static final String KEY_TAQMAN_MIN_TM_DIFF_IN_OUT = "KEY_TAQMAN_MIN_TM";
    private static final String KEY_TAQMAN_MAX_AMPLICONLENGTH = "KEY_TAQMAN_MAX_AMPLICONLENGTH";
    private static final String KEY_STANDARD_MAX_AMPLICONLENGTH = "KEY_STANDARD_MAX_AMPLICONLENGTH";

    private static final String KEY_MISPRIMING_CHECK_SEQUENCING = "KEY_MISPRIMING_CHECK_SEQUENCING";
    private static final String KEY_MISPRIMING_EXACT_SEQUENCING = "KEY_MISPRIMING_EXACT_SEQUENCING";
    /**
     * Each mode has one group of four mispriming keys (check flag, exact flag, numBind count, cons
     * count), and each group maps to the fields with the matching mode prefix.
     */
    private static final String KEY_MISPRIMING_NUMBIND_SEQUENCING = "KEY_NUMBIND_EXACT_SEQUENCING";
    private static final String KEY_MISPRIMING_CONS_SEQUENCING = "KEY_CONS_EXACT_SEQUENCING";

    private static final String KEY_MISPRIMING_CHECK_TAQMAN = "KEY_MISPRIMING_CHECK_TAQMAN";
    private static final String KEY_MISPRIMING_EXACT_TAQMAN = "KEY_MISPRIMING_EXACT_TAQMAN";
    private static final String KEY_MISPRIMING_NUMBIND_TAQMAN = "KEY_NUMBIND_EXACT_TAQMAN";
    private static final String KEY_MISPRIMING_CONS_TAQMAN = "KEY_CONS_EXACT_TAQMAN";

    private static final String KEY_MISPRIMING_CHECK_STANDARD = "KEY_MISPRIMING_CHECK_STANDARD";
    private static final String KEY_MISPRIMING_EXACT_STANDARD = "KEY_MISPRIMING_EXACT_STANDARD";
    private static final String KEY_MISPRIMING_NUMBIND_STANDARD = "KEY_NUMBIND_EXACT_STANDARD";
    private static final String KEY_MISPRIMING_CONS_STANDARD = "KEY_CONS_EXACT_STANDARD";
    
    private static final String KEY_MISPRIMING_CHECK_NESTED     = "KEY_MISPRIMING_CHECK_NESTED";
    private static final String KEY_MISPRIMING_EXACT_NESTED     = "KEY_MISPRIMING_EXACT_NESTED";
    private static final String KEY_MISPRIMING_NUMBIND_NESTED   = "KEY_NUMBIND_EXACT_NESTED";
    private static final String KEY_MISPRIMING_CONS_NESTED      = "KEY_CONS_EXACT_NESTED";

    // Primer setups
    protected PrimerSidePanelModel primerModel = null;
    /**
     * Defaults that stay in force until setState or a setter changes them; every setter stores its
     * argument as given, with no range check, so zero or negative limits are kept too.
     */
    private double nestedMaxTempDiff = 5;
    private int nestedMaxPa = 18;
    private int nestedMaxPea = 8;
    private double nestedMaxGcDiff = 35;
    private double nestedMinInOutTmDiff = 5;
    private int stdMaxPa = 18;
    private int stdMaxPea = 8;
    private double stdMaxGcDiff = 35;
    private double stdMaxTempDiff = 5;
    /**
     * Starts true and is saved and restored under KEY_FAST together with the numeric limits.
     */
    private boolean fastMode = true;
    private double taqmanMaxTempDiff = 5;
    private int taqmanMaxPa = 18;
    private int taqmanMaxPea = 8;
    private double taqmanMaxGcDiff = 35;
    private double taqmanMinInOutTmDiff = 5;
    /**
     * Amplicon length caps start at 300 for TaqMan and 4000 for standard runs; both are saved
     * alongside the other limits.
     */
    private int taqmanMaxAmpliconLength = 300;
    private int standardMaxAmpliconLength = 4000;

    // standard
    private boolean standardIsCheck = false;
    /**
     * Standard and nested start numBind at 14, while sequencing and TaqMan below start it at 12;
     * all four groups start cons at 3 and both flags false.
     */
    private boolean standardIsExact = false;
    private int standardnumBind = 14;
    private int standardcons = 3;

    // sequencing
    private boolean sequencingIsCheck = false;
    private boolean sequencingIsExact = false;
    private int sequencingnumBind = 12;
    private int sequencingcons = 3;

    // taqman
    private boolean taqmanIsCheck = false;
    private boolean taqmanIsExact = false;
    private int taqmannumBind = 12;
    private int taqmancons = 3;

    // nested
    private boolean nestedIsCheck = false;
    private boolean nestedIsExact = false;
    private int nestednumBind = 14;
    private int nestedcons = 3;

    // Data providers...
    private LimitedDataProvider gcContentDataProvider = null;
    /**
     * Every provider stays null from construction until the task queued by initProviders has run
     * on the event thread, and the getters further down return whatever is current, null included.
     */
    private LimitedDataProvider meltingTemperatureDataProvider = null;
    private LimitedDataProvider selfAnnealingDataProvider = null;
    private LimitedDataProvider selfEndAnnealingDataProvider = null;
    private LimitedDataProvider secStructureDataProvider = null;
    private BinaryLazyDataProvider gc3endDataProvider = null;
    private BinaryLazyDataProvider probe5endDataProvider = null;
    private BinaryLazyDataProvider gc5endDataProvider = null;

    /**
     * Creation is queued with SwingUtilities.invokeLater instead of done inline, so this returns
     * at once and the providers appear only after the event thread runs the task. All eight share
     * the one editorModel, which is final so the anonymous Runnable can capture it. Calling this
     * again replaces every provider with new instances built on the new model.
     */
    protected void initProviders(final PrimerEditorCommonModel editorModel) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                gcContentDataProvider = new GcContentDataProvider(editorModel);
                meltingTemperatureDataProvider = new MeltingTemperatureDataProvider(editorModel);
                selfAnnealingDataProvider = new SelfAnnealingDataProvider(editorModel);
                selfEndAnnealingDataProvider = new SelfEndAnnealingDataProvider(editorModel);
                secStructureDataProvider = new SecStructureDataProvider(editorModel);
                gc3endDataProvider = new Gc3endDataProvider(editorModel);
                gc5endDataProvider = new Gc5endDataProvider(editorModel);
                probe5endDataProvider = new Probe5endDataProvider(editorModel);
            }
        });
    }

    /**
     * The model is fetched once, here, and kept for the life of the engine. Because this runs
     * inside the superclass constructor, a subclass's getNewSidePanelModel executes before that
     * subclass's own field initializers, so it must not rely on them.
     */
    public AbstractPrimerEngine() {
        primerModel = getNewSidePanelModel();
    }

    /**
     * Must return a non-null model: the concentration and mode getters, setState and getState all
     * call into primerModel without a null check.
     */
    protected abstract PrimerSidePanelModel getNewSidePanelModel();

    public PrimerSidePanelModel getPrimerModel() {
        return primerModel;
    }

    public double getNestedMaxGcDiff() {
        return nestedMaxGcDiff;
    }

    public void setNestedMaxGcDiff(double nestedMaxGcDiff) {
        this.nestedMaxGcDiff = nestedMaxGcDiff;
    }

    public int getNestedMaxPa() {
        return nestedMaxPa;
    }

    public void setNestedMaxPa(int nestedMaxPa) {
        this.nestedMaxPa = nestedMaxPa;
    }

    public void setNestedMaxPea(int nestedMaxPea) {
        this.nestedMaxPea = nestedMaxPea;
    }

    public int getNestedMaxPea() {
        return nestedMaxPea;
    }

    public double getNestedMinInOutTmDiff() {
        return nestedMinInOutTmDiff;
    }

    public void setNestedMinInOutTmDiff(double nestedMinInOutTmDiff) {
        this.nestedMinInOutTmDiff = nestedMinInOutTmDiff;
    }

    public double getNestedMaxTempDiff() {
        return nestedMaxTempDiff;
    }

    public void setNestedMaxTempDiff(double nestedMaxTempDiff) {
        this.nestedMaxTempDiff = nestedMaxTempDiff;
    }

    public double getStdMaxGcDiff() {
        return stdMaxGcDiff;
    }

    public void setStdMaxGcDiff(double stdMaxGcDiff) {
        this.stdMaxGcDiff = stdMaxGcDiff;
    }

    public int getStdMaxPa() {
        return stdMaxPa;
    }

    public void setStdMaxPa(int stdMaxPa) {
        this.stdMaxPa = stdMaxPa;
    }

    public void setStdMaxPea(int stdMaxPea) {
        this.stdMaxPea = stdMaxPea;
    }

    public int getStdMaxPea() {
        return stdMaxPea;
    }

    public double getStdMaxTempDiff() {
        return stdMaxTempDiff;
    }

    public void setStdMaxTempDiff(double stdMaxTempDiff) {
        this.stdMaxTempDiff = stdMaxTempDiff;
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public boolean isFastMode() {
        return fastMode;
    }

    public int getStandardMaxAmpliconLength() {
        return standardMaxAmpliconLength;
    }

    public void setStandardMaxAmpliconLength(int standardMaxAmpliconLength) {
        this.standardMaxAmpliconLength = standardMaxAmpliconLength;
    }

    public int getTaqmanMaxAmpliconLength() {
        return taqmanMaxAmpliconLength;
    }

    public void setTaqmanMaxAmpliconLength(int taqmanMaxAmpliconLength) {
        this.taqmanMaxAmpliconLength = taqmanMaxAmpliconLength;
    }

    public double getTaqmanMaxGcDiff() {
        return taqmanMaxGcDiff;
    }

    public void setTaqmanMaxGcDiff(double taqmanMaxGcDiff) {
        this.taqmanMaxGcDiff = taqmanMaxGcDiff;
    }

    public int getTaqmanMaxPa() {
        return taqmanMaxPa;
    }

    public void setTaqmanMaxPa(int taqmanMaxPa) {
        this.taqmanMaxPa = taqmanMaxPa;
    }

    public int getTaqmanMaxPea() {
        return taqmanMaxPea;
    }

    public void setTaqmanMaxPea(int taqmanMaxPea) {
        this.taqmanMaxPea = taqmanMaxPea;
    }

    public double getTaqmanMaxTempDiff() {
        return taqmanMaxTempDiff;
    }

    public void setTaqmanMaxTempDiff(double taqmanMaxTempDiff) {
        this.taqmanMaxTempDiff = taqmanMaxTempDiff;
    }

    public double getTaqmanMinInOutTmDiff() {
        return taqmanMinInOutTmDiff;
    }

    public void setTaqmanMinInOutTmDiff(double taqmanMinInOutTmDiff) {
        this.taqmanMinInOutTmDiff = taqmanMinInOutTmDiff;
    }

    public int getNestedcons() {
        return nestedcons;
    }

    public void setNestedcons(int nestedcons) {
        this.nestedcons = nestedcons;
    }

    public boolean isNestedIsExact() {
        return nestedIsExact;
    }

    public void setNestedIsExact(boolean nestedIsExact) {
        this.nestedIsExact = nestedIsExact;
    }

    public int getNestednumBind() {
        return nestednumBind;
    }

    public void setNestednumBind(int nestednumBind) {
        this.nestednumBind = nestednumBind;
    }

    public int getSequencingcons() {
        return sequencingcons;
    }

    public void setSequencingcons(int sequencingcons) {
        this.sequencingcons = sequencingcons;
    }

    public boolean isSequencingIsExact() {
        return sequencingIsExact;
    }

    public void setSequencingIsExact(boolean sequencingIsExact) {
        this.sequencingIsExact = sequencingIsExact;
    }

    public int getSequencingnumBind() {
        return sequencingnumBind;
    }

    public void setSequencingnumBind(int sequencingnumBind) {
        this.sequencingnumBind = sequencingnumBind;
    }

    public int getStandardcons() {
        return standardcons;
    }

    public void setStandardcons(int standardcons) {
        this.standardcons = standardcons;
    }

    public boolean isStandardIsExact() {
        return standardIsExact;
    }

    public void setStandardIsExact(boolean standardIsExact) {
        this.standardIsExact = standardIsExact;
    }

    public int getStandardnumBind() {
        return standardnumBind;
    }

    public void setStandardnumBind(int standardnumBind) {
        this.standardnumBind = standardnumBind;
    }

    public int getTaqmancons() {
        return taqmancons;
    }

    public void setTaqmancons(int taqmancons) {
        this.taqmancons = taqmancons;
    }

    public boolean isTaqmanIsExact() {
        return taqmanIsExact;
    }

    public void setTaqmanIsExact(boolean taqmanIsExact) {
        this.taqmanIsExact = taqmanIsExact;
    }

    public int getTaqmannumBind() {
        return taqmannumBind;
    }

    public void setTaqmannumBind(int taqmannumBind) {
        this.taqmannumBind = taqmannumBind;
    }

    public boolean isNestedIsCheck() {
        return nestedIsCheck;
    }

    public void setNestedIsCheck(boolean nestedIsCheck) {
        this.nestedIsCheck = nestedIsCheck;
    }

    public boolean isSequencingIsCheck() {
        return sequencingIsCheck;
    }

    public void setSequencingIsCheck(boolean sequencingIsCheck) {
        this.sequencingIsCheck = sequencingIsCheck;
    }

    public boolean isStandardIsCheck() {
        return standardIsCheck;
    }

    public void setStandardIsCheck(boolean standardIsCheck) {
        this.standardIsCheck = standardIsCheck;
    }

    public boolean isTaqmanIsCheck() {
        return taqmanIsCheck;
    }

    public void setTaqmanIsCheck(boolean taqmanIsCheck) {
        this.taqmanIsCheck = taqmanIsCheck;
    }

    /**
     * The concentration getters ask the side-panel model on each call, so they report its values
     * at that moment, not values taken at construction.
     */
    public double getPrimerConc() {
        return primerModel.getPrimerConc();
    }

    public double getSaltConc() {
        return primerModel.getSaltConc();
    }

    public double getMagnesiumConc() {
        return primerModel.getMagnesiumConcentration();
    }

    public double getDmsoVolPercent() {
        return primerModel.getDmsoVolumePercent();
    }

    public double getDNTPConc() {
        return primerModel.getDNTPconentration();
    }

    /**
     * Standard mode is answered by the model's isNormalMode; the four mode queries forward to the
     * model unchanged, so how the modes relate to one another is decided there.
     */
    public boolean isStandardMode() {
        return primerModel.isNormalMode();
    }

    public boolean isNested() {
        return primerModel.isNested();
    }

    public boolean isTaqman() {
        return primerModel.isTaqman();
    }
    
    public boolean isSequencing()
    {
    	return primerModel.isSequencing();
    }

    public BinaryLazyDataProvider getGc3endDataProvider() {
        return gc3endDataProvider;
    }

    public BinaryLazyDataProvider getGc5endDataProvider() {
        return gc5endDataProvider;
    }

    public LimitedDataProvider getGcContentDataProvider() {
        return gcContentDataProvider;
    }

    public LimitedDataProvider getMeltingTemperatureDataProvider() {
        return meltingTemperatureDataProvider;
    }

    public LimitedDataProvider getSecStructureDataProvider() {
        return secStructureDataProvider;
    }

    public LimitedDataProvider getSelfAnnealingDataProvider() {
        return selfAnnealingDataProvider;
    }

    public LimitedDataProvider getSelfEndAnnealingDataProvider() {
        return selfEndAnnealingDataProvider;
    }

    public BinaryLazyDataProvider getProbe5endDataProvider() {
        return probe5endDataProvider;
    }

    /**
     * Builds a forward primer over the window startPos up to startPos + length; for example
     * startPos 10 and length 20 record start 10 and end 30, 20 bases. Each score comes from a data
     * provider asked about that same sequence, startPos and length. The cast truncates the two
     * annealing scores and the secondary-structure score to int, dropping any fraction.
     */
    public Primer getForwardPrimer(Sequence sequence, int startPos, int length) {
        Primer primer = new Primer();
        primer.setForward(true);
        primer.setType(Primer.TYPE_PRIMER);
        // Only the sequence name goes into the primer name, so every primer built from one
        // sequence gets the same name.
        primer.setName("Primer for " + sequence.getName());
        primer.setGcClamp3end(getGc3endDataProvider().isValid(sequence, startPos, length));
        primer.setGcClamp5end(getGc5endDataProvider().isValid(sequence, startPos, length));
        primer.setMeltTemp(getMeltingTemperatureDataProvider().getValue(sequence, startPos, length));
        primer.setGcContent(getGcContentDataProvider().getValue(sequence, startPos, length));
        primer.setSelfAnneal((int) getSelfAnnealingDataProvider().getValue(sequence, startPos, length));
        primer.setSelfEndAnneal((int) getSelfEndAnnealingDataProvider().getValue(sequence, startPos, length));
        primer.setSecondaryStructureScore((int) getSecStructureDataProvider().getValue(sequence, startPos, length));
        primer.setStartPosition(startPos);
        primer.setEndPostition(startPos + length);
        // The cast throws ClassCastException when the sequence is not a NucleotideSequence, and
        // that happens only after all the providers have already been queried.
        primer.setTemplate((NucleotideSequence) sequence);
        // The end position just stored is the one used to read the bases, so the symbols and the
        // recorded positions describe the same window.
        byte[] symbols = sequence.getSymbols(startPos, primer.getEndPostition());
        primer.setSymbols(symbols);
        // Structure prediction runs after setSymbols, the step that gives the primer its bases,
        // and passes the sequence string together with its length; the backtrack result is stored
        // as the structure next to the numeric score from the provider.
        NussinovPrediction np = new NussinovPrediction(primer.getSeqString(), primer.getSeqString().length(), 2, new ScoreMatrix(ScoreMatrix.DNA2));
        primer.setSecondaryStructure(np.backtrack());
        return primer;
    }

    /**
     * Here startPos is the last base of the window and the primer extends to the left: startPos 49
     * with length 20 records start 30 and end 50. The providers still receive startPos and length
     * exactly as passed, just as in getForwardPrimer.
     */
    public Primer getReversePrimer(Sequence sequence, int startPos, int length) {
        Primer primer = new Primer();
        primer.setForward(false);
        primer.setType(Primer.TYPE_PRIMER);
        primer.setName("Primer for " + sequence.getName());
        primer.setGcClamp3end(getGc3endDataProvider().isValid(sequence, startPos, length));
        primer.setGcClamp5end(getGc5endDataProvider().isValid(sequence, startPos, length));
        primer.setMeltTemp(getMeltingTemperatureDataProvider().getValue(sequence, startPos, length));
        primer.setGcContent(getGcContentDataProvider().getValue(sequence, startPos, length));
        primer.setSelfAnneal((int) getSelfAnnealingDataProvider().getValue(sequence, startPos, length));
        primer.setSelfEndAnneal((int) getSelfEndAnnealingDataProvider().getValue(sequence, startPos, length));
        primer.setSecondaryStructureScore((int) getSecStructureDataProvider().getValue(sequence, startPos, length));

        primer.setStartPosition(startPos - length + 1);
        primer.setEndPostition(startPos + 1);
        // The whole template is reverse-complemented just to read this primer's bases, so the
        // symbols are the complement of the window, read in the opposite direction.
        NucleotideSequence reverseComplement = (NucleotideSequence) SequenceTools.getReverseComplement(sequence);
     
        // The template is the sequence as passed, not its reverse complement, so the stored start
        // and end positions count along the original sequence.
        primer.setTemplate((NucleotideSequence) sequence);
        int seqLength = reverseComplement.getLength();
        // Mirrors the window onto the reverse complement: for a 100-base sequence and the window
        // 30 to 50, revStart is 100 - 50 = 50 and revEnd is 100 - 30 = 70, again 20 bases. When
        // startPos - length + 1 is negative, for example startPos 5 with length 20, revEnd comes
        // out at 114, past the sequence length.
        int revStart = seqLength - primer.getEndPostition();
        int revEnd = seqLength - primer.getStartPosition();

        byte[] symbols = reverseComplement.getSymbols(revStart, revEnd);
        primer.setSymbols(symbols);
        // Prediction runs on the reverse-complemented symbols that were just set, so the structure
        // matches the bases the primer actually holds.
        NussinovPrediction np = new NussinovPrediction(primer.getSeqString(), primer.getSeqString().length(), 2, new ScoreMatrix(ScoreMatrix.DNA2));
        primer.setSecondaryStructure(np.backtrack());
        return primer;
    }

    /**
     * Loads the side-panel model from its child state first, then reads each limit, passing the
     * field's current value as the last argument of get. Each result is cast to its boxed type and
     * unboxed into a primitive field, so a null result throws NullPointerException and a value of
     * another type throws ClassCastException, and in either case the fields read before it have
     * already been changed.
     */
    public void setState(State state) {
        primerModel.load(state.getChild(KEY_PRIMER_MODEL));
        nestedMaxPa = (Integer) state.get(KEY_NESTED_MAX_PA, Integer.class, nestedMaxPa);
        taqmanMaxPa = (Integer) state.get(KEY_TAQMAN_MAX_PA, Integer.class, taqmanMaxPa);
        stdMaxPa = (Integer) state.get(KEY_STD_PA, Integer.class, stdMaxPa);

        nestedMaxPea = (Integer) state.get(KEY_NESTED_MAX_PEA, Integer.class, nestedMaxPea);
        taqmanMaxPea = (Integer) state.get(KEY_TAQMAN_MAX_PEA, Integer.class, taqmanMaxPea);
        stdMaxPea = (Integer) state.get(KEY_STD_PEA, Integer.class, stdMaxPea);

        standardcons = (Integer) state.get(KEY_MISPRIMING_CONS_STANDARD, Integer.class, standardcons);
        standardnumBind = (Integer) state.get(KEY_MISPRIMING_NUMBIND_STANDARD, Integer.class, standardnumBind);
        sequencingcons = (Integer) state.get(KEY_MISPRIMING_CONS_SEQUENCING, Integer.class, sequencingcons);
        sequencingnumBind = (Integer) state.get(KEY_MISPRIMING_NUMBIND_SEQUENCING, Integer.class, sequencingnumBind);
        taqmancons = (Integer) state.get(KEY_MISPRIMING_CONS_TAQMAN, Integer.class, taqmancons);
        taqmannumBind = (Integer) state.get(KEY_MISPRIMING_NUMBIND_TAQMAN, Integer.class, taqmannumBind);
        nestedcons = (Integer) state.get(KEY_MISPRIMING_CONS_NESTED, Integer.class, nestedcons);
        nestednumBind = (Integer) state.get(KEY_MISPRIMING_NUMBIND_NESTED, Integer.class, nestednumBind);

        taqmanMaxAmpliconLength = (Integer) state.get(KEY_TAQMAN_MAX_AMPLICONLENGTH, Integer.class, taqmanMaxAmpliconLength);
        standardMaxAmpliconLength = (Integer) state.get(KEY_STANDARD_MAX_AMPLICONLENGTH, Integer.class, standardMaxAmpliconLength);

        nestedMinInOutTmDiff = (Double) state.get(KEY_NESTED_MIN_TM_DIFF_IN_OUT, Double.class, nestedMinInOutTmDiff);
        nestedMaxTempDiff = (Double) state.get(KEY_NESTED_MAX_TEMP, Double.class, nestedMaxTempDiff);
        nestedMaxGcDiff = (Double) state.get(KEY_NESTED_MAX_GC, Double.class, nestedMaxGcDiff);

        taqmanMinInOutTmDiff = (Double) state.get(KEY_TAQMAN_MIN_TM_DIFF_IN_OUT, Double.class, taqmanMinInOutTmDiff);
        taqmanMaxTempDiff = (Double) state.get(KEY_TAQMAN_MAX_TEMP, Double.class, taqmanMaxTempDiff);
        taqmanMaxGcDiff = (Double) state.get(KEY_TAQMAN_MAX_GC, Double.class, taqmanMaxGcDiff);

        stdMaxGcDiff = (Double) state.get(KEY_STD_GC, Double.class, stdMaxGcDiff);
        stdMaxTempDiff = (Double) state.get(KEY_STD_TEMP, Double.class, stdMaxTempDiff);

        fastMode = (Boolean) state.get(KEY_FAST, Boolean.class, fastMode);

        nestedIsExact = (Boolean) state.get(KEY_MISPRIMING_EXACT_NESTED, Boolean.class, nestedIsExact);
        sequencingIsExact = (Boolean) state.get(KEY_MISPRIMING_EXACT_SEQUENCING, Boolean.class, sequencingIsExact);
        standardIsExact = (Boolean) state.get(KEY_MISPRIMING_EXACT_STANDARD, Boolean.class, standardIsExact);
        taqmanIsExact = (Boolean) state.get(KEY_MISPRIMING_EXACT_TAQMAN, Boolean.class, taqmanIsExact);

        nestedIsCheck = (Boolean) state.get(KEY_MISPRIMING_CHECK_NESTED, Boolean.class, nestedIsCheck);
        sequencingIsCheck = (Boolean) state.get(KEY_MISPRIMING_CHECK_SEQUENCING, Boolean.class, sequencingIsCheck);
        taqmanIsCheck = (Boolean) state.get(KEY_MISPRIMING_CHECK_TAQMAN, Boolean.class, taqmanIsCheck);
        standardIsCheck = (Boolean) state.get(KEY_MISPRIMING_CHECK_STANDARD, Boolean.class, standardIsCheck);
    }

    /**
     * Writes exactly the keys that setState reads, 33 limits and flags, plus the model's own saved
     * form as the value under KEY_PRIMER_MODEL, with primitives boxed by put. A key added to one
     * method must be added to the other, or its value will not survive a save followed by a load.
     */
    public void getState(State map) {
        map.put(KEY_PRIMER_MODEL, primerModel.save());
        map.put(KEY_STD_PA, stdMaxPa);
        map.put(KEY_STD_PEA, stdMaxPea);
        map.put(KEY_NESTED_MAX_PA, nestedMaxPa);
        map.put(KEY_NESTED_MAX_PEA, nestedMaxPea);
        map.put(KEY_NESTED_MAX_TEMP, nestedMaxTempDiff);
        map.put(KEY_NESTED_MAX_GC, nestedMaxGcDiff);
        map.put(KEY_NESTED_MIN_TM_DIFF_IN_OUT, nestedMinInOutTmDiff);

        map.put(KEY_TAQMAN_MAX_AMPLICONLENGTH, taqmanMaxAmpliconLength);
        map.put(KEY_STANDARD_MAX_AMPLICONLENGTH, standardMaxAmpliconLength);

        map.put(KEY_TAQMAN_MAX_PA, taqmanMaxPa);
        map.put(KEY_TAQMAN_MAX_PEA, taqmanMaxPea);
        map.put(KEY_TAQMAN_MAX_TEMP, taqmanMaxTempDiff);
        map.put(KEY_TAQMAN_MAX_GC, taqmanMaxGcDiff);
        map.put(KEY_TAQMAN_MIN_TM_DIFF_IN_OUT, taqmanMinInOutTmDiff);

        map.put(KEY_STD_GC, stdMaxGcDiff);
        map.put(KEY_STD_TEMP, stdMaxTempDiff);

        map.put(KEY_FAST, fastMode);
        
        map.put(KEY_MISPRIMING_EXACT_NESTED, nestedIsExact);
        map.put(KEY_MISPRIMING_EXACT_SEQUENCING, sequencingIsExact);
        map.put(KEY_MISPRIMING_EXACT_TAQMAN, taqmanIsExact);
        map.put(KEY_MISPRIMING_EXACT_STANDARD, standardIsExact);

        map.put(KEY_MISPRIMING_CONS_TAQMAN, taqmancons);
        map.put(KEY_MISPRIMING_CONS_SEQUENCING, sequencingcons);
        map.put(KEY_MISPRIMING_CONS_STANDARD, standardcons);
        map.put(KEY_MISPRIMING_CONS_NESTED, nestedcons);

        map.put(KEY_MISPRIMING_NUMBIND_TAQMAN, taqmannumBind);
        map.put(KEY_MISPRIMING_NUMBIND_SEQUENCING, sequencingnumBind);
        map.put(KEY_MISPRIMING_NUMBIND_STANDARD, standardnumBind);
        map.put(KEY_MISPRIMING_NUMBIND_NESTED, nestednumBind);

        map.put(KEY_MISPRIMING_CHECK_NESTED, nestedIsCheck);
        map.put(KEY_MISPRIMING_CHECK_STANDARD, standardIsCheck);
        map.put(KEY_MISPRIMING_CHECK_TAQMAN, taqmanIsCheck);
        map.put(KEY_MISPRIMING_CHECK_SEQUENCING, sequencingIsCheck);
    }
}
