/*
 * Marks a create-object step model that must also build the new ClcObject; the wizard model's
 * finish method calls createObject and opens the result.
 */
package com.zalvevio.framework.components.dynamic_wizard.createobject;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;

public abstract class CreateObjectStep extends CreateObjectStepModel{

	protected abstract ClcObject createObject() throws PersistenceException;

}
