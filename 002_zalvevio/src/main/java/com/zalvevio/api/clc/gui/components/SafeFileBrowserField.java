/*
 * Panel of an icon label, a read-only text field and a browse icon button for picking files. The
 * browse action opens a modal dialog around a SafeFileBrowser, which must be supplied through
 * setSafeFileBrowser beforehand. Confirming the dialog copies the browser's selection into the
 * files list via setSelectedObjects, which calls the objectsSelected hook and then refreshes the
 * text. The text field only summarises the list, and cleanup releases the browse label.
 */
package com.zalvevio.api.clc.gui.components;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.components.safefiles.SafeFileBrowser;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Field with a button for browsing and choosing files
 * 
 */
public class SafeFileBrowserField extends JPanel implements Cleanupable {

	private static final long serialVersionUID = -7761757044191416214L;

	private JTextField objectField;	
	private JLabel iconLabel;
	private ActionIconLabel browseLabel;

	/**
	 * Used to initialise the browse action and to find the main frame that parents the selection
	 * dialog.
	 */
	protected final WorkbenchManager manager;
	private DefaultClcAction browseAction;

	private Icon defaultIcon;

	private SafeFileBrowser browser;
	/**
	 * Current selection, mutated in place and returned directly by getSelectedFiles, so callers
	 * see later changes.
	 */
	private final List<ClcUrlBean> files;
	
	
	public SafeFileBrowserField(final WorkbenchManager man) {
		this.manager = man;
		files = new ArrayList<ClcUrlBean>();
		init();
	}

	/**
	 * Also disables the browse action, so the button cannot open the browser while the panel is
	 * disabled.
	 */
	@Override
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		iconLabel.setEnabled(enabled);
		objectField.setEnabled(enabled);
		browseAction.setEnabled(enabled);
	}

	/**
	 * Delegates to the browser, so setSafeFileBrowser must have been called first.
	 */
	public void setFirstSelectedElement(List<String> name){
		browser.setSelectedElement(name);
	}
	
	public List<String> getNamesPathToFirstSelectedElement(){
		List<String> names = browser.getNamesPathToFirstSelectedElement();
		return names;
	}
	
	
	
	public List<ClcUrlBean> getSelectedFiles(){
		return files;
	}

	/**
	 * change the currently selected objects, and update the text field
	 * @param objects 
	 */
	public void setSelectedObjects(List<ClcUrlBean> objects){
		// Cleared before copying, so a null or empty argument leaves no files; the hook receives
		// the argument itself, which may be null.
		files.clear();
		if(objects != null){
			files.addAll(objects);
		}
		objectsSelected(objects);
		updateText();
	}



	/**
	 * Override this method to handle selection of new files
	 * @param objects
	 */
	protected void objectsSelected(List<ClcUrlBean> objects){
	}


	
	private void init() {
		// With a null icon the left label starts out empty.
		defaultIcon = null;
		final DefaultClcIcon browseIcon = new DefaultClcIcon("actions/browse");
		objectField = new JTextField();
		objectField.setColumns(40);
		iconLabel = new JLabel(defaultIcon);		


		// Anonymous action whose execute opens the browser dialog; its icon reuses the browseIcon
		// created above.
		browseAction = new DefaultClcAction() {

			/**
			 * The serial version UID of this class. Needed for serialization.
			 */
			private static final long serialVersionUID = 1L;

			public String getName() {
				return "Browse and select files";
			}

			public String getClassKey() {
				return "FileBrowserField";
			}

			public double getVersion() {
				return 1.0;
			}

			@Override
			public ClcIcon createIcon() {
				return browseIcon;
			}

			@Override
			protected void execute(ActionEvent e) {
				showBrowser();
			}
		};		
		// initialize the actions
		browseAction.init(this.manager);
		// create the button
		browseLabel = new ActionIconLabel(browseAction, ClcIconSize.size16);
		// set up the textfield
		objectField.setEditable(false);
		// set up the layout
		setLayout(new GridBagLayout());
		// configure the constraints
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0);
		// Three cells in one row: only the text field at gridx 1 gets weightx 1 and horizontal
		// fill, so it takes the extra width while the icon and button keep their size.
		add(iconLabel, constraints);
		constraints.gridx++;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(objectField, constraints);
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;
		add(browseLabel, constraints);
		objectField.setToolTipText("The name of the file currently chosen");
	}

	/**
	 * show a browser for choosing data
	 */
	private void showBrowser() {
		// make sure action has not been disabled
		if(isEnabled()){
			// The selection is read from the browser only when Select is pressed; Cancel leaves
			// files unchanged.
			ClcDialog dialog = new ClcDialog( manager.getCurrentMainFrame(), "Select", "Cancel", null ){
				private static final long serialVersionUID = 1L;

				@Override
				protected void confirmPressed(){
					super.confirmPressed();
					List<ClcUrlBean> list = browser.getSelectedFiles();
					setSelectedObjects(list );
				}
			};
			// The same browser view is reused for every dialog, given a 500 by 500 preferred size
			// before pack.
			this.browser.getView().setPreferredSize(new Dimension(500,500));
			dialog.setComponent(browser.getView());
			dialog.setTitle("Select files");
			// Modal, so setVisible blocks until the dialog closes.
			dialog.setModal(true);
			dialog.pack();
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
		}
	}

	/**
	 * update text in text field
	 */
	public void updateText() {
		// Up to three files are listed by name and more are counted: two files give "A, B", four
		// give "Selected 4 files.".
		if(files == null || files.isEmpty()){
			objectField.setText("");
		} else {
			if(files.size()>3){
				objectField.setText("Selected " + files.size() + " files.");
			} else {
				StringBuilder full = new StringBuilder();
				for(ClcUrlBean f : files){
					if(full.length() > 0){
						full.append(", ");
					}
					full.append(f.getName());
				}
				objectField.setText(full.toString());
			}
		}
	}

	
	/**
	 * Only the browse label is cleaned up.
	 */
	public void cleanup(){
		browseLabel.cleanup();
	}

	/**
	 * Must be called before browsing or the selection accessors, which all dereference this field.
	 */
	public void setSafeFileBrowser(SafeFileBrowser browser) {
		this.browser = browser;
	}

	
	
}
