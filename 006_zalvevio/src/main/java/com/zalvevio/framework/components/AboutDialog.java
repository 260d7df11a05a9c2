/*
 * Builds an about window for the workbench: a header with icon, product name, version, optional
 * beta expiry and company, above three tabs for general platform details, memory figures and file
 * locations. All content is HTML shown in read-only JEditorPanes made by generateHtmlPane, whose
 * listener opens activated links in a browser and changes the cursor over links. Buttons and the
 * Escape key all reach actionPerformed by command string: ok and close dispose the window, legal
 * opens a LegalDialog. showDialog constructs the dialog and shows it later on the Swing event
 * thread.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URL;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Dialog showing information about the application.
 */
public class AboutDialog extends AbstractTwoToneDialog {
    private static final long serialVersionUID = 7942118113217211912L;
    /**
     * Prefixed to every text cell so all HTML fragments share one face and size; each use is
     * closed by a matching closing font tag.
     */
    private static final String FONT_TAG = "<font face='arial, sans-serif' size='3'>";

    /**
     * Constructor. Use {@link #showDialog(WorkbenchManager)} instead.
     * 
     * @param manager
     *            The WorkbenchManager of this application.
     */
    private AboutDialog(final WorkbenchManager manager) {
        // The dialog is owned by the current main frame; init runs only after the superclass
        // constructor has set that owner.
        super(manager.getCurrentMainFrame());
        init();
    }

