/*
 * Lets the user set up an algorithm command: its first channel input is the source, its first
 * destination entry is the target, and a button opens a dialog for the algorithm's own parameters.
 * init() binds the input and destination list from the command parameters before the base setup
 * runs. The source and destination accessors then read and write those objects in place. The
 * dialog's editor comes from createEditor(), which subclasses replace. Closing the dialog calls
 * reflectModel().
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.client.thin.gui.dialogs.WidgetDialog;
import com.zalvevio.client.thin.gui.editors.comand.algo.AlgoParameterEditor;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoReference;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public class CommandParameterEditorAlgo extends CommandParameterEditor {
	
	/**
	 * First channel input of the parameters, or a new one added to them in init(). getSource,
	 * setSource, getSourceDescription and getSourceConstraints all read it.
	 */
	private ServerAlgoChannelInput serverAlgoChannelInput;
	/**
	 * The parameters' own destination list, not a copy, so adding to it here changes the command
	 * parameters.
	 */
	private List<ServerAlgoDestination> destinations;

	CommandParameterEditorAlgo(ServerCommandReference cRef,
			ServerCommandAlgoParameters psc,
			ParameterObserver commandParameterValidator) {
		super(cRef, psc, commandParameterValidator);
	}

	
	@Override
	protected void init() {
		ServerCommandAlgoParameters params = (ServerCommandAlgoParameters) getCommandParameters();
		List<ServerAlgoChannelInput> channelInputs = params.getServerAlgoInputChannels();
		if ( channelInputs != null ) {
			if ( channelInputs.size() > 0 )
				serverAlgoChannelInput = channelInputs.get(0);
			else {
				// An empty input list gets a new entry added, so the source edited here lives
				// inside the parameters and is sent with them.
				serverAlgoChannelInput  = new ServerAlgoChannelInput();	
				channelInputs.add( serverAlgoChannelInput );
			}
		}
		destinations = params.getServerAlgoDestinations();
		// Both fields are set before super.init() so the overridden accessors above see them set
		// if the base setup calls them.
		super.init();
	}	

	@Override
	protected List<ClcUrlParameter> getSource() {
		return serverAlgoChannelInput.getChannelInputObjectReferences();
	}
	
	@Override
	protected void setSource(List<ClcUrlParameter> source) {
		serverAlgoChannelInput.setChannelInputObjectReferences( source );	
	}
	
	@Override
	protected ClcUrlParameter getDestination() {
		// With no destination entry this returns a new, unattached ClcUrlParameter, and edits to
		// it persist only once passed to setDestination.
		return ( destinations.isEmpty() ? new ClcUrlParameter() : destinations.get(0).getDestination());
	}

	@Override
	protected void setDestination(ClcUrlParameter destination) {
		// An empty destination is ignored, so it neither overwrites the first entry nor adds an
		// empty one.
		if ( destination.isEmpty() )
			return;
		if ( destinations.isEmpty() ) {
			ServerAlgoDestination serverAlgoDestination = new ServerAlgoDestination();
			serverAlgoDestination.setDestination( destination );
			destinations.add( serverAlgoDestination );
		} else {
			destinations.get(0).setDestination(destination);
		}
	}	

	@Override
	protected String getSourceDescription() {
		if ( serverAlgoChannelInput.getDescription() == null || serverAlgoChannelInput.getDescription().isEmpty() )
			return super.getSourceDescription();
		// Index 3 of labels is the prefix placed before a non-empty input description.
		return labels[3] + serverAlgoChannelInput.getDescription();
	}

	@Override
	protected ClcObjectTypeConstraints getSourceConstraints() {
		String classKey = serverAlgoChannelInput.getClassKey();
		// A source filter applies only when the input names a class key; otherwise null is
		// returned and no constraint is set.
		if ( classKey != null && !classKey.isEmpty() )
			return createSimpleFilter( classKey );
		return null;
	}
	
	/**
	 * Called on each button click, so an override here decides which editor the dialog shows.
	 */
	protected AlgoParameterEditor createEditor() {
		return new AlgoParameterEditor( (ServerCommandAlgoReference) this.getCommandReference() );
	}

	@Override
	public Widget getWidgetParameter() {
		// Of labels, entries 0 and 2 wrap the command name in the button text, and entry 1 is its
		// width.
		Button showParameter = new Button( labels[0] + getCommandReference().getName() + labels[2]);
		showParameter.setWidth( labels[1] );
		showParameter.addClickHandler(new ClickHandler() {
		
			@Override
			public void onClick(ClickEvent event) {
	
				AlgoParameterEditor parameterEditor = createEditor();
				
				final WidgetDialog wd = new WidgetDialog(parameterEditor, dialogLabels[1] + getCommandReference().getName() + dialogLabels[2] , dialogLabels[0]	,false,true,true);
				// When the dialog closes, reflectModel() runs so this editor shows what was
				// changed in the dialog.
				wd.setCloseHandler(new ChangeHandler() {
					
					@Override
					public void onChange(ChangeEvent event) {
						reflectModel();
					}
				});
				wd.center();
				wd.show();
			}
		});
		return showParameter;
	}	
		
		private static final String[] labels = { decode(""), decode(""), decode(""), decode("") };

		// texts of the parameter dialog opened by the button
		private static final String[] dialogLabels = { decodeDialogLabel(""), decodeDialogLabel(""), decodeDialogLabel("") };
		
	@Override
	protected boolean isSourceOk() {
		ServerCommandAlgoReference cref = (ServerCommandAlgoReference) getCommandReference();
		
		// Valid when a no-input algorithm has no sources, or any other has at least one: a
		// no-input algorithm with 2 sources gives false.
		return ( cref.isNoInputAlgo() && getSource().isEmpty() || ( !cref.isNoInputAlgo() && !getSource().isEmpty() ));
	}

	// XOR-decodes a string with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 124;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 83;
				break;
			case 3:
				mask = 120;
				break;
			default:
				mask = 7;
				break;
			}
			// XOR with the same mask undoes itself; the mask cycles by index, so index 7 uses 7 %
			// 5 = 2, mask 83.
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	// XOR-decodes a dialog text with its own repeating five-value mask
	private static String decodeDialogLabel(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 122;
				break;
			case 1:
				mask = 63;
				break;
			case 2:
				mask = 114;
				break;
			case 3:
				mask = 46;
				break;
			default:
				mask = 9;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
}
