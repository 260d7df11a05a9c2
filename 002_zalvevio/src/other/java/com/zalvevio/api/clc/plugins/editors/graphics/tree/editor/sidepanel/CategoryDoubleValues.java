package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.List;
import java.util.Map;

/**
 * Double value storage for metadata categories. Default values are inspected and chosen appropriately. They can be
 * either distributed regularly from the minimum to the maximum value, or in the case where groups are numeric, they
 * are distributed from the group min character to the group max character.
 */
final class CategoryDoubleValues extends CategoryValue<Double> {
	private final double min;
	private final double max;

	public CategoryDoubleValues(AbstractMetadataLayoutModel model, double min, double max) {
		super(model);
		this.min = min;
		this.max = max;
	}

	public Object saveValueToModel(Double value) {
		return value;
	}

	public Double loadValueFromModel(Object state) {
		return (Double)state;
	}
	
	// Returns null if the string is not numeric
	private Double toDouble(String s) {
		Double value;
		if (s == null) {
			value = 0.0;
		}
		else {
			try {
				value = Double.valueOf(s);
			}
			catch (NumberFormatException e) {
				value = null;
			}
		}
		return value;
	}

	/**
	 * A null character gets 0.0. Otherwise group values are spread over the upper 80% of the
	 * range. With min 0 and max 10, numeric groups from 1 to 3 map 1, 2, 3 to 2, 6, 10.
	 */
	protected Double getNewValue(String category, String character, Map<String, Double> characterToDouble) {
		Double value;
		if (character == null) {
			value = 0.0;
		}
		else {
			List<String> characterNames = getModel().getCategoryGroups(category);
			// Start at the opposite extremes so the first group name replaces both.
			double minDouble = Double.MAX_VALUE;
			double maxDouble = -Double.MAX_VALUE;
			boolean allNumeric = true;
			for (String s : characterNames) {
				Double asDouble = toDouble(s);
				if (asDouble == null) {
					// A single non-numeric group name switches every group to spacing by list
					// position.
					allNumeric = false;
					break;
				}
				if (asDouble < minDouble) {
					minDouble = asDouble;
				}
				if (asDouble > maxDouble) {
					maxDouble = asDouble;
				}
			}
			double leftMin = 0.20;
			double newMin = min + (max - min) * leftMin;
			if (allNumeric) {
				double characterAsDouble = toDouble(character);
				value = newMin + (1 - leftMin) * (min + (max - min) * (characterAsDouble - minDouble) / (maxDouble - minDouble));
			}
			else {
				int characterIndex = characterNames.indexOf(character);
				// Position over size - 1 puts the first group at newMin. With min 0, max 10 and
				// three groups, the values are 2, 6 and 10.
				value = newMin + (1 - leftMin) * (min + (max - min) * characterIndex / (characterNames.size() - 1));
			}
		}
		return value;
	}
}
