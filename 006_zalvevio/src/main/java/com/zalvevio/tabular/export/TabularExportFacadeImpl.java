/*
 * Exports a Tabular to a file through one of the workbench's export plugins while a busy dialog is
 * shown. exportTabular picks the plugin with findExportPlugin, then passes the tabular, target
 * file and plugin to an ExportRunnable that BusyDialog runs. The runnable writes the file, copying
 * the tabular into a GeneralClcTabular when it is not one already. It reports failures through
 * onError, either as a popup or by storing a TabularExportException that exportTabular reads back
 * and rethrows once showBusyMessage returns. getExportTabularFileFilters lists the formats that
 * can be offered, leaving out the zip exporter.
 */
package com.zalvevio.tabular.export;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ExportPluginManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.tabular.export.TabularExportException;
import com.zalvevio.api.clc.util.tabular.export.TabularExportFacade;
import com.zalvevio.api.clc.util.tabular.export.TabularExportSettings;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.exportplugins.ZipExportPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class TabularExportFacadeImpl implements TabularExportFacade {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TabularExportFacadeImpl.class);

    @Override
    public void exportTabular(Tabular tabular, File targetFile, TabularExportSettings settings, WorkbenchManager manager, Activity activity) throws TabularExportException {
        // The plugin is looked up before the runnable exists, so a missing exporter throws here
        // and the target file is never opened or truncated.
        ExportPlugin exportPlugin = findExportPlugin(targetFile, settings, manager);

        ExportRunnable runnable = new ExportRunnable(tabular, settings, targetFile, manager, activity, exportPlugin);
        String message = "Exporting with " + exportPlugin.getName();
        final JFrame owner = manager.getCurrentMainFrame();
        BusyDialog.showBusyMessage(message, owner, true, runnable, true);
        // The exception is only set when the settings ask for THROW_EXCEPTION. In SHOW_POPUP mode
        // the error is shown to the user and this method returns normally, as it also does after
        // an interrupted export.
        TabularExportException exception = runnable.getException();
        if(exception != null) {
            throw exception;
        }
    }

    /**
     * Resolves the exporter in two steps. An explicitly chosen file filter wins, and only when
     * none was chosen is the target file matched against each Tabular-capable plugin's export
     * format.
     */
    private ExportPlugin findExportPlugin(File targetFile, TabularExportSettings settings, WorkbenchManager manager) throws TabularExportException {
        ExportPluginManager exportPluginManager = manager.getExportPluginManager();
        ClcFileFilter chosenFileFilter = settings.getChosenFileFilter();
        if(chosenFileFilter != null) {
            ExportPlugin plugin = exportPluginManager.getPluginFromFilter(chosenFileFilter);
            // A chosen filter with no plugin is an error; the code does not fall back to matching
            // the file.
            if(plugin == null) {
                throw new TabularExportException("No exporter for file filter "+chosenFileFilter);
            }
           
            return plugin;
        }

        // The first plugin whose format accepts the file wins, in the order getSuitablePlugins
        // returns them. This list is not passed through getExportPlugins, so the zip exporter is
        // not excluded here.
        Collection<ExportPlugin> exportPlugins = manager.getExportPluginManager().getSuitablePlugins(new Class[] { Tabular.class });
        for(ExportPlugin exportPlugin : exportPlugins) {
            ClcFileFilter fileFilter = exportPlugin.getExportFormat();
            if(fileFilter.accept(targetFile)) {
                return exportPlugin;
            }
        }

        throw new TabularExportException("No exporter for file "+targetFile);
    }



    /**
     * Returns one file filter per exporter from getExportPlugins, in the same order, so the zip
     * format is never among them.
     */
    @Override
    public Collection<ClcFileFilter> getExportTabularFileFilters(WorkbenchManager manager) {
        Collection<ExportPlugin> exportPlugins = getExportPlugins(manager);
        Collection<ClcFileFilter> result = new ArrayList<>(exportPlugins.size());

        for(ExportPlugin exportPlugin : exportPlugins) {
            result.add(exportPlugin.getExportFormat());
        }

        return result;
    }

    private Collection<ExportPlugin> getExportPlugins(WorkbenchManager manager) {
        Collection<ExportPlugin> exportPlugins = manager.getExportPluginManager().getSuitablePlugins(new Class[] { Tabular.class });
        // The capacity is sized for one dropped plugin. Math.max keeps it at 0 for an empty
        // collection, where size() - 1 = -1 would make the ArrayList constructor throw
        // IllegalArgumentException.
        Collection<ExportPlugin> result = new ArrayList<>(Math.max(0, exportPlugins.size() - 1));
        for(ExportPlugin exportPlugin : exportPlugins) {
            // No support for exporting as a zipped tabular object
            if(exportPlugin instanceof ZipExportPlugin) {
                continue;
            }

            result.add(exportPlugin);
        }

        return result;
    }

    /**
     * Does the actual write for exportTabular. Because run() cannot throw a checked exception, it
     * carries any error back through the exception field.
     */
    private static class ExportRunnable implements Runnable {
        private final Tabular tabular;
        private final TabularExportSettings settings;
        private final File targetFile;
        private final WorkbenchManager manager;
        private final Activity activity;
        private final ExportPlugin exportPlugin;
        /**
         * Written only by onError in THROW_EXCEPTION mode and read through getException; a later
         * error overwrites an earlier one.
         */
        private TabularExportException exception;

        public ExportRunnable(Tabular tabular, TabularExportSettings settings, File targetFile, WorkbenchManager manager, Activity activity, ExportPlugin exportPlugin) {
            this.tabular = tabular;
            this.settings = settings;
            this.targetFile = targetFile;
            this.manager = manager;
            this.activity = activity;
            this.exportPlugin = exportPlugin;
        }

        @Override
        public void run() {
            // Tracks the temporary copy made for inputs that are not a GeneralClcTabular.
            // disposeAll in finally releases it on every path, including failures that skip the
            // explicit dispose below.
            TemporaryObjectManager tom = new TemporaryObjectManager();
            // Opening the FileOutputStream creates or truncates the target before any conversion.
            // Both streams are closed when the block ends, and closing the buffered stream flushes
            // it.
            try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile); BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                final GeneralClcTabular tabularObject;
                // A GeneralClcTabular is exported as it is and left to its owner; any other
                // Tabular is copied, and the copy is registered for disposal.
                if (tabular instanceof GeneralClcTabular) {
                    tabularObject = (GeneralClcTabular) tabular;
                } else {
                    tabularObject = createTabularObject();
                    tom.registerClcObject(tabularObject);
                }
                final ClcObject[] objects = new ClcObject[] { tabularObject };

                AlgoParameters parameters = new AlgoParameters();
                // The plugin's parameters are reset to defaults; nothing from the settings is
                // applied to them.
                ExportAlgoParameters params = exportPlugin.getParameters(parameters);
                params.setToDefault();

                // An InterruptedException is swallowed without calling onError, so nothing is
                // logged or reported and exportTabular returns normally.
                try {
                    exportPlugin.doExport(objects, bufferedOutputStream, activity);
                } catch (InterruptedException e) {
                    // Ignore
                } catch (IOException | PersistenceException | ExportException e) {
                    // Failures raised by the plugin itself include the exception's message, and
                    // the streams are still closed afterwards.
                    String msg = "There was an error exporting to " + targetFile + ": " + e.getMessage();
                    onError(msg, e);
                }

                // Only the temporary copy is disposed, never the caller's tabular.
                if (!(tabular instanceof GeneralClcTabular)) {
                    tom.disposeClcObject(tabularObject);
                }
            } catch (IOException e) {
                // Reached by an IOException from opening the file, and also from flushing and
                // closing the streams as the try-with-resources block ends.
                onError("Failed opening " + targetFile + " for writing", e);
            } catch (Exception e) {
                // Any other exception, such as a runtime failure while copying rows, is reported
                // the same way instead of escaping run().
                onError("Unexpected exception exporting to " + targetFile, e);
            } finally {
                tom.disposeAll();
            }
        }

        /**
         * Logs every error at info level, then reports it according to the settings' error mode. A
         * mode other than the two handled cases is only logged.
         */
        private void onError(String msg, Exception e) {
            LOGGER.info(msg, e);
            TabularExportSettings.ErrorMode errorMode = settings.getErrorMode();
            switch (errorMode) {
                case SHOW_POPUP:
                    // invokeLater queues the popup on the Swing event thread whichever thread
                    // run() is on, and the main frame is fetched when the popup is actually shown.
                    SwingUtilities.invokeLater(() -> {
                        final JFrame frame = manager.getCurrentMainFrame();
                        ClcMessages.showEndUserError(frame, "Error exporting", msg, e, null);
                    });
                    break;
                case THROW_EXCEPTION:
                    exception = new TabularExportException(msg, e);
                    break;
            }
           }

        /**
         * Copies the table model row by row into a new GeneralClcTabular that uses the model's
         * column names. A null cell stays null and a Serializable value is kept as the same
         * object; anything else becomes its toString(), so a non-Serializable value printing as
         * "x" is stored as the string "x".
         */
        private GeneralClcTabular createTabularObject() {
            ClcTableModel tm = tabular.getTableModel();
            final List<String> columnNames = tm.getColumnNames();
            final String[] columnNamesArray = columnNames.toArray(new String[columnNames.size()]);
            GeneralClcTabular.Builder builder = GeneralClcTabular.createBuilder("Tmp export tabular", "", columnNamesArray);

            // Each row array is sized by getColumnCount, not by the length of the column-name
            // list.
            int columnCount = tm.getColumnCount();
            for(int rowIndex = 0; rowIndex < tm.getRowCount(); rowIndex++) {
                Serializable[] cells = new Serializable[columnCount];
                for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    Object value = tm.getValueAt(rowIndex, columnIndex);
                    Serializable cell = value == null ? null : value instanceof Serializable ? (Serializable) value : value.toString();
                    cells[columnIndex] = cell;
                }

                builder.addRow(cells);
            }

            GeneralClcTabular result = builder.finish();
            return result;
        }

        /**
         * Null unless an error was recorded in THROW_EXCEPTION mode.
         */
        public TabularExportException getException() {
            return exception;
        }
    }
}
