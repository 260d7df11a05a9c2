/*
 * Editor for a command-line executer command. Its destination is the parameters' output insertion
 * point, and its parameter area is a fixed HTML text. The parameters are kept with their concrete
 * type so the destination accessors need no cast.
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterReference;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

public class CommandParameterEditorExternalApp extends CommandParameterEditor {

	
	private CommandLineExecuterMasterParameters params;

	CommandParameterEditorExternalApp(CommandLineExecuterMasterReference cRef,
			CommandLineExecuterMasterParameters psc,
			ParameterObserver commandParameterValidator) {
		super(cRef, psc, commandParameterValidator);
		this.params = psc;
	}

	@Override
	protected ClcUrlParameter getDestination() {
		ClcUrlParameter p =  params.getCommandLineOutputInsertionPoint();
		// With no insertion point set, a new unattached parameter is returned, and nothing is
		// stored until setDestination.
		if ( p == null )
			p = new ClcUrlParameter();
		return p;
	}
	
	@Override
	protected void setDestination(ClcUrlParameter destination) {
		// Stored as given, empty or not, unlike the algorithm editor, which ignores empty
		// destinations.
		params.setCommandLineOutputInsertionPoint( destination );
	}
	
	private static final String parameterWidgetText = decode("");
	
	@Override
	public Widget getWidgetParameter() {
		return new HTML( parameterWidgetText );
	}
	
	// XOR-decodes a string with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 110;
				break;
			case 1:
				mask = 39;
				break;
			case 2:
				mask = 88;
				break;
			case 3:
				mask = 106;
				break;
			default:
				mask = 66;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
