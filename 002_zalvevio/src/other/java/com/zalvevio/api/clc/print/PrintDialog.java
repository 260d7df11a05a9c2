/*
 * Builds a modal dialog for printing or exporting graphics, whose content is chosen by bit flags
 * in options: a read-only summary of the page setup and a radio group of print settings. The
 * dialog registers as an observer of the page setup action, so update and every setVisible call
 * refresh the summary labels from the PageSetupModel. Each refresh also reselects the radio button
 * that matches the print action's current setting. Confirm and Preview write the selected setting
 * back to the print action when a radio group exists. The Page Setup button makes this dialog the
 * owner of the page setup action and then runs it.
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class represents a print dialog
 */
public class PrintDialog extends ClcDialog implements ClcObserver
{
    private static final long serialVersionUID = 5013734617273022979L;
    /**
     * Option flags are distinct bits so callers combine them with |; for example PRINT_DIALOG |
     * OUTPUT_OPTIONS is 5, and each feature is tested with options & FLAG.
     */
    public static final int PRINT_DIALOG = 1;
    public static final int EXPORT_DIALOG = 1 << 1;
    public static final int OUTPUT_OPTIONS = 1 << 2;
    public static final int HIDE_PAGESETUP_INFO = 1 << 3;

    /**
     * Summary labels for the page setup values; updateInfoLabels fills them, and init places them
     * in the panel only when HIDE_PAGESETUP_INFO is clear.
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
     * Stays null unless OUTPUT_OPTIONS is set; the confirm, preview and refresh paths check it
     * before touching the selection.
     */
    private ButtonGroup bGroup;
    /**
     * The dialog name, reused as the title prefix and as the prefix of each radio button label.
     */
    private String userString;
    /**
     * One radio button is built per element, in array order, when OUTPUT_OPTIONS is set.
     */
    private PrintSetting[] settings;

    private HelpBroker helpBroker;
    private String helpPropertyId;
    private ClcAction pageSetupAction;
    private ClcPrintActionable printAction;

    private int options = 0;
    private StandardLayout pageSetupPanel;
    private ClcIconButton pageSetupButton;

