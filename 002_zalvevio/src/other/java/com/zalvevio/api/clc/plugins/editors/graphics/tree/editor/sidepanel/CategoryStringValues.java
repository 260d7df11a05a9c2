/*
 * Picks a string for a category's new character by choosing the candidate from getValues that is
 * used least among the values already assigned in that category, so new characters get different
 * strings while unused ones remain. Subclasses supply the candidates and a fallback.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String value storage for metadata categories. Default values are inspected to select the best available string.
 */
public abstract class CategoryStringValues extends CategoryValue<String> {
	public Object saveValueToModel(String value) {
		return value;
	}

	public CategoryStringValues(AbstractMetadataLayoutModel model) {
		super(model);
	}

	public String loadValueFromModel(Object state) {
		return (String)state;
	}
	
	protected abstract Iterable<String> getValues();

	protected abstract String getDefaultValue();


	/**
	 * Example: candidates A, B, C with existing values {x:A, y:A, z:B} give counts A=2, B=1, C=0,
	 * so C is chosen. Ties go to the earliest candidate, because LinkedHashMap keeps getValues
	 * order and only a strictly smaller count replaces the current pick. A null character always
	 * gets "None".
	 */
	protected String getNewValue(String category, String character, Map<String, String> characterToString) {
		String s;
		if (character == null) {
			s = "None";
		}
		else {
			Map<String, Integer> shapeCounts = new LinkedHashMap<String, Integer>();
			for (String value : getValues()) {
				shapeCounts.put(value, 0);
			}
			for (Map.Entry<String, String> entry : characterToString.entrySet()) {
				String valueName = entry.getValue();
				Integer count = shapeCounts.get(valueName);
				if (count == null) {
					count = 0;
				}
				shapeCounts.put(valueName, count + 1);
			}
			// Dropping "None" means it is never picked here, even if it is one of the candidates.
			shapeCounts.remove("None");
			int min = Integer.MAX_VALUE;
			String mostAvailableShape = null;
			for (Map.Entry<String, Integer> entry : shapeCounts.entrySet()) {
				String shapeName = entry.getKey();
				Integer count = entry.getValue();
				if (count < min) {
					mostAvailableShape = shapeName;
					min = count;
				}
			}
			// Stays null only when no counts remain, for example when "None" was the only entry.
			if (mostAvailableShape == null) {
				mostAvailableShape = getDefaultValue();
			}
			s = mostAvailableShape;
		}
		return s;
	}
}
