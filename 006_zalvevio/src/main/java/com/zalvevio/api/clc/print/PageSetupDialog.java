/*
 * Dialog for editing a PageSetupModel: page orientation, paper size, fit-to-pages counts, multiple
 * pages per sheet, and header and footer text with placeholder tokens. setPageSetupModel must be
 * called before the dialog is confirmed or cancelled, since commit and updateDialog read and write
 * that model. Values flow from the model into the widgets through updateDialog, which runs when
 * the model is set, when the model notifies a change and on cancel. They flow back into the model
 * through commit on confirm. Header and footer fields record themselves in focusedTextField when
 * they gain focus, so the non-focusable insert buttons can splice tokens in at the caret.
 */
package com.zalvevio.api.clc.print;

import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;

import javax.help.HelpBroker;
import javax.print.attribute.standard.MediaSize;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * This class define a dialog that lets user configurer the layout of the
 * exported PDF or printed hard copy.
 * 
 *
 */

public class PageSetupDialog extends ClcDialog implements PageSetupModelObserver {
    private static final long serialVersionUID = 1L;
    /**
     * Model edited by the dialog; null until setPageSetupModel is called.
     */
    private PageSetupModel pageSetupModel;
    /**
     * Header or footer field that currently has focus, or null when neither has it; the insert
     * buttons write into this field.
     */
    private JTextField focusedTextField = null;

    // Components
    private JRadioButton portraitRadioButton;
    private JRadioButton landscapeRadioButton;

    
    /**
     * Entries are added in PageSetupModel.MEDIA_SIZES order, so a selected index is also an index
     * into that array.
     */
    private JComboBox<String> paperFormats;
    
    private JCheckBox multiPagePerSheetCheckBox;
    
    private JCheckBox widthCheckBox;   
    private SpinnerModel widthSpinnerModel;  
    private JSpinner widthSpinner;
    
    private JCheckBox heightCheckBox;
    private JSpinner heightSpinner;
    private SpinnerModel heightSpinnerModel;

    private JTextField headerText;
    private JTextField footerText;
    private JCheckBox pageNumber;


    /**
     * Gets the name of the format of the given media size
     * 
     * @param mediaSize the media size to name
     * @return the upper-cased last part of the media size name
     */
    public static String getPaperFormatName(MediaSize mediaSize) {
        // Takes the media size name's text, keeps what follows the last hyphen and upper-cases it:
        // "iso-a4" becomes "A4" and "na-letter" becomes "LETTER". A name with no hyphen is kept
        // whole, because lastIndexOf returns -1 and the substring then starts at 0.
        String name = mediaSize.getMediaSizeName().toString();
        name = name.substring(name.lastIndexOf('-') + 1);
        name = name.toUpperCase();
        return name;
    }


