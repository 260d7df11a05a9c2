/*
 * Copies each stored search term's value into the row editor at the same position, then queues a
 * task that focuses the first row.
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.plugins.actions.wizards.SearchWizardPanel.TextValueEditor;
import com.zalvevio.plugins.actions.wizards.SearchWizardPanel.ValueEditor;

import javax.swing.SwingUtilities;

class RefreshRowsTask implements Runnable {
    final SearchWizardPanel owner;

    RefreshRowsTask(SearchWizardPanel owner) {
        this.owner = owner;
    }

    public void run() {
        for (int i = 0; i < owner.rows.size(); i++) {
        	// Index 1 of each term pair holds the value, and index 0 holds the field name.
        	String s = owner.searchTerms.get(i).get(1);
        	ValueEditor editor = owner.rows.get(i).getValueEditor();
        	editor.setValue(s);
        	// Selecting the whole placeholder lets the first keystroke replace it.
        	if(editor instanceof TextValueEditor&&s.equals("<enter search string>")){
        		((TextValueEditor)editor).setSelectionStart(0);
        		((TextValueEditor)editor).setSelectionEnd(s.length());
        	}
        }
        SwingUtilities.invokeLater(new FocusFirstRowTask(this));
    }
}
