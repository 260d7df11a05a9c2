/*
 * Registers the table renderers and an HTML hyperlink handler for the multi-value cell types once
 * per class load. On every call it then sets the shared number format used by double-valued cells.
 * The renderers come from the default Number renderer of a throwaway empty table. The format comes
 * from the tabular floating-point preference when that preference is present, and otherwise from a
 * fixed two-decimal format for the given locale.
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

/**
 * This class initializes the multi value table cells for the CLCWorkbench.
 */
final class MultiValueTableCellWorkbenchInitializer
{
    /**
     * Set after the first registration, so later calls to init only refresh the number format.
     */
    private static boolean registeredClcTableRenderers = false;

    /**
     * Shown by tables for HTML cells; an activated link opens in the system browser, and hover
     * events are ignored.
     */
    private static class MultiValueTableCellHtmlStringsHtmlHandler implements CustomHtmlHandler<MultiValueTableCellHtmlStrings>
    {
        public void hyperlinkUpdate(MultiValueTableCellHtmlStrings clcTableCellObject, HyperlinkEvent e, TableModel cellContentTableModel)
        {
            // This allows to defined hyper linked HTML cells in a table.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                URL url = e.getURL();
                // Swing gives a null URL when the link text cannot be parsed as a URL, so the raw
                // description is shown in the error instead.
                if (url != null)
                    launchBrowser(url.toString());
                else
                    ClcMessages.showError(WorkbenchManager.getSharedInstance().getCurrentMainFrame(), "Error", "Malformed URL: " + e.getDescription());
            }

        }

        public String getHtml(MultiValueTableCellHtmlStrings clcTableCellObject)
        {
            // Returns the cell's own HTML unchanged for display.
            return clcTableCellObject.getHtml();
        }

        protected void launchBrowser(String url)
        {
            try
            {
                BrowserLauncher.openURL(url);
            }
            catch (IOException e)
            {
                // A failure to open the page is reported in an error dialog that carries the
                // exception and a bug submission address.
                ClcMessages.showError(WorkbenchManager.getSharedInstance().getCurrentMainFrame(), "Error", "Unable to open web-page",
                        e, BugSubmission.CLC_URL);
            }
        }


    }

    /**
     * This iniliaze the multi value table cells for the CLCWorkbench.
     *
     */
    static public void init(Locale locale)
    {
        if (!registeredClcTableRenderers)
        {
            // A throwaway table supplies the default number renderer
            ClcTable tmp = new ClcTable(new AbstractTableModel()
            {
                private static final long serialVersionUID = 1L;

                public Object getValueAt(int arg0, int arg1)
                {
                    return null;
                }

                public int getRowCount()
                {
                    return 0;
                }

                public int getColumnCount()
                {
                    return 0;
                }
            });
            // Each renderer is cast to ClcTable.DefaultCLCTableCellRenderer; a table whose Number
            // renderer had another type would throw ClassCastException here.
            ClcTable.registerRenderer(MultiValueTableCellLongs.class, (ClcTable.DefaultCLCTableCellRenderer)tmp.getDefaultRenderer(Number.class));
            ClcTable.registerRenderer(MultiValueTableCellDoubles.class, (ClcTable.DefaultCLCTableCellRenderer)tmp.getDefaultRenderer(Number.class));
            ClcTable.registerRenderer(MultiValueTableCellNumberStrings.class, (ClcTable.DefaultCLCTableCellRenderer)tmp.getDefaultRenderer(Number.class));
            ClcTable.registerCustomHtmlHandler(MultiValueTableCellHtmlStrings.class, new MultiValueTableCellHtmlStringsHtmlHandler());

            registeredClcTableRenderers = true;
        }

        // Looked up by id on every call, so a changed preference takes effect the next time init
        // runs.
        TabularNumberFormatPreference tableFloatingPointPreference = (TabularNumberFormatPreference)WorkbenchManager.getSharedInstance().getPreferenceManager().getPluginById("tabular_floating_point_format");

        NumberFormat staticNumberFormatter = null;

        // Fallback format with exactly two decimals: in an English locale, 2 renders as 2.00 and
        // 1234.567 as 1,234.57.
        if (tableFloatingPointPreference == null)
        {
            staticNumberFormatter = NumberFormat.getInstance(locale);
            staticNumberFormatter.setMinimumFractionDigits(2);
            staticNumberFormatter.setMaximumFractionDigits(2);
        }
        else
        {
            staticNumberFormatter = tableFloatingPointPreference.getNumberFormat(locale);
        }

        // This format is static, so it applies to every double-valued cell, not only those in one
        // table.
        MultiValueTableCellDoubles.setStaticNumberFormatter(staticNumberFormatter);
    }
}
