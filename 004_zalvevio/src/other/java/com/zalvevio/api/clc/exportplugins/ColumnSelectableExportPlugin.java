/*
 * Base for export plugins that can limit an export to selected table columns or export a saved
 * view in place of the input. getParameters wraps the parameters and keeps them, and
 * checkParametersAndInput and createColumnSkipModel read that stored copy. getParameters must
 * therefore run before them; with no stored parameters, every column is exported. Objects loaded
 * for a view are registered and usage-counted here and released again in dispose.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ColumnSelectableExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ColumnSelectableExportPlugin extends ExportPlugin {

    public final static ColumnSelectableExportPlugin EMPTY = new EmptyColumnSelectableExportPlugin();

    private final TemporaryObjectManager tom = new TemporaryObjectManager();
    /**
     * View objects handed out by getAlternativeInputObjects; each got increaseUsage, and dispose
     * decreases its usage and disposes it.
     */
    private final Set<ClcObject> temporaryObjects = new HashSet<>();
    private ColumnSelectableExportAlgoParameters columnSelectableExportAlgoParameters;

    @Override
    public final ColumnSelectableExportAlgoParameters getParameters(AlgoParameters parameters) {
        columnSelectableExportAlgoParameters = new ColumnSelectableExportAlgoParameters(parameters, true);
        return columnSelectableExportAlgoParameters;
    }

    @Override
    public void checkParametersAndInput(ClcObject[] inputObjects, ExportAlgoParameters parameters, Target<String> userFeedback) {
        for (final ClcObject inputObject : inputObjects) {
            // A non-tabular input is accepted only when all columns are exported, since column
            // selection needs a table.
            if (!(inputObject instanceof Tabular || exportAllColumns())) {
                userFeedback.put("Input object [" + inputObject.getName()
                        + "] is not supported for column specific exporting.");
            }
        }
    }

    @Override
    public void dispose() {
        temporaryObjects.forEach(tempObject -> {
            tempObject.decreaseUsage();
            tom.disposeClcObject(tempObject);
        });
        tom.disposeAll();
    }

    @Override
    public List<ClcObject> getAlternativeInputObjects(ExportAlgoParameters parameters) {
        if (parameters instanceof ColumnSelectableExportAlgoParameters) {
            final ColumnSelectableExportAlgoParameters p = (ColumnSelectableExportAlgoParameters) parameters;
            // When exporting a view, the view file's object replaces the inputs; if it cannot be
            // loaded, the superclass's inputs are used.
            if (p.exportView.get()) {
                final List<ClcObject> list = new ArrayList<>(1);
                ClcObject clcObject = p.exportViewFile.getClcObject(getApplicationContext());
                if (clcObject != null) {
                    tom.registerClcObject(clcObject);
                    temporaryObjects.add(clcObject);
                    clcObject.increaseUsage();
                    list.add(clcObject);
                    return list;
                }
            }
        }
        return super.getAlternativeInputObjects(parameters);
    }

    /**
     * True without parameters or when exporting a view, because a view is written whole; otherwise
     * the exportAllColumns flag decides.
     */
    private boolean exportAllColumns() {
        if (columnSelectableExportAlgoParameters == null) {
            return true;
        } else if (columnSelectableExportAlgoParameters.exportView.get()) {
            return true;
        }
        return columnSelectableExportAlgoParameters.exportAllColumns.get();
    }

    private List<String> getColumnsToExport() {
        if (columnSelectableExportAlgoParameters == null) {
            return null;
        }
        final List<String> columnsNames = columnSelectableExportAlgoParameters.columnsToExport.getAll();
        // A single entry is read as a comma list, split at each comma plus at most one whitespace:
        // "a, b,c" becomes [a, b, c].
        if (columnsNames.size() == 1) {
            return Arrays.asList(columnsNames.get(0).split(",\\s?"));
        } else {
            return columnsNames;
        }
    }

    public interface ColumnSkipModel {

        boolean skip(int column);
    }

    private static final class SkipNoneModel implements ColumnSkipModel {

        @Override
        public boolean skip(int column) {
            return false;
        }
    }

    private static final class SkipSelectedModel implements ColumnSkipModel {

        /**
         * Indexed by column and sized at construction, so callers must pass indices below the
         * model's column count at that time.
         */
        private final boolean[] skip;

        private SkipSelectedModel(final ClcTableModel model, final List<String> columns) {
            skip = new boolean[model.getColumnCount()];
            int column;
            for (column = 0; column < model.getColumnCount(); column++) {
                // Matching is by exact column name; a column whose name is not in the list is
                // skipped.
                skip[column] = !columns.contains(model.getColumnName(column));
            }
        }

        @Override
        public boolean skip(final int column) {
            return skip[column];
        }
    }


    /**
     * SkipSelectedModel is reached only when parameters exist, so getColumnsToExport never returns
     * null here.
     */
    public final ColumnSkipModel createColumnSkipModel(ClcTableModel clcTableModel) {
        if (exportAllColumns()) {
            return new SkipNoneModel();
        }
        return new SkipSelectedModel(clcTableModel, getColumnsToExport());
    }

}
