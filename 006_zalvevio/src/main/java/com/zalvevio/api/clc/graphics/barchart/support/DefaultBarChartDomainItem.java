package com.zalvevio.api.clc.graphics.barchart.support;

import com.zalvevio.api.clc.graphics.barchart.BarChartDomainItem;

/**
 * Implementation of a {@link BarChartDomainItem} that has the name set in its constructor. It is possible to obtain the name from this item by calling
 * the {@link BarChartDomainItem#getName} method.
 *
 */
public class DefaultBarChartDomainItem implements BarChartDomainItem {

    private final String name;

    /**
     * The name is stored as given, including null; nothing is copied or validated.
     */
    public DefaultBarChartDomainItem(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    

}
