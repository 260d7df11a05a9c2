/*
 * Declares an algorithm contract that joins the report, log, object-modifying, progress and
 * cleanup contracts it extends with three settable parameters: an evalue limit and two integer
 * indices.
 */
package com.zalvevio.api.protein.algorithms;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.ProgressMeasurable;
import com.zalvevio.api.free.algorithms.framework.MakeLogAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ModifyObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ReportElementAlgorithm;

public interface PfamAlgorithmIF extends ReportElementAlgorithm,MakeLogAlgorithm, ModifyObjectsAlgorithm, ProgressMeasurable, Cleanupable
{
    public double getEvalueLimit();
    public void setEvalueLimit(double v);
    /**
     * The selected database index and the database type index have separate getters and setters,
     * and the interface sets no range for either.
     */
    public int getSelectedDatabaseIndex();
    public void setSelectedDatabaseIndex(int index);

    public int getDatabaseTypeIndex();
    public void setDatabaseTypeIndex(int idx);

}
