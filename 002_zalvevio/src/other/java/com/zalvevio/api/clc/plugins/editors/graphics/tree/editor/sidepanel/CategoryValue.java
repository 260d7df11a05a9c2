package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Common base class for value storage for metadata categories.
 *
 * @param <T> The value type of the category.
 */
abstract class CategoryValue<T> {
	/**
	 * Category name to group name to value. Entries are filled lazily by getValue and by loading,
	 * and emptied by setToFactory.
	 */
	private final Map<String, Map<String, T>> categoriesToGroupsToValues = new HashMap<String, Map<String, T>>();
    private final AbstractMetadataLayoutModel model;

    /**
     * Saves a single value into a form that is understood by the tree model.
     *
     * @param value The value to save.
     * @return An object representing the value to save.
     */
	public abstract Object saveValueToModel(T value);

    /**
     *  Loads a single object into the form understood by this model.
     *
     * @param state The model to load.
     * @return A value representing the state of the model.
     */
	public abstract T loadValueFromModel(Object state);

    /**
     *  Returns a new value for the category/group pair, considering the context given by the group to values map.
     *
     * @param category  The name of the category to get the new value for.
     * @param group The name of the group to get the new value for.
     * @param groupToValue The context in which the new value should be considered.
     * @return A new value to use for the group.
     */
	protected abstract T getNewValue(String category, String group, Map<String, T> groupToValue);

	public CategoryValue(AbstractMetadataLayoutModel model) {
        this.model = model;
    }

    protected AbstractMetadataLayoutModel getModel() {
        return model;
    }

    /**
     * Clears all stored values.
     */
	public void setToFactory() {
		categoriesToGroupsToValues.clear();
	}

    /**
     * @return a model representation of the current settings.
     */
	public Map<?, ?> saveToModel() {
		// Builds new maps on each call, with every value converted through saveValueToModel.
		Map<String, Object> rootState = new HashMap<String, Object>();
		for (Map.Entry<String, Map<String, T>> entry : categoriesToGroupsToValues.entrySet()) {
			String categoryName = entry.getKey();
			Map<String, T> valueMap = entry.getValue();
			Map<String, Object> statesMap = new HashMap<String, Object>();
			for (Map.Entry<String, T> valueEntry : valueMap.entrySet()) {
				statesMap.put(valueEntry.getKey(), saveValueToModel(valueEntry.getValue()));
			}
			rootState.put(categoryName, statesMap);
		}
		return rootState;
	}

    /**
     * Loads the category values into this class.
     * @param modelValues The values to read in.
     */
	public void loadFromModel(Map<?, ?> modelValues) {
		// Merges into the current values without clearing them first. Keys must be Strings and
		// entries must be Maps, otherwise the casts throw ClassCastException. Categories the model
		// does not list are dropped by setValue.
		for (Map.Entry<?, ?> entry : modelValues.entrySet()) {
			String categoryName = (String)entry.getKey();
			Map<?, ?> statesMap = (Map<?, ?>)entry.getValue();
			for (Map.Entry<?, ?> statesEntry : statesMap.entrySet()) {
				String characterName = (String)statesEntry.getKey();
				T value = loadValueFromModel(statesEntry.getValue());
				setValue(categoryName, characterName, value);
			}
		}
	}

    /**
     * Retrieves a value for this category/group combination. If none is found, and the category exists, a new value
     * is created.
     *
     * @param category The name of the category to get a value for.
     * @param group The name of the group to get a value for.
     * @return A value for this category/group pair.
     * */
	public T getValue(String category, String group) {
		// For a category the model does not list, returns null and stores nothing.
		if (!model.getCategories().contains(category)) {
			return null;
		}
		// A missing value is generated once and stored, so later calls return the same value.
		// getNewValue receives this category's existing values, or an empty map for its first
		// group, and subclasses use that map to spread new values apart.
		if (!categoriesToGroupsToValues.containsKey(category) || !categoriesToGroupsToValues.get(category).containsKey(group)) {
			setValue(category, group, getNewValue(category, group, categoriesToGroupsToValues.containsKey(category)
                ? categoriesToGroupsToValues.get(category) : Collections.<String, T>emptyMap()));
		}
		return categoriesToGroupsToValues.get(category).get(group);
	}

    /**
     * Sets a value for this category/group pair.
     * @param category The name of the category.
     * @param group The name of the group.
     * @param value The value to assign.
     */
	public void setValue(String category, String group, T value) {
		// Values for categories the model does not list are ignored silently.
		if (!model.getCategories().contains(category)) {
			return;
		}
		Map<String, T> characterMap = categoriesToGroupsToValues.get(category);
		if (characterMap == null) {
			characterMap = new HashMap<String, T>();
			categoriesToGroupsToValues.put(category, characterMap);
		}
		characterMap.put(group, value);
	}
}
