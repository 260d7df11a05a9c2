/*
 * Defines the parameters of a ChIP-seq peak detection run as typed keys, each built with an option
 * key, default, label, description and group. Typed getters and setters read and write the key
 * values. Fields are declared as groups first, then keys, then a key container listing the keys,
 * which backs getKeys, getKeyObjects and setToDefault. The checker from createKeyChecker enables
 * the control contigs key only while use-control is on, and both history enrichment and validation
 * depend on that flag. Control contigs are stored as URL beans and resolved back to objects when
 * read.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChipSeqInterpreter extends AlgoParametersInterpreter {

    /**
     * Groups are instance fields initialised top to bottom. Each key below names one of them, and
     * the compiler rejects an initialiser that names a group declared further down.
     */
    private final ParameterGroup topParameterGroup = ParameterGroup.topLevel("chipseq-parameter", "Algorithm parameters");
    private final ParameterGroup controlSampleGroup = ParameterGroup.childOf(topParameterGroup, "Control samples");
    private final ParameterGroup peakDetectionGroup = ParameterGroup.childOf(topParameterGroup, "Peak detection");
    private final ParameterGroup shiftReadsGroup = ParameterGroup.childOf(topParameterGroup, "Shift reads");

    private final ParameterGroup backgroundDistributionGroup = ParameterGroup.childOf(topParameterGroup, "Background distribution");

    /**
     * The refinement group is not made a child of topParameterGroup; the probability group below
     * hangs from it instead.
     */
    private final ParameterGroup peakRefinmentGroup = ParameterGroup.singleChildOf("chipseq-refinment", "Peak refinment",
            "Peak refinment settings");
    private final ParameterGroup peaksProbabilityGroup = ParameterGroup.childOf(peakRefinmentGroup, "Probablity");

    /**
     * The superclass gets the parameters first. The group, key and container fields are assigned
     * only after super returns, so code run inside the superclass constructor sees them as null.
     */
    public ChipSeqInterpreter(AlgoParameters algoParameters) {
        super(algoParameters);

    }

    /**
     * Each key is created with this interpreter as owner and a name equal to its field name. The
     * chain sets option key, default, label, description, optionality and group, and done()
     * returns the typed key.
     */
    public BooleanKey KEY_ORIENTATION_FILTERING = Keys.newBooleanKey(this, "KEY_ORIENTATION_FILTERING").withOptionKey("filter-read-orientation")
            .defaultsTo(false).labelled("Filter peaks on read orientation")
            .describedAs("Remove peaks if the absolute value of the normalized difference between forward and reverse read counts is below the user specified value").optional().inGroup(peakRefinmentGroup)
            .done();

    /**
     * Read back through getMaxRatio and written through setReadOrientationRatioMin; default 0.4,
     * with minMax bounds 0.0 and 1.0.
     */
    private final DoubleKey KEY_ORIENTATION_FITLERING_RATIO_MIN = Keys.newDoubleKey(this, "KEY_ORIENTATION_FITLERING_RATIO_MIN").withOptionKey("filter-ratio").defaultsTo(0.4)
            .minMax(0.0, true, 1.0, true).labelled("Maximum forward / reverse normalized difference").describedAs("Maximum forward / reverse normalized difference")
            .optional().inGroup(peakRefinmentGroup).done();

    public BooleanKey KEY_PVALUE_FILTERING = Keys.newBooleanKey(this, "KEY_PVALUE_FILTERING").withOptionKey("filter-wilcoxon").defaultsTo(true)
            .labelled("Filter peaks using Wilcoxon test").describedAs("Remove peaks if the test probability of the Wilcoxon rank sum "
                    + " test of identical forward/reverse read location")
            .optional().inGroup(peakRefinmentGroup).done();

    /**
     * Sits in peaksProbabilityGroup, the subgroup of the refinement group, and not in the
     * refinement group itself; default 0.0001 with minMax bounds 0.0 and 1.0.
     */
    public DoubleKey KEY_MAX_PVALUE = Keys.newDoubleKey(this, "KEY_MAX_PVALUE").withOptionKey("filter-wilcoxon-p-value").defaultsTo(0.0001)
            .minMax(0.0, true, 1.0, true).labelled("Maximum p-value for Wilcoxon test").describedAs("Maximum allowed probability of identical distributions of forward and reverse reads")
            .optional().inGroup(peaksProbabilityGroup).done();

    public BooleanKey KEY_PEAK_REFINEMENT = Keys.newBooleanKey(this, "KEY_PEAK_REFINEMENT").withOptionKey("peak-refinement").defaultsTo(true)
            .labelled("Peak refinement").describedAs("Refine binding site border using the distibution of forward and reverse reads").optional().inGroup(peakRefinmentGroup)
            .done();

    private final BooleanKey KEY_DO_PEAKSHIFTING = Keys.newBooleanKey(this, "KEY_DO_PEAKSHIFTING").withOptionKey("shift-reads").defaultsTo(true)
            .labelled("Shift reads based on fragment length")
            .describedAs("When selected, all reads are shifted towards the 3' end prior to peak detection. " + "This will increase sensitivity of peak detection.").optional()
            .inGroup(shiftReadsGroup).done();

    /**
     * Integer with default 200 and minMax bounds 0 and 10000. It shares its group with the
     * shifting flag, which isShifting and setShifting read and write.
     */
    private final IntegerKey KEY_FRAGMENT_LENGTH = Keys.newIntegerKey(this, "KEY_FRAGMENT_LENGTH").withOptionKey("shift-reads-fragment-length").defaultsTo(200).minMax(0, 10000)
            .labelled("Fragment length").describedAs("The length of sequencing fragments. Reads will be shifted a distance of this value / 2.").optional()
            .inGroup(shiftReadsGroup).done();

    // window size
    private final IntegerKey KEY_WINDOW_SIZE = Keys.newIntegerKey(this, "KEY_WINDOW_SIZE").withOptionKey("window-shifted").defaultsTo(250).minMax(0, 10000).labelled("Windows size")
            .describedAs("Set size of scanning window").optional().inGroup(peakDetectionGroup).done();

    // cutoff
    private final IntegerKey KEY_CUTOFF = Keys.newIntegerKey(this, "KEY_CUTOFF").withOptionKey("max-fdr").defaultsTo(5).minMax(0, 100).labelled("Maximum FDR (%)")
            .describedAs("Windows with a higher rate of false discovery will be discarded").optional().inGroup(peakDetectionGroup).done();

    /**
     * Backs isAnalyseContigsSeperate and setAnalyseContigsSeperate. The field name, option key and
     * accessor names all differ, so search by each when changing it.
     */
    private final BooleanKey KEY_GROUP_RESULTS = Keys.newBooleanKey(this, "KEY_GROUP_RESULTS").withOptionKey("analyze-separately").defaultsTo(false)
            .labelled("Analyze each reference separately").describedAs("Calculate individual false discovery rates for each contig").optional()
            .inGroup(backgroundDistributionGroup).done();

    /**
     * Gates the control contigs key: the checker enables KEY_CONTOL_CONTIGS only while this is
     * true, and validateInner asks for contigs only then.
     */
    private final BooleanKey KEY_USE_CONTROL = Keys.newBooleanKey(this, "KEY_USE_CONTROL").withOptionKey("use-control").defaultsTo(false).labelled("Use control")
            .describedAs("Use control").optional().inGroup(controlSampleGroup).done();

    // outputs

    public BooleanKey KEY_CREATE_GRAPH = Keys.newBooleanKey(this, "KEY_CREATE_GRAPH").withOptionKey("create-fdr-graph").defaultsTo(false)
            .labelled("Create FDR graph")
            .describedAs("Create a graph showing empirical distribution of window read count and the estimated negative binomial distribution")
            .optional().inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

    public BooleanKey KEY_CREATE_FDR_TABLE = Keys.newBooleanKey(this, "KEY_CREATE_FDR_TABLE").withOptionKey("create-fdr-table").defaultsTo(false)
            .labelled("Create FDR table").inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .describedAs("Create a table of observed and expected read counts and estimated FDR values").optional().done();

    public BooleanKey KEY_CREATE_PEAK_TABLE = Keys.newBooleanKey(this, "KEY_CREATE_PEAK_TABLE").withOptionKey("create-peak-table").defaultsTo(true)
            .labelled("Create peak table").describedAs("Create a table of estimated ChIP-seq binding regions").optional().inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

    public BooleanKey KEY_ADD_ANNOTATION = Keys.newBooleanKey(this, "KEY_ADD_ANNOTATION").withOptionKey("add-annotations").defaultsTo(true)
            .labelled("Add peak annotations").describedAs("Add peak annotations to reference sequences in mappings").optional().inGroup(ParameterGroup.OUTPUT_OPTIONS)
            .done();

    /**
     * Holds a list of URL beans, not objects; setControlContigs and getControlContigs convert in
     * each direction. It declares AssemblySequenceClusterSource as its allowed type and sets no
     * default.
     */
    public ClcObjectKey KEY_CONTOL_CONTIGS = Keys.newClcObjectKey(this, "KEY_CONTOL_CONTIGS").withOptionKey("use-control-mapping").labelled("Control contigs")
            .describedAs("When using control sample, specify the mapping file on server").optional().allowedTypesDescription("control contigs").allowedType(AssemblySequenceClusterSource.class)
            .inGroup(controlSampleGroup).done();

    /**
     * The container must be declared after every key it lists, or the compiler rejects the forward
     * reference. History enrichment walks getKeyObjects, which comes from this container, so a key
     * left out here is never written to history.
     */
    private final KeyContainer keyContainer = new KeyContainer(KEY_USE_CONTROL, KEY_CONTOL_CONTIGS, KEY_ADD_ANNOTATION, KEY_WINDOW_SIZE, KEY_CUTOFF, KEY_DO_PEAKSHIFTING, KEY_FRAGMENT_LENGTH,
            KEY_GROUP_RESULTS, KEY_PEAK_REFINEMENT, KEY_ORIENTATION_FILTERING, KEY_ORIENTATION_FITLERING_RATIO_MIN, KEY_PVALUE_FILTERING, KEY_MAX_PVALUE, KEY_CREATE_FDR_TABLE,
            KEY_CREATE_GRAPH, KEY_CREATE_PEAK_TABLE);

    @Override
    public Set<String> getKeys() {
        return keyContainer.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return keyContainer.getKeys();
    }

    /**
     * These accessors each wrap one key's put or get. No range check happens in these methods
     * themselves.
     */
    public void setReadOrientationFiltering(boolean value) {
        KEY_ORIENTATION_FILTERING.put(value);
    }

    public void setReadOrientationRatioMin(double value) {
        KEY_ORIENTATION_FITLERING_RATIO_MIN.put(value);
    }

    public boolean isReadOrientationFiltering() {
        return KEY_ORIENTATION_FILTERING.get();
    }

    public void setPeakRefinement(boolean value) {
        KEY_PEAK_REFINEMENT.put(value);
    }

    public boolean isPeakRefinement() {
        return KEY_PEAK_REFINEMENT.get();
    }

    public boolean isPValueFiltering() {
        return KEY_PVALUE_FILTERING.get();
    }

    public void setPValueFiltering(boolean b) {
        KEY_PVALUE_FILTERING.put(b);
    }

    public void setMaxPValue(double value) {
        KEY_MAX_PVALUE.put(value);
    }

    public double getMaxPValue() {
        return KEY_MAX_PVALUE.get();
    }

    /**
     * Reads the same key that setReadOrientationRatioMin writes.
     */
    public double getMaxRatio() {
        return KEY_ORIENTATION_FITLERING_RATIO_MIN.get();
    }

    public void setCreateGraph(boolean b) {
        KEY_CREATE_GRAPH.put(b);
    }

    public boolean isCreateGraph() {
        return KEY_CREATE_GRAPH.get();
    }

    public void setCreateFDRTable(boolean b) {
        KEY_CREATE_FDR_TABLE.put(b);
    }

    public boolean isCreateFDRTable() {
        return KEY_CREATE_FDR_TABLE.get();
    }

    public void setCreatePeakTable(boolean b) {
        KEY_CREATE_PEAK_TABLE.put(b);
    }

    public boolean isCreatePeakTable() {
        return KEY_CREATE_PEAK_TABLE.get();
    }

    public void setAddAnnotations(boolean b) {
        KEY_ADD_ANNOTATION.put(b);
    }

    public boolean isAddAnntoations() {
        return KEY_ADD_ANNOTATION.get();
    }

    public int getWindowSize() {
        return KEY_WINDOW_SIZE.get();
    }

    /**
     * 
     * @param seperate
     *            true if contigs should be analysed separately
     */
    public void setAnalyseContigsSeperate(boolean seperate) {
        KEY_GROUP_RESULTS.put(seperate);
    }

    public boolean isAnalyseContigsSeperate() {
        return KEY_GROUP_RESULTS.get();
    }

    /**
     * Sets the size of each contig scanning window.
     * 
     * @param windowSize
     *            the size of the scanning window
     */
    public void setWindowSize(int windowSize) {
        KEY_WINDOW_SIZE.put(windowSize);
    }

    /**
     * Returns the maximum FDR (%).
     * 
     * @return the FDR cutoff
     */
    public int getMaxFDR() {
        // Same key that setCutoff writes: a percentage with default 5 and minMax bounds 0 and 100.
        return KEY_CUTOFF.get();
    }

    /**
     * Sets the FDR cutoff.
     * 
     * @param cutoff
     *            integer value
     */
    public void setCutoff(int cutoff) {
        KEY_CUTOFF.put(cutoff);
    }

    @Override
    public void setToDefault() {
        // Delegates to the container, so it reaches the keys listed in keyContainer.
        keyContainer.setToDefault();
    }

    /**
     * @return the shifting
     */
    public boolean isShifting() {
        return KEY_DO_PEAKSHIFTING.get();
    }

    /**
     * @param b
     *            the shifting to set
     */
    public void setShifting(boolean b) {
        KEY_DO_PEAKSHIFTING.put(b);
    }

    /**
     * @return the fragmentLength
     */
    public int getFragmentLength() {
        return KEY_FRAGMENT_LENGTH.get();
    }

    /**
     * @param i
     *            the fragmentLength to set
     */
    public void setFragmentLength(int i) {
        KEY_FRAGMENT_LENGTH.put(i);
    }

    public void setUseControl(boolean useControl) {
        KEY_USE_CONTROL.put(useControl);
    }

    public boolean isUseControl() {
        return KEY_USE_CONTROL.get();
    }

    public void setControlContigs(List<ClcObject> controlContigs) {
        List<ClcUrlBean> objlist;
        // Empty input still reaches putAll, with an empty list in place of converted beans.
        if (Null.isEmpty(controlContigs)) {
            objlist = Collections.emptyList();
        } else {
            objlist = new ArrayList<ClcUrlBean>();
            // Each object becomes a ClcUrlBean in input order, so the stored list keeps the
            // caller's order.
            for (ClcObject obj : controlContigs) {
                objlist.add(pf.createClcUrl(obj));
            }
        }
        KEY_CONTOL_CONTIGS.putAll(objlist);
    }

    /**
     * Resolves each stored bean against the given context and returns a new list, empty if nothing
     * resolves.
     */
    public List<ClcObject> getControlContigs(ApplicationContext applicationContext) {
        List<ClcUrlBean> list = KEY_CONTOL_CONTIGS.getAll();
        List<ClcObject> listObj = new ArrayList<ClcObject>();
        for (Iterator<ClcUrlBean> it = list.iterator(); it.hasNext();) {
            ClcUrlBean op = it.next();
            // Null beans are skipped. A bean whose lookup throws an authentication, persistence or
            // invalid-URL exception is left out without notice. The result can therefore be
            // shorter than the stored list: two stored beans with one failing lookup give one
            // object.
            try {
                if (op != null) {
                    listObj.add(pf.getClcObjectFromUrl(op, applicationContext));
                }
            } catch (AuthenticationFailureException e) {
            } catch (PersistenceException e) {
            } catch (InvalidClcUrlException e) {
            }
        }
        return listObj;

    }

    @Override
    public String getClassKey() {
        return "ChipSeqInterpreter";
    }

    /**
     * Passes the key's long description through StringTools to get the tooltip text.
     */
    public String getToolTip(Key<?> key) {
        return StringTools.getTooltipText(key.getLongDescription());
    }

    /**
     * Final, so a subclass can change which keys reach history only by overriding
     * createKeyChecker. It builds a fresh checker and records each key that checker enables. Null
     * input and activity are passed because the checker built here ignores them. With use-control
     * off, every key except the control contigs key is recorded.
     */
    public final void enrichHistoryEntryWithAllEnabledParameters(HistoryEntry entry, ApplicationContext applicationContext) throws InterruptedException {
        KeyChecker keyChecker = createKeyChecker(applicationContext);
        for (Key<?> key : getKeyObjects()) {
            if (keyChecker.isEnabled(key, null, null)) {
                enrichHistoryEntryWithParameter(entry, key.getKey(), applicationContext);
            }
        }
    }

    @Override
    public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
        // Anonymous CachingKeyChecker over this interpreter's parameters. It captures the
        // application context so that validate can use it later.
        return new CachingKeyChecker(getAlgoParameters()) {

            @Override
            public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {
                // Identity comparison: only this exact key instance follows the use-control flag,
                // and every other key is enabled regardless of input or activity.
                if (key == KEY_CONTOL_CONTIGS) {
                    return isUseControl();
                } else {
                    return true;
                }
            }

            @Override
            public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
                // Ignores the keys and input passed in and runs this interpreter's own validation
                // with the captured context, so each call covers the whole parameter set.
                ChipSeqInterpreter.this.validate(handler, applicationContext, activity);
            }
        };
    }

    @Override
    protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
        // Contigs are required only with use-control on. Because getControlContigs drops entries
        // it cannot resolve, stored beans that all fail to load also count as missing. For
        // example, use-control true with one bean whose lookup throws InvalidClcUrlException gives
        // an empty list, and KEY_CONTOL_CONTIGS is posted as missing.
        if (isUseControl() && Null.isEmpty(getControlContigs(applicationContext))) {
            validatorHandler.postMissingParameter(KEY_CONTOL_CONTIGS);
        }
    }

}
