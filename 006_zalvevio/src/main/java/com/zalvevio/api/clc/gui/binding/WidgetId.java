/*
 * Immutable label set for a widget; the widgets here use id as the Swing component name and
 * description as the tooltip. The shorter of factories leave name and description null.
 */
package com.zalvevio.api.clc.gui.binding;

public final class WidgetId {
    

    public final String id;
    public final String name;
    public final String description;
    

    public static WidgetId of(String id) {
        return new WidgetId(id, null, null);
    }

    public static WidgetId of(String id, String name) {
        return new WidgetId(id, name, null);
    }

    public static WidgetId of(String id, String name, String description) {
        return new WidgetId(id, name, description);
    }
    
    private WidgetId(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
    
}
