/*
 * Builds a widget tree that mirrors a JSON value and writes edits back into it. init picks one
 * child by the value's runtime type. Objects get a JSONEditorObject, which recurses per key.
 * Strings, numbers and booleans get leaf editors that call put on their parent. Arrays get one
 * nested JSONEditor per element. Any other type, such as JSONNull, adds nothing.
 */
package com.zalvevio.client.thin.gui.editors.comand.direct.json;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.VerticalPanel;

public class JSONEditor extends VerticalPanel {
	private JSONEditor(String name, JSONValue jsonValue, final JSONArray jArray, final int index) {
		// Leaf editors always call put(name, value). This adapter ignores the key and writes into
		// slot index of jArray instead, so an edit to element 1 of [1,2,3] replaces that element
		// in place.
		init(name, jsonValue, new JSONObject() {
			@Override
			public JSONValue put(String key, JSONValue value) {
				return jArray.set(index, value);
			}
		});
	}

	public JSONEditor(String name, JSONValue jsonValue, final JSONObject jsonObj) {
		init(name, jsonValue, jsonObj);
	}
	
	public JSONEditor(JSONValue jsonValue) {
		// With no parent, a leaf value has nowhere to write back; objects and arrays still edit
		// their own children.
		init("", jsonValue, null);
	}
	
	private void init(String name, JSONValue jsonValue, JSONObject jsonObj) {
		if (jsonValue instanceof JSONObject) {
			add(new JSONEditorObject(name, (JSONObject) jsonValue));
		} else if (jsonValue instanceof JSONBoolean) {
			add(new JSONEditorBoolean(name, (JSONBoolean) jsonValue, jsonObj));
		} else if (jsonValue instanceof JSONNumber) {
			add(new JSONEditorNumber(name, (JSONNumber) jsonValue, jsonObj));
		} else if (jsonValue instanceof JSONString) {
			add(new JSONEditorString(name, (JSONString) jsonValue, jsonObj));
		} else if (jsonValue instanceof JSONArray) {
			JSONArray array = (JSONArray) jsonValue;
			for (int i = 0; i < array.size(); i++) {
				add(new JSONEditor(name, array.get(i), array, i));
			}
		}
	}

}