    /**
     * Actions are looked up by id and cast, so page_setup_action must be both a ClcAction and a
     * PageSetupable, and print_action must be a ClcPrintActionable. Every field that init reads,
     * including options and helpBroker, is assigned before it runs.
     */
    public PrintDialog(Frame owner, PrintSetting[] settings, WorkbenchManager wbm, String name, String helpPropertyId, int options)
    {
        super(owner, name, "Cancel", "Help");
        this.settings = settings;
        this.userString = name;
        pageSetupAction = (ClcAction) wbm.getActionManager().getAction("page_setup_action");
        ((PageSetupable) pageSetupAction).addObserver(this);

        printAction = (ClcPrintActionable) wbm.getActionManager().getAction("print_action");
        this.options = options;

        helpBroker = wbm.getHelpBroker();
        this.helpPropertyId = helpPropertyId;
        init();

        // Preview appears only off the Mac platform and when the PRINT_DIALOG bit is set; with
        // options 5 on another platform, 5 & 1 is 1, so it is added.
        if ((Platform.getCurrentPlatform() != Platform.MAC) && ((options & PRINT_DIALOG) != 0))
        {
            ClcIconButton previewButton = new ClcIconButton("Preview", new DefaultClcIcon("actions/print_preview"));
            previewButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The chosen setting is pushed to the print action before previewPressed so
                    // the preview uses it.
                    if (bGroup != null)
                    {
                        printAction.setPrintSetting(getSelectedSetting());
                    }
                    previewPressed();
                }
            });
            addButton(previewButton);
        }

        // The Page Setup button and the summary panel share the HIDE_PAGESETUP_INFO condition, so
        // the button never appears without the summary.
        if ((options & HIDE_PAGESETUP_INFO) == 0)
        {
            pageSetupButton = new ClcIconButton("Page Setup", new DefaultClcIcon("actions/printer_setup"));
            pageSetupButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    pageSetupPressed();
                }
            });
            addButton(pageSetupButton);
        }

        // pack runs after every button is added, so the window takes its preferred size with them,
        // replacing the 300 by 200 size set in init.
        pack();

    }


    /**
     * Returns null when HIDE_PAGESETUP_INFO was set, since the button is then never created; the
     * panel getter below behaves the same way.
     */
    public JButton getPageSetupButton() {
		return pageSetupButton;
	}

	public JPanel getPageSetupPanel() {
		return pageSetupPanel;
	}

	private void init()
    {
        // Optional groups are stacked in this layout; with neither page setup info nor output
        // options it holds no group.
        ClcWizardStepLayout sLayout = new ClcWizardStepLayout();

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
            // Fills the labels before the first display; setVisible refreshes them again.
            updateInfoLabels();
            sLayout.addComponentGroup("Page setup parameters", pageSetupPanel);
        }

        // Each radio button carries its PrintSetting, which is how the selection is read back
        // later.
        if ((options & OUTPUT_OPTIONS) != 0)
        {
            StandardLayout sl2 = new StandardLayout();
            bGroup = new ButtonGroup();
            for (int i = 0; i < settings.length; i++)
            {
                PrintSetting setting = settings[i];
                PrintRadioButton rb = new PrintRadioButton(userString, setting);
                bGroup.add(rb);
                sl2.addComp(rb);
            }
            sLayout.addComponentGroup("Output options", sl2);
        }

        // The help button opens the help entry resolved from helpPropertyId.
        helpBroker.enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference(helpPropertyId), helpBroker.getHelpSet());
        setTitle(userString + " Graphics");
        setSize(300, 200);
        setLocationRelativeTo(getOwner());
        setComponent(sLayout);
        // Being modal, setVisible(true) blocks the caller until the dialog closes.
        setModal(true);
    }

    /**
     * Returns the setting of the first selected button, or null when none is selected; it needs
     * bGroup, so it works only when OUTPUT_OPTIONS was set.
     */
    public PrintSetting getSelectedSetting()
    {
        Enumeration en = bGroup.getElements();

        while (en.hasMoreElements())
        {
            PrintRadioButton prb = (PrintRadioButton) en.nextElement();
            if (prb.isSelected())
            {
                return prb.getSetting();
            }
        }
        return null;
    }

    /**
     * Matches by identity, which is exact for enum constants; a setting with no button leaves the
     * selection unchanged.
     */
    public void setSelectedSetting(PrintSetting setting)
    {
        Enumeration en = bGroup.getElements();

        while (en.hasMoreElements())
        {
            PrintRadioButton prb = (PrintRadioButton) en.nextElement();
            if (prb.getSetting() == setting)
            {
                prb.setSelected(true);
            }
        }
    }

    /**
     * Only closes the dialog; the preview button listener has already passed the selected setting
     * to the print action.
     */
    protected void previewPressed()
    {
        dispose();
    }

    protected void pageSetupPressed()
    {
        ((PageSetupable) pageSetupAction).setOwner(this);
        pageSetupAction.actionPerformed(new ActionEvent(this, 0, ""));
    }

    /**
     * Updates the info labels to reflect changes of the page setup settings
     */
    private void updateInfoLabels()
    {
        PageSetupModel model = ((PageSetupable) pageSetupAction).getPageSetupModel();
        // Any orientation other than landscape is shown as Portrait.
        orientationLabel.setText((model.getOrientation() == PageFormat.LANDSCAPE) ? "Landscape" : "Portrait");
        paperSizeLabel.setText(PageSetupDialog.getPaperFormatName(model.getPaperSize()));

        // A page count is shown only when fit-to-pages is on for that axis; for example, fit X on
        // with 3 pages shows 3, and fit X off shows Not applicable.
        if (model.isFitToPagesX())
        {
            horizontalPageCountLabel.setText(model.getHorizontalPages() + "");
        }
        else
        {
            horizontalPageCountLabel.setText("Not applicable");
        }

        if (model.isFitToPagesY())
        {
            verticalPageCountLabel.setText(model.getVerticalPages() + "");
        }
        else
        {
            verticalPageCountLabel.setText("Not applicable");
        }

        multiPagePerSheetLabel.setText(model.isAllowMultiplePagesPerSheet() ? "Yes" : "No");

        // Header and footer text pass through formatToWidthTruncated with width 50 before display.
        headerTextLabel.setText(StringTools.formatToWidthTruncated(model.getHeaderText(), 50));
        footerTextLabel.setText(StringTools.formatToWidthTruncated(model.getFooterText(), 50));
        showPageNumberLabel.setText(model.isShowPageNumber() ? "Yes" : "No");
        // Reselects the button matching the print action's current setting and stops at the first
        // match; if that setting is null or has no button, the selection stays as it was.
        if (bGroup != null)
        {
            Enumeration en = bGroup.getElements();
            while (en.hasMoreElements())
            {
                PrintRadioButton rb = (PrintRadioButton) en.nextElement();
                if (rb.getSetting().equals(printAction.getPrintSetting()))
                {
                    rb.setSelected(true);
                    rb.requestFocus();
                    break;
                }

            }
        }
    }

    /**
     * Observer callback from the page setup action; it rebuilds the summary from the model.
     */
    public void update(ClcObservable source)
    {
        updateInfoLabels();
    }

    /**
     * The selection is stored on the print action before the base class handles confirmation.
     */
    protected void confirmPressed()
    {
        if (bGroup != null)
        {
            printAction.setPrintSetting(getSelectedSetting());
        }

        super.confirmPressed();
    }

    /**
     * Refreshes on every call, hiding included, so the summary and the selected button match the
     * current model and print action when shown.
     */
    public void setVisible(boolean b)
    {
        updateInfoLabels();
        super.setVisible(b);
    }


    /**
     * Radio button that remembers its PrintSetting; for the name Print and CANVAS, the label reads
     * Print whole view.
     */
    private static class PrintRadioButton extends JRadioButton
    {
        private static final long serialVersionUID = 3980618993679194843L;
        private PrintSetting setting;

        public PrintRadioButton(String name, PrintSetting setting)
        {
            super(name + " " + setting.toString());
            this.setting = setting;
        }

        public PrintSetting getSetting()
        {
            return setting;
        }
    }
}
