/*
 * Builds a modal print or export dialog whose contents depend on the bit flags in options: a
 * read-only summary of the current page setup, radio buttons to choose among the given
 * PrintSetting values, and Preview and Page Setup buttons. The dialog registers as an observer of
 * the page setup action, so changes made there come back through update and refresh the summary
 * labels. The chosen setting is pushed into the print action on confirm or preview. The labels and
 * radio selection are re-read from the model and print action whenever the dialog is shown.
 */
package com.zalvevio.api.clc.print;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIconButton;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.misc.ClcObservable;
import com.zalvevio.api.free.misc.ClcObserver;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.util.Enumeration;

import javax.help.HelpBroker;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog shown when printing
 */
public class PrintDialog extends ClcDialog implements ClcObserver
{

    private static final long serialVersionUID = 5013734617273022979L;
    /**
     * These are bit flags combined into options. For example, PRINT_DIALOG | OUTPUT_OPTIONS
     * (0x0005) gives a Preview button off Mac, the radio buttons and the page setup summary,
     * because HIDE_PAGESETUP_INFO is clear.
     */
    public static final int PRINT_DIALOG = 0x0001;
    public static final int EXPORT_DIALOG = 0x0002;
    public static final int OUTPUT_OPTIONS = 0x0004;
    public static final int HIDE_PAGESETUP_INFO = 0x0008;
    /**
     * These are the value labels of the page setup summary, rewritten by updateInfoLabels.
     */
    private JLabel orientationLabel = new JLabel();
    private JLabel paperSizeLabel = new JLabel();
    private JLabel horizontalPageCountLabel = new JLabel();
    private JLabel verticalPageCountLabel = new JLabel();
    private JLabel multiPagePerSheetLabel = new JLabel();
    private JLabel headerTextLabel = new JLabel();
    private JLabel footerTextLabel = new JLabel();
    private JLabel showPageNumberLabel = new JLabel();
    /**
     * Stays null unless OUTPUT_OPTIONS is set.
     */
    private ButtonGroup bGroup;
    private String userString;
    private PrintSetting[] settings;
    private HelpBroker helpBroker;
    private String helpPropertyId;
    private ClcAction pageSetupAction;
    private ClcPrintActionable printAction;
    private int options;
    private StandardLayout pageSetupPanel;
    private ClcIconButton pageSetupButton;