    /**
     * Both constructors hand the titles to ClcDialog and then share initDialog for the help wiring
     * and layout.
     */
    public PageSetupDialog(Dialog owner, WorkbenchManager manager, String confirmButtonTitle,
            String cancelButtonTitle, String helpButtonTitle) {
        super(owner, confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
        initDialog(manager, confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
    }


    public PageSetupDialog(Frame owner, WorkbenchManager manager, String confirmButtonTitle,
            String cancelButtonTitle, String helpButtonTitle) {
        super(owner, confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
        initDialog(manager, confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
    }


    private void initDialog(WorkbenchManager manager, String confirmButtonTitle,
            String cancelButtonTitle, String helpButtonTitle) {
        // set help
        HelpBroker helpBroker = manager.getHelpBroker();
        String helpPropertyId = "PageSetup";
        // Connects the help button to the help entry looked up under "PageSetup" in the manager's
        // help set.
        helpBroker.enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference(helpPropertyId), helpBroker.getHelpSet());

        setTitle("Page Setup");
        // Widgets are built here but hold only their defaults until setPageSetupModel loads the
        // model's values.
        layoutDialog();
    }


    @Override
    protected void confirmPressed() {
        // After the base confirm handling, the widget state is written into the model.
        super.confirmPressed();
        commit();
    }


    @Override
    protected void cancelPressed() {
        // Cancelling reloads the widgets from the model, which discards any edits made since the
        // last commit or model update.
        super.cancelPressed();
        updateDialog();
    }


    /**
     * Copies every widget's state into the model, so it needs setPageSetupModel to have been
     * called. The radio buttons share a ButtonGroup, so at most one orientation branch applies.
     */
    public void commit() {
        // Orientation
        if (this.portraitRadioButton.isSelected()) {
            this.pageSetupModel.setOrientation(PageFormat.PORTRAIT);
        }
        else if (this.landscapeRadioButton.isSelected()) {
            this.pageSetupModel.setOrientation(PageFormat.LANDSCAPE);
        }
        // Multiple pages per sheet
        this.pageSetupModel.setAllowMultiplePagesPerSheet(this.multiPagePerSheetCheckBox
            .isSelected());
        // Paper size
        this.pageSetupModel.setPaperSizeIndex(this.paperFormats.getSelectedIndex());
        // Page counts from the spinners are written whether or not these boxes are ticked. The
        // Integer casts below hold because both SpinnerNumberModels were built from int arguments.
        this.pageSetupModel.setFitToPagesX(this.widthCheckBox.isSelected());
        this.pageSetupModel.setFitToPagesY(this.heightCheckBox.isSelected());
        this.pageSetupModel.setHeaderText(this.headerText.getText());
        this.pageSetupModel.setFooterText(this.footerText.getText());
        this.pageSetupModel.setShowPageNumber(this.pageNumber.isSelected());
        // Horizontal pages
        this.pageSetupModel.setHorizontalPages((Integer)this.widthSpinnerModel.getValue());
        // Vertical pages
        this.pageSetupModel.setVerticalPages((Integer)this.heightSpinnerModel.getValue());
    }


    /**
     * The Page and Header/Footer tabs form the dialog's content; pack then sizes the window from
     * the components' preferred sizes.
     */
    private void layoutDialog() {
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);

        addPageLayoutTab(tabbedPane);
        addHeaderFooterTab(tabbedPane);

        setSize(600, 250);
        setComponent(tabbedPane);
        pack();
    }


    /**
     * Inserts text at the caret of the focused field and moves the caret past it. With the text
     * "Page " and the caret at 5, inserting "<DATE>" gives "Page <DATE>" with the caret at 11.
     * Needs focusedTextField to be non-null, which holds while the insert panel is enabled.
     */
    private void augmentFocusedTextField(String insertText) {
        int pos = this.focusedTextField.getCaretPosition();
        String text = this.focusedTextField.getText();
        String textBefore = text.substring(0, pos);
        String textAfter = text.substring(pos, text.length());

        this.focusedTextField.setText(textBefore + insertText + textAfter);
        this.focusedTextField.setCaretPosition(pos + insertText.length());
    }


    /**
     * Enables or disables the panel and its direct children only; components nested deeper keep
     * their own state.
     */
    private void enablePanel(JPanel panel, boolean enabled) {
        Component[] comps = panel.getComponents();
        for (int i = 0; i < comps.length; i++) {
            comps[i].setEnabled(enabled);
        }
        panel.setEnabled(enabled);
    }
    
    
    /**
     * Page tab: orientation, paper size and fit-to-pages sections, added in that order.
     */
    private void addPageLayoutTab(JTabbedPane tabbedPane) {
        StandardLayout pageLayoutPanel = new StandardLayout();
        tabbedPane.addTab("Page",
            pageLayoutPanel);
        setComponent(tabbedPane);
        
        addOrientation(pageLayoutPanel);
        addPapersize(pageLayoutPanel);
        addFitToPages(pageLayoutPanel);

    }


    private void addOrientation(StandardLayout pageLayoutPanel) {
        // Orientation
        StandardLayout orientationPanel = new StandardLayout();
        orientationPanel.setBorder(BorderFactory.createTitledBorder("Orientation"));
        this.portraitRadioButton = new JRadioButton(
            "Portrait", true);
        orientationPanel.add(this.portraitRadioButton);
        this.landscapeRadioButton = new JRadioButton(
            "Landscape", false);
        orientationPanel.add(this.landscapeRadioButton);
        pageLayoutPanel.addComp(orientationPanel);

        // The group makes the two radio buttons mutually exclusive, with portrait selected at
        // first.
        ButtonGroup orientationButtonGroup = new ButtonGroup();
        orientationButtonGroup.add(this.portraitRadioButton);
        orientationButtonGroup.add(this.landscapeRadioButton);
    }


    private void addPapersize(StandardLayout pageLayoutPanel) {
        StandardLayout papersizePanel = new StandardLayout();
        JLabel paperFormatLabel = new JLabel("Paper Size");
        this.paperFormats = new JComboBox<String>();
        // One combo entry per media size, named by getPaperFormatName.
        for (MediaSize mediaSize : PageSetupModel.MEDIA_SIZES) {
            String name = getPaperFormatName(mediaSize);
            this.paperFormats.addItem(name);
        }
        papersizePanel.addComps(paperFormatLabel, this.paperFormats,
            StandardLayout.FILL_ACROSS);
        pageLayoutPanel.addComp(papersizePanel);
    }


    private void addFitToPages(StandardLayout pageLayoutPanel) {
        StandardLayout fitToPagesPanel = new StandardLayout();
        fitToPagesPanel.setTitledBorder("Fit to pages");
        
        // Starts at 1, with minimum 1, maximum Integer.MAX_VALUE and step 1, so the count can
        // never go below one page.
        this.widthSpinnerModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
        
        this.widthCheckBox = new JCheckBox("Preferred max horizontal page count: ");
        this.widthCheckBox.setSelected(false);        
        this.widthCheckBox.setToolTipText(
            "Use this option to specify a preferred maximum horizontal page count");
        // The spinner stays disabled until the check box is ticked; the listener below keeps its
        // enabled state equal to the box's selection.
        this.widthSpinner = new JSpinner();
        this.widthSpinner.setEnabled(false);
        this.widthSpinner.setToolTipText(this.widthCheckBox.getToolTipText());
        this.widthCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PageSetupDialog.this.widthSpinner.setEnabled(PageSetupDialog.this.widthCheckBox
                    .isSelected());
            }
        });
        
