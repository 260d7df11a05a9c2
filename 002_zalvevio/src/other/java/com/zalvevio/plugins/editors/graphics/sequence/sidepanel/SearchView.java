/*
 * Side panel for searching a sequence view. It builds a search field, a radio button per
 * applicable SearchType, an ambiguous-symbol options panel and, for non-protein alphabets, an
 * include-translations box. The Find action can come from the button, Enter in the field, or
 * Cmd/Ctrl+G on macOS; it copies the controls into the SearchModel and calls doSearch. updateUI
 * copies model state back into the controls. A focus event from the model moves keyboard focus to
 * the search field.
 */
package com.zalvevio.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchType;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SidePanelFocusEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public final class SearchView extends SidePanelView {
    private static final long serialVersionUID = 2233994868914461202L;
    private final StandardLayout layout;
    private final JTextField searchField;
    private final Map<SearchType, JRadioButton> radioButtons;
    private final AmbiguousSymbolsPanel advancedPanel;
    private final JCheckBox includeTranslationsBox;

    public SearchView(SearchModel model, Alphabet defaultAlphabet) {
        super(model);
        model.addSidePanelListener(new SidePanelListener() {
            public void modelChanged(SidePanelModel model, SidePanelEvent event) {
                if (event instanceof SidePanelFocusEvent) {
                    searchField.requestFocus();
                }
            }
        }, true);

        radioButtons = new EnumMap<SearchType, JRadioButton>(SearchType.class);
        ButtonGroup group = new ButtonGroup();
        for (SearchType type : SearchType.values()) {
            // Types flagged multiSequenceOnly get a button only for multi-sequence models, which
            // matches the NAME_TYPE layout check below.
            if (!type.multiSequenceOnly || model.isMultiSequence()) {
                JRadioButton radio = new JRadioButton(type.typeName);
                radio.setToolTipText(type.htmlHelpText);
                // The buttons and checkbox are not focusable, so clicking them leaves keyboard
                // focus in the search field.
                radio.setFocusable(false);
                radioButtons.put(type, radio);
                group.add(radio);
            }
        }

        advancedPanel = new AmbiguousSymbolsPanel(model.getAdvancedSequenceSearchModel(), defaultAlphabet);
        radioButtons.get(SearchType.SEQUENCE_TYPE).addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The listener runs on both select and deselect and reads the button's current
                // state, so the ambiguous-symbol controls are enabled only while the sequence
                // search is chosen.
                advancedPanel.setControlsEnabled(radioButtons.get(SearchType.SEQUENCE_TYPE).isSelected());
            }
        });

        // For protein alphabets the box stays null, and every later use checks for that.
        if (!defaultAlphabet.getType().equals(AlphabetTools.PROTEINTYPE)) {
            includeTranslationsBox = new JCheckBox("Include translations");
            includeTranslationsBox.setFocusable(false);
            radioButtons.get(SearchType.ANNOTATION_TYPE).addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    includeTranslationsBox.setEnabled(radioButtons.get(SearchType.ANNOTATION_TYPE).isSelected());
                }
            });
        } else {
            includeTranslationsBox = null;
        }

        final Action action = new AbstractAction("Find") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                performSearch();
            }
        };

        // The placeholder is real text; selecting all on focus lets typing replace it.
        searchField = new JTextField("Search term", 15);
        if (Platform.isMacOSX()) {
            // Binds Cmd/Ctrl+G to the Find action under its name "Find". Enter fires the action on
            // every platform through addActionListener.
            searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_G, Platform.getControlOrCommandMask()), action.getValue(Action.NAME));
            searchField.getActionMap().put(action.getValue(Action.NAME), action);
        }
        searchField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                searchField.selectAll();
            }
        });
        searchField.addActionListener(action);

        layout = new StandardLayout();

        layout.addComp(searchField);

        layout.addComp(radioButtons.get(SearchType.SEQUENCE_TYPE));
        // Indenting places the ambiguous-symbol options under the sequence radio button, and the
        // translations box under the annotation radio button.
        layout.addCompWithIndent(advancedPanel.getView(), 1);

        layout.addComp(radioButtons.get(SearchType.ANNOTATION_TYPE));
        if (includeTranslationsBox != null) {
            layout.addCompWithIndent(includeTranslationsBox, 1);
        }
        layout.addComp(radioButtons.get(SearchType.POSITION_TYPE));
        if (model.isMultiSequence()) {
            layout.addComp(radioButtons.get(SearchType.NAME_TYPE));
        }

        JButton searchButton = new JButton(action);
        searchButton.setFocusable(false);
        layout.addComp(searchButton);
    }

    /**
     * ButtonGroup allows at most one selected button; this returns null while none is selected,
     * which is how a new group starts.
     */
    private SearchType getSelectedSearchType() {
        for (Map.Entry<SearchType, JRadioButton> entry : radioButtons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void performSearch() {
        SearchModel model = (SearchModel) getModel();
        // Saved first so the search uses the current ambiguous-symbol settings.
        advancedPanel.saveToModel();

        // Translations are included only when the box exists and is ticked.
        model.set(getSelectedSearchType(), searchField.getText(), includeTranslationsBox != null && includeTranslationsBox.isSelected());
        model.doSearch();
    }

    @Override
    public JComponent getComponent() {
        return layout;
    }

    public void updateUI(SidePanelModel model) {
        SearchModel searchModel = (SearchModel) model;
        String stringToSet = searchModel.getSearchString();
        // A null or empty model string shows the placeholder instead.
        if (stringToSet != null && !stringToSet.equals("")) {
            searchField.setText(stringToSet);
        } else {
            searchField.setText("Search term");
        }

        SearchType searchType = searchModel.getSearchType();

        // Selecting through the ButtonGroup deselects the others and fires the item listeners, so
        // the enabled state of dependent controls follows the model's type.
        radioButtons.get(searchType).setSelected(true);
        advancedPanel.loadFromModel();
        if (includeTranslationsBox != null) {
            includeTranslationsBox.setSelected(searchModel.includeTranslation());
        }
    }
}
