/*
 * Keeps a per-category, per-group store for one value type, filled lazily on first read and
 * converted to and from a plain nested map for the model. getValue asks the subclass's getNewValue
 * for a default, passing the groups already filled in that category, then stores it through
 * setValue, so later reads return the same value. getValue and setValue ignore categories the
 * layout model does not currently list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

abstract class CategoryValue<T> {
    /**
     * Maps category, then group, to value; a category appears only after its first setValue.
     */
    private final Map<String, Map<String, T>> categoriesToGroupsToValues = new HashMap<>();
    private final AbstractMetadataLayoutModel model;
    public abstract Object saveValueToModel(T value);
    public abstract T loadValueFromModel(Object object);
    protected abstract T getNewValue(String category, String group, Map<String, T> otherGroupsValues);
    public CategoryValue(AbstractMetadataLayoutModel model){
        this.model = model;
    }
    protected AbstractMetadataLayoutModel getModel(){
        return model;
    }
    public void setToFactory() {
        categoriesToGroupsToValues.clear();
    }
    /**
     * Builds a new nested map on each call and runs every value through saveValueToModel.
     */
    public Map<?, ?> saveToModel(){
        Map<String, Map<String, Object>> map = new HashMap<>();
        for(Map.Entry<String, Map<String, T>> entry : categoriesToGroupsToValues.entrySet()) {
            String category = entry.getKey();
            Map<String, T> groupsToValues = entry.getValue();
            Map<String, Object> mapGroupsToValues = new HashMap<>();
            for(Map.Entry<String, T> entry2 : groupsToValues.entrySet()) {
                String group = entry2.getKey();
                T value = entry2.getValue();
                mapGroupsToValues.put(group, saveValueToModel(value));
            }
            map.put(category, mapGroupsToValues);
        }
        return map;
    }
    /**
     * Keys must be strings and inner values must be maps, or the casts throw ClassCastException.
     * setValue drops entries for unknown categories, and stored entries missing from the map are
     * kept.
     */
    public void loadFromModel(Map<?, ?> map) {
        for(Map.Entry<?, ?> entry : map.entrySet()) {
            String category = (String)entry.getKey();
            Map<?, ?> mapGroupsToValues = (Map<?, ?>)entry.getValue();
            for(Map.Entry<?, ?> entry2 : mapGroupsToValues.entrySet()) {
                String group = (String)entry2.getKey();
                Object value = entry2.getValue();
                setValue(category, group, loadValueFromModel(value));
            }
        }
    }
    public T getValue(String category, String group) {
        if(!model.getCategories().contains(category))
            return null;
        // A group counts as new when either its category map or its group key is missing; a stored
        // null value counts as present.
        if(!categoriesToGroupsToValues.containsKey(category) || !categoriesToGroupsToValues.get(category).containsKey(group)) {
            Map<String, T> otherGroupValues =
                    categoriesToGroupsToValues.containsKey(category)   ?
                            categoriesToGroupsToValues.get(category)   :
                            Collections.<String, T>emptyMap();
            setValue(category, group, getNewValue(category, group, otherGroupValues));
        }
        return categoriesToGroupsToValues.get(category).get(group);
    }
    public void setValue(String category, String group, T value)
    {
        if(!model.getCategories().contains(category))
            return;
        Map<String, T> groupsToValues = categoriesToGroupsToValues.get(category);
        if(groupsToValues == null) {
            groupsToValues = new HashMap<>();
            categoriesToGroupsToValues.put(category, groupsToValues);
        }
        groupsToValues.put(group, value);
    }
}
