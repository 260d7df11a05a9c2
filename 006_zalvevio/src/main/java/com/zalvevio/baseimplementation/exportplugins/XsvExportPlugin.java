/*
 * Shared base for delimited-text table exports. It accepts only Tabular objects and optionally
 * drops unselected columns. It then either writes every table one after another into the same
 * stream or first merges them into one combined table. Subclasses supply the parameter object and
 * the per-table writer doExport(ClcTableModel, stream), where both paths end.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.algo.export.table.MultipleTablesExportParameters;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.clc.exportplugins.SkippableTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for Xsv export plugins
 */
public abstract class XsvExportPlugin extends ColumnSelectableExportPlugin
{
    @Override
    public MultipleTablesExportParameters getParameters(AlgoParameters parameters)
    {
        return (MultipleTablesExportParameters)super.getParameters(parameters);
    }

    /**
     * Re-declared abstract with the narrower return type, so every subclass must produce
     * MultipleTablesExportParameters, the type the two getParameters overrides cast to.
     */
    @Override
    protected abstract MultipleTablesExportParameters createParameters(AlgoParameters parameters);

    @Override
    protected MultipleTablesExportParameters getParameters()
    {
        return (MultipleTablesExportParameters)super.getParameters();
    }

    /**
     * The cast holds for objects whose types passed canExport, which admits only Tabular subtypes.
     */
    @Override
    public ClcTableModel getTableModel(ClcObject o)
    {
        return ((Tabular)o).getTableModel();
    }

    /**
     * A null or empty array is rejected, and a single non-Tabular type rejects the whole array.
     */
    @Override
    public boolean canExport(Class<?>[] objectTypes)
    {
        if(Null.isEmpty(objectTypes))
        {
            return false;
        }
        for(Class<?> objectType : objectTypes)
        {
            if(!Tabular.class.isAssignableFrom(objectType))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity activity) throws IOException, PersistenceException, InterruptedException, ExportException
    {
        MultipleTablesExportParameters parameters = getParameters();
        // Tables are combined only when both oneFile and exportCombinedTable are set; any other
        // combination writes the tables separately into the same stream.
        if (parameters.oneFile.get() && parameters.exportCombinedTable.get())
            exportAllInOne(objects, stream, parameters, activity);
        else
            exportSeparately(objects, stream, activity);

        // The stream is closed here after either path, so the caller cannot write to it
        // afterwards.
        stream.close();
        return true;
    }

    private void exportAllInOne(ClcObject[] objects, BufferedOutputStream stream, MultipleTablesExportParameters parameters, Activity activity) throws IOException, InterruptedException
    {
        List<Pair<String, ClcTableModel>> namesAndTableModels = new ArrayList<>(objects.length);
        for (ClcObject object : objects)
        {
            final ClcTableModel tableModel = getFilteredTableModel(object);
            namesAndTableModels.add(Pair.of(object.getName(), tableModel));
        }
        // Stays null when no name column is requested; otherwise the configured column name is
        // handed to the combined model.
        String nameColumnName = null;
        if (parameters.exportNameColumn.get())
            nameColumnName = parameters.nameColumnName.get();

        activity.setCurrentActivity("Combining tables");
        CombinedTableModel combinedTableModel = new CombinedTableModel(namesAndTableModels, nameColumnName);
        // Gives a stop request a chance after the combined model is built and before any output is
        // written.
        activity.checkStop();

        activity.setCurrentActivity("Exporting combined tables");
        doExport(combinedTableModel, stream);
    }

    private void exportSeparately(ClcObject[] objects, BufferedOutputStream stream, Activity activity) throws InterruptedException, IOException
    {
        for (int i = 0; i < objects.length; i++)
        {
            ClcObject clcObject = objects[i];
            // Progress is reported before each table, so with 4 tables it steps from 0/4 to 3/4
            // here.
            activity.setProgress(i , objects.length);
            activity.checkStop();
            ClcTableModel tableModel = getFilteredTableModel(clcObject);
            doExport(tableModel, stream);
        }
    }

    /**
     * Returns the table model untouched when all columns are exported; otherwise it wraps the
     * model in a SkippableTableModel driven by a column skip model built from that same table.
     */
    protected ClcTableModel getFilteredTableModel(ClcObject object)
    {
        ClcTableModel tableModel = getTableModel(object);
        if (exportAllColumns())
            return tableModel;

        ColumnSkipModel skipModel = createColumnSkipModel(tableModel);
        SkippableTableModel skippable = new SkippableTableModel(tableModel, skipModel);
        return skippable;
    }

    protected abstract void doExport(ClcTableModel clcTableModel, BufferedOutputStream stream) throws IOException;
}
