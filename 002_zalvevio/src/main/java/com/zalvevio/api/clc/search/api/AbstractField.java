/*
 * Holds a field's value type, name and visibility, set only by the constructor, and returns them
 * through the Field getters.
 */
package com.zalvevio.api.clc.search.api;

public abstract class AbstractField<T> implements Field<T>{
    private Class<T> type;
    private String name;
    private FieldVisibility visibility;

    /**
     * No argument is checked, so a null is stored and later returned as is.
     */
    public AbstractField(Class<T> type, String name, FieldVisibility visibility) {
        this.type = type;
        this.name = name;
        this.visibility = visibility;
    }
    
    @Override
    public Class<T> getType(){
        return type;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public FieldVisibility getVisibility(){
        return visibility;
    }
}
