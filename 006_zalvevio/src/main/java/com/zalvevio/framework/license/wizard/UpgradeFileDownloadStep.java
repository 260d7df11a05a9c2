/*
 * Presents a wizard step where the user chooses how an upgraded license is obtained for a known
 * order id: fetched directly, or through a download page opened in the system browser. The
 * constructor puts the two options in one ButtonGroup and selects direct download at the start.
 * When the user moves on, performTaskBeforeNext opens the browser only for the web option.
 * getNextStep then maps the selected button's action command to the following step, and passes the
 * order id on only in the direct case.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLEncoder;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

class UpgradeFileDownloadStep extends LicenseWizardStep implements ActionListener {
    private static final Logger LOGGER = ClcLogger.getLogger(
            ClcLogger.Core, "UpgradeFileDownloadStep");
    private static final long serialVersionUID = 7848491959864736957L;
    /**
     * Keeps one of the two radio buttons selected; getNextStep reads the choice from here through
     * the action commands set in the constructor.
     */
    private ButtonGroup bg = new ButtonGroup();
    private JRadioButton directRadio;
    private JRadioButton webRadio;
    private JTextArea directDescr;
    private JTextArea webDescr;
    /**
     * Order id handed in by the previous step; it becomes the id query parameter of the download
     * page and the input of the direct-download step.
     */
    private String orderId;

    public UpgradeFileDownloadStep(LicenseWizard wizard, String orderId) {
        super(wizard, "Upgrade a License...");
        this.orderId = orderId;
        directRadio = new JRadioButton("Direct Download");
        directRadio.setActionCommand("direct");
        // Preselecting this button gives the group a selection from the start, so getSelection has
        // a button to return even if the user changes nothing.
        directRadio.setSelected(true);
        directRadio.setFont(boldFont);
        directRadio.setOpaque(false);
        directDescr = AbstractTwoToneDialog.createJTextArea();
        directDescr.setFont(smallfont);
        directDescr.setText("The workbench will attempt to contact the CLC Licenses Service, and download the license directly.\n"
                            + "This method requires internet access from the workbench.");
        webRadio = new JRadioButton("Go to License Download web page");
        webRadio.setActionCommand("web");
        webRadio.setFont(boldFont);
        webRadio.setOpaque(false);
        webDescr = AbstractTwoToneDialog.createJTextArea();
        webDescr.setFont(smallfont);
        webDescr.setText("The workbench will open a Web Browser with the License Download web page. "
                         + "From there you will be able to download your license as a file and import in the next step. ");
        bg.add(directRadio);
        bg.add(webRadio);
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);
        contentPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
        contentPanel.setLayout(new GridBagLayout());
        // gridy starts at 0 and is incremented before each add, so the five components land in
        // rows 1 to 5; the insets given here are replaced before the first add.
        GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0.01, 0.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE,
                                                      new Insets(0, 0, 30, 5), 0, 0);
        Insets buttonInsets = new Insets(20, 0, 0, 0);
        // The 24-pixel left inset indents each description under its radio button.
        Insets descrInsets = new Insets(0, 24, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 0, 0);
        c.gridx = 0;
        c.gridwidth = 2;
        c.gridy++;
        contentPanel.add(directRadio, c);
        c.gridy++;
        c.insets = descrInsets;
        contentPanel.add(directDescr, c);
        c.gridy++;
        c.insets = buttonInsets;
        contentPanel.add(webRadio, c);
        c.gridy++;
        c.insets = descrInsets;
        contentPanel.add(webDescr, c);
        c.gridy++;
        // The empty label takes all extra vertical space, which keeps the options packed at the
        // top of the panel.
        c.weighty = 1.0;
        contentPanel.add(new JLabel(), c);
        JPanel mainPanel = getStepPanel();
        mainPanel.setLayout(new BorderLayout());
        JTextArea descr = AbstractTwoToneDialog.createJTextArea();
        descr.setBorder(new EmptyBorder(5, 0, 20, 0));
        descr.setFont(baseFont);
        descr.setText("Please choose how you would like to upgrade your license.");
        mainPanel.add(descr, BorderLayout.NORTH);
        mainPanel.add(contentPanel, BorderLayout.CENTER);
    }

    public boolean canGoToNext() {
        return true;
    }

    public boolean canGoToPrevious() {
        return true;
    }

    public LicenseWizardStep getNextStep() {
        // An action command of "direct" leads to the download status step with the order id; any
        // other command, here only "web", leads to importing the file the user downloaded from the
        // web page.
        String sel = bg.getSelection().getActionCommand();
        if(sel.equals("direct")) {
            return new DownloadStatusStep(wizard, orderId);
        } else
            return new ImportFileStep(wizard);
    }

    public boolean isLastStep() {
        return false;
    }

    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Only the web option does work here. The query carries the order id, host id, feature name,
     * major and minor version, platform and host name; for example, major 8 and minor 1 give
     * "...&major=8&minor=1". An exception while building the URL or opening the browser is logged
     * and returns false; the direct option returns true at once.
     */
    public boolean performTaskBeforeNext() {
        if(webRadio.isSelected()) {
            try {
                String licenseId = orderId;
                String url = LmxCenter.getWebServiceBaseURL() + "/DownloadLicense?id=" + licenseId
                             + "&hostid=" + LmxCenter.getInstance().getHostId()
                             + "&feature=" + wizard.getFeatureName() 
                             + "&major=" + wizard.getMajorVersion() 
                             + "&minor=" + wizard.getMinorVersion()
                             + "&platform=" + URLEncoder.encode(Platform.getCurrentOS())
                             + "&hostname=" + LmxCenter.getInstance().getLocalHostName();
                BrowserLauncher.openURL(url);
            } catch (Exception ex) {
                LOGGER.error("", ex);
                return false;
            }
        }
        return true;
    }

}
