/*
 * A close button tied to one search row that asks the owning panel to remove that row.
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.api.free.gui.theme.CloseButton;

class RemoveRowButton extends CloseButton {
    private static final long serialVersionUID=-9085231735246832356L;
    final SearchWizardPanel owner;

    RemoveRowButton(SearchWizardPanel owner,String text,Object row) {
        super(text, row);
        this.owner=owner;
    }

    protected void close(Object obj){
        // This guard means removal through this button never leaves the panel without rows.
        if(owner.rows.size()>1){//Cannot delete last row
            owner.removeRow(this,obj);
        }
    }
}
