/*
 * Lays out seven labelled fields for the fixed information, each tied to its own FixedElementInfo
 * setter through an anonymous Setter. On each key release the field's whole text is written into
 * the info, and then the parent is told. Null info gives an empty table, and getFixedElementInfo
 * then returns null. setEnabled switches every field together.
 */
package com.zalvevio.client.thin.gui.editors;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.zalvevio.client.thin.model.editor.elementinfo.FixedElementInfo;

/**
 * Edits the fixed fields of a data object (name, description, names, keywords, comments) in
 * place; each change is reported to the {@link ElementInfoEditor}.
 */
public class FixedElementEditor extends FlexTable implements Controllable {

    /**
     * Lets addRow write one property of the info without knowing which one.
     */
    private interface Setter {
        void set(String value);
    }

    private final FixedElementInfo info;
    private final ElementInfoEditor parent;
    private final List<TextBoxBase> fields = new ArrayList<TextBoxBase>();

    public FixedElementEditor(final FixedElementInfo info, ElementInfoEditor parent) {
        this.info = info;
        this.parent = parent;
        // Null info adds no rows, so setEnabled has nothing to switch.
        if (info == null) {
            return;
        }
        addRow("Name", new TextBox(), info.getName(), new Setter() {
            public void set(String value) {
                info.setName(value);
            }
        });
        // Description and comments use a multi-line TextArea; the other rows use single-line
        // boxes.
        addRow("Description", new TextArea(), info.getDescription(), new Setter() {
            public void set(String value) {
                info.setDescription(value);
            }
        });
        addRow("Latin name", new TextBox(), info.getLatinName(), new Setter() {
            public void set(String value) {
                info.setLatinName(value);
            }
        });
        addRow("Common name", new TextBox(), info.getCommonName(), new Setter() {
            public void set(String value) {
                info.setCommonName(value);
            }
        });
        addRow("Taxonomy", new TextBox(), info.getTaxonomyName(), new Setter() {
            public void set(String value) {
                info.setTaxonomyName(value);
            }
        });
        addRow("Keywords", new TextBox(), info.getKeyWords(), new Setter() {
            public void set(String value) {
                info.setKeyWords(value);
            }
        });
        addRow("Comments", new TextArea(), info.getComments(), new Setter() {
            public void set(String value) {
                info.setComments(value);
            }
        });
    }

    /**
     * Appends a row, shows null as empty text and binds the field to its setter.
     */
    private void addRow(String label, final TextBoxBase field, String value, final Setter setter) {
        int row = getRowCount();
        setText(row, 0, label);
        field.setText(value == null ? "" : value);
        field.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                // The info is updated before the parent is told, so the parent sees the new value.
                setter.set(field.getText());
                parent.ChildHasChanged();
            }
        });
        setWidget(row, 1, field);
        fields.add(field);
    }

    public FixedElementInfo getFixedElementInfo() {
        return info;
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (TextBoxBase field : fields) {
            field.setEnabled(enabled);
        }
    }
}
