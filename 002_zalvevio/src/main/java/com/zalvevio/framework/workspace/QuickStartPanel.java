/*
 * Builds a quick-start page: a fixed 982x551 layered area whose bottom layer is a read-only HTML
 * editor pane and whose top layer holds three toggle buttons in one ButtonGroup. Each button is
 * bound to an HTML page that buildHtml reads from the classpath and fills with size and image
 * values; clicking the button swaps that page into the editor through QuickStartButtonListener.
 * Links in the page either open an external help reference in a browser or open a help topic,
 * found from the selected button's action command joined to the link text. The constructor ends by
 * clicking the Exome button so a page shows from the start.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.framework.HiDPIScalingUtil;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;

class QuickStartPanel extends JPanel {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, QuickStartPanel.class);
    private static final long serialVersionUID = -2781185164270258530L;

    /**
     * Package-visible so QuickStartButtonListener can replace its text when a button is clicked.
     */
    JEditorPane editorPane;
    JScrollPane scrollPane;
    private HelpBroker helpBroker;
    private JLayeredPane layeredPane;

    private ButtonGroup buttonGroup;
    /**
     * Image URLs resolved through the context class loader; buildHtml substitutes each into its
     * matching page.
     */
    private URL wgsUrl, wesUrl, tasUrl;
    /**
     * Full page text for each button, built once in the constructor and captured by the button
     * listeners.
     */
    private String wgsHtml, wesHtml, tasHtml;

    QuickStartPanel(final WorkbenchManager manager) {
        setLayout(new BorderLayout());
        // Help broker that the hyperlink listener uses to show help topics for in-page links.
        this.helpBroker = HelpFetcher.fetchHelpBrooker("ZalveVioApplicationHelp");
        JPanel panel = new JPanel(new BorderLayout());

        final JLabel logoLabel = new JLabel(IconLoader.loadIcon("canvas_icon.png"));
        logoLabel.setBorder(new EmptyBorder(new Insets(0, 0, 16, 0)));
        panel.add(logoLabel, BorderLayout.NORTH);

        layeredPane = new JLayeredPane();
        // The same 982x551 size is used for the editor bounds and for the IMAGE_WIDTH and
        // IMAGE_HEIGHT substitution in buildHtml, so the page image fills the layered pane;
        // setting minimum, preferred and maximum pins the size under the surrounding BoxLayout.
        Dimension dim = new Dimension(982,551);
        layeredPane.setPreferredSize(dim);
        layeredPane.setMinimumSize(dim);
        layeredPane.setMaximumSize(dim);

        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setOpaque(false);
        editorPane.setContentType("text/html");
        editorPane.setBorder(null);

        Window window = javax.swing.SwingUtilities.getWindowAncestor(this);
        // When HiDPIScalingUtil reports scaling for this panel's window ancestor, the hi-res image
        // names are used; the same flag later picks the hi-res button icons.
        boolean use_hi_res = HiDPIScalingUtil.hasScaling(window);
        if(use_hi_res) {
            wgsUrl = Thread.currentThread().getContextClassLoader().getResource("quickstart_wgs_hi_res.png");
            wesUrl = Thread.currentThread().getContextClassLoader().getResource("quickstart_wes_hi_res.png");
            tasUrl = Thread.currentThread().getContextClassLoader().getResource("quickstart_tas_hi_res.png");
            wgsHtml = this.buildHtml("wgs", wgsUrl);
            wesHtml = this.buildHtml("wes", wesUrl);
            tasHtml = this.buildHtml("tas", tasUrl);
        } else {
            wgsUrl = Thread.currentThread().getContextClassLoader().getResource("quickstart_wgs.png");
            wesUrl = Thread.currentThread().getContextClassLoader().getResource("quickstart_wes.png");
            tasUrl = Thread.currentThread().getContextClassLoader().getResource("quickstart_tas.png");
            wgsHtml = this.buildHtml("wgs", wgsUrl);
            wesHtml = this.buildHtml("wes", wesUrl);
            tasHtml = this.buildHtml("tas", tasUrl);
        }

        editorPane.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks (ACTIVATED) are handled; hover ENTERED and EXITED events are
                // ignored.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                    String link = e.getDescription();
                    // Descriptions ending in "_EXT" are help reference keys that are resolved to
                    // an address and opened in the system browser; a launch failure is only
                    // logged.
                    if (link.endsWith("_EXT")) {
                        try {
                            BrowserLauncher.openURL(HelpFetcher.fetchHelpReference(link));
                        } catch (IOException e1) {
                           LOGGER.error("Failed to open URL "+link, e1);
                        }
                    } else {
                        // Other links are scoped by the selected button: with Exome selected, a
                        // link "import" becomes "Exome_import". buttonGroup is read here at click
                        // time, so its assignment later in the constructor is already done.
                        String extendedActionId = buttonGroup.getSelection().getActionCommand() + "_" + link;
                        String helpId = HelpFetcher.fetchHelpReferenceForWorkbenchActions(extendedActionId);

                        // A lookup that returns its own input is treated as no mapping, so the
                        // bare link text is tried next; if that also comes back unchanged, no help
                        // is shown.
                        if (helpId.equals(extendedActionId)) {
                            extendedActionId = link;
                            helpId = HelpFetcher.fetchHelpReferenceForWorkbenchActions(extendedActionId);
                        }

                        if (!helpId.equals(extendedActionId)) {
                            helpBroker.showID(helpId, "javax.help.SecondaryWindow", "main");
                        }
                    }
                }
            }
        });

        // JLayeredPane has no layout manager by default, so both layers need explicit bounds;
        // layer 0 covers the whole pane.
        editorPane.setBounds(0, 0 , 982, 551);
        editorPane.setOpaque(false);
        layeredPane.add(editorPane, new Integer(0));

        JToggleButton wesButton = new JToggleButton();
        JToggleButton wgsButton = new JToggleButton();
        JToggleButton tasButton = new JToggleButton();

        if(use_hi_res) {
	        // Hi-res icons are drawn at half their pixel size, e.g. a 200x52 image becomes 100x26;
	        // the size is read from the white icon and also applied to its click variant.
	        int width = IconLoader.loadIcon("whole-genome_white_hires.png").getIconWidth();
	        int height = IconLoader.loadIcon("whole-genome_white_hires.png").getIconHeight();
	        Image dbnif = IconLoader.loadIcon("whole-genome_white_hires.png").getImage().getScaledInstance(width/2, height/2, Image.SCALE_SMOOTH);
	        Image dbnis = IconLoader.loadIcon("whole-genome_click_hires.png").getImage().getScaledInstance(width/2, height/2, Image.SCALE_SMOOTH);
	
	        width = IconLoader.loadIcon("whole-exome_white_hires.png").getIconWidth();
	        height = IconLoader.loadIcon("whole-exome_white_hires.png").getIconHeight();
	        Image dgeif = IconLoader.loadIcon("whole-exome_white_hires.png").getImage().getScaledInstance(width/2, height/2, Image.SCALE_SMOOTH);
	        Image dgeis = IconLoader.loadIcon("whole-exome_click_hires.png").getImage().getScaledInstance(width/2, height/2, Image.SCALE_SMOOTH);
	
	        width = IconLoader.loadIcon("targeted_white_hires.png").getIconWidth();
	        height = IconLoader.loadIcon("targeted_white_hires.png").getIconHeight();
	        Image mgkv10if = IconLoader.loadIcon("targeted_white_hires.png").getImage().getScaledInstance(width/2, height/2, Image.SCALE_SMOOTH);
	        Image mgkv10is = IconLoader.loadIcon("targeted_click_hires.png").getImage().getScaledInstance(width/2, height/2, Image.SCALE_SMOOTH);
	 
	        configureButton(wesButton, "Exome", wesHtml, new ImageIcon(dgeif), new ImageIcon(dgeis));
	        configureButton(wgsButton, "WG", wgsHtml, new ImageIcon(dbnif), new ImageIcon(dbnis));
	        configureButton(tasButton, "Targeted", tasHtml, new ImageIcon(mgkv10if), new ImageIcon(mgkv10is));
        } else {
            configureButton(wesButton, "Exome", wesHtml, IconLoader.loadIcon("whole-exome_white.png"), IconLoader.loadIcon("whole-exome_click.png"));
            configureButton(wgsButton, "WG", wgsHtml, IconLoader.loadIcon("whole-genome_white.png"), IconLoader.loadIcon("whole-genome_click.png"));
            configureButton(tasButton, "Targeted", tasHtml, IconLoader.loadIcon("targeted_white.png"), IconLoader.loadIcon("targeted_click.png"));
        }

        // The group keeps at most one button selected and supplies the action command that the
        // hyperlink listener prefixes to link text.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(wgsButton);
        buttonGroup.add(wesButton);
        buttonGroup.add(tasButton);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(wgsButton);
        buttonPanel.add(wesButton);
        buttonPanel.add(tasButton);

        // The button strip sits on layer 1 at a fixed spot over the page image, transparent so the
        // image shows around the buttons.
        buttonPanel.setBounds(210, 53, 284, 26);
        buttonPanel.setOpaque(false);
        layeredPane.add(buttonPanel, new Integer(1));
        layeredPane.setAlignmentX(0.5f);

        // Horizontal glue on both sides centres the fixed-size layered pane when the panel is
        // wider than 982 pixels.
        final JPanel horizontalAlignment = new JPanel();
        horizontalAlignment.setLayout(new BoxLayout(horizontalAlignment, BoxLayout.LINE_AXIS));
        horizontalAlignment.add(Box.createHorizontalGlue());
        horizontalAlignment.add(layeredPane);
        horizontalAlignment.add(Box.createHorizontalGlue());

        panel.add(horizontalAlignment, BorderLayout.CENTER);

        // The scroll pane lets the fixed-size content be scrolled when this panel is smaller than
        // it.
        this.scrollPane = new JScrollPane();
        this.scrollPane.setViewportView(panel);
        this.scrollPane.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        add(this.scrollPane, BorderLayout.CENTER);

        // The programmatic click selects Exome in the group and runs its listener, so the Exome
        // page shows and getSelection() is non-null before any link can be activated. It has to
        // come after configureButton attached the listeners and the buttons joined the group.
        wesButton.doClick();
    }

    /**
     * Reports zero so layouts that honour minimum sizes can shrink this panel; the inner scroll
     * pane then gives access to the rest.
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }

    /**
     * Reads classpath resource "quickstart_<type>.html" through the context class loader, e.g.
     * "wes" gives "quickstart_wes.html", joining lines with no separator because readLine drops
     * line terminators. Read errors are logged. Every occurrence of IMAGE_WIDTH, IMAGE_HEIGHT and
     * IMAGE_PLACEHOLDER is then replaced with 982, 551 and the image URL's text.
     */
    public String buildHtml(String dataAnalysisType, URL url) {

        String html = null;
        try {

            StringBuffer sb = new StringBuffer();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            BufferedReader r = new BufferedReader(new InputStreamReader(loader.getResourceAsStream("quickstart_" + dataAnalysisType + ".html")));

            String line = r.readLine();
            while (line != null) {
                sb.append(line);
                line = r.readLine();
            }

            html = sb.toString();

        } catch (Exception e) {
            LOGGER.error("Failed to read HTML from quickstart_"+dataAnalysisType+".html", e);
        }

       // These values match the layered pane and editor bounds set in the constructor.
       Integer imgWidth = 982;
       Integer imgHeight = 551;

       //replace image width value with real value
       html = html.replace("IMAGE_WIDTH", imgWidth.toString());

       //replace image height value with real value
       html = html.replace("IMAGE_HEIGHT", imgHeight.toString());

       // replace the placeholder for the image location with the actual path
       html = html.replace("IMAGE_PLACEHOLDER", url.toString());

       return html;
    }

    /**
     * Turns a button into an image-only toggle by removing fill, border, focus paint and margin so
     * only the icons show. The rollover icon doubles as the selected and rollover-selected icon,
     * so the chosen button keeps its highlighted look, while the pressed state shows the normal
     * icon. Each click loads htmlString into the editor, and the action command becomes the prefix
     * for help links.
     */
    private void configureButton(final AbstractButton button, String actionCommand, final String htmlString, Icon normalIcon, Icon rolloverIcon) {
        button.setRolloverEnabled(true);
        button.setIcon(normalIcon);
        button.setActionCommand(actionCommand);
        button.setRolloverIcon(rolloverIcon);
        button.setRolloverSelectedIcon(rolloverIcon);
        button.setSelectedIcon(rolloverIcon);
        button.setPressedIcon(normalIcon);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setBorder(null);
        button.addActionListener(new QuickStartButtonListener(this, htmlString));
    }

}
