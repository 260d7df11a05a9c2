/*
 * Swing dialog that edits a PageSetupModel through two tabs: page layout (orientation, paper size,
 * fit-to-pages counts, multiple pages per sheet) and header/footer text with buttons that insert
 * tags at the caret. Widgets are built once in the constructor. A model must then be attached with
 * setPageSetupModel, which makes the dialog the model's only observer and copies model values into
 * the widgets. Confirming copies widget values back through commit, while cancelling or any model
 * notification reloads the widgets from the model and discards unconfirmed edits. The
 * focusedTextField field links the header and footer fields to the shared insert buttons.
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
import javax.swing.SwingConstants;

/**
 * Reference implementation of a PageSetup dialog. 
 */
public class PageSetupDialog extends ClcDialog implements PageSetupModelObserver {
	private static final long serialVersionUID = 1L;

	//The model holding the current settings
	private PageSetupModel pageSetupModel;
	
	//For the header and footer tag creation
	private JTextField focusedTextField = null;

	//GUI stuff:
	private JRadioButton portraitRadioButton;
	private JRadioButton landscapeRadioButton;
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
	 * Derives a short label by keeping the media size name's text after its last hyphen and
	 * uppercasing it, e.g. iso-a4 becomes A4 and na-letter becomes LETTER; a name without a hyphen
	 * gives lastIndexOf -1, so substring(0) keeps the whole name.
	 */
	public static String getPaperFormatName(MediaSize s){
		String longName = s.getMediaSizeName().toString();
		int i = longName.lastIndexOf('-');
		return longName.substring(i+1).toUpperCase();	
		
	}
	
	/**
	 * Construct a PageSetupDialog instance.
	 * 
	 * @param dialog the parent Dialog
	 * @param manager the WorkbenchManager
	 * @param id passed on to ClcDialog
	 * @param command passed on to ClcDialog
	 * @param helpId passed on to ClcDialog
	 */
	public PageSetupDialog(Dialog dialog, WorkbenchManager manager, String id, String command, String helpId){
		super(dialog, id, command, helpId);
		// Widgets are built here, but no model is attached yet; setPageSetupModel must be called
		// before confirm, cancel or update, since commit and updateDialog dereference
		// pageSetupModel.
		initDialog(manager, id, command, helpId);
	}
	
	/**
	 * Construct a PageSetupDialog instance.
	 * 
	 * @param frame the parent Frame
	 * @param manager the WorkbenchManager
	 * @param id passed on to ClcDialog
	 * @param command passed on to ClcDialog
	 * @param helpId passed on to ClcDialog
	 */
	public PageSetupDialog(Frame frame, WorkbenchManager manager, String id, String command, String helpId){
		super(frame, id, command, helpId);
		initDialog(manager, id, command, helpId);		
	}
	
	/**
	 * Initialize the PageSetupDialog instance with the
	 * given arguments.
	 * 
	 * @param manager the workbenchmanager
	 * @param id (ignored)
	 * @param command (ignored)
	 * @param helpId (ignored)
	 */
	private void initDialog(WorkbenchManager manager, String id, String command, String helpId) {
    	// The manager must supply a help broker; the dialog's help button is wired to the
    	// PageSetup help reference in that broker's help set.
    	HelpBroker helpBroker = manager.getHelpBroker();
    	helpBroker.enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference("PageSetup"), helpBroker.getHelpSet());

        setTitle("Page Setup");
        
