/*
 * Builds the search side panel: a search-term field, one radio button per applicable search type,
 * a nested advanced sequence-search view and, for non-protein alphabets, an "Include translations"
 * box. The constructor creates and lays out the components and wires the sequence and annotation
 * radio buttons to enable or disable their indented sub-options. Pressing Enter in the field, the
 * Find button or, on macOS, the extra key binding all run doSearch, which copies the view state
 * into the SearchModel before starting the search. updateUI runs the other way, loading the
 * model's string, type and options back into the components.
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

  private final StandardLayout panel;
  private final JTextField searchStringField;
  private final Map<SearchType,JRadioButton> typeButtons;
  private final AdvancedSequenceSearchView advancedSequenceSearchView;
  private final JCheckBox includeTranslationBox;
  
  public SearchView(SearchModel model, Alphabet alphabet) {
    super(model);
    // Registered with the model so a SidePanelFocusEvent moves keyboard focus into the search
    // field; the field is read when the event fires, so it is assigned by then.
    model.addSidePanelListener(new SidePanelListener(){
      @Override
      public void modelChanged(SidePanelModel model, SidePanelEvent event) {
        if(event instanceof SidePanelFocusEvent)
          searchStringField.requestFocus();
      }}, true);
    typeButtons = new EnumMap<SearchType, JRadioButton>(SearchType.class);
    ButtonGroup bg = new ButtonGroup();
    for(SearchType st : SearchType.values()) {
      // Types flagged multiSequenceOnly get no button on a single-sequence model, so the map can
      // hold fewer entries than SearchType has values; the layout below adds NAME_TYPE only in the
      // multi-sequence case.
      if(!st.multiSequenceOnly || model.isMultiSequence()) {
        JRadioButton btn = new JRadioButton(st.typeName);
        btn.setToolTipText(st.htmlHelpText);
        // Buttons are not focusable, so keyboard focus stays in the search field.
        btn.setFocusable(false);
        typeButtons.put(st,btn);
        bg.add(btn);
      }
    }
    
    advancedSequenceSearchView = new AdvancedSequenceSearchView(model.getAdvancedSequenceSearchModel(), alphabet);
    // The advanced options are enabled only while the sequence search type is selected, and they
    // follow each change of that button's state.
    typeButtons.get(SearchType.SEQUENCE_TYPE).addItemListener(new ItemListener(){
      @Override
      public void itemStateChanged(ItemEvent e) {
        advancedSequenceSearchView.setEnabled(typeButtons.get(SearchType.SEQUENCE_TYPE).isSelected());
      }});
    
    // A protein alphabet leaves includeTranslationBox null, which is why the layout, doSearch and
    // updateUI each check it for null before use.
    if(!alphabet.getType().equals(AlphabetTools.PROTEINTYPE)) { //Nucleotide sequence, includeTranslations is an option
      includeTranslationBox = new JCheckBox("Include translations");
      includeTranslationBox.setFocusable(false);
      typeButtons.get(SearchType.ANNOTATION_TYPE).addItemListener(new ItemListener(){
        @Override
        public void itemStateChanged(ItemEvent e) {
          includeTranslationBox.setEnabled(typeButtons.get(SearchType.ANNOTATION_TYPE).isSelected());
        }});
    } else
      includeTranslationBox = null;
    
    Action doSearchAction = new AbstractAction("Find") {
      private static final long serialVersionUID = 1L;
      
      @Override
      public void actionPerformed(ActionEvent e) {
        doSearch();
      }
    };
    
    // "Search term" is both the initial text and what updateUI restores when the model's search
    // string is null or empty.
    searchStringField = new JTextField("Search term",15);
    if(Platform.isMacOSX()) {
      // Binds the control/command+G keystroke to the Find action on macOS, keyed in the input and
      // action maps by the action's name ("Find").
      searchStringField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_G, Platform.getControlOrCommandMask()), doSearchAction.getValue(Action.NAME));
      searchStringField.getActionMap().put(doSearchAction.getValue(Action.NAME), doSearchAction);
    }
    // Selecting all text on focus lets typing replace the placeholder or the previous term.
    searchStringField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        searchStringField.selectAll();
      }
    });
    searchStringField.addActionListener(doSearchAction);
    
    panel = new StandardLayout();
    
    panel.addComp(searchStringField);
    panel.addComp(typeButtons.get(SearchType.SEQUENCE_TYPE));
    panel.addCompWithIndent(advancedSequenceSearchView.getComponent(), 1);
    panel.addComp(typeButtons.get(SearchType.ANNOTATION_TYPE));
    if (includeTranslationBox != null) {
      panel.addCompWithIndent(includeTranslationBox, 1);
    }
    panel.addComp(typeButtons.get(SearchType.POSITION_TYPE));
    if (model.isMultiSequence()) {
      panel.addComp(typeButtons.get(SearchType.NAME_TYPE));
    }
    JButton doSearchButton = new JButton(doSearchAction);
    doSearchButton.setFocusable(false);
    panel.addComp(doSearchButton);
  }
  
  /**
   * Returns the key of the first selected button in enum order, or null if no type button is
   * selected.
   */
  private SearchType getSelectedSearchType() {
    for(Map.Entry<SearchType,JRadioButton> entry : typeButtons.entrySet()) {
      if(entry.getValue().isSelected())
        return entry.getKey();
    }
    return null;
  }
  
  private void doSearch() {
    SearchModel searchModel = (SearchModel)getModel();
    // The advanced view is flushed into its model first so the search runs with the options
    // currently shown, not stale ones.
    advancedSequenceSearchView.updateModelFromView();
    // The translation flag is false whenever the box is absent (protein alphabet) or unchecked.
    searchModel.set(getSelectedSearchType(),searchStringField.getText(), /*includeTranslation*/includeTranslationBox != null && includeTranslationBox.isSelected());
    searchModel.doSearch();
  }
  
  @Override
  public JComponent getComponent() {
    return panel;
  }

  public void updateUI(SidePanelModel model) {
    SearchModel searchModel = (SearchModel) model;
    
    String searchString = searchModel.getSearchString();
    if(searchString != null && !searchString.equals("")) {
      searchStringField.setText(searchString);
    } else
      searchStringField.setText("Search term");
    
    SearchType type = searchModel.getSearchType();
    // Selecting the model's type through the button group also fires the item listeners above, so
    // the dependent sub-options are re-enabled or disabled to match.
    typeButtons.get(type).setSelected(true);
    advancedSequenceSearchView.updateViewFromModel();
    if(includeTranslationBox != null)
      includeTranslationBox.setSelected(searchModel.includeTranslation());
  }
}
