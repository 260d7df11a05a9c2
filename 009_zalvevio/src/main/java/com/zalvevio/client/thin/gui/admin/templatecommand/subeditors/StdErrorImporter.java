/*
 * Edits how a command's standard error is handled: two radio buttons choose between raising an
 * exception and not breaking the job, and a format list box picks an import plugin. The controls
 * start from the values in the passed parameters object, and every click or list change runs
 * updateParams, which writes the radio state and the chosen plugin key back into that same object.
 * setEnabled then keeps the list box enabled only while the exception option is unchecked.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.google.gwt.user.client.ui.ChangeListener;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class StdErrorImporter extends VerticalPanel {

	private ImportFormatListBox importFormatListBox;
	private RadioButton rbDoNotBreak;
	private RadioButton rbTreatAsException;
	private CommandLineExecuterParameters clexeparams;
	private Label label;

	/**
	 * @param clexeparams holds whether an importer is used and whether standard error breaks the job; updated as the user changes the selection.
	 */
	public StdErrorImporter(CommandLineExecuterParameters clexeparams) {
		super();
		
		this.clexeparams = clexeparams;
		// Both radio buttons share this group name so that checking one unchecks the other; using
		// the current time gives each panel built at a different millisecond its own group.
		String group = Long.toString(System.currentTimeMillis());
		
		rbTreatAsException = new RadioButton(group, messages[0]);
		label = new Label(messages[2]);
		rbDoNotBreak = new RadioButton(group, messages[3]);
		rbTreatAsException.setChecked(clexeparams.isStandardErrorCausesException());
		rbDoNotBreak.setChecked(!clexeparams.isStandardErrorCausesException());

		String key = clexeparams.getStandardErrorImporter().getImportPluginClassKey();
		// A null key and an empty key both count as no importer configured.
		boolean hasKey = key!=null&&!key.equals("");

		importFormatListBox = new ImportFormatListBox(false,null);
		importFormatListBox.setStyleName(messages[1]);
		// This initial state holds only briefly, because the setEnabled(true) call at the end of
		// the constructor resets it from the radio buttons.
		importFormatListBox.setEnabled(hasKey);
		if(hasKey){
			importFormatListBox.populateFromServer(key); // We have already been initialised
		}else{
			importFormatListBox.populateFromServer(); // We have not been initialized
		}
		
		importFormatListBox.addChangeListener(createListener());
		rbTreatAsException.addClickListener(createList());
		rbDoNotBreak.addClickListener(createList());
		add(label);
		add(rbTreatAsException);
		add(rbDoNotBreak);
		add(importFormatListBox);
		setEnabled(true);
	}


	private ClickListener createList(){
		ClickListener l = new ClickListener(){
			@Override
			public void onClick(Widget sender) {
				updateParams();
			}
			
		};
		return l;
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
		clexeparams.setStandardErrorCausesException(rbTreatAsException.isChecked());
		
		// Example: when the user clicks the exception option and the list has three entries, index
		// 0 is selected, so the key stored below comes from the first format.
		if(clexeparams.isStandardErrorCausesException()&&importFormatListBox.getItemCount()>0)importFormatListBox.setSelectedIndex(0);
		
		String key = importFormatListBox.getSelectedFormat().getImportPluginClassKey();  
		boolean hasKey = key!=null&&!key.equals("");

		// An empty string, not null, is stored when the selected format has no key.
		if(hasKey)clexeparams.getStandardErrorImporter().setImportPluginClassKey(key);
		else clexeparams.getStandardErrorImporter().setImportPluginClassKey("");
		
		setEnabled(true);
		
	}
	
	public void setEnabled(boolean b){
		if(b){
			// Passing true enables the list box only when the exception option is unchecked;
			// passing false always disables it.
			importFormatListBox.setEnabled(!rbTreatAsException.isChecked());
		}else{
			importFormatListBox.setEnabled(false);
		}
	}
	
	private static final String messages[] = {"".intern(),"".intern(),"".intern(),"".intern()};
}