        layoutDialog();
	}
	
	/**
	 * Commit changes
	 */	
    @Override
    protected void confirmPressed() {
    	super.confirmPressed();
		// The model is written only on confirm; commit does not call fireModelChanged, so
		// observers, including this dialog, are not notified here.
		commit();
    }
    
	/**
	 * Close without commiting changes
	 */	    
    @Override
    protected void cancelPressed() {
    	super.cancelPressed();
    	// Reloading the widgets from the model throws away edits made since the last commit, so
    	// the next display starts from committed values.
    	updateDialog();
    }
	
	
	
	/**
	 * Update the PageSetupModel based on the selected settings.
	 */
	public void commit() {
		// The ButtonGroup keeps at most one radio button selected, so the orientation is left
		// unchanged only when neither is selected.
		if(portraitRadioButton.isSelected())
			pageSetupModel.setOrientation(PageFormat.PORTRAIT);
		else if (landscapeRadioButton.isSelected()) 
			pageSetupModel.setOrientation(PageFormat.LANDSCAPE);
		
		pageSetupModel.setAllowMultiplePagesPerSheet(multiPagePerSheetCheckBox.isSelected());
		// getSelectedIndex returns -1 when nothing is selected; the model's setPaperSizeIndex
		// ignores indexes outside MEDIA_SIZES and keeps the previous paper size.
		pageSetupModel.setPaperSizeIndex(paperFormats.getSelectedIndex());
		
		pageSetupModel.setFitToPagesX(widthCheckBox.isSelected());
		pageSetupModel.setFitToPagesY(heightCheckBox.isSelected());

		pageSetupModel.setHeaderText(headerText.getText());
		pageSetupModel.setFooterText(footerText.getText());
		
		pageSetupModel.setShowPageNumber(pageNumber.isSelected());
		
		// The casts hold because both spinner models were built from int values; the counts are
		// stored even when their fit checkbox is off, so they survive toggling the option.
		pageSetupModel.setHorizontalPages((Integer)widthSpinnerModel.getValue());
		pageSetupModel.setVerticalPages((Integer)heightSpinnerModel.getValue());
	}
	
	/**
	 * Layout the Dialog.
	 */
	private void layoutDialog() {
		JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
		
		addPageLayoutTab(tabbedPane);
		addHeaderFooterTab(tabbedPane);
		
		// pack runs after setComponent so the window is sized to the tabbed pane's preferred size.
		setSize(600,250);
        setComponent(tabbedPane);
        pack();	
	}
	
	/**
	 * Insert the given String at the focused textfield position.
	 * 
	 * @param toInsert the String to insert
	 */
	private void augmentFocusedTextField(String toInsert) {
		// Requires focusedTextField to be set; the insert buttons that call this are enabled only
		// while a header or footer field has focus. For text ab with the caret at 1, inserting
		// <DATE> gives a<DATE>b and moves the caret to 7, just after the tag.
		int caretPosition = focusedTextField.getCaretPosition();
		String text = focusedTextField.getText();
		String firstHalf = text.substring(0, caretPosition);
		String secondHalf = text.substring(caretPosition, text.length());
		
		focusedTextField.setText(firstHalf + toInsert + secondHalf);
		focusedTextField.setCaretPosition(caretPosition + toInsert.length());
	}
	
	/**
	 * Enable or disable the panel and all of it's children.
	 * @param panel the panel
	 * @param state the enabled state
	 */
	private void enablePanel(JPanel panel, boolean state) {	
		// Only direct children are toggled; components nested inside child containers keep their
		// own enabled state.
		Component[] children = panel.getComponents();
		for(int i = 0; i < children.length; i++)
			children[i].setEnabled(state);
		panel.setEnabled(state);	
	}
	
	/**
	 * Add page layout components to the tabbedpane
	 * @param tabbedPane the tabbedpane
	 */
	private void addPageLayoutTab(JTabbedPane tabbedPane) {
		StandardLayout pageLayoutLayout = new StandardLayout();
		tabbedPane.addTab("Page", pageLayoutLayout);
		setComponent(tabbedPane);
		
		//Add page layout components:
		addOrientation(pageLayoutLayout);
		addPapersize(pageLayoutLayout);
		addFitToPages(pageLayoutLayout);
	}
	
	/**
	 * Add Orientation components to the layout.
	 * @param pageLayoutLayout
	 */
	private void addOrientation(StandardLayout pageLayoutLayout) {
		StandardLayout orientationLayout = new StandardLayout();
		orientationLayout.setBorder(BorderFactory.createTitledBorder("Orientation"));
		portraitRadioButton = new JRadioButton("Portrait", true);
		orientationLayout.add(portraitRadioButton);
		landscapeRadioButton = new JRadioButton("Landscape", false);
		orientationLayout.add(landscapeRadioButton);
		pageLayoutLayout.addComp(orientationLayout);
	
		// Grouping makes the two orientation buttons mutually exclusive; portrait starts selected,
		// matching the model's default orientation.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(portraitRadioButton);
		buttonGroup.add(landscapeRadioButton);
	}
	
	/**
	 * Add the Papersize components to the layout.
	 * @param pageLayoutLayout
	 */
	private void addPapersize(StandardLayout pageLayoutLayout) {
		StandardLayout paperSizeLayout = new StandardLayout();
		JLabel label = new JLabel("Paper Size");
		paperFormats = new JComboBox<String>();

		// One entry per MEDIA_SIZES element, in list order, so combo indexes and the model's paper
		// size indexes coincide; commit and updateDialog pass indexes straight between them.
		for(MediaSize m : PageSetupModel.MEDIA_SIZES) {
			String name = getPaperFormatName(m);
			paperFormats.addItem(name);
		}
		
		paperSizeLayout.addComps(label, paperFormats, StandardLayout.FILL_ACROSS);
		pageLayoutLayout.addComp(paperSizeLayout);
		
	}
	
	/**
	 * Add Fit to pages components to the layout.
	 * @param pageLayoutLayout
	 */
	private void addFitToPages(StandardLayout pageLayoutLayout) {
		StandardLayout fitToPagesLayout = new StandardLayout();
		fitToPagesLayout.setTitledBorder("Fit to pages");
		
		//X
		widthSpinnerModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
		
		widthCheckBox = new JCheckBox("Preferred max horizontal page count: ");
		widthCheckBox.setSelected(false);
		widthCheckBox.setToolTipText("Use this option to specify a preferred maximum horizontal page count");
		widthSpinner = new JSpinner();
		// The spinner starts disabled to match the unchecked checkbox; the listener below keeps
		// the two in step when the user clicks it.
		widthSpinner.setEnabled(false);
		widthSpinner.setToolTipText(widthCheckBox.getToolTipText());
		widthCheckBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				widthSpinner.setEnabled(widthCheckBox.isSelected());
			}
		});
		widthSpinner.setModel(widthSpinnerModel);
		fitToPagesLayout.addComps(widthCheckBox, widthSpinner, StandardLayout.FILL_TO_FIT);
		
		//Y
		heightCheckBox = new JCheckBox("Preferred max vertical page count: ");
		heightCheckBox.setSelected(false);
		heightCheckBox.setToolTipText("Use this option to specify a preferred maximum vertical page count");
		
		heightSpinner = new JSpinner();
		heightSpinner.setEnabled(false);
		heightSpinner.setToolTipText(heightCheckBox.getToolTipText());
		heightCheckBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				heightSpinner.setEnabled(heightCheckBox.isSelected());
			}
		});
		
		// Both spinner models start at 1 with minimum 1 and step 1, so the user cannot choose
		// fewer than one page in either direction.
		heightSpinnerModel = new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1);
		heightSpinner.setModel(heightSpinnerModel);
		fitToPagesLayout.addComps(heightCheckBox, heightSpinner, StandardLayout.FILL_TO_FIT);
				
		multiPagePerSheetCheckBox = new JCheckBox("Allow multiple pages per sheet");
		multiPagePerSheetCheckBox.setToolTipText("Use this option to include multiple pages per physical page where applicable. Useful e.g. for wide, low-coverage read mappings.");
		fitToPagesLayout.addComp(multiPagePerSheetCheckBox);
		
		pageLayoutLayout.addComp(fitToPagesLayout);
	}
	
	private void addHeaderFooterTab(JTabbedPane tabbedPane) {
		StandardLayout headerFooterLayout = new StandardLayout();
		tabbedPane.addTab("Header/Footer", headerFooterLayout);
		
		// One insert panel is shared by the header and footer. It is created first so both focus
		// listeners can enable it, and added to the tab last so it sits below both fields.
		StandardLayout headerFooterInsertLayout = new StandardLayout();
		
		addHeaderPanel(headerFooterLayout, headerFooterInsertLayout);
		addFooterPanel(headerFooterLayout, headerFooterInsertLayout);
		addInsertPanel(headerFooterLayout, headerFooterInsertLayout);	
	}

	private void addHeaderPanel(StandardLayout headerFooterLayout, final StandardLayout headerFooterInsertLayout) {
		StandardLayout headerLayout = new StandardLayout();
		headerLayout.setTitledBorder("Header");
		headerFooterLayout.addComp(headerLayout);
		
		JLabel headerLabel = new JLabel("Custom header text: ");
		headerText = new JTextField();
		headerText.setColumns(20);
		headerText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Recording the field tells the insert buttons where to write; focusLost clears it
				// and disables the buttons so they cannot act without a target.
				focusedTextField = headerText;
				enablePanel(headerFooterInsertLayout, true);
			}
			@Override
			public void focusLost(FocusEvent e) {
				focusedTextField = null;
				enablePanel(headerFooterInsertLayout, false);
			}
		});	
		
		headerLayout.addComps(headerLabel, headerText, StandardLayout.FILL_TO_FIT);
	}
	
	private void addFooterPanel(StandardLayout headerFooterLayout, final StandardLayout headerFooterInsertLayout) {
		StandardLayout footerLayout = new StandardLayout();
		footerLayout.setTitledBorder("Footer");
		headerFooterLayout.addComp(footerLayout);

		JLabel footerLabel = new JLabel("Custom footer text: ");
		footerText = new JTextField();
		footerText.setColumns(20);
		footerText.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Same focus handling as the header field, pointing the shared insert buttons at
				// the footer instead.
				focusedTextField = footerText;
				enablePanel(headerFooterInsertLayout, true);
			}
			@Override
			public void focusLost(FocusEvent e) {
				focusedTextField = null;
				enablePanel(headerFooterInsertLayout, false);
			}
		});	
		
		footerLayout.addComps(footerLabel, footerText, StandardLayout.FILL_TO_FIT);
		
		pageNumber = new JCheckBox("Page number");
		// Checked by default, matching the model's default of showing the page number.
		pageNumber.setSelected(true);
		footerLayout.addComp(pageNumber);
	}
	
	private void addInsertPanel(StandardLayout headerFooterLayout, StandardLayout headerFooterInsertLayout) {
		headerFooterInsertLayout.setTitledBorder("Insert at caret position");
		headerFooterLayout.addComp(headerFooterInsertLayout);
		
		//insertions
		JButton insertDateButton = new JButton("Date");
		insertDateButton.setMnemonic('D');
		// Non-focusable buttons do not take focus when clicked, so the text field keeps focus,
		// focusedTextField stays set and its caret position is still valid.
		insertDateButton.setFocusable(false);
		insertDateButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Inserts the literal tag; the model stores header and footer text with such tags
				// unsubstituted.
				augmentFocusedTextField("<DATE>");
			}
		});
		headerFooterInsertLayout.add(insertDateButton);

		
		JButton insertViewNameButton = new JButton("View name");
		insertViewNameButton.setMnemonic('V');
		insertViewNameButton.setFocusable(false);
		insertViewNameButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				augmentFocusedTextField("<VIEWNAME>");
			}
		});
		headerFooterInsertLayout.add(insertViewNameButton);

		JButton insertUserNameButton = new JButton("Username");
		insertUserNameButton.setMnemonic('U');
		insertUserNameButton.setFocusable(false);
		insertUserNameButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				augmentFocusedTextField("<USERNAME>");
			}
		});
		headerFooterInsertLayout.add(insertUserNameButton);
		
		// The buttons start disabled until a header or footer field gains focus.
		enablePanel(headerFooterInsertLayout, false);
	}
		
	private void updateDialog() {
		//Page/layout:
		portraitRadioButton.setSelected(pageSetupModel.getOrientation() == PageFormat.PORTRAIT);
		landscapeRadioButton.setSelected(pageSetupModel.getOrientation() == PageFormat.LANDSCAPE);

		// The model keeps its index inside MEDIA_SIZES, which is also the combo box's item range.
		paperFormats.setSelectedIndex(pageSetupModel.getPaperSizeIndex());
		
		multiPagePerSheetCheckBox.setSelected(pageSetupModel.isAllowMultiplePagesPerSheet());
		
		widthCheckBox.setSelected(pageSetupModel.isFitToPagesX());
		widthSpinnerModel.setValue(pageSetupModel.getHorizontalPages());
		// Spinner enablement is set explicitly because setSelected on a checkbox fires no
		// ActionEvent, so the checkbox listeners do not run here.
		widthSpinner.setEnabled(pageSetupModel.isFitToPagesX());
		
		heightCheckBox.setSelected(pageSetupModel.isFitToPagesY());
		heightSpinnerModel.setValue(pageSetupModel.getVerticalPages());
		heightSpinner.setEnabled(pageSetupModel.isFitToPagesY());

		//Header/footer:
		headerText.setText(pageSetupModel.getHeaderText());
		footerText.setText(pageSetupModel.getFooterText());
		pageNumber.setSelected(pageSetupModel.isShowPageNumber());	
	}
	
	/**
	 * Returns the PageSetupModel attached to this Dialog. Changes are not
	 * commited until commit() is called.
	 * 
	 * @return the PageSetupModel attached to this Dialog.
	 */
	public PageSetupModel getPageSetupModel() {
		return pageSetupModel;
	}

	/** 
	 * Set the Dialog display values based on the given Model. 
	 * 
	 * Any existing observers of the given model will be removed.
	 *
	 * @param pageSetupModel the model
	 */
	public void setPageSetupModel(PageSetupModel pageSetupModel) {
		this.pageSetupModel = pageSetupModel;
		// Clearing removes every observer of the model, not only an earlier dialog, so this dialog
		// becomes its only observer.
		pageSetupModel.removeObservers();
		pageSetupModel.addObserver(this);
		// Loads the new model's values into the widgets immediately.
		updateDialog();
	}

	/**
	 * Update the gui to the model
	 */
	@Override
	public void update(PageSetupModel model) {
		// Any fireModelChanged on the model reaches here and overwrites the widgets, including
		// edits not yet confirmed.
		updateDialog();
	}
	
}