        this.widthSpinner.setModel(this.widthSpinnerModel);
        
        fitToPagesPanel.addComps(this.widthCheckBox, this.widthSpinner, StandardLayout.FILL_TO_FIT);


        this.heightCheckBox = new JCheckBox("Preferred max vertical page count: ");
        this.heightCheckBox.setSelected(false);
        this.heightCheckBox
            .setToolTipText("Use this option to specify a preferred maximum vertical page count");
        this.heightSpinner = new JSpinner();
        this.heightSpinner.setEnabled(false);
        this.heightSpinner.setToolTipText(this.heightCheckBox.getToolTipText());
        this.heightCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PageSetupDialog.this.heightSpinner.setEnabled(PageSetupDialog.this.heightCheckBox
                    .isSelected());
            }
        });
        // Same range as the width model; it is attached before the spinner is added to the panel.
        this.heightSpinnerModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
        this.heightSpinner.setModel(this.heightSpinnerModel);
        fitToPagesPanel.addComps(this.heightCheckBox, this.heightSpinner,
            StandardLayout.FILL_TO_FIT);

        // Sits in the fit-to-pages section, but commit stores it as a separate model setting.
        this.multiPagePerSheetCheckBox = new JCheckBox("Allow multiple pages per sheet");
        this.multiPagePerSheetCheckBox.setToolTipText("Use this option to include multiple pages per physical page where applicable. Useful e.g. for wide, low-coverage read mappings.");
        fitToPagesPanel.addComp(this.multiPagePerSheetCheckBox);

        pageLayoutPanel.addComp(fitToPagesPanel);

    }


    /**
     * The insert panel is created here and shared: the header and footer focus listeners toggle
     * it, and addInsertPanel adds it last so it sits below both fields.
     */
    private void addHeaderFooterTab(JTabbedPane tabbedPane) {
        StandardLayout headerFooterLayoutPanel = new StandardLayout();
        tabbedPane
            .addTab("Header/Footer",
                headerFooterLayoutPanel);

        StandardLayout insertPanel = new StandardLayout();
        addHeaderPanel(headerFooterLayoutPanel, insertPanel);
        addFooterPanel(headerFooterLayoutPanel, insertPanel);
        addInsertPanel(headerFooterLayoutPanel, insertPanel);
    }
    

    private void addHeaderPanel(StandardLayout headerFooterLayoutPanel, final StandardLayout insertPanel) {
        StandardLayout headerPanel = new StandardLayout();
        headerPanel
            .setTitledBorder("Header");
        headerFooterLayoutPanel.addComp(headerPanel);

        JLabel headerTextLabel = new JLabel("Custom header text: ");
        this.headerText = new JTextField();
        this.headerText.setColumns(20);
        // When the header field gains focus it becomes the insertion target and the insert buttons
        // are enabled; losing focus clears the target and disables the buttons.
        this.headerText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                PageSetupDialog.this.focusedTextField = PageSetupDialog.this.headerText;
                enablePanel(insertPanel, true);
            }


            public void focusLost(FocusEvent e) {
                PageSetupDialog.this.focusedTextField = null;
                enablePanel(insertPanel, false);
            }
        });
        headerPanel.addComps(headerTextLabel, this.headerText, StandardLayout.FILL_TO_FIT);
    }


    private void addFooterPanel(StandardLayout headerFooterLayoutPanel, final StandardLayout insertPanel) {

        StandardLayout footerPanel = new StandardLayout();
        footerPanel
            .setTitledBorder("Footer");
        headerFooterLayoutPanel.addComp(footerPanel);

        JLabel footerTextLabel = new JLabel("Custom footer text: ");
        this.footerText = new JTextField();
        this.footerText.setColumns(20);
        // Same focus handling as the header field, applied to the footer.
        this.footerText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                PageSetupDialog.this.focusedTextField = PageSetupDialog.this.footerText;
                enablePanel(insertPanel, true);
            }


            public void focusLost(FocusEvent e) {
                PageSetupDialog.this.focusedTextField = null;
                enablePanel(insertPanel, false);
            }
        });
        footerPanel.addComps(footerTextLabel, this.footerText, StandardLayout.FILL_TO_FIT);

        this.pageNumber = new JCheckBox("Page number");
        // Page numbering is ticked by default until a model is loaded.
        this.pageNumber.setSelected(true);
        footerPanel.addComp(this.pageNumber);
    }


    private void addInsertPanel(StandardLayout headerFooterLayoutPanel, final StandardLayout insertPanel) {
        insertPanel.setTitledBorder("Insert at caret position");
        headerFooterLayoutPanel.addComp(insertPanel);

        // The insert buttons are not focusable, so clicking one leaves focus, and with it
        // focusedTextField, on the header or footer field. A focusable button would take focus,
        // fire focusLost and clear the target first. The mnemonics D, V and U reach the buttons
        // from the keyboard.
        JButton insertDate = new JButton("Date");
        insertDate.setMnemonic(KeyEvent.VK_D);
        insertDate.setFocusable(false);
        insertDate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                augmentFocusedTextField("<DATE>");
            }
        });
        insertPanel.add(insertDate);

        JButton insertViewName = new JButton("View name");
        insertViewName.setMnemonic(KeyEvent.VK_V);
        insertViewName.setFocusable(false);
        insertViewName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                augmentFocusedTextField("<VIEWNAME>");
            }
        });
        insertPanel.add(insertViewName);

        JButton insertUsername = new JButton("Username");
        insertUsername.setMnemonic(KeyEvent.VK_U);
        insertUsername.setFocusable(false);
        insertUsername.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                augmentFocusedTextField("<USERNAME>");
            }
        });
        insertPanel.add(insertUsername);

        // disable the insert panel when no textarea is focused
        enablePanel(insertPanel, false);

    }



    /**
     * Pushes the model's values into the widgets, the reverse of commit. The spinners' enabled
     * state is set explicitly because setSelected on a check box does not fire its ActionListener.
     */
    private void updateDialog() {
        this.portraitRadioButton.setSelected(this.pageSetupModel.getOrientation() == PageFormat.PORTRAIT);
        this.landscapeRadioButton.setSelected(this.pageSetupModel.getOrientation() == PageFormat.LANDSCAPE);
        // The model's paper size index must be within the combo's range, since
        // JComboBox.setSelectedIndex rejects out-of-range indices.
        this.paperFormats.setSelectedIndex(this.pageSetupModel.getPaperSizeIndex());
        this.multiPagePerSheetCheckBox.setSelected(this.pageSetupModel.isAllowMultiplePagesPerSheet());
        
        this.widthCheckBox.setSelected(this.pageSetupModel.isFitToPagesX());
        this.widthSpinnerModel.setValue(this.pageSetupModel.getHorizontalPages());
        this.widthSpinner.setEnabled(this.pageSetupModel.isFitToPagesX());
        
        this.heightCheckBox.setSelected(this.pageSetupModel.isFitToPagesY());
        this.heightSpinnerModel.setValue(this.pageSetupModel.getVerticalPages());
        this.heightSpinner.setEnabled(this.pageSetupModel.isFitToPagesY());
        this.headerText.setText(this.pageSetupModel.getHeaderText());
        this.footerText.setText(this.pageSetupModel.getFooterText());
        this.pageNumber.setSelected(this.pageSetupModel.isShowPageNumber());
    }

        
    public PageSetupModel getPageSetupModel() {
        return this.pageSetupModel;
    }


    /**
     * Calls removeObservers on the model before registering this dialog, then loads the model's
     * values into the widgets.
     */
    public void setPageSetupModel(PageSetupModel pageSetupModel) {
        this.pageSetupModel = pageSetupModel;
        pageSetupModel.removeObservers();
        pageSetupModel.addObserver(this);
        updateDialog();
    }

    /**
     * @see com.zalvevio.api.clc.print.PageSetupModelObserver#update(com.zalvevio.api.clc.print.PageSetupModel)
     */
    public void update(PageSetupModel model) {
        // Any change the model notifies overwrites the widgets, including edits not yet committed.
        updateDialog();
    }
}
