/*
 * Editor for a direct command, which calls a named method with JSON arguments. init() parses each
 * argument's string value as JSON and keeps it by its argument bean. The parameter widget shows
 * the method name followed by one JSONEditor per parsed value. The source, destination,
 * description and environment sections are blanked with plain labels.
 */
package com.zalvevio.client.thin.gui.editors.comand;

import com.zalvevio.client.thin.gui.editors.comand.direct.json.JSONEditor;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.direct.DirectCommandParameters;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.HashMap;
import java.util.List;

public class CommandParameterEditorDirect extends CommandParameterEditor {

	/**
	 * Maps each method-argument bean to the JSON value parsed from its string. init() fills it,
	 * and getWidgetParameter reads it.
	 */
	private HashMap<SerializedBeanXML, JSONValue> valueMap;
	
	CommandParameterEditorDirect(ServerCommandReference cRef,
			ServerCommandParameters psc, ParameterObserver commandParameterValidator) {
		super(cRef, psc, commandParameterValidator);
	}
	
	@Override
	protected void init() {
		// Base setup runs first here, since the map does not feed the base class's accessors.
		super.init();
		DirectCommandParameters p = (DirectCommandParameters) getCommandParameters();	
		valueMap = new HashMap<SerializedBeanXML, JSONValue>();
		for ( SerializedBeanXML bxml : (List<SerializedBeanXML>) (List) p.getMethodArguments() ) {
			// parseStrict throws on malformed JSON text, so one bad argument makes init() fail.
			JSONValue value = JSONParser.parseStrict( bxml.getStringValue() );
			valueMap.put(bxml, value );
		}		
	}
	
	private static final String sourceSelectionText = decode("");

	@Override
	public Widget getWidgetSourceSelection() {
		return new Label( sourceSelectionText );
	}
	
	/**
	 * Sections not used for direct commands are filled with empty labels rather than the base
	 * widgets.
	 */
	@Override
	public Widget getWidgetDestinationSelection() {
		return new Label();
	}
	
	@Override
	public Widget getWidgetSourceDescription() {
		return new Label();
	}

	@Override
	public Widget getWidgetDestinationDescription() {
		return new Label();
	}
	
	@Override
	public Widget getWidgetExecutionEnvironment() {
		return new Label();
	}
	
	@Override
	public Widget getWidgetParameter() {
		HorizontalPanel hp = new HorizontalPanel();
		DirectCommandParameters p = (DirectCommandParameters) getCommandParameters();
		hp.add( new Label( p.getMethodName() ) );
		// Editors appear in the HashMap's iteration order, which need not match the argument
		// order.
		for ( JSONValue value : valueMap.values() ) {
			hp.add( new JSONEditor( value ) );
		}
		return hp;
	}
	
	// XOR-decodes a string with a repeating five-value mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 67;
				break;
			case 1:
				mask = 53;
				break;
			case 2:
				mask = 18;
				break;
			case 3:
				mask = 104;
				break;
			default:
				mask = 17;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
}
