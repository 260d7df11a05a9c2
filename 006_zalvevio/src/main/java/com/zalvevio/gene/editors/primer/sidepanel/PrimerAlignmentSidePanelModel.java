/*
 * Holds the extra settings of a primer side panel that checks alignments: exclusion thresholds,
 * two on/off flags for degeneracy and mismatch use, alignment limits and probe mismatch minimums.
 * It extends the primer model by adding its own fields to each inherited lifecycle step.
 * restoreDefaults and loadModel set these fields first and then call the superclass. The
 * superclass version ends by firing one model change, so listeners see the subclass values already
 * in place. saveModel starts from the State built by the superclass and adds these ten values
 * under their own keys.
 */
package com.zalvevio.gene.editors.primer.sidepanel;

import com.zalvevio.api.base.util.State;

/**
 * PrimerAlignmentSidePanelModel - Extends PrimerSidePanelModel with alignment and exclusion checks variables.
 */
public class PrimerAlignmentSidePanelModel extends PrimerSidePanelModel
{
    /**
     * Exclusion thresholds, read and written under the KEY_EX_* keys; these initial values must
     * stay equal to the ones restoreDefaults assigns.
     */
    private int exMinMismatches3end = 0;
    private int exMinTotalMismatches = 1;
    private int ex3endLength = 1;

    private boolean degeneracyUsed = false;
    private boolean mismatchUsed = false;

    private int maxMismatches3endLength = 1;
    private int maxTotalMismatches = 1;
    private int maxDegeneracy = 2;

    private int probeMinMismatch = 1;
    private int probeMinCentralMismatch = 1;

    /**
     * Persistence keys; saveModel and loadModel must use the same constant for a field, or a saved
     * value would not be read back into it.
     */
    private static final String KEY_EX_MIS_END = "key_ex_mis_end";
    private static final String KEY_EX_MIS_TOT = "key_ex_mis_tot";
    private static final String KEY_EX_MIS_LGT = "key_ex_mis_lgt";

    private static final String KEY_ALIGN_DEG_USED = "key_align_deg_used";
    private static final String KEY_ALIGN_MIS_USED = "key_align_mis_used";

    private static final String KEY_ALIGN_DEG_MAX = "key_align_deg_max";
    private static final String KEY_ALIGN_MIS_MAX_3ENDLENGTH = "key_align_mis_max_3endlgt";
    private static final String KEY_ALIGN_MIS_MAX_TOTAL = "key_align_mis_max_tot";

    private static final String KEY_ALIGN_PROBE_MIN_MISMATCH = "key_align_probe_min_mismatch";
    private static final String KEY_ALIGN_PROBE_MIN_CENTRAL_MISMATCH = "key_align_probe_min_central_mismatch";

    /**
     * Resets this class's ten fields to the same values as their initializers, then lets the
     * superclass reset its own fields and fire the single change notification.
     */
    public void restoreDefaults()
    {
        exMinMismatches3end = 0;
        exMinTotalMismatches = 1;
        ex3endLength = 1;
        degeneracyUsed = false;
        mismatchUsed = false;
        maxMismatches3endLength = 1;
        maxTotalMismatches = 1;
        maxDegeneracy = 2;
        probeMinMismatch = 1;
        probeMinCentralMismatch = 1;

        super.restoreDefaults();
    }

    public boolean isDegeneracyUsed()
    {
        return degeneracyUsed;
    }

    /**
     * Like every setter in this class, it only stores the value and makes no fireModelChanged
     * call, so listeners are not told until some later call fires.
     */
    public void setDegeneracyUsed(boolean degeneracyUsed)
    {
        this.degeneracyUsed = degeneracyUsed;
    }

    public boolean isMismatchUsed()
    {
        return mismatchUsed;
    }

    public void setMismatchUsed(boolean mismatchUsed)
    {
        this.mismatchUsed = mismatchUsed;
    }

    public int getMaxTotalMismatches()
    {
        return maxTotalMismatches;
    }

    public void setMaxTotalMismatches(int maxTotalMismatches)
    {
        this.maxTotalMismatches = maxTotalMismatches;
    }

    public int getMaxMismatches3endLength()
    {
        return maxMismatches3endLength;
    }

    public void setMaxMismatches3endLength(int maxMismatches)
    {
        maxMismatches3endLength = maxMismatches;
    }

