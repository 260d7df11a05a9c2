/*
 * Builds the About dialog: a header HTML pane with the program icon, product name, version,
 * optional beta expiry, company name and a vendor link, placed above a tab set named General,
 * Memory and File locations. Each block of content is assembled as an HTML string and rendered by
 * createHtmlPane, which attaches a HyperlinkHandler so that links open in the system browser. The
 * OK button and the Escape key both send close commands to actionPerformed, which disposes the
 * dialog, and the Legal button opens a LegalDialog with this dialog as parent.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.online.OnlineInfo;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.LogDirectory;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends AbstractTwoToneDialog {
    private static final long serialVersionUID = 7942118113217211912L;

    /**
     * The constructor is private, so showAbout is the only way to create the dialog. Its parent is
     * the workbench's current main frame, and init() runs only after the superclass has been
     * built.
     */
    private AboutDialog(WorkbenchManager workbench) {
        super(workbench.getCurrentMainFrame());
        init();
    }

    @Override
    protected JRootPane createRootPane() {
        // Escape is registered with modifier 0, so it fires only when pressed without Shift, Ctrl
        // or Alt.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();

        // The dialog itself is the listener, and "close" is one of the commands that
        // actionPerformed turns into dispose(). WHEN_IN_FOCUSED_WINDOW makes the key work
        // whichever child component has focus.
        rootPane.registerKeyboardAction(this, "close", stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }

    /**
     * Lays out the window at 425 by 525 pixels and adds an OK button on the right with command
     * "ok" and a Legal button on the left with command "legal". It then fills the white main panel
     * with the header pane and the tab set.
     */
    public void localInit() {
        setResizable(true);
        setTopPanelEnabled(true);
        setTopPanelBorder(new EmptyBorder(0, 0, 0, 0));
        setBottomPanelEnabled(true);
        setSize(425, 525);
        addRightButton("OK", "ok");
        addLeftButton("Legal", "legal");

        JPanel mainPanel = getMainPanel();
        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setLayout(new GridBagLayout());

        // The icon must be found through the context class loader. If getResource returns null,
        // the u.toString() call below throws a NullPointerException and the content is never
        // built.
        URL u = Thread.currentThread().getContextClassLoader().getResource("program_icon_128.png");

        StringBuffer appinfo = new StringBuffer();
        // The two-cell table puts the icon at the top of the left cell and centres the text block
        // vertically in the right cell.
        appinfo.append("<html><table cellspacing=10><tr><td valign=top><img src=\""+u.toString()+"\"></td>");
        appinfo.append("<td valign=middle>");
        appinfo.append("<b><font face='arial, sans-serif' size='3'>" + ProgramInfo.getProductName() + "</font></b><br>");
        appinfo.append("<font face='arial, sans-serif' size='3'>Version " + ProgramInfo.getShortVersionString() +
                "</font><br>");
        // The expiry line appears only for beta builds that also have an expiry date. The date
        // uses the MEDIUM style of the default locale.
        if (ProgramInfo.isBeta() && ProgramInfo.getBetaExpireDate() != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            appinfo.append("<font face='arial, sans-serif' size='3'>Beta expires " +
                    dateFormat.format(ProgramInfo.getBetaExpireDate()) + "</font><br>");
        }

        appinfo.append("<br>");

        appinfo.append("<font face='arial, sans-serif' size='3'>" + ProgramInfo.getCompanyName() +
                "</font><br>");
        // Clicks on this link go to the HyperlinkHandler that createHtmlPane attaches, and that
        // handler opens the URL in the browser.
        appinfo.append("<font face='arial, sans-serif' size='3'>" + "<a href='http://www.vendor.example'>" +
                "www.vendor.example" + "</a>" + "</font>");
        appinfo.append("</td></tr></table>");
        appinfo.append("</html>");


        // Builds four paragraphs, each with a bold label, a line break and a directory path. The
        // paths come from the product home directory, the java.io.tmpdir and java.home system
        // properties, and LogDirectory.
        StringBuffer locations = new StringBuffer();
        locations.append("<html>");
        locations.append("<p><font face='arial, sans-serif' size='3'>");
        locations.append("<b>Application directory:</b><br>");
        locations.append(ProgramInfo.getProductHomeDir());
        locations.append("</font></p>");
        locations.append("<p><font face='arial, sans-serif' size='3'>");
        locations.append("<b>Temporary files directory:</b><br>");
        locations.append(System.getProperty("java.io.tmpdir"));
        locations.append("</font></p>");
        locations.append("<p><font face='arial, sans-serif' size='3'>");
        locations.append("<b>Log files directory:</b><br>");
        locations.append(LogDirectory.getPath());
        locations.append("</font></p>");
        locations.append("<p><font face='arial, sans-serif' size='3'>");
        locations.append("<b>Java runtime directory:</b><br>");
        locations.append(System.getProperty("java.home"));
        locations.append("</font></p>");
        locations.append("</html>");


        // The header pane is added directly to the main panel, not wrapped in a scroll pane, so it
        // takes its preferred size.
        JEditorPane appInfoTextArea = createHtmlPane(appinfo.toString());


        JEditorPane systemInfoTextArea = createHtmlPane(buildSystemInfo());

        // The scroll pane and its viewport are made non-opaque so that the white main panel shows
        // through the transparent editor pane. Without this the tab would show the default grey
        // background.
        JScrollPane systemInfoScrollPane = new JScrollPane(systemInfoTextArea);
        systemInfoScrollPane.setOpaque(false);
        systemInfoScrollPane.setBorder(null);
        systemInfoScrollPane.getViewport().setOpaque(false);

        JEditorPane memInfoTextArea = createHtmlPane(buildMemoryInfo());
        memInfoTextArea.setName("about.memorypane");

        JEditorPane locationsInfoTextArea = createHtmlPane(locations.toString());
        locationsInfoTextArea.setBorder(new EmptyBorder(0, 5, 0, 5));
        JScrollPane locationsInfoScrollPane = new JScrollPane(locationsInfoTextArea);
        locationsInfoScrollPane.setOpaque(false);
        locationsInfoScrollPane.setBorder(null);
        locationsInfoScrollPane.getViewport().setOpaque(false);
        // Only vertical scrolling is offered in this tab, because the horizontal scroll bar is
        // never shown.
        locationsInfoScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);


        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setName("about.tabbedpane");
        tabbedPane.setOpaque(false);
        tabbedPane.add(systemInfoScrollPane, "General");
        // Unlike the other two tabs, the Memory pane is added without a scroll pane.
        tabbedPane.add(memInfoTextArea, "Memory");
        tabbedPane.add(locationsInfoScrollPane, "File locations");


        // In GridBag row 0 both weights are 0, so the header keeps its size. In row 1 both weights
        // are 1, so the tab set takes all extra space when the user resizes the window. Both cells
        // fill BOTH with 2-pixel insets.
        mainPanel.add(appInfoTextArea, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        mainPanel.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

        // With DISPOSE_ON_CLOSE, closing the window from its title bar releases it just as the OK
        // button and Escape do.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private String formatCodebaseUrl(OnlineInfo info) {
        URL codebaseUrl = info.getCodebaseUrl();
        String host = codebaseUrl.getHost();
        String path = codebaseUrl.getPath();
        String protocol = codebaseUrl.getProtocol();
        int port = codebaseUrl.getPort();
        return protocol +
                "://" +
                host +
                (port != -1 ? (":" + port) : "") +
                "<br>" +
                path;
    }

    /**
     * Builds a two-column table with bold labels aligned right in the first column and values in
     * the second. Every row ends with "</tr><tr>", which opens the next row. The pattern
     * "<td></td></tr><tr>" inserts an empty spacer row between groups.
     */
    private String buildSystemInfo() {
        StringBuffer b = new StringBuffer();
        b.append("<html>");
        b.append("<br><table cellspacing=0 cellpadding=3><tr>");
        b.append("<td align='right' valign='top' width='200'><font face='arial, sans-serif' size='3'><b>API version:</b></font></td>");
        b.append("<td width='200'><font face='arial, sans-serif' size='3'>" + ProgramInfo.getApiVersion() + "</font></td>");
        b.append("</tr><tr>");
        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Build number:</b></font></td>");
        b.append("<td><font face='arial, sans-serif' size='3'>" + ProgramInfo.getBuild() + "</font></td>");
        b.append("</tr><tr>");
        // The build date row is written only when the date is neither null nor empty. The build
        // revision row below follows the same rule.
        if (ProgramInfo.getBuildDate() != null && !ProgramInfo.getBuildDate().equals("")) {
            b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Build date:</b></font></td>");
            b.append("<td><font face='arial, sans-serif' size='3'>" + ProgramInfo.getBuildDate() + "</font></td>");
            b.append("</tr><tr>");
        }
        if (ProgramInfo.getBuildRev() != null && !ProgramInfo.getBuildRev().equals("")) {
            b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Build rev:</b></font></td>");
            b.append("<td><font face='arial, sans-serif' size='3'>" + ProgramInfo.getBuildRev() + "</font></td>");
            b.append("</tr><tr>");
        }
        // This spacer row separates the build details from the platform details.
        b.append("<td></td></tr><tr>");
        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Platform:</b></font></td>");
        b.append(
                "<td><font face='arial, sans-serif' size='3'>" + Platform.getCurrentOS() + " " + Platform.getCurrentOSVersion() + "</font></td>");
        b.append("</tr><tr>");
        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Architecture:</b></font></td>");
        // The label is "32 bit" unless Platform reports a 64-bit architecture.
        String bits = "32 bit";
        if (Platform.is64BitArch())
            bits = "64 bit";
        b.append("<td><font face='arial, sans-serif' size='3'>" + Platform.getCurrentArchName() + " (" + bits + ")</font></td>");
        b.append("</tr><tr>");

        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Processor cores:</b></font></td>");
       // The suffix is added only when the processor count is restricted. For example, 16 cores
       // restricted to 4 gives "16 (usage restricted to 4)".
       String restriction = "";
        if(Platform.isMaxProcessorCountRestricted()){
            restriction = " (usage restricted to "+Platform.getMaxProcessorCount()+")";
        }
        b.append("<td><font face='arial, sans-serif' size='3'>" + Platform.getProcessorCount()+restriction+ "</font></td>");
        b.append("</tr><tr>");

        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Java version:</b></font></td>");
        b.append(
                "<td><font face='arial, sans-serif' size='3'>" + Platform.getCurrentJvmVersion() + " (" + Platform.getCurrentJvmVendor() + ")</font></td>");
        b.append("</tr><tr>");

        // The Web Start rows appear only when OnlineInfo reports a Web Start launch. Any exception
        // during the lookup, including one from formatCodebaseUrl, is swallowed so that the
        // General tab still renders. In that case, any rows already appended before the exception
        // stay in the buffer.
        try {
            OnlineInfo onlineInfo = OnlineInfo.getInstance();
            if (onlineInfo.isWebstart()) {
                b.append("<td></td></tr><tr>");
                b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'>Web Start URL:</font></td>");
                b.append("<td><font face='arial, sans-serif' size='3'>" + formatCodebaseUrl(onlineInfo) + "</font></td>");
                b.append("</tr><tr>");
                b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'>Web Start state:</font></td>");
                // The state reads Online or Offline according to onlineInfo.isOnline().
                if (onlineInfo.isOnline()) {
                    b.append("<td><font face='arial, sans-serif' size='3'>Online</font></td>");
                } else {
                    b.append("<td><font face='arial, sans-serif' size='3'>Offline</font></td>");
                }
                b.append("</tr><tr>");
            }
        }
        catch (Exception ex) {
            //do nothing
        }

        // This final spacer row comes before the table is closed.
        b.append("<td></td></tr><tr>");

        b.append("</tr></table></font></html>");
        return b.toString();
    }




    /**
     * Builds the Memory tab table of physical memory, the Xmx setting, current and maximum heap,
     * and committed and maximum process memory. All values except Xmx are byte counts formatted by
     * StringTools.humanReadableSizeFromBytes.
     */
    private String buildMemoryInfo() {
        StringBuffer b = new StringBuffer();
        b.append("<html>");
        b.append("<br><table cellspacing=0 cellpadding=3><tr>");

        b.append("<td align='right' valign='top' width='200'><font face='arial, sans-serif' size='3'><b>System memory:</b></font></td>");
        OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
        long totalPhysicalMemorySize = 0;
        // Total physical memory is available only through the com.sun.management extension of the
        // bean. When the JVM's bean is not that type, the value stays 0 and 0 is what gets
        // formatted.
        if(mxBean instanceof com.sun.management.OperatingSystemMXBean){
            com.sun.management.OperatingSystemMXBean osMxBean = (com.sun.management.OperatingSystemMXBean)mxBean;
            totalPhysicalMemorySize = osMxBean.getTotalPhysicalMemorySize();
        }

        b.append("<td  width='200'><font face='arial, sans-serif' size='3'>" + StringTools.humanReadableSizeFromBytes(totalPhysicalMemorySize) + "</font></td>");
                b.append("</tr><tr>");

        b.append("<td align='right' valign='top' width='200'><font face='arial, sans-serif' size='3'><b>Java Xmx setting:</b></font></td>");
        // The Xmx value is shown exactly as Platform returns it, with no byte formatting.
        b.append("<td  width='200'><font face='arial, sans-serif' size='3'>" + Platform.getXmxSetting() + "</font></td>");


        b.append("</tr><tr>");
        b.append("<td></td></tr><tr>");


        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Current heap size:</b></font></td>");
        b.append("<td><font face='arial, sans-serif' size='3'>" + StringTools.humanReadableSizeFromBytes(
                Platform.getHeapMem()) + " </font></td>");

        b.append("</tr><tr>");


        b.append("<td align='right' valign='top' width='200'><font face='arial, sans-serif' size='3'><b>Max heap size:</b></font></td>");
        b.append("<td  width='200'><font face='arial, sans-serif' size='3'>" + StringTools.humanReadableSizeFromBytes(
                Platform.getMaxHeapMem()) + "</font></td>");

        // This adds an empty third cell to the max-heap row and closes that row. The "</tr><tr>"
        // on the next line then leaves an empty row before the process memory rows.
        b.append("<td></td></tr><tr>");

        b.append("</tr><tr>");

        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Committed process memory:</b></font></td>");
        b.append("<td><font face='arial, sans-serif' size='3'>" + StringTools.humanReadableSizeFromBytes(
                Platform.getCommittedProcessMemory()) + "</font></td>");

        b.append("</tr><tr>");

        b.append("<td align='right' valign='top' width='140'><font face='arial, sans-serif' size='3'><b>Max process memory:</b></font></td>");
        b.append("<td><font face='arial, sans-serif' size='3'>" + StringTools.humanReadableSizeFromBytes(
                Platform.getMaxProcessMemory()) + "</font></td>");


        b.append("</tr></table></font>");
        b.append("</html>");

        return b.toString();
    }


    /**
     * Creates a read-only, transparent HTML pane with the caret at 0, so a scrolled pane starts at
     * the top. Swing's HTML kit fires hyperlink activation only on non-editable panes, so
     * setEditable(false) is what lets the links work. Each pane gets its own HyperlinkHandler
     * bound to this dialog, so the hand cursor is applied to the whole dialog.
     */
    private JEditorPane createHtmlPane(String html) {
        JEditorPane pane = new JEditorPane();
        pane.setContentType("text/html");
        pane.setText(html);
        pane.setEditable(false);
        pane.setEnabled(true);
        pane.setBorder(new EmptyBorder(0, 0, 0, 0));
        pane.setCaretPosition(0);
        pane.setOpaque(false);
        pane.addHyperlinkListener(new HyperlinkHandler(this));

        return pane;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The command "ok" comes from the OK button and "close" comes from the Escape binding, and
        // both dispose the dialog. Any other command is ignored.
        if ("ok".equals(e.getActionCommand()) || "close".equals(e.getActionCommand())) {
            dispose();
        } else if ("legal".equals(e.getActionCommand())) {
            // Uses the LegalDialog constructor that takes a Dialog parent, with this dialog as the
            // owner.
            new LegalDialog(this).setVisible(true);
        }
    }

    /**
     * The dialog is built on the calling thread, and only the setVisible call is queued on the
     * event dispatch thread through ShowTask.
     */
    public static void showAbout(WorkbenchManager workbench) {
        final AboutDialog dlg = new AboutDialog(workbench);

        SwingUtilities.invokeLater(new ShowTask(dlg));
    }

    /**
     * The title is built from the product name each time it is requested.
     */
    protected String getTitleString() {
        return "About " + ProgramInfo.getProductName();
    }

}
