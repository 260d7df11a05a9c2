/*
 * Sets up table display for multi-value cell types. On the first call only, it registers
 * ClcTable's Number renderer for the long, double and number-string cell classes, and an HTML
 * handler for the HTML-string class. On every call it installs the shared number format for double
 * cells, taken from the tabular floating-point preference, or a fixed two-decimal format for the
 * locale when that preference is absent. The HTML handler opens activated links in a browser and
 * reports bad links or launch failures to the user.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.util.table.MultiValueTableCellDoubles;
import com.zalvevio.api.base.util.table.MultiValueTableCellHtmlStrings;
import com.zalvevio.api.base.util.table.MultiValueTableCellLongs;
import com.zalvevio.api.base.util.table.MultiValueTableCellNumberStrings;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.CustomHtmlHandler;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.event.HyperlinkEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

final class MultiValueTableCellWorkbenchInitializer {

    /**
     * Static flag that limits renderer registration to the first init call; the formatter step
     * after it runs on every call.
     */
    private static boolean registeredClcTableRenderers = false;

    // Methods
    /**
     * Registers the multi-value table cell renderers and sets the number format for doubles.
     * @param locale locale used for default number format
     */
    public static void init(Locale locale) {

        // Only registration is guarded; a later call with another locale still replaces the
        // formatter below.
        if (!registeredClcTableRenderers) {

            // register the renderers
            ClcTable clcTable = new ClcTable(new AbstractTableModel() {

                private static final long serialVersionUID = 1L;

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    return null;
                }

                @Override
                public int getRowCount() {
                    return 0;
                }

                @Override
                public int getColumnCount() {
                    return 0;
                }
            });
            // All three numeric-looking cell types share the same Number renderer, cast to
            // ClcTable's own renderer type.
            ClcTable.registerRenderer(MultiValueTableCellLongs.class, (ClcTable.DefaultCLCTableCellRenderer) clcTable.getDefaultRenderer(Number.class));
            ClcTable.registerRenderer(MultiValueTableCellDoubles.class, (ClcTable.DefaultCLCTableCellRenderer) clcTable.getDefaultRenderer(Number.class));
            ClcTable.registerRenderer(MultiValueTableCellNumberStrings.class, (ClcTable.DefaultCLCTableCellRenderer) clcTable.getDefaultRenderer(Number.class));
            ClcTable.registerCustomHtmlHandler(MultiValueTableCellHtmlStrings.class, new MultiValueTableCellHtmlStringsHtmlHandler());

            registeredClcTableRenderers = true;
        }

        // Looked up by id; a null result means the preference is not registered and the fallback
        // below applies.
        TabularNumberFormatPreference preference = (TabularNumberFormatPreference) WorkbenchManager.
                getSharedInstance().getPreferenceManager().
                getPluginById("tabular_floating_point_format");

        NumberFormat formatter;
        // With an English locale, 3.14159 displays as "3.14" and 2 as "2.00"; a German locale
        // gives "3,14".
        if (preference == null) {
            formatter = NumberFormat.getInstance(locale);
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
        } else {
            formatter = preference.getNumberFormat(locale);
        }

        // Static, so every MultiValueTableCellDoubles uses it until the next init call.
        MultiValueTableCellDoubles.setStaticNumberFormatter(formatter);
    }

    // Inner classes
    /**
     * Hyperlink handler for html table cells.
     */
    private static class MultiValueTableCellHtmlStringsHtmlHandler implements
            CustomHtmlHandler<MultiValueTableCellHtmlStrings> {

        /**
         * Process hyperlink for html table cell.
         *
         * @param object HTML table content
         * @param e Hyperlink event
         * @param tableModel Reference to table model.
         */
        @Override
        public void hyperlinkUpdate(MultiValueTableCellHtmlStrings object, HyperlinkEvent e, TableModel tableModel) {

            // Only clicks are handled; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = e.getURL();

                // Swing gives a null URL when the link text cannot form a URL, so the raw
                // description is shown in the error instead.
                if (url != null) {
                    launchBrowser(url.toString());
                } else {
                    ClcMessages.showError(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                            "Error", "Malformed URL: " + e.getDescription());
                }
            }
        }

        /**
         * Get HTML
         *
         * @param object HTML Table cell
         * @return the HTML of the cell
         */
        @Override
        public String getHtml(MultiValueTableCellHtmlStrings object) {
            return object.getHtml();
        }

        /**
         * Launches an external web-browser.
         * @param url to launch
         */
        protected void launchBrowser(String url) {
            try {
                // An IOException from the launch is shown with the exception and the
                // bug-submission link rather than thrown.
                BrowserLauncher.openURL(url);
            } catch (IOException e) {
                String errorMsg = "Unable to open web-page";
                ClcMessages.showError(WorkbenchManager.getSharedInstance().
                        getCurrentMainFrame(), "Error", errorMsg, e, BugSubmission.CLC_URL);
            }
        }


    }
}
