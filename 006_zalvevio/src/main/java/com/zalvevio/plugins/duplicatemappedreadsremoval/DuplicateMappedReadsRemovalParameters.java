/*
 * Declares the three settings of duplicate read removal as typed keys: a minority threshold in
 * percent, whether to save removed duplicates, and whether to create a report. Each key is built
 * with a Keys builder that gives its option name, default, label and group. The three keys are
 * gathered in a KeyContainer that serves defaults, key names and key objects. Getters read the
 * current values back by key name through the base interpreter over the AlgoParameters passed in.
 * An empty set of output keys is created on first request and shared by all instances.
 */
package com.zalvevio.plugins.duplicatemappedreadsremoval;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.CreateSet;

import java.util.List;
import java.util.Set;

public class DuplicateMappedReadsRemovalParameters extends AlgoParametersInterpreter {

    /**
     * Holds the same three key objects as the public fields below; setToDefault, getKeys and
     * getKeyObjects all delegate to it.
     */
    private final KeyContainer keys;

    private static final String KEY_THRESHOLD = "Threshold";
    private static final String SAVE_DUPS = "SaveDuplicates";
    private static final String CREATE_REPORT = "CreateReport";

    public DuplicateMappedReadsRemovalParameters(final AlgoParameters algoParameters) {
        super(algoParameters);
        // Java runs the field initializers below after super returns and before this statement, so
        // threshold, saveDuplicates and createReport are already built when gathered here.
        keys = new KeyContainer(new Key[] { 
                (Key<?>) threshold,
                (Key<?>) saveDuplicates,
                (Key<?>) createReport
            }
        ); 
    }


    /**
     * Mandatory, defaults to 20 and bounded between 0 and 50; a larger value lets reads with more
     * differences count as duplicates.
     */
    public final DoubleKey threshold = Keys.newDoubleKey(this, KEY_THRESHOLD)
        .withOptionKey("threshold")
        .defaultsTo(20D)
        .minMax(0.0, true, 50D, true)
        .labelled("Maximum representation of minority sequence (percent)")
        .describedAs("Increase the value when the sequencing error rate is high. "
                + "This will allow more divergent reads to be considered duplicates. "
                + "Decreasing the value means that reads have to be more similar "
                + "in order to be considered duplicates. "
                + "Note that this threshold only affects merging of reads that align"
                + " at the same position and orientation.")
        .mandatory()
        .done(); 


    /**
     * Defaults to false; when false, removed duplicates are only left out of the output copy
     * rather than saved.
     */
    public final BooleanKey saveDuplicates = Keys.newBooleanKey(this, SAVE_DUPS)
        .withOptionKey("save-duplicates")
        .defaultsTo(false)
        .labelled("Create list of duplicate reads")
        .describedAs("When selected, this option will create a file "
                + "to save the duplicates that were removed from the original. "
                + "If this option is not enabled, duplicate reads are simply "
                + "discarded from the newly created copy of the track used as input.")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .done();         

    /**
     * Defaults to false and, like saveDuplicates, sits in the output options group.
     */
    public final BooleanKey createReport = Keys.newBooleanKey(this, CREATE_REPORT) 
        .withOptionKey("create-report")
        .defaultsTo(false)
        .labelled("Create report")
        .inGroup(ParameterGroup.OUTPUT_OPTIONS)
        .done();

    @Override
    public void setToDefault() {
        keys.setToDefault();
    }

    public double getThreshold() {
        // Looks the value up by name, so KEY_THRESHOLD must stay equal to the name given to
        // newDoubleKey for threshold.
        return getDoubleParameter(KEY_THRESHOLD).getValue();
    }

    public Boolean getSaveDups() {
        // Looks up by SAVE_DUPS and returns the boxed Boolean as the parameter gives it.
        return getBooleanParameter(SAVE_DUPS).getValue();
    }

    public Set<String> getKeys() {
        return keys.getKeySet();
    }

    public String getClassKey() {
        // A fixed identifier for this parameter set, independent of the stored values.
        return "DuplicateMappedReadsAlgorithm";
    }


    @Override
    public List<Key<?>> getKeyObjects() {
        return keys.getKeys();
    }

    private static Set<String> outputKeys;
    /**
     * Created as an empty set on the first call and returned as the same instance afterwards.
     */
    public static Set<String> getOutputKeys() {
        if(outputKeys == null) {
            outputKeys = CreateSet.of();
        }
        return outputKeys;
    }

}
