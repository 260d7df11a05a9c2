/*
 * Lays out the entries of one JSON object inside a collapsed disclosure panel headed by its name.
 * Each entry gets a JSONEditor whose parent is this same object, so leaf edits are put straight
 * into it under their key.
 */
package com.zalvevio.client.thin.gui.editors.comand.direct.json;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.HorizontalPanel;

public class JSONEditorObject extends HorizontalPanel {
	public JSONEditorObject(String name, JSONObject jsonObject) {
		HorizontalPanel hp = new HorizontalPanel();
                DisclosurePanel disclosurePanel = new DisclosurePanel (name);
                disclosurePanel.setContent(hp);
                disclosurePanel.setOpen(false);
                add(disclosurePanel);
		// Child editors follow keySet iteration order and sit side by side in hp.
		for (String key : jsonObject.keySet()) {
			JSONValue jsv = jsonObject.get(key);
			hp.add(new JSONEditor(key, jsv, jsonObject));
		}
	}
}