    public int getMaxDegeneracy()
    {
        return maxDegeneracy;
    }

    public void setMaxDegeneracy(int maxDegeneracy)
    {
        this.maxDegeneracy = maxDegeneracy;
    }

    public int getEx3endLength()
    {
        return ex3endLength;
    }

    public void setEx3endLength(int ex3endLength)
    {
        this.ex3endLength = ex3endLength;
    }

    public int getExMinMismatches3end()
    {
        return exMinMismatches3end;
    }

    public void setExMinMismatches3end(int exMinMismatches3end)
    {
        this.exMinMismatches3end = exMinMismatches3end;
    }

    public int getExMinTotalMismatches()
    {
        return exMinTotalMismatches;
    }

    public void setExMinTotalMismatches(int exMinTotalMismatches)
    {
        this.exMinTotalMismatches = exMinTotalMismatches;
    }

    public int getProbeMinCentralMismatch()
    {
        return probeMinCentralMismatch;
    }

    public void setProbeMinCentralMismatch(int probeMinCentralMismatch)
    {
        this.probeMinCentralMismatch = probeMinCentralMismatch;
    }

    public int getProbeMinMismatch()
    {
        return probeMinMismatch;
    }

    public void setProbeMinMismatch(int probeMinMismatch)
    {
        this.probeMinMismatch = probeMinMismatch;
    }

    /**
     * Each read passes the field's current value as the fallback argument and casts the result,
     * which is then unboxed into the primitive field; a null result would throw
     * NullPointerException.
     */
    protected void loadModel(State model)
    {
        maxDegeneracy = (Integer) model.get(KEY_ALIGN_DEG_MAX, Integer.class, maxDegeneracy);
        maxMismatches3endLength = (Integer) model.get(KEY_ALIGN_MIS_MAX_3ENDLENGTH, Integer.class, maxMismatches3endLength);
        maxTotalMismatches = (Integer) model.get(KEY_ALIGN_MIS_MAX_TOTAL, Integer.class, maxTotalMismatches);
        probeMinCentralMismatch = (Integer) model.get(KEY_ALIGN_PROBE_MIN_CENTRAL_MISMATCH, Integer.class, probeMinCentralMismatch);
        probeMinMismatch = (Integer) model.get(KEY_ALIGN_PROBE_MIN_MISMATCH, Integer.class, probeMinMismatch);
        exMinMismatches3end = (Integer) model.get(KEY_EX_MIS_END, Integer.class, exMinMismatches3end);
        ex3endLength = (Integer) model.get(KEY_EX_MIS_LGT, Integer.class, ex3endLength);
        exMinTotalMismatches = (Integer) model.get(KEY_EX_MIS_TOT, Integer.class, exMinTotalMismatches);
        degeneracyUsed = (Boolean) model.get(KEY_ALIGN_DEG_USED, Boolean.class, degeneracyUsed);
        mismatchUsed = (Boolean) model.get(KEY_ALIGN_MIS_USED, Boolean.class, mismatchUsed);

        // Called last because the superclass loadModel ends with fireModelChanged; calling it
        // first would notify listeners before the alignment fields were loaded.
        super.loadModel(model);
    }

    protected State saveModel() {
        // The superclass creates a fresh State holding its own keys; the key_ prefix on this
        // class's keys keeps them apart from the unprefixed base keys.
        State map = super.saveModel();
        map.put(KEY_ALIGN_DEG_MAX, maxDegeneracy);
        map.put(KEY_ALIGN_MIS_MAX_3ENDLENGTH, maxMismatches3endLength);
        map.put(KEY_ALIGN_MIS_MAX_TOTAL, maxTotalMismatches);
        map.put(KEY_EX_MIS_END, exMinMismatches3end);
        map.put(KEY_EX_MIS_TOT, exMinTotalMismatches);
        map.put(KEY_EX_MIS_LGT, ex3endLength);
        map.put(KEY_ALIGN_PROBE_MIN_CENTRAL_MISMATCH, probeMinCentralMismatch);
        map.put(KEY_ALIGN_PROBE_MIN_MISMATCH, probeMinMismatch);
        map.put(KEY_ALIGN_DEG_USED, isDegeneracyUsed());
        map.put(KEY_ALIGN_MIS_USED, isMismatchUsed());
        return map;
    }
}
