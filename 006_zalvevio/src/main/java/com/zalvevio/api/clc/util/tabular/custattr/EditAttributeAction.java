/*
 * Edits one custom attribute across the rows supplied by an edit data source. It reads each row's
 * current value as a string and writes the new string back through CustomAttributeEditingTools.
 * The attribute's type name picks the Swing component used to enter the value, and only rows that
 * are PersistenceElement instances are updated.
 */
package com.zalvevio.api.clc.util.tabular.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.attribute_custom.CustomEnumAttribute;
import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.base.custattr.CustomAttributeEditingTools;
import com.zalvevio.api.clc.util.tabular.EditDataAction;
import com.zalvevio.api.clc.util.tabular.EditDataListener;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.Serializable;

public class EditAttributeAction extends EditDataAction<PersistenceStructure>
{
    private static final long serialVersionUID = -2999411488595561750L;

    /**
     * The attribute being edited; its class key locates the value on each row object, and its type
     * picks the editor.
     */
    private CustomAttribute attrib;

    public EditAttributeAction(
            EditDataSource<PersistenceStructure> source,
            CustomAttribute attrib,
            ClcObject editorUndoObject,
            EditDataListener<? super PersistenceStructure> updatedValueListener)
    {
        // The description is passed on as the action title and is also used by getName.
        super(attrib.getDescription(), source, editorUndoObject, updatedValueListener);
        this.attrib = attrib;
    }

    @Override
    public String getName() {
        return String.format("Edit %s", attrib.getDescription());
    }

    /**
     * Other kinds of PersistenceStructure are not editable here.
     */
    @Override
    protected boolean canUpdate(PersistenceStructure struct) {
        return struct instanceof PersistenceElement;
    }

    /**
     * Maps type names to editors. Checkbox gets a check box. Number and Bounded number get a
     * spinner, which requires the attribute to be a CustomNumberAttribute. The two decimal types,
     * Hyper Link and Text get a validating text field. List gets a combo box, which requires a
     * CustomEnumAttribute. Any other type gives null.
     */
    @Override
    protected ValueComponent getEditComponent()
    {
        if (attrib.getAttributeType().equals("Checkbox"))
        {
            return new EditBooleanField();
        }
        else
        {
            if (attrib.getAttributeType().equals("Bounded number")
                    || attrib.getAttributeType().equals("Number"))
            {
                return new EditIntegerField((CustomNumberAttribute) attrib);
            }
            else
            {
                if (attrib.getAttributeType().equals("Decimal number")
                        || attrib.getAttributeType().equals("Bounded decimal number")
                        || attrib.getAttributeType().equals("Hyper Link")
                        || attrib.getAttributeType().equals("Text"))
                {
                    return new EditValidationTextField(attrib);
                }
                else
                {
                    if (attrib.getAttributeType().equals("List"))
                    {
                        return new EditEnumField((CustomEnumAttribute) attrib);
                    }
                    else
                    {
                        return null;
                    }

                }

            }
        }

    }

    /**
     * Returns null when the row has no info for this attribute or its value is null; otherwise
     * returns the value's toString form, so an Integer 12 gives "12".
     */
    @Override
    protected String getValue(PersistenceStructure struct)
    {
        AttributeInfo attributeInfo = struct.getObject().getAttributeInfo(attrib.getClassKey());
        if ( attributeInfo == null )
        {
            return null;
        }

        Serializable value = attributeInfo.getValue();
        if ( value == null )
        {
            return null;
        }

        return value.toString();
    }

    /**
     * Stores the string on the row's object through CustomAttributeEditingTools, using the
     * inherited manager.
     */
    @Override
    protected void updateValue(PersistenceStructure struct, String value) {
        ClcObject clcObject = struct.getObject();

        try
        {
            CustomAttributeEditingTools.setCustomAttributeValue(clcObject, attrib, value, manager);
        }
        catch (PersistenceExceptionUnchecked unchecked)
        {
            // failures to store the value are ignored
        }
    }

}
