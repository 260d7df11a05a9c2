/*
 * Offers two ways to get an evaluation license and routes the wizard to match. Two radio buttons
 * in one ButtonGroup carry the commands "direct" and "web". Before the wizard leaves this step,
 * the web choice opens a browser on a request URL built from host, feature and version data.
 * getNextStep then picks DownloadStatusStep for direct and ImportFileStep for web.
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

class RequestEvaluationLicenseStep extends LicenseWizardStep implements ActionListener {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RequestEvaluationLicenseStep");
  private static final long serialVersionUID = -6858303703968543649L;
  private ButtonGroup bg = new ButtonGroup();
  private JRadioButton directRadio = new JRadioButton("Direct Download");
  private JRadioButton webRadio;
  private JTextArea directDescr;
  private JTextArea webDescr;

  public RequestEvaluationLicenseStep(LicenseWizard wizard) {
    super(wizard, "Request an evaluation license...");

    // direct download
    this.directRadio.setActionCommand("direct");
    // Selecting direct by default means the group always has a selection, which getNextStep relies
    // on.
    directRadio.setSelected(true);
    directRadio.setFont(this.boldFont);
    directRadio.setOpaque(false);
    this.directDescr = AbstractTwoToneDialog.createJTextArea();
    directDescr.setFont(this.smallfont);
    directDescr.setText(
       "The workbench will attempt to contact the CLC Licenses Service, and download the license directly.\n" +
          "This method requires internet access from the workbench.");

    // request from web page
    this.webRadio = new JRadioButton("Go to License Download web page");
    webRadio.setActionCommand("web");
    webRadio.setFont(this.boldFont);
    webRadio.setOpaque(false);
    this.webDescr = AbstractTwoToneDialog.createJTextArea();
    webDescr.setFont(this.smallfont);
    webDescr.setText(
       "The workbench will open a Web Browser with the License Download web page. From there you will be able to download your license as a file and import in the next step. ");

    // radiobuttons
    bg.add(directRadio);
    bg.add(webRadio);

    // add options panel
    JPanel contentPanel = new JPanel(new GridBagLayout());
    contentPanel.setOpaque(false);
    contentPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
    contentPanel.setLayout(new GridBagLayout());
    // gridy starts at 0 and is incremented before the first add, so the components fill rows 1 to
    // 5 and row 0 stays empty.
    GridBagConstraints c = new GridBagConstraints(
       0, // int gridx,
       0, // int gridy,
       1, // int gridwidth,
       1, // int gridheight,
       0.01, // double weightx,
       0.0, // double weighty,
       GridBagConstraints.WEST, // int anchor,
       GridBagConstraints.NONE, // int fill,
       new Insets(0, 0, 30, 5), // Insets insets,
       0, // int ipadx,
       0 // int ipady
    );
    Insets buttonInsets = new Insets(20, 0, 0, 0);
    Insets descrInsets = new Insets(0, 24, 0, 0);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(0, 0, 0, 0);
    c.gridx = 0;
    // Each row spans two columns and fills horizontally; only the insets change between the radio
    // rows and the indented description rows.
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
    // The trailing empty label takes all extra vertical space, keeping the options pinned to the
    // top.
    c.weighty = 1.0;
    contentPanel.add(new JLabel(), c);

    // main panel
    JPanel mainPanel = getStepPanel();
    mainPanel.setLayout(new BorderLayout());

    JTextArea descr = AbstractTwoToneDialog.createJTextArea();
    descr.setBorder(new EmptyBorder(5, 0, 20, 0));
    descr.setFont(this.baseFont);
    descr.setText("Please choose how you would like to request an evaulation license.");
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
    // Any selection other than "direct" leads to the file import step.
    String sel = bg.getSelection().getActionCommand();
    if (sel.equals("direct")) {
      return new DownloadStatusStep(this.wizard);
    } else {
      return new ImportFileStep(this.wizard);
    }
  }

  public boolean isLastStep() {
    return false;
  }

  public void actionPerformed(ActionEvent e) {
  }

  /**
   * Only the web choice does any work here; if building the URL or opening the browser throws, the
   * error is logged and false keeps the wizard on this step.
   */
  public boolean performTaskBeforeNext() {
    if (webRadio.isSelected()) {
      try {
        // Query parameters are hostid, feature, major, minor, platform and hostname; only the
        // platform value is URL-encoded, e.g. feature "x" with versions 1 and 2 adds
        // "&feature=x&major=1&minor=2".
        String url = LmxCenter.getWebServiceBaseURL() + "/RequestEvaluationLicense?&hostid="
           + LmxCenter.getInstance().getHostId() + "&feature=" + wizard.getFeatureName() + "&major="
           + wizard.getMajorVersion() + "&minor=" + wizard.getMinorVersion() + "&platform="
           + URLEncoder.encode(Platform.getCurrentOS()) + "&hostname="
           + LmxCenter.getInstance().getLocalHostName();
        BrowserLauncher.openURL(url);
      } catch (Exception e) {
        LOGGER.error("", e);
        return false;
      }
    }
    return true;
  }

}
