/*
 * Builds the opening page of the license wizard. It offers five mutually exclusive radio options,
 * each with a short description, and getNextStep turns the chosen option's action command into a
 * new follow-up step. The constructor reads three things from the wizard: whether it serves a
 * plugin, any error cause, and whether the license directory is writable. From these it picks the
 * texts, decides which options are shown or disabled, and decides whether a red privileges warning
 * replaces the options entirely. Going forward needs only a writable license directory, going back
 * is never offered, and this step is never the last.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;

class InitialStep extends LicenseWizardStep {

    /*-------------------------------------------------------------------------------
     * Variables
     *-------------------------------------------------------------------------------*/
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "InitialStep");

    private static final long serialVersionUID = -9196549996431840999L;
    /*-------------------------------------------------------------------------------
     * GUI Items
     *-------------------------------------------------------------------------------*/
    private ButtonGroup bg;
    private JRadioButton fileButton;
    private JRadioButton evalButton;
    private JRadioButton downloadButton;
    private JRadioButton serverButton;
    private JRadioButton upgradeButton;
    private JTextArea fileDescr;
    private JTextArea evalDescr;
    private JTextArea downloadDescr;
    private JTextArea serverDescr;
    private JTextArea upgradeDescr;

    /*-------------------------------------------------------------------------------
     * Variables
     *-------------------------------------------------------------------------------*/
    private boolean evaluationAvailable = true;
    
    /*-------------------------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------------------------*/
    public InitialStep(LicenseWizard wizard) {
        super(wizard,"You need a license...");

        // The group lets only one option be selected at a time, and getNextStep reads the chosen
        // option back from it, so every button must be added to it.
        bg = new ButtonGroup();

        fileButton = new JRadioButton("Import a license from a file");
        // These action command strings are what getNextStep compares against, so each must match
        // its literal exactly or the choice falls through to null.
        fileButton.setActionCommand("file");
        fileButton.setFont(boldFont);
        fileButton.setOpaque(false);
        
        downloadButton = new JRadioButton("Download a license");
        downloadButton.setActionCommand("download");
        downloadButton.setFont(boldFont);
        downloadButton.setOpaque(false);
        
        evalButton = new JRadioButton("Request an evaluation license");
        evalButton.setActionCommand("eval");
        // Evaluation is the default choice, which also means the group already has a selection
        // whenever getNextStep asks for one.
        evalButton.setSelected(true);
        evalButton.setFont(boldFont);
        evalButton.setOpaque(false);
        
        serverButton = new JRadioButton("Configure license manager connection");
        serverButton.setActionCommand("server");
        serverButton.setFont(boldFont);
        serverButton.setOpaque(false);
        
        upgradeButton = new JRadioButton("Upgrade from an existing Workbench installation");
        upgradeButton.setActionCommand("upgrade");
        upgradeButton.setFont(boldFont);
        upgradeButton.setOpaque(false);
        
        fileDescr = AbstractTwoToneDialog.createJTextArea();
        fileDescr.setFont(smallfont);
        fileDescr.setText("Import a static license from an existing license file.");

        // For a plugin the text starts generic and is replaced by one naming the day count only
        // when the plugin offers evaluation with a positive number of days; for example, 30 days
        // gives "try out the plugin for 30 days".
        String evalStr = null;
        evalDescr = AbstractTwoToneDialog.createJTextArea();
        evalDescr.setFont(smallfont);
        if(wizard.isPlugin()){
            evalStr = "Choose this option if you would like to try out the plugin for a limited time.\n" +
            "Please note that only a single evaluation license will be allowed for each computer.";
            // Any exception while querying the plugin is logged, the generic text is kept, and
            // evaluationAvailable stays true, so the option remains enabled.
            try {
                LicensablePlugin plugin = wizard.getPlugin();
                if(plugin!=null){
                    LOGGER.info("Plugin is not null");
                    if(plugin.isEvaluationAvailable()){
                        if (plugin.getEvaluationDays()>0){
                            LOGGER.info("Eval days: " + plugin.getEvaluationDays());
                            evalStr = "Choose this option if you would like to try out the plugin for " +
                            plugin.getEvaluationDays()+" days.\n" +
                            "Please note that only a single evaluation license will be allowed for each computer.";
                        }
                    }else {
                        // Recorded for the layout below, which then disables the evaluation option
                        // and moves the default selection to download.
                        evaluationAvailable = false;
                    }
                }
            } catch (Exception exp) {
                LOGGER.error("",exp);
            }
        } else {
            evalStr = "Try out the application for 14 days. A static license will be downloaded to your local machine. Use with remote or virtual machines is not supported.";
        }
        evalDescr.setText(evalStr);
        

        downloadDescr = AbstractTwoToneDialog.createJTextArea();
        downloadDescr.setFont(smallfont);
        downloadDescr.setText("Use a license order ID to download a static license.");


        serverDescr = AbstractTwoToneDialog.createJTextArea();
        serverDescr.setFont(smallfont);
        serverDescr.setText("Configure a connection to a CLC Network License Manager or CLC License Server that hosts network license(s) for this product, or update or disable an existing connection configuration.");

        upgradeDescr = AbstractTwoToneDialog.createJTextArea();
        upgradeDescr.setFont(smallfont);
        upgradeDescr.setText("Upgrade an existing license for an older version of the software. Your license must be covered by Maintenance, Upgrades and Support to use this option.");

        bg.add(fileButton);
        bg.add(downloadButton);
        bg.add(evalButton);
        bg.add(serverButton);
        bg.add(upgradeButton);

        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setOpaque(false);
        
        // Adds 40-pixel margins on the left and right, with none at the top or bottom.
        contentPanel.setBorder(new EmptyBorder(0,40,0,40));            
        
        contentPanel.setLayout(new GridBagLayout());


        // Each radio button sits 14 pixels below the description above it, and each description is
        // indented 24 pixels so it lines up under its button's label.
        Insets buttoninsets = new Insets(14,0,0,0);
        Insets descrinsets = new Insets(0,24,0,0);

        // Each component spans two columns, fills the width and takes no extra height; gridy is
        // incremented before every further add, so each component gets its own row.
        GridBagConstraints c = new GridBagConstraints(0,0,2,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),0,0);
        //check for write access to the license directory
        if(wizard.center.isLicenseDirWritable()){
            // Rows follow this order: evaluation, download, file, upgrade (applications only),
            // then server.
            contentPanel.add(evalButton,c);
            c.gridy++;
            c.insets = descrinsets;
            contentPanel.add(evalDescr,c);
            if(!evaluationAvailable){
               evalButton.setEnabled(false);
               evalDescr.setEnabled(false);
               evalButton.setToolTipText("No evaluation license available");
               evalDescr.setToolTipText("No evaluation license available");
               // Selecting download through the group clears the disabled evaluation button, so
               // the preselected option is one the user can actually use.
               downloadButton.setSelected(true);
            }
            c.gridy++;
            c.insets = buttoninsets;
            contentPanel.add(downloadButton,c);
            c.gridy++;
            c.insets = descrinsets;
            contentPanel.add(downloadDescr,c);
            c.gridy++;
            c.insets = buttoninsets;
            contentPanel.add(fileButton,c);
            c.gridy++;
            c.insets = descrinsets;
            contentPanel.add(fileDescr,c);
            // The upgrade option is laid out only for the application, never for a plugin, even
            // though its button is still in the group.
            if(!wizard.isPlugin()){
                c.gridy++;
                c.insets = buttoninsets;
                contentPanel.add(upgradeButton,c);
                c.gridy++;
                c.insets = descrinsets;
                contentPanel.add(upgradeDescr,c);
            }
            c.gridy++;
            c.insets = buttoninsets;
            contentPanel.add(serverButton,c);
            c.gridy++;
            c.insets = descrinsets;
            contentPanel.add(serverDescr,c);
            c.gridy++;
            // An empty label with weighty 1.0 absorbs all leftover vertical space, which keeps the
            // options packed at the top.
            c.weighty = 1.0;
            contentPanel.add(new JLabel(),c);
        }else {
            //Add error message
            c.anchor = GridBagConstraints.CENTER;
            // In this branch no option is added at all, so the user sees only these red messages,
            // and canGoToNext returns false.
            JLabel permissionsLabel = new JLabel("You do not have sufficient privileges to import a license",JLabel.CENTER);
            permissionsLabel.setFont(boldFont);
            permissionsLabel.setForeground(Color.red);
            contentPanel.add(permissionsLabel,c);
            JLabel permissionsDescrLabel = new JLabel("Please start the Workbench from an administrator account to import your license.",JLabel.CENTER);
            permissionsDescrLabel.setFont(smallfont);
            permissionsDescrLabel.setForeground(Color.red);
            c.gridy++;
            contentPanel.add(permissionsDescrLabel,c);
            // The extra hint about running as administrator is added only on Windows, in the row
            // below the other messages.
            if(Platform.isWindows()){
                JLabel permissionsDescrSupplLabel  = new JLabel("To do this on Windows, " +
                "right-click the program shortcut and " +
                "choose \"Run as Administrator\".",JLabel.CENTER);
                permissionsDescrSupplLabel.setFont(smallfont);
                permissionsDescrSupplLabel.setForeground(Color.red);
                c.gridy++;
                contentPanel.add(permissionsDescrSupplLabel,c);
            }            
        }
        
        JPanel p = getStepPanel();
        p.setLayout(new BorderLayout());
        JTextArea descr = AbstractTwoToneDialog.createJTextArea();
        descr.setBorder(new EmptyBorder(5,0,20,0));
        descr.setFont(baseFont);
        
        boolean plugin = wizard.isPlugin();
        // An error state overrides the plugin or application wording; only INVALID_VERSION gets
        // its own text naming "plugin" or "workbench", and any other cause gets the generic
        // checkout failure text.
        if (wizard.hasError()) {
            String message;
            switch (wizard.getErrorCause()) {
                case INVALID_VERSION:
                    String product = (plugin ? "plugin": "workbench");
                    message = "The version of the installed " + product + " \""  + wizard.getName() + "\" is incompatible with version permitted by the license.\n" +
                          "\n" +
                          "Please choose how you would like to obtain a license for this " + product;
                    break;
                default:
                    message = "A error was encountered and the license for \"" + wizard.getName() + "\" could not be checked out.\n" +
                    "Please choose how you would like to obtain a license for this plugin.";
                    break;
            }
            descr.setText(message);
        } else if (plugin){
            descr.setText("In order to load the plugin \"" + wizard.getName() + "\" you need a valid license.\n" +
            "Please choose how you would like to obtain a license for this plugin.");
        } else {
            descr.setText("In order to use this application you need a valid license.\n" +
            "Please choose how you would like to obtain a license for your workbench. ");
        }

        p.add(descr,BorderLayout.NORTH);

        p.add(contentPanel,BorderLayout.CENTER);

        // Called only after the panel is fully assembled and the initial selection is settled.
        wizard.update();
    }

    @Override
    public boolean canGoToNext() {
        // Write access is queried again on every call rather than cached from the constructor, so
        // a changed directory state takes effect without rebuilding the step.
        return wizard.center.isLicenseDirWritable();
    }

    @Override
    public boolean canGoToPrevious() {
        return false;
    }

    @Override
    public LicenseWizardStep getNextStep() {
        // A new step instance is created on every call, so any state entered in an earlier
        // follow-up step is not reused.
        String sel = bg.getSelection().getActionCommand();

        if(sel.equals("file")){
            return new ImportFileStep(wizard);
        }
        if(sel.equals("download")){
            return new DownloadLicenseStep(wizard);
        }
        if(sel.equals("eval")){
            return new RequestEvaluationLicenseStep(wizard);
        }
        if(sel.equals("server")){
            return new LicenseServerStep(wizard);
        }
        if(sel.equals("upgrade")){
            return new UpgradeLmxFileStep(wizard);
        }
        //should not be necessary:
        return null;
    }

    @Override
    public boolean isLastStep() {
        return false;
    }

    @Override
    public boolean performTaskBeforeNext() {
        // Nothing has to happen before leaving this step; all work is done by the step chosen in
        // getNextStep.
        return true;
    }


}
