/*
 * Exports the rows and columns currently shown in a table to a file chosen in a save dialog. Only
 * the export formats offered by TabularExportFacade can be chosen. The file filter the user
 * selects decides the export settings. The table is wrapped in two small adapters, Tabular and
 * ClcTableModel, that read values directly from the ClcTable. The export facade therefore sees the
 * same cell values and column names the table shows.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.util.tabular.export.TabularExportFacade;
import com.zalvevio.api.clc.util.tabular.export.TabularExportFacadeManager;
import com.zalvevio.api.clc.util.tabular.export.TabularExportSettings;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

class ExportTableAction extends DefaultClcAction
{
    private static final long serialVersionUID = 1L;

    private static final String ID = "com.zalvevio.api.clc.plugins.editors.table.ExportTableAction";

    private final ClcTable table;
    private final Source<String> objectNameSource;

    public ExportTableAction(ClcTable table, Source<String> objectNameSource)
    {
        this.table = table;
        this.objectNameSource = objectNameSource;
    }

    @Override
    public String getClassKey()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "Export Table";
    }

    @Override
    public boolean invokesDialog()
    {
        return true;
    }

    @Override
    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("editors/table");
    }

    @Override
    protected void execute(ActionEvent e) throws Exception
    {
        String objectName = objectNameSource.get();
        ClcFileExportChooser chooser = FileChooserFactory.getClcFileExportChooser("Export table", null, objectName);
        // The "all files" filter is turned off, so the chosen filter is always one of the export
        // filters added below.
        chooser.setAcceptAllFileFilterUsed(false);
        TabularExportFacade tabularExportFacade = TabularExportFacadeManager.getTabularExportFacade();
        Collection<ClcFileFilter> exportFileFilters = tabularExportFacade.getExportTabularFileFilters(getManager());
        for (ClcFileFilter exportFileFilter : exportFileFilters)
        {
            chooser.addChoosableFileFilter(exportFileFilter);
        }
        JFrame frame = manager.getCurrentMainFrame();
        int answer = chooser.showSaveDialog(frame);
        // Cancelling or closing the dialog ends the action without exporting.
        if (JFileChooser.APPROVE_OPTION != answer)
        {
            return;
        }
        File targetFile = chooser.getSelectedFile();
        // The selected filter is cast to ClcFileFilter, relying on only ClcFileFilter instances
        // being offered.
        ClcFileFilter fileFilter = (ClcFileFilter) chooser.getFileFilter();
        TabularExportSettings settings = TabularExportSettings.begin().chosenFileFilter(fileFilter).finish();
        // NullActivity is passed, so the export is run with no progress activity of its own.
        Activity activity = NullActivity.INSTANCE;
        // The export reads the table through the adapter while it runs, not from a copy taken
        // earlier.
        Tabular tabular = new ClcTableAsTabular(table);
        tabularExportFacade.exportTabular(tabular, targetFile, settings, manager, activity);
    }

    /**
     * Each getTableModel call returns a new adapter over the same table.
     */
    private static class ClcTableAsTabular implements Tabular
    {
        private final ClcTable table;

        public ClcTableAsTabular(ClcTable table)
        {
            this.table = table;
        }

        @Override
        public ClcTableModel getTableModel()
        {
            return new ClcTableAsTableModel(table);
        }
    }

    /**
     * Every call passes through to the ClcTable, so row and column indices are the table's
     * indices, not the underlying model's.
     */
    private static class ClcTableAsTableModel implements ClcTableModel
    {
        private final ClcTable table;

        public ClcTableAsTableModel(ClcTable table)
        {
            this.table = table;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            return table.getValueAt(row, column);
        }

        @Override
        public String getColumnName(int column)
        {
            return table.getColumnName(column);
        }

        @Override
        public int getRowCount()
        {
            return table.getRowCount();
        }

        @Override
        public int getColumnCount()
        {
            return table.getColumnCount();
        }

        @Override
        public String getHeaderText()
        {
            // No header text is supplied for the export.
            return null;
        }
    }
}
