/*
 * Exports tables to CSV through BaseCSVWriter, formatting numbers in the locale chosen in the
 * workbench preferences. writeCsv2 also writes a plain numeric series. It resolves the locale,
 * builds locale-aware formatters and a field separator picked from the decimal mark, and hands a
 * CsvWriteTask to a busy dialog with a cancel option. Callers supply the series through the
 * ValueProvider interface, by size and index.
 */
package com.zalvevio;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.clc.exportplugins.BaseCSVWriter;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.LocalePreference;

import java.awt.Frame;
import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public final class SeriesCsvWriter extends BaseCSVWriter {

    public SeriesCsvWriter() {
    }

    public SeriesCsvWriter(ColumnSelectableExportPlugin plugin) {
        super( plugin );
    }

    /**
     * Get the locale - to be used when formatting number for export of text
     * <p/>
     *
     * @return The locale to format as
     */
    @Override
    protected Locale getLocale() {
        return resolveLocale(WorkbenchManager.getSharedInstance());
    }

    /**
     * Get the table model from object.
     *
     * @param object The object to get model from
     * @return The ClcTableModel
     * @throws PersistenceException If the object does not have a table model
     */
    protected ClcTableModel getClcTableModel( ClcObject object ) throws PersistenceException {
        // Throws rather than returning null, so callers get a model or a PersistenceException
        // naming the object.
        ClcTableModel tm;
        tm = TabularTools.getTableModel(object);
        if (tm == null) {
            throw new PersistenceException("Object " + object.getName() + " does not have a tablemodel");
        }
        return tm;
    }

    /**
     * Falls back to the JVM default locale when there is no workbench manager, or when the
     * preference lookup or cast throws any Exception, which is swallowed.
     */
    private static Locale resolveLocale(WorkbenchManager workbenchManager) {
        Locale loc = Locale.getDefault();
        if (workbenchManager != null) {
            try {
                final LocalePreference localePrefSet = (LocalePreference) workbenchManager.getPreferenceManager()
                        .getPreferenceSet(workbenchManager.getPluginManager().getClass("com.zalvevio.plugins.preferences.LocalePreference"));
                loc = localePrefSet.getLocale();
            } catch (Exception ignored) {
            }
        }
        return loc;
    }

    public static void writeCsv2(WorkbenchManager workbenchManager, File file, ValueProvider valueProvider) {
        Locale locale = resolveLocale(workbenchManager);
        showProgressDialog(workbenchManager.getCurrentMainFrame(), locale, valueProvider, file);
    }

    private static void showProgressDialog(Frame owner, Locale locale, final SeriesCsvWriter.ValueProvider valueProvider, final File file) {
        // Integer format for positions and general format for values, both in the resolved locale,
        // so grouping and decimal marks follow the user's setting.
        final NumberFormat indexFormatter = NumberFormat.getIntegerInstance(locale);
        final NumberFormat valueFormatter = NumberFormat.getInstance(locale);
        final char fieldSeparator = fieldSeparatorFor(locale);
        TextObservable textObserver = new TextObservable();
        ProgressMeasurer progressMeasurer = new ProgressMeasurer();
        BusyDialog.showBusyMessageWithLabelAndCancelOption("Writing CSV file", owner, textObserver, progressMeasurer, true,
                new CsvWriteTask(file, fieldSeparator, valueProvider, progressMeasurer, textObserver, indexFormatter, valueFormatter, owner));
    }

    /**
     * Formats 1.2 in the locale and reads its second character as the decimal mark; a comma there
     * gives ';', anything else gives ','. E.g. a German locale formats "1,2" and yields ';'.
     */
    public static char fieldSeparatorFor(Locale locale) {
        String formattedNumber = NumberFormat.getInstance(locale).format(1.2);
        char separatorChar = formattedNumber.charAt(1);
        char fieldSeparator = ',';
        if (separatorChar == ',') {
            fieldSeparator = ';';
        }
        return fieldSeparator;
    }


    /**
     * Source of the series for writeCsv2: size() gives the row count and valueAt(i) the value for
     * zero-based i, written as position i + 1.
     */
    public interface ValueProvider {

        int size();

        double valueAt(int i);
    }
}