    public PrintDialog(Frame owner, PrintSetting[] settings, WorkbenchManager manager, String userString, String helpPropertyKey, int options)
    {
        super(owner, userString, "Cancel", "Help");
        this.settings = settings;
        this.userString = userString;

        // The action must implement PageSetupable. Registering this dialog as its observer makes
        // page setup changes reach update.
        pageSetupAction = manager.getActionManager().getAction("page_setup_action");
        ((PageSetupable) pageSetupAction).addObserver(this);
        printAction = (ClcPrintActionable) manager.getActionManager().getAction("print_action");
        this.options = options;
        helpBroker = manager.getHelpBroker();
        helpPropertyId = helpPropertyKey;

        // init reads options, helpBroker and both actions, so it must run after they are assigned.
        init();
        // Preview appears only for print dialogs and never on Mac. It stores the selected output
        // setting in the print action before previewPressed runs.
        if (Platform.getCurrentPlatform() != Platform.MAC && (options & PRINT_DIALOG) != 0)
        {
            ClcIconButton previewButton = new ClcIconButton("Preview", new DefaultClcIcon("actions/print_preview"));
            previewButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    if (bGroup != null)
                    {
                        printAction.setPrintSetting(getSelectedSetting());
                    }
                    previewPressed();
                }
            });
            addButton(previewButton);
        }
        // The button exists only when the summary is shown, so getPageSetupButton returns null
        // when HIDE_PAGESETUP_INFO is set.
        if ((options & HIDE_PAGESETUP_INFO) == 0)
        {
            pageSetupButton = new ClcIconButton("Page Setup", new DefaultClcIcon("actions/printer_setup"));
            pageSetupButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    pageSetupPressed();
                }
            });
            addButton(pageSetupButton);
        }
        // pack sizes the dialog to its contents after the buttons are added, replacing the 300 x
        // 200 set in init.
        pack();
    }

    public JButton getPageSetupButton()
    {
        return pageSetupButton;
    }

    /**
     * Returns null when HIDE_PAGESETUP_INFO is set.
     */
    public JPanel getPageSetupPanel()
    {
        return pageSetupPanel;
    }

    private void init()
    {
        ClcWizardStepLayout cws = new ClcWizardStepLayout();
        // The summary is filled before the output group exists. updateInfoLabels therefore skips
        // radio selection here, and the selection is made later when setVisible calls it.
        if ((options & HIDE_PAGESETUP_INFO) == 0)
        {
            pageSetupPanel = new StandardLayout();
            pageSetupPanel.addComps(new JLabel("Orientation: "), orientationLabel, StandardLayout.FILL_ACROSS);
            pageSetupPanel.addComps(new JLabel("Paper size: "), paperSizeLabel);
            pageSetupPanel.addComps(new JLabel("Preferred max horizontal page count: "), horizontalPageCountLabel);
            pageSetupPanel.addComps(new JLabel("Preferred max vertical page count: "), verticalPageCountLabel);
            pageSetupPanel.addComps(new JLabel("Allow multiple pages per sheet: "), multiPagePerSheetLabel);
            pageSetupPanel.addComps(new JLabel("Header text: "), headerTextLabel);
            pageSetupPanel.addComps(new JLabel("Footer text: "), footerTextLabel);
            pageSetupPanel.addComps(new JLabel("Show page numbers: "), showPageNumberLabel);
            updateInfoLabels();
            cws.addComponentGroup("Page setup parameters", pageSetupPanel);
        }
        if ((options & OUTPUT_OPTIONS) != 0)
        {
            StandardLayout outputOptionsPanel = new StandardLayout();
            bGroup = new ButtonGroup();
            // One radio button is added per setting, in array order, with none selected yet.
            for (int i = 0; i < settings.length; i++)
            {
                PrintSetting setting = settings[i];
                PrintRadioButton button = new PrintRadioButton(userString, setting);
                bGroup.add(button);
                outputOptionsPanel.addComp(button);
            }
            cws.addComponentGroup("Output options", outputOptionsPanel);
        }

        // Binds the Help button to the help entry looked up from the given property key.
        helpBroker.enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference(helpPropertyId), helpBroker.getHelpSet());

        setTitle(userString + " Graphics");
        setSize(300, 200);
        setLocationRelativeTo(getOwner());
        setComponent(cws);
        // Because the dialog is modal, setVisible(true) blocks the caller until the dialog closes.
        setModal(true);
    }

    /**
     * Returns the setting of the selected radio button, or null when none is selected. It requires
     * OUTPUT_OPTIONS, since bGroup is built only then.
     */
    public PrintSetting getSelectedSetting()
    {
        Enumeration<AbstractButton> bEnum = bGroup.getElements();
        while (bEnum.hasMoreElements())
        {
            PrintRadioButton printRadioButton = (PrintRadioButton) bEnum.nextElement();
            if (printRadioButton.isSelected())
            {
                return printRadioButton.getSetting();
            }
        }
        return null;
    }

    /**
     * Buttons are matched by identity, not equals, so only the same PrintSetting instance passed
     * to the constructor selects a button. A setting that matches nothing leaves the selection
     * unchanged.
     */
    public void setSelectedSetting(PrintSetting setting)
    {
        Enumeration<AbstractButton> bEnum = bGroup.getElements();
        while (bEnum.hasMoreElements())
        {
            PrintRadioButton printRadioButton = (PrintRadioButton) bEnum.nextElement();
            if (printRadioButton.getSetting() == setting)
            {
                printRadioButton.setSelected(true);
            }
        }
    }

    /**
     * Only closes the dialog; the Preview listener has already stored the selected setting before
     * calling this.
     */
    protected void previewPressed()
    {
        dispose();
    }

    /**
     * Gives the page setup action this dialog as its owner, then triggers it with a synthetic
     * event. Any model changes notified from there come back through update.
     */
    protected void pageSetupPressed()
    {
        ((PageSetupable) pageSetupAction).setOwner(this);
        pageSetupAction.actionPerformed(new ActionEvent(this, 0, ""));
    }

    private static class PrintRadioButton extends JRadioButton
    {

        private static final long serialVersionUID = 3980618993679194843L;
        private PrintSetting setting;

        public PrintRadioButton(String sub, PrintSetting setting)
        {
            super(sub + " " + setting.toString());
            this.setting = setting;
        }

        public PrintSetting getSetting()
        {
            return setting;
        }
    }

    /**
     * The model is fetched from the action on every call, so the labels show its current state.
     */
    private void updateInfoLabels()
    {
        PageSetupModel model = ((PageSetupable) pageSetupAction).getPageSetupModel();
        orientationLabel.setText(model.getOrientation() == PageFormat.LANDSCAPE ? "Landscape" : "Portrait");
        paperSizeLabel.setText(PageSetupDialog.getPaperFormatName(model.getPaperSize()));
        // A page count is shown only when fitting is on for that axis; otherwise the label reads
        // "Not applicable".
        if (model.isFitToPagesX())
        {
            horizontalPageCountLabel.setText("" + model.getHorizontalPages());
        }
        else
        {
            horizontalPageCountLabel.setText("Not applicable");
        }

        if (model.isFitToPagesY())
        {
            verticalPageCountLabel.setText("" + model.getVerticalPages());
        }
        else
        {
            verticalPageCountLabel.setText("Not applicable");
        }
        multiPagePerSheetLabel.setText(model.isAllowMultiplePagesPerSheet() ? "Yes" : "No");
        // Header and footer text are cut to a width of 50 before display.
        headerTextLabel.setText(StringTools.formatToWidthTruncated(model.getHeaderText(), 50));
        footerTextLabel.setText(StringTools.formatToWidthTruncated(model.getFooterText(), 50));
        showPageNumberLabel.setText(model.isShowPageNumber() ? "Yes" : "No");

        // Selects and focuses the first button whose setting equals the print action's current
        // one. If none matches, the existing selection stays.
        if (bGroup != null)
        {
            Enumeration<AbstractButton> enumeration = bGroup.getElements();
            PrintRadioButton b;
            while (enumeration.hasMoreElements())
            {
                b = (PrintRadioButton) enumeration.nextElement();
                if (b.getSetting().equals(printAction.getPrintSetting()))
                {
                    b.setSelected(true);
                    b.requestFocus();
                    break;
                }
            }
        }
    }

    @Override
    public void update(ClcObservable observable)
    {
        // Runs when the observed page setup action notifies its observers.
        updateInfoLabels();
    }

    @Override
    protected void confirmPressed()
    {
        // Stores the chosen setting in the print action before the base class handles confirm.
        // Without OUTPUT_OPTIONS, the print action keeps its current setting.
        if (bGroup != null)
        {
            printAction.setPrintSetting(getSelectedSetting());
        }
        super.confirmPressed();
    }

    @Override
    public void setVisible(boolean b)
    {
        // Refreshing before showing picks up page setup and print setting changes made while the
        // dialog was hidden. It also makes the first radio selection, which init could not.
        updateInfoLabels();
        super.setVisible(b);
    }
}
