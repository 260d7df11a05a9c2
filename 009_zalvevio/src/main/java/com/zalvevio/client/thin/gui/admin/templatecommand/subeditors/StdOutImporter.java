/*
 * Lets the user pick an import plugin for a command's standard output. The list box starts enabled
 * only if the parameters already hold a plugin key. Each change in the list box copies the
 * selected format's key into those parameters, so the parameters object is updated in place while
 * the user edits.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class StdOutImporter extends VerticalPanel {

	private ImportFormatListBox importFormatListBox;
	private CommandLineExecuterParameters clexeparams;
	private Label label;

	public StdOutImporter(CommandLineExecuterParameters clexeparams) {
		super();
		this.clexeparams = clexeparams;

		label = new Label(messages[0]);

		String key = clexeparams.getStandardOutImporter().getImportPluginClassKey();
		boolean hasKey = key!=null&&!key.equals("");

		importFormatListBox = new ImportFormatListBox(false,null);
		importFormatListBox.setStyleName(messages[1]);
		// A null or empty stored key leaves the list disabled until a caller enables it through
		// setEnabled.
		importFormatListBox.setEnabled(hasKey);
		if(hasKey){
			importFormatListBox.populateFromServer(key); // We have already been initialised
		}else{
			importFormatListBox.populateFromServer(); // We have not been initialized
		}
		
		importFormatListBox.addChangeListener(createListener());
		add(label);
		add(importFormatListBox);
	}

	private ChangeListener createListener(){
		ChangeListener l = new ChangeListener(){
			@Override
			public void onChange(Widget sender) {
				updateParams();
			}

		};
		return l;
	}

	private void updateParams() {		
		// Reads the format currently selected in the list box; its key, or an empty string when
		// the key is null or empty, replaces the stored one.
		String key = importFormatListBox.getSelectedFormat().getImportPluginClassKey();  
		boolean hasKey = key!=null&&!key.equals("");
		if(hasKey)clexeparams.getStandardOutImporter().setImportPluginClassKey(key);
		else clexeparams.getStandardOutImporter().setImportPluginClassKey("");
	}

	/**
	 * Unlike the standard error editor, this applies the flag directly, with no radio button state
	 * involved.
	 */
	public void setEnabled(boolean b){
		importFormatListBox.setEnabled(b);
	}

	private static final String messages[] = {"".intern(),"".intern()};
}
