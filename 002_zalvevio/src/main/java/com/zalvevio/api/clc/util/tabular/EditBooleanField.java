package com.zalvevio.api.clc.util.tabular;

import javax.swing.JCheckBox;

/**
 * Special boolean editor for {@link EditDataAction}.
 * @see EditDataAction
 * 
 */
public class EditBooleanField extends JCheckBox implements EditDataAction.ValueComponent {

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        // This always returns a non-null Boolean that matches the check box state.
        return isSelected() ? Boolean.TRUE : Boolean.FALSE;
    }

    private static final long serialVersionUID = 8726832157250550414L;

}
