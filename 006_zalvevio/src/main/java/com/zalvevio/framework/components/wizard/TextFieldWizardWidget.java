/*
 * Binds a StringKey to a single-line text field, or to a scrolling text area when the key's
 * separator is a newline, and converts between the key's list of values and one separated string.
 * updateWidget formats the key's values into the field. updateParameters splits the text, trims
 * each part, drops blank parts, validates each value while the state is enabled, then stores them
 * with putAll and posts value count errors. Every document edit notifies the callback, which is
 * the wizard state unless another callback is passed in.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WidgetChangedCallback;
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
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A <code>WizardWidget</code> for supplying values for a bound <code>ParameterKey</code>. The widget provides a
 * text field. The value in the text field is split by the character specified in the bound <code>StringKey</code> and
 * each stored in a value in the key. The key's <code>putAll</code> method is used to store the values.
 */
final class TextFieldWizardWidget extends AbstractKeyWizardWidget<String, StringKey> {

    /**
     * Readable separator names for the tooltip; any other separator is shown quoted, so '|' gives
     * "'|'-separated list".
     */
    private static final Map<Character, String> SEPARATOR_NAMES = CreateMap.with(',', "comma").
            and(';', "semicolon").and(' ', "space").and('\n', "newline").done();

    /**
     * Largest multiplicity n2 for which the text area gets exactly n2 rows; above it the area
     * shows six rows and scrolls.
     */
    private static final int FIXED_ROWS_THRESHOLD = 5;

    private final JTextComponent field;
    private final JComponent displayWidget;

    public TextFieldWizardWidget(final WizardState wizardState, final StringKey key) {
        this(wizardState, key, wizardState);
    }

    public TextFieldWizardWidget(final WizardState wizardState, final StringKey key, final WidgetChangedCallback callback) {
        super(wizardState, key);

        // A newline separator means one value per line, so a multi-line text area inside a scroll
        // pane replaces the single-line field.
        if(key.getValueSeparator() == '\n') {
            final JTextArea textArea = new JTextArea();
            textArea.setColumns(20);

            final JLabel labelForFont = new JLabel();
            // Takes the font of a default JLabel so the text area's text matches the label text
            // around it.
            textArea.setFont(labelForFont.getFont());

            this.field = textArea;
            final JScrollPane scroller = new JScrollPane(textArea);

            // For example, n2 = 3 gives a three-row area, while n2 = 10 falls to the six-row
            // branch below.
            if (key.getMultiplicity().n2 <= FIXED_ROWS_THRESHOLD) {
                scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

                // Setting "Rows" on JTextArea controls the "row count" and the actually displayed number of rows
                // but it does not necessarily have anything to do with the line count of the text.
                // If there are more lines than rows, the text area will scroll.
                textArea.setRows(key.getMultiplicity().n2);

                // Pinning the minimum height to the preferred height keeps the fixed rows and the
                // always-shown horizontal scroll bar visible when the layout shrinks; only the
                // width may collapse.
                scroller.setMinimumSize(new Dimension(0, scroller.getPreferredSize().height));
            }
            else{
                textArea.setRows(6);
            }

            // displayWidget is what is laid out and field is what is read and written; the two
            // differ only in this text area case.
            this.displayWidget = scroller;
        }
        else {
            final JTextField textField = new JTextField();
            textField.setColumns(10);
            this.field = textField;
            this.displayWidget = textField;
        }

        field.setName(key.getUniqueKey());
        field.setToolTipText(StringTools.getTooltipText(createTooltip(key)));

        // Any insert, removal or attribute change, including those made by setText in
        // updateWidget, is reported to the callback.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                update();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                update();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                update();
            }

            private void update() {
                callback.widgetChanged(TextFieldWizardWidget.this);
            }
        });
    }

    /**
     * Single-valued keys (n2 == 1) get only the pattern sentence; multi-valued keys first get a
     * format sentence naming the separator, then a per-value pattern sentence.
     */
    private String createTooltip(StringKey key) {
        final String base = getTextForTooltip(key);

        final String patternDescription = key.getValuePatternDescription();
        if(key.getMultiplicity().n2 == 1) {
            if(patternDescription == null) {
                return base;
            }
            else {
                return StringTools.appendSentence(base, "Value " + patternDescription);
            }
        }
        else {
            final String withFormat = StringTools.appendSentence(base,
                    "Format: " + Null.cond(SEPARATOR_NAMES.get(key.getValueSeparator()), "'" + key.getValueSeparator() + "'") + "-separated list");
            if(patternDescription == null) {
                return withFormat;
            }
            else {
                return StringTools.appendSentence(withFormat, "Each value " + patternDescription);
            }
        }
    }

    @Override
    public void addTo(final WizardWidgetContainer wwc) {
        wwc.addLabeled(key.getShortDescription(), displayWidget, WizardWidgetContainer.Modifier.HORZ_EXPAND);
    }

    @Override
    public void updateWidget() {
        // formatValues returns null for an empty key, which clears the field.
        field.setText(formatValues(key.getAll()));
        field.setEnabled(state.isEnabled());

        // In the text area case the scroll pane is enabled or disabled along with the area itself.
        if(field != displayWidget) {
            displayWidget.setEnabled(state.isEnabled());
        }
    }

    @Override
    public void updateParameters(final WizardErrorHandler errorHandler) {
        // Parsing happens whatever the enabled state, but validation runs only when enabled, so a
        // disabled widget stores its values unchecked.
        final List<String> values = parseValues(field.getText());
        if(state.isEnabled()) {
            for(final String value : values) {
                final String error = getValidationError(value);
                if(error != null) {
                    errorHandler.put(
                            InputError.createIllegalInputError(
                                    key.getShortDescription() + " " + error,
                                    new Component[]{field}
                            )
                    );
                    // The first invalid value stops the update: the key keeps its earlier values
                    // and no count errors are posted.
                    return;
                }
            }
        }

        // For example, text "a, ,b" with a comma separator stores [a, b].
        key.putAll(values);
        postValueCountErrors(errorHandler, field);
    }

    public JComponent getDisplayWidget() {
        return displayWidget;
    }

    private List<String> parseValues(final String text) {
        // Null or empty text yields no values, so putAll then empties the key.
        if(Null.isEmpty(text)) {
            return Collections.emptyList();
        }

        final List<String> items = StringTools.splitAsList(text, key.getValueSeparator());
        final List<String> trimmedItems = new ArrayList<>(items.size());
        for(String item : items) {
            // Null parts and parts that are blank after trimming are skipped, so doubled or
            // trailing separators add no empty values.
            if(item == null) {
                continue;
            }
            item = item.trim();
            if(item.isEmpty()) {
                continue;
            }
            trimmedItems.add(item);
        }
        return trimmedItems;
    }

    private String formatValues(final List<String> values) {
        if(values.isEmpty()) {
            return null;
        }
        else if(values.size() == 1) {
            return values.get(0);
        }
        else {
            // Values are joined with the bare separator and no spaces: [a, b] with ',' gives
            // "a,b".
            return StringTools.concatenateWithSeparator(String.valueOf(key.getValueSeparator()), values.iterator());
        }
    }

    JTextComponent getField() {
        return field;
    }
}