    @Override
    protected JRootPane createRootPane() {
        // Escape is bound while the window has focus and is dispatched to this dialog's
        // actionPerformed with the command close, which disposes it just like the OK button.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        final JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(this, "close", stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    /** {@inheritDoc} */
    public void localInit() {
        this.setResizable(true);

        setTopPanelEnabled(true);
        setTopPanelBorder(new EmptyBorder(0, 0, 0, 0));
        setBottomPanelEnabled(true);
        // Starting size is 425 by 525 pixels; setResizable(true) above still lets the user change
        // it.
        this.setSize(425, 525);

        // The second argument of each button is the action command that actionPerformed matches
        // on, so renaming one means changing both places.
        addRightButton("OK", "ok");
        addLeftButton("Legal", "legal");

        final JPanel mainPanel = getMainPanel();
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        mainPanel.setBackground(Color.WHITE);
        mainPanel.setLayout(new GridBagLayout());

        // App header
        URL imageUrl = Thread.currentThread().getContextClassLoader().getResource("program_icon_128.png");
        StringBuffer appHeaderHtml = new StringBuffer();
        // The icon is found through the context class loader and its URL is embedded as an img
        // source, so the HTML renderer loads the image itself.
        appHeaderHtml.append("<html><table cellspacing=10><tr><td valign=top><img src=\"" + imageUrl.toString()
                + "\"></td>");
        appHeaderHtml.append("<td valign=middle>");
        appHeaderHtml.append("<b>" + FONT_TAG + ProgramInfo.getProductName() + "</font></b><br>");
        appHeaderHtml.append(FONT_TAG + "Version " + ProgramInfo.getShortVersionString() + "</font><br>");
        
        // The expiry line appears only for beta builds that carry an expiry date; the date uses
        // the default locale's medium format.
        if (ProgramInfo.isBeta() && ProgramInfo.getBetaExpireDate() != null) {
          DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
          appHeaderHtml.append(FONT_TAG + "Beta expires " + df.format(ProgramInfo.getBetaExpireDate()) + "</font><br>");
        }
        
        appHeaderHtml.append("<br>");
        appHeaderHtml.append(FONT_TAG + ProgramInfo.getCompanyName() + "</font><br>");
        // Clicks on this link are handled by the hyperlink listener that generateHtmlPane installs
        // on every pane.
        appHeaderHtml.append(FONT_TAG + "<a href='https://vendor-site.example/'>vendor-site.example/</a></font>");
        appHeaderHtml.append("</td></tr></table>");
        appHeaderHtml.append("</html>");

        // Path info
        StringBuffer pathInfoHTML = new StringBuffer();
        pathInfoHTML.append("<html>");
        pathInfoHTML.append("<p>" + FONT_TAG);
        pathInfoHTML.append("<b>Application directory:</b><br>");
        pathInfoHTML.append(ProgramInfo.getProductHomeDir());
        pathInfoHTML.append("</font></p>");

        pathInfoHTML.append("<p>" + FONT_TAG);
        pathInfoHTML.append("<b>Temporary files directory:</b><br>");
        // java.io.tmpdir and java.home are standard JVM properties, so these rows show the running
        // JVM's own temporary and runtime directories.
        pathInfoHTML.append(System.getProperty("java.io.tmpdir"));
        pathInfoHTML.append("</font></p>");

        pathInfoHTML.append("<p>" + FONT_TAG);
        pathInfoHTML.append("<b>Log files directory:</b><br>");
        pathInfoHTML.append(LocationManagerFactory.getInstance().getLogLocation());
        pathInfoHTML.append("</font></p>");

        pathInfoHTML.append("<p>" + FONT_TAG);
        pathInfoHTML.append("<b>Java runtime directory:</b><br>");
        pathInfoHTML.append(System.getProperty("java.home"));
        pathInfoHTML.append("</font></p>");

        pathInfoHTML.append("</html>");

        // Html panes
        JEditorPane appHeaderPane = generateHtmlPane(appHeaderHtml.toString());
        
        // The general and path panes sit in scroll panes with transparent viewports and no borders
        // so the white main panel shows through; the memory pane is added to its tab without a
        // scroll pane.
        JEditorPane appInfoPane = generateHtmlPane(getApplicationInfoHtml());

        JScrollPane appInfoScroll = new JScrollPane(appInfoPane);
        appInfoScroll.setOpaque(false);
        appInfoScroll.setBorder(null);
        appInfoScroll.getViewport().setOpaque(false);

        JEditorPane memoryInfoPane = generateHtmlPane(getMemoryHtml());
        // The names on this pane and on the tab pane give both components fixed identifiers for
        // lookup by name.
        memoryInfoPane.setName("about.memorypane");

        JEditorPane pathInfoPane = generateHtmlPane(pathInfoHTML.toString());
        pathInfoPane.setBorder(new EmptyBorder(0, 5, 0, 5));

        JScrollPane pathInfoScroll = new JScrollPane(pathInfoPane);
        pathInfoScroll.setOpaque(false);
        pathInfoScroll.setBorder(null);
        pathInfoScroll.getViewport().setOpaque(false);
        // Only vertical scrolling is offered for the path list.
        pathInfoScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // JTabbedPane
        JTabbedPane tabs = new JTabbedPane();
        tabs.setName("about.tabbedpane");
        tabs.setOpaque(false);
        tabs.add(appInfoScroll, "General");
        tabs.add(memoryInfoPane, "Memory");
        tabs.add(pathInfoScroll, "File locations");

        // The header row has zero weights and keeps its preferred height, while the tabs row has
        // weight 1.0 in both directions and takes all extra space when the dialog is resized.
        mainPanel.add(appHeaderPane, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        mainPanel.add(tabs, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        // Closing through the window frame disposes the dialog, the same result as the ok and
        // close commands.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Builds a two-column table of right-aligned labels and values; each row ends with a row close
     * followed by a row open, so the next append always starts a new row.
     */
    private String getApplicationInfoHtml() {
        StringBuffer htmlBuffer = new StringBuffer();
        htmlBuffer.append("<html>");

        htmlBuffer.append("<br><table cellspacing=0 cellpadding=3><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='200'>" + FONT_TAG + "<b>API version:</b></font></td>");
        htmlBuffer.append("<td width='200'>" + FONT_TAG + ProgramInfo.getApiVersion() + "</font></td>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Build number:</b></font></td>");
        htmlBuffer.append("<td>" + FONT_TAG + ProgramInfo.getBuild() + "</font></td>");
        htmlBuffer.append("</tr><tr>");
        // Build date and revision rows are added only when the value is non-null and non-empty;
        // otherwise the row is left out entirely.
        if (ProgramInfo.getBuildDate() != null && !ProgramInfo.getBuildDate().equals("")) {
            htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Build date:</b></font></td>");
            htmlBuffer.append("<td>" + FONT_TAG + ProgramInfo.getBuildDate() + "</font></td>");
            htmlBuffer.append("</tr><tr>");
        }
        if (ProgramInfo.getBuildRev() != null && !ProgramInfo.getBuildRev().equals("")) {
            htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Build rev:</b></font></td>");
            htmlBuffer.append("<td>" + FONT_TAG + ProgramInfo.getBuildRev() + "</font></td>");
            htmlBuffer.append("</tr><tr>");
        }
        // A row holding one empty cell acts as a visual gap between the build rows and the
        // platform rows.
        htmlBuffer.append("<td></td></tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Platform:</b></font></td>");
        htmlBuffer.append("<td>" + FONT_TAG + Platform.getCurrentOS() + " " + Platform.getCurrentOSVersion()
                + "</font></td>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Architecture:</b></font></td>");
        htmlBuffer.append("<td>" + FONT_TAG + Platform.getCurrentArchName() + "</font></td>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Processor cores:</b></font></td>");
        String restrictString = "";
        // Example: on a machine reporting 8 processors with a restriction to 4, the cell reads 8
        // (usage restricted to 4); without a restriction only the number is shown.
        if (Platform.isMaxProcessorCountRestricted()) {
            restrictString = " (usage restricted to " + Platform.getMaxProcessorCount() + ")";
        }
        htmlBuffer.append("<td>" + FONT_TAG + Runtime.getRuntime().availableProcessors() + restrictString + "</font></td>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Java version:</b></font></td>");
        htmlBuffer.append("<td>" + FONT_TAG + Platform.getCurrentJvmVersion() + " (" + Platform.getCurrentJvmVendor()
                + ")</font></td>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td></td></tr><tr>");
        htmlBuffer.append("</tr></table></font>");

        htmlBuffer.append("</html>");
        return htmlBuffer.toString();
    }

    private String getMemoryHtml() {
        StringBuffer htmlBuffer = new StringBuffer();
        htmlBuffer.append("<html>");

        htmlBuffer.append("<br><table cellspacing=0 cellpadding=3><tr>");

        htmlBuffer.append("<td align='right' valign='top' width='200'>" + FONT_TAG + "<b>System memory:</b></font></td>");
        // Total physical memory is read only through the com.sun.management subtype of the bean;
        // with any other implementation the value stays 0 and is formatted as such.
        OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
        long physicalMemorySize = 0;
        if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
            physicalMemorySize = ((com.sun.management.OperatingSystemMXBean) osBean).getTotalMemorySize();
        }
        htmlBuffer.append("<td  width='200'>" + FONT_TAG + StringTools.humanReadableSizeFromBytes(physicalMemorySize) + "</font></td>");

        htmlBuffer.append("</tr><tr>");

        htmlBuffer.append("<td align='right' valign='top' width='200'>" + FONT_TAG + "<b>Java Xmx setting:</b></font></td>");
        htmlBuffer.append("<td  width='200'>" + FONT_TAG + Platform.getXmxSetting() + "</font></td>");

        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td></td></tr><tr>");

        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Current heap size:</b></font></td>");
        // Every byte count here passes through humanReadableSizeFromBytes, whereas the Xmx row
        // shows the setting exactly as Platform returns it.
        htmlBuffer.append("<td>" + FONT_TAG + StringTools.humanReadableSizeFromBytes(Platform.getHeapMem()) + " </font></td>");

        htmlBuffer.append("</tr><tr>");

        htmlBuffer.append("<td align='right' valign='top' width='200'>" + FONT_TAG + "<b>Max heap size:</b></font></td>");
        htmlBuffer.append("<td  width='200'>" + FONT_TAG + StringTools.humanReadableSizeFromBytes(Platform.getMaxHeapMem())
                + "</font></td>");
        htmlBuffer.append("<td></td></tr><tr>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Committed process memory:</b></font></td>");
        htmlBuffer.append("<td>" + FONT_TAG + StringTools.humanReadableSizeFromBytes(Platform.getCommittedProcessMemory())
                + "</font></td>");
        htmlBuffer.append("</tr><tr>");
        htmlBuffer.append("<td align='right' valign='top' width='140'>" + FONT_TAG + "<b>Max process memory:</b></font></td>");
        htmlBuffer.append("<td>" + FONT_TAG + StringTools.humanReadableSizeFromBytes(Platform.getMaxProcessMemory())
                + "</font></td>");

        htmlBuffer.append("</tr></table></font>");
        htmlBuffer.append("</html>");
        return htmlBuffer.toString();
    }

    /**
     * Every HTML fragment of the dialog goes through here so all panes share the same look and
     * link handling. A JEditorPane fires hyperlink events only while it is not editable, so
     * setEditable(false) is what lets the listener below work. Caret position 0 keeps the view at
     * the top after setText, and turning opacity off lets the panel background show through.
     */
    private JEditorPane generateHtmlPane(String contents) {
        JEditorPane htmlPane = new JEditorPane();
        htmlPane.setContentType("text/html");
        htmlPane.setText(contents);
        htmlPane.setEditable(false);
        htmlPane.setEnabled(true);
        htmlPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        htmlPane.setCaretPosition(0);
        htmlPane.setOpaque(false);
        htmlPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // ACTIVATED opens the link's external form in the system browser; if that throws
                // IOException an error message is shown with this dialog as parent.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    try {
                        BrowserLauncher.openURL(e.getURL().toExternalForm());
                    } catch (IOException e1) {
                        String errorMsg = "Unable to open web-page";
                        ClcMessages.showError(AboutDialog.this, "Error", errorMsg, e1, BugSubmission.CLC_URL);
                    }
                } else if (e.getEventType().equals(HyperlinkEvent.EventType.ENTERED)) {
                    // ENTERED and EXITED switch the cursor of the whole dialog, not only of the
                    // pane, to a hand and back to the default.
                    AboutDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (e.getEventType().equals(HyperlinkEvent.EventType.EXITED)) {
                    AboutDialog.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        });
        return htmlPane;
    }

    /** {@inheritDoc} */
    public void actionPerformed(final ActionEvent e) {
        // ok comes from the OK button and close from the Escape binding; both dispose the dialog,
        // and any other command is ignored.
        if ("ok".equals(e.getActionCommand()) || "close".equals(e.getActionCommand())) {
            this.dispose();
        } else if ("legal".equals(e.getActionCommand())) {
            // The legal dialog is created with this dialog as its owner and shown on top of it.
            final LegalDialog d = new LegalDialog(this);
            d.setVisible(true);
        }
    }

    /**
     * Shows this dialog.
     * 
     * @param manager
     *            The WorkbenchManager of this application.
     */
    public static void showDialog(final WorkbenchManager manager) {
        // Construction, including all content building, happens on the calling thread; only
        // setVisible is deferred to the event dispatch thread through invokeLater.
        final AboutDialog d = new AboutDialog(manager);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                d.setVisible(true);
            }
        });
    }

    /** {@inheritDoc} */
    protected String getTitleString() {
        return "About " + ProgramInfo.getProductName();
    }

    /**
     * Returns a fully built but hidden dialog to callers in this package, which decide when to
     * show it.
     */
    static AboutDialog createDialog(final WorkbenchManager manager) {
        AboutDialog dialog = new AboutDialog(manager);
        return dialog;
    }
}
