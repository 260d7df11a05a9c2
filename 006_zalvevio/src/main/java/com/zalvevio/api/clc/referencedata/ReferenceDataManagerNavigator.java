/*
 * Fluent interface where referenceDataSet, referenceDataElement, owner and manager each return the
 * navigator for chaining, and show ends the chain.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;

public interface ReferenceDataManagerNavigator {

    public ReferenceDataManagerNavigator referenceDataSet(ReferenceDataSet referenceDataSet);
            
    public ReferenceDataManagerNavigator referenceDataElement(ReferenceDataElement referenceDataElement);
    
    public ReferenceDataManagerNavigator owner(Window owner);
    
    public ReferenceDataManagerNavigator manager(WorkbenchManager manager);
    
    public void show();
}
