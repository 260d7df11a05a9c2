/*
 * Identifies one analysis of an experiment by an analysis enum, the local ids of the experimentals
 * it covers, and extra parameters; only these three are serialized and compared in equals and
 * hashCode. The experiment, the resolved experimentals and the combined argument array are
 * transient. They are filled either by the public constructor or later by a single call to
 * setExperiment, which looks the ids up among the experiment's factors, groups and samples. Names
 * and descriptions are the enum's MessageFormat patterns, filled with the experimentals first and
 * the parameters after them.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.Experimental;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AnalysisKeyImplValue;
import com.zalvevio.plugins.microarray.object.value.AnalysisKeyImplValue2;

import java.io.ObjectStreamException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AnalysisKeyImpl 
implements AnalysisKey, Replaceable 
{
    //Fields
    //------------------------------------------------------------------------------------------------------------------
    private CustomAnalysisEnum analysisEnum;
    private List<String> experimentalIds;
    private Object[] parameters;
    
    
    /**
     * Null after deserialization or the private constructor until setExperiment runs; getName and
     * getDescription throw until then.
     */
    private transient Experiment experiment;
    private transient List<Experimental> experimentals;
    /**
     * Experimentals followed by parameters, used as the MessageFormat arguments.
     */
    private transient Object[] allParameters;
    
    
    
    
    //Constructor
    //------------------------------------------------------------------------------------------------------------------
    public AnalysisKeyImpl(Experiment experiment, CustomAnalysisEnum analysisEnum, 
            List<? extends Experimental> experimentals, Object... parameters) 
    {
        this.experiment = experiment;
        this.analysisEnum = analysisEnum;
        for (Experimental exp : experimentals) {
            // Compares by identity, so each experimental must belong to this exact Experiment
            // instance.
            if (exp.getExperiment()!=experiment) {
                throw new IllegalArgumentException(
                        "Experimental "+exp+" is not associated with Experiment "+experiment);
            }
        }
        this.experimentals = new ArrayList<Experimental>(experimentals);
        experimentalIds = new ArrayList<String>(this.experimentals.size());
        for (Experimental exp : this.experimentals) {
            experimentalIds.add(exp.getLocalId());
        }
        // Cloned so that a later change to the caller's array does not change this key's equality
        // or hash.
        this.parameters = parameters.clone();
        copyParameters();
    }
    
    
    /**
     * Leaves every transient field null; the caller must call setExperiment before the key can be
     * named.
     */
    private AnalysisKeyImpl(CustomAnalysisEnum analysisEnum, List<String> experimentalIds, Object... parameters) 
    {
        this.analysisEnum = analysisEnum;
        this.experimentalIds = new ArrayList<String>(experimentalIds);
        this.parameters = parameters.clone();
    }
    
    
    
    //Methods
    //------------------------------------------------------------------------------------------------------------------
    AnalysisKey createObject(Experiment cloneExperiment, Map<String, String> cloneExperimentalMap) 
    {
        // Copies the key for a cloned experiment: each stored id is translated through
        // cloneExperimentalMap with MappedCollections.map, and the translated ids are then
        // resolved against cloneExperiment.
        AnalysisKey clone = new AnalysisKeyImpl(analysisEnum, 
                MappedCollections.map(experimentalIds, cloneExperimentalMap), parameters);
        clone.setExperiment(cloneExperiment);
        return clone;
    }
    
    
    @Override
    public Experiment getExperiment() {
        return experiment;
    }
    
    
    @Override
    public CustomAnalysisEnum getAnalysisEnum() {
        return analysisEnum;
    }
    
    
    @Override
    public void setExperiment(Experiment experiment) {
        // Binding happens only once; a second call throws even when it passes the same experiment.
        if (this.experiment!=null) {
            throw new IllegalStateException("Experiment already set");
        }
        this.experiment = experiment;
        Map<String, Experimental> childMap = new HashMap<String, Experimental>();
        fillChildMap(experiment, childMap);
        
        experimentals = new ArrayList<Experimental>(experimentalIds.size());
        for (String id : experimentalIds) {
            // An id not found among the factors, groups and samples puts null in that position of
            // experimentals.
            experimentals.add(childMap.get(id));
        }
        copyParameters();
    }
    
    
    private void copyParameters() 
    {
        // Example: two experimentals and one parameter give [e0, e1, p0], so the pattern
        // placeholders {0} and {1} name the experimentals and {2} the parameter.
        allParameters = new Object[experimentals.size()+parameters.length];
        experimentals.toArray(allParameters);
        System.arraycopy(parameters, 0, allParameters, experimentals.size(), parameters.length);
    }
    
    
    
    private void fillChildMap(Experiment experiment, Map<String, Experimental> children) 
    {
        for (ExperimentalFactor factor : experiment.getFactors()) {
            // Ids from factors, groups and samples share one map, so a later entry with the same
            // id replaces an earlier one.
            children.put(factor.getLocalId(), factor);
            for (ExperimentalGroup group : factor.getGroups()) {
                children.put(group.getLocalId(), group);
                for (ExperimentalSample sample : group.getSamples()) {
                    children.put(sample.getLocalId(), sample);
                }
            }
        }
    }
    
    
    public String getName() {
        if (allParameters==null) {
            throw new IllegalStateException("Experiment not set");
        }
        return MessageFormat.format(analysisEnum.getName(), allParameters);
    }
    
    
    public String getDescription() 
    {
        if (allParameters==null) {
            throw new IllegalStateException("Experiment not set");
        }
        return MessageFormat.format(analysisEnum.getDescription(), allParameters);
    }

    
    public Class<Void> getType() {
        return Void.class;
    }
    
    
    @Override
    public String toString() 
    {
        // Before an experiment is bound, the raw enum, ids and parameters are shown instead of the
        // formatted name, which needs the experimentals.
        if (allParameters==null) {
            return "AnalysisKey["+analysisEnum+", "+
                    experimentalIds+", "+Arrays.toString(parameters)+"]";
        }
        return MessageFormat.format(analysisEnum.getName(), allParameters);
    }
    
    
    @Override
    public boolean equals(Object obj) 
    {
        if (obj==this) {
            return true;
        }
        if (!(obj instanceof AnalysisKeyImpl)) {
            return false;
        }
        AnalysisKeyImpl other = (AnalysisKeyImpl) obj;
        // The enum is compared by identity and the parameters element by element, matching
        // hashCode below. The bound experiment takes no part, so keys from different experiments
        // with equal ids and parameters are equal.
        return this.analysisEnum==other.analysisEnum &&
                this.experimentalIds.equals(other.experimentalIds) &&
                Arrays.equals(this.parameters, other.parameters);
    }
    
    
    @Override
    public int hashCode() 
    {
        int hash = 19;
        hash = 31*hash + analysisEnum.hashCode();
        hash = 31*hash + experimentalIds.hashCode();
        hash = 31*hash + Arrays.hashCode(parameters);
        return hash;
    }
    
    
    
    //Replaceable
    //------------------------------------------------------------------------------------------------------------------
    AnalysisKeyImpl() {}
    
    
    @Override
    public void restoreState(Object o) 
    throws ObjectStreamException 
    {
        // Holds the raw stored name so the error message can show the value that failed to
        // resolve.
        String analysisEnum = "";
        if (o instanceof AnalysisKeyImplValue) {
            AnalysisKeyImplValue value = (AnalysisKeyImplValue) o;
            this.analysisEnum = CustomAnalysisEnum.fromString(
                    analysisEnum = value.analysisEnum);
            this.experimentalIds = value.experimentals;
            this.parameters = value.parameters;
            //A single empty list parameter in the old format means no parameters
            if (parameters !=null && 
                parameters.length==1 && 
                parameters[0] instanceof List<?> && 
                ((List<?>)parameters[0]).isEmpty()) 
            {
                parameters = new Object[0];
            }
        } else {
            // Any object that is not the older value type is taken to be AnalysisKeyImplValue2;
            // otherwise the cast throws ClassCastException.
            AnalysisKeyImplValue2 value = (AnalysisKeyImplValue2) o;
            this.analysisEnum = CustomAnalysisEnum.fromString(
                    analysisEnum = value.analysisEnum);
            this.experimentalIds = value.experimentals;
            this.parameters = value.parameters;
        }
        // A null from fromString is treated as an unknown analysis name.
        if (this.analysisEnum==null) {
            throw new IllegalStateException("Could not restore AnalysisKey. The value '"+analysisEnum+
                    "' is unknown. This could be caused by a missing plugin.");
        }
    }
    
    
    @Override
    public Object writeReplace() 
    throws ObjectStreamException 
    {
        // Always writes the newer value format, so a key read from the older format is saved in
        // the newer one next time.
        AnalysisKeyImplValue2 value = new AnalysisKeyImplValue2();
        value.analysisEnum = analysisEnum.toString();
        value.experimentals = experimentalIds;
        value.parameters = parameters;
        return value;
    }
    
}
