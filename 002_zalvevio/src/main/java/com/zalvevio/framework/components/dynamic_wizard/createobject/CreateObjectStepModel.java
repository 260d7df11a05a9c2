/*
 * Abstract wizard step whose subclasses build the new object that the create-object wizard opens
 * once it finishes.
 */
package com.zalvevio.framework.components.dynamic_wizard.createobject;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

public abstract class CreateObjectStepModel extends ClcWizardStepModel {

    protected abstract ClcObject createObject() throws PersistenceException;
    

}
