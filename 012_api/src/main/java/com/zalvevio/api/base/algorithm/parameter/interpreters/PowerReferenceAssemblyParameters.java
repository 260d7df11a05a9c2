/*
 * Adds reference-sequence and masking settings to the assembly parameter set, storing each as a
 * named parameter in the wrapped AlgoParameters. The mask is one string such as "Include: mRNA,
 * Gene": setMask(String[], boolean) builds it, and getMaskFeatures parses it back, but only while
 * the masking flag is on. setToDefault and resetValues write fixed values through inherited
 * setters, and createDefault applies setToDefault to a fresh instance. History entries take
 * getKeys minus a cached ignore set, add the mask type back only when masking is enabled, and
 * always append the match mode.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PowerReferenceAssemblyParameters extends PowerAssemblyParameters {
    
    public static final String KEY_MASK_REFERENCE = "Mask reference type";
    public static final String KEY_MASK_REFERENCE_TIP = "Mask reference sequence, example: \"Include: mRNA,Gene\"";
    public static final String KEY_REFERENCES = "Reference sequences";
    public static final String KEY_MASK_SELECTED = "Mask reference sequences";

    public PowerReferenceAssemblyParameters(AlgoParameters algoParameters) {
        super(algoParameters);
    }

    @Override
    public Set<String> getKeys() {
        // Adds the three reference and mask keys to the set returned by the parent, so callers see
        // both key groups together.
        Set<String> keys = super.getKeys();
        keys.add(KEY_MASK_REFERENCE);
        keys.add(KEY_REFERENCES);
        keys.add(KEY_MASK_SELECTED);
        return keys;
    }

    /**
     * Shared by all instances and filled on the first call to
     * getHistoryKeysToIgnoreReferenceAssembly.
     */
    private static Set<String> historyReferenceAssemblyKeys = null;
    
    /**
     * Callers get the cached set itself, so any change made to it persists into later calls and
     * into every instance's history filtering.
     */
    public static Set<String> getHistoryKeysToIgnoreReferenceAssembly() {
        if (historyReferenceAssemblyKeys == null) {
            Set<String> keys = CreateSet.<String>of();
            keys.add(KEY_REFERENCES);
            keys.add("Read settings");
            keys.add("Insertion cost (applies to long reads)");
            keys.add("Deletion cost (applies to long reads)");
            keys.add("Mismatch cost (applies to long reads)");
            keys.add("Similarity");
            keys.add("Length");

            keys.add("Min distance");
            keys.add("Max distance");
            keys.add("Mismatch cost (applies to short reads)");
            keys.add("Insertion cost (applies to short reads)");
            keys.add("Deletion cost (applies to short reads)");
            keys.add("Score limit");
            keys.add("Ungapped alignment (applies to short reads)");
            keys.add("Max reported alignments");
            keys.add("Strand specific");
            keys.add("Alignment mode (applies to short reads)");
            keys.add("Alignment mode (applies to long reads)");
            keys.add("Guidance only");
            keys.add("Score limit offset");
            keys.add("Strand specific");
            keys.add("Map as long reads");
            keys.add("Map as single reads");
            keys.add("Override paired distance");
            keys.add("Match mode");
            keys.add(KEY_MASK_REFERENCE);
            historyReferenceAssemblyKeys = keys;
        }
        return historyReferenceAssemblyKeys;
    }

    @Override
    public void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry, ApplicationContext applicationContext) {
        Set<String> relevantKeys = getKeys();
        // The ignore set contains KEY_MASK_REFERENCE, so the mask type is dropped here and
        // restored on the next line only when masking is on; KEY_MASK_SELECTED is not in the
        // ignore set and is always recorded.
        relevantKeys.removeAll(getHistoryKeysToIgnoreReferenceAssembly());
        if (isMaskingEnabled()) {
            relevantKeys.add(KEY_MASK_REFERENCE);
        }
        enrichHistoryEntryWithParameters(entry, new ArrayList<String>(relevantKeys), applicationContext);
        // "Match mode" is in the ignore set and was removed above, so it is written here from
        // getDoubleMatch() instead of through the generic key path.
        entry.addParameterEntry("Match mode", getDoubleMatch().toString());
    }
    
    public String getMask() {
        return getStringParameter(KEY_MASK_REFERENCE).getValue();
    }
    
    public boolean isMaskingEnabled() {
        return getBooleanParameter(KEY_MASK_SELECTED).getValue();
    }

    public void setMaskingEnabled(final boolean enabled) {
        putBooleanParameter(KEY_MASK_SELECTED, pf.createBooleanParameter("mask-reference",
                KEY_MASK_SELECTED,
                null,
                pf.createBooleanParameterValueDefinition(),
                false,
                enabled));
    }

    public void setMask(final String mask) {
        putStringParameter(KEY_MASK_REFERENCE, pf.createStringParameter("mask-reference-type",
                KEY_MASK_REFERENCE,
                KEY_MASK_REFERENCE_TIP,
                pf.createStringParameterValueDefinition(),
                false,
                mask));
    }

    public boolean getMaskInclude() {
        // Only the prefix is checked, so an empty mask or an "Exclude: ..." mask both give false.
        return getMask().startsWith("Include: ");
    }

    /**
     * Include or exclude reference features
     */
    public void setMask(final String[] features, boolean include) {
        // An empty array stores "", which getMaskFeatures splits into a single part and so reports
        // as no features.
        if (features.length == 0) {
            setMask("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        // For example, features {"mRNA", "Gene"} with include true produce "Include: mRNA, Gene",
        // which is the form getMaskFeatures splits.
        sb.append(include ? "Include: " : "Exclude: ");
        boolean first = true;
        for (String feature : features) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(feature);
            first = false;
        }
        setMask(sb.toString());
    }

    public Set<String> getMaskFeatures() {
        if (!isMaskingEnabled()) {
            return Collections.emptySet();
        }
        // Splits on a colon or comma followed by whitespace: "Include: mRNA, Gene" gives
        // ["Include", "mRNA", "Gene"], and index 0, the mode word, is skipped by the loop. A comma
        // with no following space does not split, so "mRNA,Gene" stays one feature.
        String[] tmp = getMask().split(":\\s|,\\s");
        // Fewer than two parts means nothing follows the prefix, as with the empty mask.
        if (tmp.length<2) {
            return Collections.emptySet();
        }
        Set<String> features = new HashSet<String>();
        for (int i=1; i<tmp.length;i++) {
            features.add(tmp[i]);
        }
        return features;
    }
        
    @Override
    public void setToDefault() {
        this.setMismatchCost(2);
        this.setInsertionCost(3);
        this.setDeletionCost(3);
        this.setLength(0.5);
        this.setSimilarity(0.8);
        this.setAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
        this.setMinDistance(180);
        this.setMaxDistance(250);
        this.setOverrideDistance(false);
        this.setShortUngappedAlignment(true);
        this.setShortMismatchCost(2);
        this.setShortInsertionCost(3);
        this.setShortDeletionCost(3);
        this.setShortLimit(8);
        this.setShortAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
        this.setMaxAlignment(1);
        this.setAnnotateConflicts(false);
        this.setDoubleMatch(DoubleMatches.DOUBLE_MATCH_RANDOM);
        this.setConflictResolutionMode(ConflictResolutionMode.VOTE_UNAMBIGUOUS);
        
        this.setCreateReport(false);
        this.setCreateSequenceList(false);
        // Passing null stores an empty reference list rather than leaving an earlier one in place.
        this.setReferences(null);
        this.setMask("");

        this.setReadParameters();
        this.setMaskingEnabled(false);
        this.setStrand(Strand.FORWARD);
        this.setStrandSpecific(false);
        this.setStrand(Strand.FORWARD);
        this.setShortScoreOffset(0);
        this.setAssembleAsLongReads(false);
        this.setAssembleAsSingleReads(false);
    }
    
    /**
     * Uses a new, empty AlgoParameters, so no values are shared with any other instance.
     */
    public static PowerReferenceAssemblyParameters createDefault() {
        PowerReferenceAssemblyParameters powerReferenceAssemblyParameters = new PowerReferenceAssemblyParameters(new AlgoParameters());
        powerReferenceAssemblyParameters.setToDefault();
        return powerReferenceAssemblyParameters;
    }
    
    /**
     * Each object becomes a URL bean through pf; a null array yields an empty list, and the new
     * parameter replaces any stored one.
     */
    public void setReferences(ClcObject objs[]) {
        List<ClcUrlBean> l = new ArrayList<ClcUrlBean>();
        if (objs!=null) {
            for (ClcObject clcObject  : objs) {
               l.add(pf.createClcUrl(clcObject));
            }
        }
        putClcUrl(KEY_REFERENCES, pf.createClcUrlParameter("references", KEY_REFERENCES, null, pf.createParameterValueDefinition("References"), true, l));
    }

    /**
     * Resolves each stored URL back to an object in stored order, skipping null entries.
     * Authentication and invalid-URL failures are wrapped so that callers only handle
     * PersistenceException.
     */
    public List<ClcObject> getReferenceSequences(ApplicationContext applicationContext) throws PersistenceException {
        try {
            Parameter<ClcUrlBean> p = getClcUrl(KEY_REFERENCES);
            List<ClcUrlBean> list = p.getValues();
            List<ClcObject> refs = new ArrayList<ClcObject>();
            for (ClcUrlBean op : list) {
                if (op!=null) {
                    refs.add(pf.getClcObjectFromUrl(op, applicationContext));
                }
            }
            return refs;
        } catch (AuthenticationFailureException afe) {
            throw new PersistenceException(afe);
        } catch(InvalidClcUrlException iue) {
            throw new PersistenceException(iue);
        }
    }

    @Override
    public void resetValues(boolean inBatchMode) {
        // Batch mode refreshes only the read parameters. Otherwise the alignment costs, fractions,
        // distances and modes are reset to the same values setToDefault uses, and references, mask
        // and output flags are left as they are.
        if (inBatchMode) {
            setReadParameters();
        } else {
            setMismatchCost(2);
            setInsertionCost(3);
            setDeletionCost(3);
            setLength(0.5);
            setSimilarity(0.8);
            setOverrideDistance(false);
            setMinDistance(180);
            setMaxDistance(250);
            setShortUngappedAlignment(true);
            setShortMismatchCost(2);
            setShortInsertionCost(3);
            setShortDeletionCost(3);
            setShortLimit(8);
            setShortAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
            setAlignmentMode(AlignmentMode.ALIGNMENT_LOCAL);
        }
    }

    
    @Override
    public String getClassKey() {
        return "PowerReferenceAssemblyParameters";
    }
    
    

    /**
     * Returns a new, fully defaulted instance rather than resetting this one.
     */
    @Override
    protected PowerAssemblyParameters createDefaultParms() {
        return PowerReferenceAssemblyParameters.createDefault();
    }


}
