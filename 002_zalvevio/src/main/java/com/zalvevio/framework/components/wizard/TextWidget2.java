/*
 * Wizard text input for a string key that may hold several values. The key's separator decides the
 * editor: a newline gives a scrollable text area sized from n2, and any other separator gives a
 * single-line field. Text is split on the separator, trimmed, and emptied of blank parts. While
 * the wizard is enabled, updateParameters validates each part, then stores the list and checks its
 * size against the multiplicity. updateWidget joins the key's values back together with the
 * separator.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

final class TextWidget2 extends KeyWidget<String,StringKey> {

    /**
     * Readable separator names for tooltips; a separator missing from this map is shown quoted
     * instead, e.g. '|'-separated list.
     */
    private static final Map<Character,String> separatorNames =
              CreateMap.with(',', "comma").and(';', "semicolon").and(' ', "space").and('\n', "newline").done();

    private final JComponent view;
    /**
     * The component holding the text. For a single-line field it is the view itself; for a text
     * area it sits inside the scroll pane view.
     */
    private final JTextComponent textComponent;

    public TextWidget2(final WizardState state, final StringKey k) {
        super(state, k);
        if(key.getValueSeparator()=='\n') {
            final JTextArea editor = new JTextArea();
            editor.setColumns(20);
            this.textComponent = editor;
            final JScrollPane panel = new JScrollPane(editor);
            // When n2 is at most 5, the area gets exactly n2 rows and an always-visible horizontal
            // scroll bar, and its minimum height is pinned to its preferred height; otherwise it
            // shows six rows.
            if(key.getMultiplicity().n2<=5) {
                panel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                editor.setRows(key.getMultiplicity().n2);
                panel.setMinimumSize(new Dimension(0, panel.getPreferredSize().height));
            }
            else {
                editor.setRows(6);
            }
            this.view = panel;
        } else {
            final JTextField editor = new JTextField();
            editor.setColumns(10);
            this.textComponent = editor;
            this.view = editor;
        }
        this.textComponent.setName(key.getUniqueKey());
        this.textComponent.setToolTipText(StringTools.getTooltipText(describeKey(key)));
        this.textComponent.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                onChange();
            }

            public void removeUpdate(DocumentEvent e) {
                onChange();
            }

            public void changedUpdate(DocumentEvent e) {
                onChange();
            }

            private void onChange() {
                state.widgetChanged(TextWidget2.this);
            }
        });
    }

    private String describeKey(StringKey key) {
        final String description = key.getLongDescription();
        final String valueDescription = key.getValuePatternDescription();
        // An n2 of 1 gets a single-value description; any other value adds the list format, e.g. a
        // comma separator gives "Format: comma-separated list".
        if(key.getMultiplicity().n2==1) {
            if(valueDescription==null) return description;
            return StringTools.appendSentence(description, "Value " + valueDescription);
        } else {
            String lstReq = "Format: " + Null.cond(TextWidget2.separatorNames.get(key.getValueSeparator()), "'" + key.getValueSeparator() + "'") + "-separated list";
            String all = StringTools.appendSentence(description, lstReq);
            if(valueDescription==null) return all;
            return StringTools.appendSentence(all, "Each value " + valueDescription);
        }
    }

    public void addTo(WizardWidgetContainer container) {
        final WizardWidgetContainer.Modifier modifier;
        if(view instanceof JTextField) {
            modifier = WizardWidgetContainer.Modifier.HORZ_EXPAND;
        } else {
            // Small text areas only widen, like the single-line field; larger ones expand in both
            // directions.
            if(key.getMultiplicity().n2<=5){
                modifier = WizardWidgetContainer.Modifier.HORZ_EXPAND;
            }else {
                modifier = WizardWidgetContainer.Modifier.BOTH_EXPAND;
            }
        }
        container.addLabeled(key.getShortDescription(), this.view, modifier);
    }

    public void updateWidget() {
        this.textComponent.setText(formatValues(key.getAll()));
        this.textComponent.setEnabled(state.isEnabled());
        // For a text area the scroll pane is enabled as well; for a text field, view and
        // textComponent are the same object.
        if(this.textComponent!=view) this.view.setEnabled(state.isEnabled());
    }

    public void updateParameters(WizardErrorHandler handler) {
        final List<String> lst = parseValues(this.textComponent.getText());
        // The first invalid value reports an error and returns before anything is stored; a
        // disabled wizard skips validation entirely.
        if(state.isEnabled()) {
            for(String value : lst) {
                String problem = validationMessage(value);
                if(problem!=null) {
                    handler.put(InputError.createIllegalInputError(key.getShortDescription() + " " + problem, new Component[]{this.textComponent}));
                    return;
                }
            }
        }
        // The list is stored even if its size breaks the multiplicity; checkMultiplicity then
        // reports that through the handler.
        key.putAll(lst);
        checkMultiplicity(handler, this.textComponent);
    }

    private List<String> parseValues(String v) {
        // Text that Null.isEmpty accepts gives an empty list. Example with a comma separator: " a,
        // ,b " yields [a, b].
        if(Null.isEmpty(v)) return Collections.<String>emptyList();
        List<String> stringValues = StringTools.splitAsList(v, key.getValueSeparator());
        List<String> trimmed = new ArrayList<String>(stringValues.size());
        for(String str : stringValues) {
            if(str==null) continue;
            String t = str.trim();
            if(t.isEmpty()) continue;
            trimmed.add(t);
        }
        return trimmed;
    }

    private String formatValues(List<String> lst) {
        // An empty list gives null, which setText shows as an empty field. A single value is shown
        // as it is, and more values are joined with the separator.
        if(lst.isEmpty()) return null;
        if(lst.size()==1) return lst.get(0);
        return StringTools.concatenateWithSeparator(String.valueOf(key.getValueSeparator()), lst.iterator());
    }
}
