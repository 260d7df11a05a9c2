/*
 * Builds and runs a wizard step in which restriction enzymes are picked. A left table lists
 * candidate cutters: every enzyme, the members of a saved enzyme list, or, in mode 6, those of the
 * model's source list. The user moves names into a right-hand set with arrow buttons or double
 * clicks. Both collections live in fields shared by all listeners: each listener changes them and
 * then calls fireModelChanged, and updateUI rebuilds the table models from them. getUI must run
 * first, because it creates every component the other methods use. commit then writes the
 * combo-box history, the chosen names and, in mode 5, the flanking end texts into the model and
 * its State.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.ClcDynamicTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.plugins.editors.table.SearchTableModel;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.ObjectSelectorDialog;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

import org.slf4j.Logger;

/**
 * Behaviour branches on the model's getMode value. Mode 1 adds a save-as-list checkbox, and modes
 * 2, 3 and 6 set their own right caption. Mode 5 drops the right table and adds 5' and 3' end
 * fields around one chosen enzyme. Mode 6 replaces the list chooser with exact/all overhang radio
 * buttons. Modes 0 and 4 keep the chosen set in State under assembledenzymeslist.
 */
public class RestrictionSitesStep1View extends ClcWizardStepView {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSitesStep1View");
    /**
     * Returned by every getUI call; it is assembled only on the first call, while uiInit is true.
     */
    private ClcWizardStepLayout firstStep = null;
    private StandardLayout upperPanel = null;
    private JPanel midPanel = null;
    private StandardLayout lowerPanel = null;
    private StandardLayout leftBrowsePanel = null;
    /**
     * Created on the first getRestrictor call and reused by every later browse dialog.
     */
    private MultiSelectRestrictor currentRestrictor = null;
    private DefaultClcIcon browseIcon, leftArrowIcon, rightArrowIcon;
    private JCheckBox selectBox, saveListBox;
    /**
     * Holds SequenceCutterList objects only: commit and the listeners cast each item to that type,
     * and getUI and updateDropDownEnzymeList, the only places that add items, add nothing else.
     */
    private JComboBox<Object> enzymeLists;
    private JButton browseButtonChoose = null;
    private JTable leftTable = null, rightTable = null;
    private JButton leftArrowButton = null, rightArrowButton = null;
    private JLabel leftListCaption = null, rightListCaption = null;
    private JTextField recognitionSeqText = null, threeEndText = null, fiveEndText = null;
    private JLabel labelIllegalInput = null;
    private JRadioButton exactMatches = null, allMatches = null;
    private ButtonGroup radioGroup = null;
    /**
     * showSaveEnzymeOption turns true only in mode 1; uiInit stays true until getUI has built the
     * components once, so later calls return the existing layout instead of building a second set
     * of components and listeners.
     */
    private boolean showSaveEnzymeOption = false, uiInit = true;
    private RestrictionSitesStep1 currentModel;
    /**
     * Cutters behind the left table, in the same order as the underlying rows updateUI builds;
     * getLeftActualRow returns an index into this list, so after it changes the table must be
     * rebuilt by updateUI before rows are mapped again.
     */
    private List<SequenceCutter> currentEnzymesInLeftList;
    /**
     * Names of the chosen enzymes; being a set, adding a name twice keeps one entry. getUI
     * replaces this instance with the source names, an empty set or the State copy, and the right
     * table's rows come from findCutters over it.
     */
    private Set<String> currentEnzymesInRightList;
    /**
     * Replaced by a fresh model on every updateUI; filtering and getLeftActualRow always use the
     * current instance.
     */
    private SearchTableModel leftSearchTableModel;
    private JTextField leftSearchField;
    private JTextField rightSearchField;
    private SearchTableModel rightSearchTableModel;
    private JLabel recognitionLabel;
    /**
     * Mode 5 only: a one-element set with the name of the enzyme last clicked in the left table,
     * handed to setEnzymeListFromNames on commit.
     */
    private Set<String> singleEnzymeSelected;

    /** Creates a new instance of step  */
    public RestrictionSitesStep1View(RestrictionSitesStep1 model) {
        super(model);
        currentModel = model;
        // Both collections start empty so updateUI and commit have something to work on; getUI and
        // the listeners later replace them.
        currentEnzymesInLeftList = new ArrayList<SequenceCutter>();
        currentEnzymesInRightList = new HashSet<String>();
    }

    /** Stores the chosen enzymes in the model and its state. */
    public boolean commit() {

        // Returns true on every path; it first records the enzyme-list combo in State, then the
        // mode decides where the chosen names go.
        State state = currentModel.getState();

        // Null only before getUI has run; the combo history in State is then left untouched.
        if (enzymeLists != null) {
            // check1 remembers whether the "Use existing enzyme list" box was ticked, which getUI
            // reads back when it builds the step.
            if (selectBox.isSelected()) {
                state.put("check1", true);
            } else {
                state.put("check1", false);
            }
            //update the saved lists
            ArrayList<Object> enzymeListsIds = new ArrayList<Object>();
            // Every combo item's id is stored in combo order, so the next getUI can fetch the same
            // lists again through the persistence manager.
            for (int i = 0; i < enzymeLists.getItemCount(); i++) {
                enzymeListsIds.add(((SequenceCutterList) enzymeLists.getItemAt(i)).getId());
            }
            state.put("enzymesdropdownlist1", enzymeListsIds);
            //store the selected list id if any
            if (enzymeLists.getItemCount() == 0) {
                state.put("selectedenzymeslist1", "");
                state.put("check1", false);
            } else if ((ClcObject) enzymeLists.getSelectedItem() != null) {
                state.put("selectedenzymeslist1", ((ClcObject) enzymeLists.getSelectedItem()).getId());
            } else {
                state.put("selectedenzymeslist1", "");
                state.put("check1", false);
            }
        }

        // Mode 0 only saves the chosen names to State and leaves the model's enzyme list alone;
        // mode 4 does both; every other mode except 5 hands the names to setEnzymeListFromNames.
        if (currentModel.getMode() == 0) {
            state.put("assembledenzymeslist", currentEnzymesInRightList);
            return true;
        } else if (currentModel.getMode() == 5) {
            // Mode 5 builds the result name as 5' text, enzyme pattern, 3' text: with 5' "GG",
            // pattern "GAATTC" and 3' "CC" it becomes "GGGAATTCCC", while the two end texts become
            // the input and output names.
            String fiveEnd = fiveEndText.getText();
            String threeEnd = threeEndText.getText();
            currentModel.setInputName(fiveEnd);
            currentModel.setOutputName(threeEnd);
            currentModel.setResultName(fiveEnd + recognitionSeqText.getText() + threeEnd);
            // Only the single enzyme last clicked in the left table is passed on, not the right
            // set.
            currentModel.setEnzymeListFromNames(singleEnzymeSelected);
        } else if (currentModel.getMode() == 4) {
            state.put("assembledenzymeslist", currentEnzymesInRightList);
            currentModel.setEnzymeListFromNames(currentEnzymesInRightList);
        } else {
            currentModel.setEnzymeListFromNames(currentEnzymesInRightList);
        }
        return true;
    }

    /** Returns the UI for this step. */
    public JComponent getUI() {

        // Components are built only on the first call; later calls return the cached firstStep.
        if (uiInit) {
            midPanel = new JPanel(new GridBagLayout());

            // showSaveEnzymeOption also decides, further down, which component groups the layout
            // gets.
            if (((RestrictionSitesStep1) getModel()).getMode() == 1) {
                showSaveEnzymeOption = true;
            }

            State state = currentModel.getState();

            selectBox = new JCheckBox("Use existing enzyme list");
            boolean selectedListFound = false;
            enzymeLists = new JComboBox<Object>();
            browseIcon = new DefaultClcIcon("actions/browse");
            leftArrowIcon = new DefaultClcIcon("buttons/blue_arrow_left");
            rightArrowIcon = new DefaultClcIcon("buttons/blue_arrow_right");
            browseButtonChoose = new JButton(browseIcon);
            leftListCaption = new JLabel();
            rightListCaption = new JLabel();
            // A fixed prototype string sets the combo's width regardless of the list names it
            // holds.
            enzymeLists.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxx");
            enzymeLists.setToolTipText("Select a set of enzymes to consider");
            enzymeLists.setModel(new DefaultComboBoxModel<Object>());
            //get the previously saved list id if any
            List<String> enzymesDropdownList = state.get("enzymesdropdownlist1", List.class);
            String selectedObjectString = state.get("selectedenzymeslist1", String.class);
            int selectedIndex = -1;

            // No remembered lists: the left table is filled at once, from every enzyme or, in mode
            // 6, from the model's source list, and the matching caption is set.
            if (enzymesDropdownList.isEmpty()) {
                try {
                    if (currentModel.getMode() != 6) {
                        leftListCaption.setText("All enzymes");
                        currentEnzymesInLeftList = currentModel.resolveCutters(null);
                    } else {
                        leftListCaption.setText("Enzymes with compatible ends");
                        currentEnzymesInLeftList = currentModel.resolveCutters(currentModel.getSourceList());
                    }
                } catch (PersistenceException | IOException ex) {
                    // A failed load is only logged; the left list then keeps its previous content,
                    // the empty list from the constructor on a first build.
                    LOGGER.error("", ex);
                }
            } else {
                // Each remembered id is fetched again; a fetch that fails or yields null is
                // skipped, and the position of the id equal to the stored selection becomes
                // selectedIndex.
                for (int i = 0; i < enzymesDropdownList.size(); i++) {
                    try {
                        SequenceCutterList singleList = (SequenceCutterList) PersistenceModelManager.getInstance().fetch(enzymesDropdownList.get(i)).getObject();
                        if (singleList != null) {
                            enzymeLists.addItem(singleList);
                            if (enzymesDropdownList.get(i).equals(selectedObjectString)) {
                                selectedIndex = i;
                                selectedListFound = true;
                            }
                        }
                    } catch (PersistenceException evt) {
                        LOGGER.error("", evt);
                    }

                }
                // -1 leaves the combo without a selection. The combo's action listener is attached
                // only after this, so restoring the selection neither reloads the left list nor
                // clears the chosen set.
                enzymeLists.setSelectedIndex(selectedIndex);
            }

            // Picking a list replaces the left list with that list's cutters, empties the chosen
            // set and shows the list name in the caption.
            enzymeLists.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        currentEnzymesInLeftList = currentModel.resolveCutters((SequenceCutterList) enzymeLists.getSelectedItem());
                        String string = ((SequenceCutterList) enzymeLists.getSelectedItem()).getName();
                        // Caption names longer than size are cut to their first 10 characters plus
                        // "...": outside mode 5 "CommonEnzymesSix" (16 characters) shows as
                        // "CommonEnzy...", while mode 5 raises size to 30 and shows that name
                        // whole.
                        int size = 10;
                        if (currentModel.getMode() == 5) {
                            size = 30;
                        }
                        if (string.length() > size) {
                            string = string.substring(0, 10) + "...";
                        }
                        // Switching to another list drops every enzyme chosen so far.
                        currentEnzymesInRightList.clear();
                        leftListCaption.setText("Enzymes in \"" + string + "\"");
                        currentModel.fireModelChanged();
                    } catch (Exception ex) {
                        // Any exception here, including one from the cast or from a missing
                        // selection, is logged and otherwise ignored.
                        LOGGER.error("", ex);
                    }
                }
            });

            firstStep = new ClcWizardStepLayout();
            upperPanel = new StandardLayout();
            lowerPanel = new StandardLayout();
            leftBrowsePanel = new StandardLayout();
            // The checkbox and combo sit together and go into the upper panel beside the browse
            // button, except in mode 6.
            leftBrowsePanel.addComps(selectBox, enzymeLists);

            // All matches reloads the full source list; Exact matches narrows the current left
            // list by overhang through filterInputEnzymes.
            allMatches = new JRadioButton("All matches");
            allMatches.setToolTipText("Shows all possible matches for the overhang including ambigous letters");
            allMatches.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    filterInputEnzymes(true);
                }
            });
            exactMatches = new JRadioButton("Exact matches only");
            exactMatches.setToolTipText("Shows only enzymes which match exactly the overhang of the corresponding enzyme");
            exactMatches.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    filterInputEnzymes(false);
                }
            });

            radioGroup = new ButtonGroup();
            radioGroup.add(exactMatches);
            radioGroup.add(allMatches);
            // All matches starts selected, matching the mode 6 left list that getUI loads from the
            // whole source list.
            allMatches.setSelected(true);

            // Mode 6 shows the two radio buttons instead of the list chooser and browse button.
            if (((RestrictionSitesStep1) getModel()).getMode() != 6) {
                upperPanel.addComps(leftBrowsePanel, browseButtonChoose);
            } else {
                upperPanel.addComp(exactMatches);
                upperPanel.addComp(allMatches);
            }

            // Shared column order for both tables; index 3 is Popularity, the column each table is
            // first sorted on.
            String[] columnNames = {"Name", "Overhang", "Methylation", "Popularity"};
            leftSearchTableModel = new SearchTableModel(new ClcDynamicTableModel(columnNames));

            // The table's model is a TableSorter over a SearchTableModel over a
            // ClcDynamicTableModel, so a view row must pass through both wrappers before it
            // indexes currentEnzymesInLeftList.
            leftTable = new ClcTable(new TableSorter(leftSearchTableModel)) {
                private static final long serialVersionUID = -3351935838777158216L;
                String[] columnTooltips = {"Name of the Enzyme", "The overhang type produced after cutting",
                    "Type of methylation which inhibits cutting", "Index of the number of references to this enzyme"};

                @Override
                public String getToolTipText(MouseEvent me) {
                    // Tooltip for the hovered row, mapped to its enzyme through the sorter and the
                    // filter.
                    int row = rowAtPoint(me.getPoint());
                    //need to get the actual row!
                    int actualRow = getLeftActualRow(this, row);
                    List<String> suppliers = currentEnzymesInLeftList.get(actualRow).getSuppliers();
                    StringBuffer sb = new StringBuffer();

                    // Suppliers are shown as HTML: the first follows "Suppliers:" directly, each
                    // later one goes on its own line after 14 non-breaking spaces so it lines up
                    // beneath the first; suppliers A and B give "Suppliers: A<br>" then the
                    // padding and "B<br>".
                    if (suppliers.size() > 0) {
                        sb.append(suppliers.get(0) + "<br>");
                    }
                    StringBuffer sp = new StringBuffer();
                    for (int i = 0; i < 14; i++) {
                        sp.append("&nbsp;");
                    }

                    for (int i = 1; i < suppliers.size(); i++) {
                        sb.append(sp.toString() + suppliers.get(i) + "<br>");
                    }

                    // The pattern is upper-cased for display; toUpperCase returns a new string, so
                    // the cutter's own pattern is left as it is.
                    return "<html>Enzyme: " + currentEnzymesInLeftList.get(actualRow).getName() + "<br>" + "Recognition site pattern: "
                            + currentEnzymesInLeftList.get(actualRow).getPattern().toUpperCase()
                            + "<br>" + "Suppliers: " + sb.toString() + "</html>";
                }

                @Override
                //Implement table header tool tips.
                protected JTableHeader createDefaultTableHeader() {
                    // Header tooltips map the hovered view column to its model index, so
                    // columnTooltips, kept in the same order as columnNames, yields that column's
                    // text.
                    return new JTableHeader(columnModel) {
                        private static final long serialVersionUID = -3863999064943612451L;

                        @Override
                        public String getToolTipText(MouseEvent e) {
                            java.awt.Point p = e.getPoint();
                            int index = columnModel.getColumnIndexAtX(p.x);
                            int realIndex = columnModel.getColumn(index).getModelIndex();
                            return columnTooltips[realIndex];
                        }
                    };
                }
            };
            // Mode 5 has no right table, so the left table gets the extra width.
            if (currentModel.getMode() != 5) {
                leftTable.setPreferredScrollableViewportSize(new Dimension(270, 170));
            } else {
                leftTable.setPreferredScrollableViewportSize(new Dimension(600, 170));
            }

            ((TableSorter) leftTable.getModel()).setTableHeader(leftTable.getTableHeader());
            // Header clicks sort through the TableSorter linked to the header; columns cannot be
            // dragged into a new order, and the sorter starts on column 3 (Popularity) with status
            // -1.
            leftTable.getTableHeader().setReorderingAllowed(false);
            ((TableSorter) leftTable.getModel()).setSortingStatus(3, -1);

            // A double click copies the selected enzymes into the chosen set; in mode 5 a single
            // click instead makes the clicked enzyme the one to insert.
            leftTable.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    if (evt.getClickCount() > 1) {
                        addEnzymeToSelectionList();
                    } else {
                        if (currentModel.getMode() == 5) {
                            // Only the first selected row is used: its enzyme's name fills
                            // recognitionLabel, its upper-cased pattern fills the read-only
                            // pattern field, and the step becomes commitable.
                            int[] selectedRows = leftTable.getSelectedRows();
                            recognitionLabel.setText(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, selectedRows[0])).getName());
                            recognitionSeqText.setText(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, selectedRows[0])).getPattern().toUpperCase());
                            singleEnzymeSelected = new HashSet<String>();
                            singleEnzymeSelected.add(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, selectedRows[0])).getName());
                            currentModel.setCommitable(true);
                            currentModel.fireModelChanged();
                        }
                    }
                }
            });

            // Reporting the preferred size as the minimum stops GridBagLayout from squeezing the
            // table below its preferred viewport size.
            JScrollPane leftScroll = new JScrollPane(leftTable) {
                private static final long serialVersionUID = 956491524331057378L;

                @Override
                public Dimension getMinimumSize() {
                    return super.getPreferredSize();
                }
            };

            // Mode 5 has no right table: rightTable, rightSearchTableModel and rightSearchField
            // stay null, and they are used only behind mode or null checks or from components that
            // mode 5 does not place on screen.
            if (currentModel.getMode() != 5) {
                rightSearchTableModel = new SearchTableModel(new ClcDynamicTableModel(columnNames));

                rightTable = new ClcTable(new TableSorter(rightSearchTableModel)) {
                    private static final long serialVersionUID = -3372445604282034441L;
                    String[] columnTooltips = {"Name of the Enzyme", "The overhang type produced after cutting",
                        "Type of methylation which inhibits cutting", "Index of the number of references to this enzyme"};

                    @Override
                    public String getToolTipText(MouseEvent me) {
                        int row = rowAtPoint(me.getPoint());
                        //need to get the actual row!
                        int actualRow = getRightActualRow(this, row);
                        // Rows are looked up in the order findCutters returns for the chosen
                        // names, the same call updateUI builds the right rows from, so the mapped
                        // model row indexes the matching cutter.
                        List<SequenceCutter> findCutters = currentModel.findCutters(currentEnzymesInRightList);
                        Object[] cutters = findCutters.toArray();
                        List<String> suppliers = ((SequenceCutter) cutters[actualRow]).getSuppliers();
                        StringBuffer sb = new StringBuffer();

                        if (suppliers.size() > 0) {
                            sb.append(suppliers.get(0) + "<br>");
                        }
                        StringBuffer sp = new StringBuffer();
                        for (int i = 0; i < 14; i++) {
                            sp.append("&nbsp;");
                        }

                        for (int i = 1; i < suppliers.size(); i++) {
                            sb.append(sp.toString() + suppliers.get(i) + "<br>");
                        }

                        return "<html>Enzyme: " + ((SequenceCutter) cutters[actualRow]).getName() + "<br>" + "Recognition site pattern: "
                                + ((SequenceCutter) cutters[actualRow]).getPattern().toUpperCase()
                                + "<br>" + "Suppliers: " + sb.toString() + "</html>";
                    }

                    @Override
                    //Implement table header tool tips.
                    protected JTableHeader createDefaultTableHeader() {
                        return new JTableHeader(columnModel) {
                            private static final long serialVersionUID = -2345757831382823780L;

                            @Override
                            public String getToolTipText(MouseEvent e) {
                                java.awt.Point p = e.getPoint();
                                int index = columnModel.getColumnIndexAtX(p.x);
                                int realIndex = columnModel.getColumn(index).getModelIndex();
                                return columnTooltips[realIndex];
                            }
                        };
                    }
                };

                rightTable.setPreferredScrollableViewportSize(new Dimension(270, 170));

                ((TableSorter) rightTable.getModel()).setTableHeader(rightTable.getTableHeader());
                rightTable.getTableHeader().setReorderingAllowed(false);
                ((TableSorter) rightTable.getModel()).setSortingStatus(3, -1);

                // Double-clicking a chosen enzyme removes it again.
                rightTable.addMouseListener(new java.awt.event.MouseAdapter() {
                    @Override
                    public void mouseClicked(java.awt.event.MouseEvent evt) {
                        if (evt.getClickCount() > 1) {
                            removeEnzymeFromSelectionList();
                        }
                    }
                });
            }
            // Created in every mode, but added to the panel only outside mode 5.
            JScrollPane rightScroll = new JScrollPane(rightTable) {
                private static final long serialVersionUID = -3463810037588611813L;

                @Override
                public Dimension getMinimumSize() {
                    return super.getPreferredSize();
                }
            };

            // Grid of the middle panel: row 1 holds the captions, row 2 the filter label and
            // field, row 3 the tables; the left side spans columns 0 and 1, the arrow buttons take
            // column 2 and the right side columns 3 and 4.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 0;
            gbc.insets = new Insets(2, 2, 2, 2);
            midPanel.add(leftListCaption, gbc);

            gbc.gridy++;
            leftSearchField = new JTextField(30);
            // One listener with an empty body serves the Enter key of both filter fields; the
            // filtering itself is driven by the document listeners.
            ActionListener al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            };
            leftSearchField.addActionListener(al);

            midPanel.add(new JLabel("Filter:"), gbc);
            gbc.anchor = GridBagConstraints.EAST;
            gbc.gridx++;
            gbc.weightx = 0.5;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            midPanel.add(leftSearchField, gbc);
            gbc.anchor = GridBagConstraints.WEST;
            // Every insertion, removal or attribute change in the filter text reruns the search on
            // the current left SearchTableModel, so the table narrows as the user types.
            leftSearchField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent e) {
                    performLeftFiltering();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    performLeftFiltering();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    performLeftFiltering();
                }
            });
            // Selecting all text on focus lets new typing replace the old filter.
            leftSearchField.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    super.focusGained(e);
                    leftSearchField.selectAll();
                }
            });

            // The table spans both filter columns and takes all spare height.
            gbc.gridx = 0;
            gbc.weightx = 0.5;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridy++;
            gbc.gridwidth = 2;
            midPanel.add(leftScroll, gbc);

            // Created in every mode, but placed on screen only inside the arrow panel outside mode
            // 5.
            leftArrowButton = new JButton(leftArrowIcon);
            leftArrowButton.setToolTipText("Remove selected enzyme(s) from list on the right");
            leftArrowButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    removeEnzymeFromSelectionList();
                }
            });

            if (currentModel.getMode() != 5) {
                rightArrowButton = new JButton(rightArrowIcon);
                rightArrowButton.setToolTipText("Add selected enzyme(s) to list on the right");
                rightArrowButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        addEnzymeToSelectionList();
                    }
                });

                JPanel arrowPanel = new JPanel();
                arrowPanel.setLayout(new BoxLayout(arrowPanel, BoxLayout.PAGE_AXIS));
                arrowPanel.add(rightArrowButton);
                arrowPanel.add(Box.createVerticalStrut(4));
                arrowPanel.add(leftArrowButton);

                // The arrow column neither stretches nor fills; wider side insets keep the buttons
                // apart from the tables.
                gbc.gridx = 2;
                gbc.gridy = 3;
                gbc.gridheight = 1;
                gbc.gridwidth = 1;
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0;
                gbc.weighty = 1.0;
                gbc.anchor = GridBagConstraints.CENTER;
                gbc.insets = new Insets(2, 4, 2, 4);
                midPanel.add(arrowPanel, gbc);

                gbc.weightx = 0;
                gbc.weighty = 0;
                gbc.gridheight = 1;
                gbc.insets = new Insets(2, 2, 2, 2);
                gbc.gridy = 1;
                gbc.gridx = 3;
                gbc.anchor = GridBagConstraints.WEST;
                rightListCaption.setText("Enzymes to be used");
                midPanel.add(rightListCaption, gbc);

                gbc.gridy++;

                rightSearchField = new JTextField(30);
                rightSearchField.addActionListener(al);
                midPanel.add(new JLabel("Filter:"), gbc);
                gbc.weightx = 0.5;
                gbc.gridx = 4;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.weightx = 0.5;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                midPanel.add(rightSearchField, gbc);
                gbc.anchor = GridBagConstraints.WEST;

                // Same live filtering as on the left, applied to the right SearchTableModel.
                rightSearchField.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        performRightFiltering();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        performRightFiltering();
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        performRightFiltering();
                    }
                });
                rightSearchField.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        super.focusGained(e);
                        rightSearchField.selectAll();
                    }
                });

                gbc.gridy++;
                gbc.gridx = 3;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.anchor = GridBagConstraints.EAST;
                gbc.weightx = 0.5;
                gbc.weighty = 1.0;
                gbc.gridwidth = 2;
                midPanel.add(rightScroll, gbc);
            }

            // Mode 6 gets no checkbox behaviour or browse action; elsewhere the checkbox switches
            // the left list between every enzyme and the selected saved list.
            if (currentModel.getMode() != 6) {
                // doClick below toggles the box, so it ends up checked only when the saved list was restored and in use
                selectBox.setSelected(!(selectedListFound && state.get("check1", Boolean.class)));
                this.selectBox.setToolTipText("Select enzyme list from navigator or one from a list");
                this.selectBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The combo and browse button are usable only while the box is ticked.
                        enzymeLists.setEnabled(selectBox.isSelected());
                        browseButtonChoose.setEnabled(selectBox.isSelected());
                        try {
                            if (!selectBox.isSelected()) {
                                // Unticked: every enzyme is loaded and the caption says so; the
                                // chosen set is kept here, unlike when the combo selection
                                // changes.
                                currentEnzymesInLeftList = currentModel.resolveCutters(null);
                                leftListCaption.setText("All enzymes");
                            } else {
                                currentEnzymesInLeftList = currentModel.resolveCutters((SequenceCutterList) enzymeLists.getSelectedItem());
                                // The caption changes only when a list is selected; names longer
                                // than 10 characters are cut here in every mode, mode 5 included.
                                SequenceCutterList item = (SequenceCutterList) enzymeLists.getSelectedItem();
                                if (item != null) {
                                    String string = item.getName();
                                    int size = 10;
                                    if (string.length() > size) {
                                        string = string.substring(0, 10) + "...";
                                    }
                                    leftListCaption.setText("Enzymes in \"" + string + "\"");
                                }
                            }
                            currentModel.fireModelChanged();
                        } catch (PersistenceException | IOException ex) {
                            LOGGER.error("", ex);
                        }
                    }
                });
                // Running the listener once now loads the left list and caption and sets the
                // enabled state of the combo and browse button to match the box.
                selectBox.doClick();

                browseButtonChoose.setToolTipText("Browse for enzyme lists");
                // Opens the modal list chooser; a confirmed list is added to the combo.
                browseButtonChoose.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        getNewEnzymeListFromTree();
                    }
                });
            }

            // Modes 2, 3 and 6 retitle the right list here; mode 1 retitles it in the block that
            // follows.
            if (currentModel.getMode() == 2) {
                rightListCaption.setText("New enzyme list");
            } else if (currentModel.getMode() == 3) {
                String string = currentModel.getSourceListName();
                rightListCaption.setText("Enzymes in \"" + string + "\"");
            } else if (currentModel.getMode() == 6) {
                rightListCaption.setText("Enzymes added to Side Panel");
            }
            {
                // Mode 1: the extra checkbox sets the model's createNewList flag each time it is
                // clicked.
                if (showSaveEnzymeOption) {
                    saveListBox = new JCheckBox("Save as new enzyme list");
                    saveListBox.setToolTipText("Save chosen enzymes as new enzyme list");
                    saveListBox.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            currentModel.setCreateNewList(saveListBox.isSelected());
                            getModel().fireModelChanged();
                        }
                    });
                    lowerPanel.addComp(saveListBox);
                    firstStep.addComponentGroup("Save", lowerPanel);
                    firstStep.addComponentGroupAbove("", midPanel);
                    rightListCaption.setText("Enzymes shown in Side Panel");
                } else if (currentModel.getMode() == 5) {
                    // Mode 5 form: row 0 has the 5' label, the chosen enzyme's name and the 3'
                    // label; row 1 the 5' field, read-only pattern field and 3' field; row 2 the
                    // red error label across all three columns.
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.gridwidth = 1;
                    c.anchor = GridBagConstraints.WEST;

                    JLabel fiveEndLabel = new JLabel("5' additional");
                    fiveEndLabel.setToolTipText("Define a custom additional end for 5'");
                    lowerPanel.add(fiveEndLabel, c);
                    c.gridx++;

                    recognitionLabel = new JLabel("<no enzyme selected>");
                    recognitionLabel.setToolTipText("The chosen enzyme");
                    lowerPanel.add(recognitionLabel, c);
                    c.gridx++;

                    JLabel threeEndLabel = new JLabel("3' additional");
                    threeEndLabel.setToolTipText("Define a custom additional end for 3'");
                    lowerPanel.add(threeEndLabel, c);

                    c.gridx = 0;
                    c.gridy++;

                    fiveEndText = new JTextField(8);
                    // Filters each typed key. A non-letter or whitespace key is swallowed silently
                    // and the message cleared. A letter for which both the RNA and the DNA
                    // alphabet checks return non-null is swallowed with the red message. Any other
                    // letter is accepted.
                    fiveEndText.addKeyListener(new KeyListener() {
                        @Override
                        public void keyTyped(KeyEvent e) {

                            if (!Character.isLetter(e.getKeyChar()) || Character.isWhitespace(e.getKeyChar()) || Character.isSpaceChar(e.getKeyChar())) {
                                // labelIllegalInput is created further down in this block, before
                                // any key can be typed, so it exists whenever this runs.
                                labelIllegalInput.setText(" ");
                                e.consume();
                            } else {
                                if (AlphabetTools.verifyToAlphabet(
                                        new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getRnaAlphabet(), false) != null
                                        && AlphabetTools.verifyToAlphabet(
                                                new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getDnaAlphabet(), false) != null
                                        && !new StringBuffer().append(e.getKeyChar()).toString().equals("")) {
                                    labelIllegalInput.setText("Illegal character. Symbol not recognized as RNA/DNA residue.");
                                    e.consume();
                                } else {
                                    labelIllegalInput.setText(" ");
                                }
                            }
                        }

                        @Override
                        public void keyPressed(KeyEvent arg0) {
                        }

                        @Override
                        public void keyReleased(KeyEvent arg0) {
                        }
                    });
                    fiveEndText.setToolTipText("Define a custom additional end for 5'");
                    lowerPanel.add(fiveEndText, c);
                    c.gridx++;

                    c.insets = new Insets(0, 3, 0, 3);
                    recognitionSeqText = new JTextField(15);
                    recognitionSeqText.setToolTipText("The recognition pattern of the selected enzyme");
                    lowerPanel.add(recognitionSeqText, c);
                    c.gridx++;
                    c.insets = new Insets(0, 0, 0, 0);

                    threeEndText = new JTextField(8);
                    // Same key filter as the 5' field.
                    threeEndText.addKeyListener(new KeyListener() {
                        @Override
                        public void keyTyped(KeyEvent e) {

                            if (!Character.isLetter(e.getKeyChar()) || Character.isWhitespace(e.getKeyChar()) || Character.isSpaceChar(e.getKeyChar())) {
                                labelIllegalInput.setText(" ");
                                e.consume();
                            } else {
                                if (AlphabetTools.verifyToAlphabet(
                                        new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getRnaAlphabet(), false) != null
                                        && AlphabetTools.verifyToAlphabet(
                                                new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getDnaAlphabet(), false) != null
                                        && !new StringBuffer().append(e.getKeyChar()).toString().equals("")) {
                                    labelIllegalInput.setText("Illegal character. Symbol not recognized as RNA/DNA residue.");
                                    e.consume();
                                } else {
                                    labelIllegalInput.setText(" ");
                                }
                            }

                        }

                        @Override
                        public void keyPressed(KeyEvent arg0) {
                        }

                        @Override
                        public void keyReleased(KeyEvent arg0) {
                        }
                    });
                    threeEndText.setToolTipText("Define a custom additional end for 3'");
                    lowerPanel.add(threeEndText, c);

                    c.gridy++;
                    c.gridx = 0;
                    c.gridwidth = 3;

                    // Starts as a single space so the row keeps its height while no message is
                    // shown.
                    labelIllegalInput = new JLabel(" ");
                    labelIllegalInput.setForeground(Color.RED);
                    lowerPanel.add(labelIllegalInput, c);

                    // The pattern is filled only by clicking an enzyme in the left table.
                    recognitionSeqText.setEditable(false);
                    firstStep.addComponentGroup("Sequence to be inserted", lowerPanel);
                    firstStep.addComponentGroupAbove("", midPanel);
                } else if (currentModel.getMode() == 6) {
                    // Mode 6 gets a titled group; the remaining modes get an untitled one.
                    firstStep.addComponentGroup("Select enzymes to be added to Side Panel", midPanel, 1);
                } else {
                    firstStep.addComponentGroup("", midPanel, 1);
                }
            }

            // The enzyme-list chooser, or the mode 6 radio buttons, form their own group titled
            // "Enzyme list".
            firstStep.addComponentGroupAbove("Enzyme list", upperPanel);

            // Chosen set at start: modes 0 and 4 restore it from State, mode 6 starts empty, all
            // other modes take the model's source cutter names. The listeners attached earlier
            // read the field afresh on each call, so they see this new set.
            if (((RestrictionSitesStep1) getModel()).getMode() != 0
                    && ((RestrictionSitesStep1) getModel()).getMode() != 4) {
                if (((RestrictionSitesStep1) getModel()).getMode() != 6) {
                    currentEnzymesInRightList = ((RestrictionSitesStep1) getModel()).getSourceCutterNames();
                } else {
                    currentEnzymesInRightList = new HashSet<String>();
                }
            } else {
                // The State entry must hold a mutable set, since add, remove and clear are later
                // called on it.
                currentEnzymesInRightList = state.get("assembledenzymeslist", Set.class);
            }
            uiInit = false;
        }
        return firstStep;
    }

    /**
     * With all true, the left list is reloaded from the whole source list. Otherwise the current
     * left list is narrowed to cutters whose overhang passes the alphabet's gte check against the
     * selected cutter's overhang at every position, and the survivors are resolved again. Either
     * way the model is told it changed.
     */
    protected void filterInputEnzymes(boolean all) {
        if (all) {
            try {
                currentEnzymesInLeftList = currentModel.resolveCutters(currentModel.getSourceList());
            } catch (IOException | PersistenceException ex) {
                LOGGER.error("", ex);
            }
        } else {
            try {
                //find enzymes with the same overhang
                ArrayList<SequenceCutter> alc = new ArrayList<SequenceCutter>();
                if (currentEnzymesInLeftList != null) {
                    // Both overhangs are converted with the DNA alphabet; the loop walks the
                    // selected cutter's length, so each compared overhang needs at least that many
                    // positions.
                    byte[] input = AlphabetTools.convertToBytes(currentModel.getSelectedCutter().getOverhang(),
                            AlphabetTools.getAlphabet(AlphabetTools.DNATYPE));
                    for (int i = 0; i < currentEnzymesInLeftList.size(); i++) {
                        boolean compatible = true;
                        SequenceCutter currentCutter = (SequenceCutter) currentEnzymesInLeftList.get(i);
                        byte[] inputTemplate = AlphabetTools.convertToBytes(currentCutter.getOverhang(),
                                AlphabetTools.getAlphabet(AlphabetTools.DNATYPE));
                        for (int x = 0; x < input.length; x++) {
                                // The first failing position rejects the cutter: with a selected
                                // overhang of four positions, a cutter that passes at positions 0
                                // to 2 but fails at 3 is dropped.
                                if (AlphabetTools.getAlphabet(AlphabetTools.DNATYPE).gte(input[x], inputTemplate[x])) {
                                    compatible = true;
                                } else {
                                    compatible = false;
                                    break;
                                }
                        }
                        if (compatible) {
                            alc.add(currentCutter);
                        }
                    }
                }
                // The kept cutters are wrapped in a new SequenceCutterList and resolved the same
                // way as a saved list.
                currentEnzymesInLeftList = currentModel.resolveCutters(new SequenceCutterList(alc));
            } catch (IOException | PersistenceException ex) {
                LOGGER.error("", ex);
            }
        }
        currentModel.fireModelChanged();
    }

    /**
     * Maps a view row to an index into currentEnzymesInLeftList: the sorter undoes sorting, then
     * the search model undoes filtering. If the filter keeps underlying rows 2, 5 and 9 and
     * sorting shows the last of them first, view row 0 becomes search row 2 and then list index 9.
     */
    public int getLeftActualRow(JTable table, int row) {
        row = ((TableSorter) table.getModel()).modelIndex(row);
        row = leftSearchTableModel.modelIndex(row);
        return row;
    }

    /**
     * Same mapping for the right table; the result indexes the array findCutters returns for the
     * chosen names.
     */
    public int getRightActualRow(JTable table, int row) {
        row = ((TableSorter) table.getModel()).modelIndex(row);
        row = rightSearchTableModel.modelIndex(row);
        return row;
    }

    /**
     * Removes the enzyme of every selected right row from the chosen set, marks the step not
     * commitable when the set ends up empty, and clears the right filter.
     */
    private void removeEnzymeFromSelectionList() {
        int[] selectedRows = rightTable.getSelectedRows();
        Object[] cutters = null;
        // The cutters array is built once, before any name is removed, so each mapped row still
        // points at the enzyme the user saw.
        List<SequenceCutter> findCutters = currentModel.findCutters(currentEnzymesInRightList);
        cutters = findCutters.toArray();

        for (int i = selectedRows.length - 1; i > -1; i--) {
            String name = ((SequenceCutter) cutters[getRightActualRow(rightTable, selectedRows[i])]).getName();
            currentEnzymesInRightList.remove(name);
            if (currentModel.getMode() == 5) {
                recognitionSeqText.setText("");
            }
        }
        if (currentEnzymesInRightList.isEmpty()) {
            currentModel.setCommitable(false);
        }

        currentModel.fireModelChanged();
        // Null only in mode 5, where there is no right filter.
        if (rightSearchField != null) {
            rightSearchField.setText("");
        }

    }

    /**
     * Adds the names of all selected left rows to the chosen set; a name already present stays a
     * single entry.
     */
    private void addEnzymeToSelectionList() {
        int[] selectedRows = leftTable.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            int row = selectedRows[i];
            currentEnzymesInRightList.add(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, row)).getName());
        }

        // The step is marked commitable whatever the number of selected rows.
        currentModel.setCommitable(true);

        currentModel.fireModelChanged();
        if (rightSearchField != null) {
            rightSearchField.setText("");
        }
    }

    /**
     * Rebuilds both tables from the shared collections. Each data model is emptied and replaced by
     * a new model with the same columns, wrapped in a new SearchTableModel that is set into the
     * existing TableSorter.
     */
    @Override
    public void updateUI() {
        //update the left table from the current enzyme list
        ClcDynamicTableModel leftModel = null;
        ClcDynamicTableModel rightModel = null;
        // Unwraps the TableSorter, then the SearchTableModel, to reach the data model created in
        // getUI or by an earlier updateUI.
        leftModel = (ClcDynamicTableModel) ((SearchTableModel) ((TableSorter) leftTable.getModel()).getTableModel()).getTableModel();
        if (currentModel.getMode() != 5) {
            rightModel = (ClcDynamicTableModel) ((SearchTableModel) ((TableSorter) rightTable.getModel()).getTableModel()).getTableModel();
        }
        try {
            leftModel.clear();
            ClcDynamicTableModel newLeftModel = new ClcDynamicTableModel(leftModel.getAllColumnNames());

            // Rows are added in list order, which getLeftActualRow relies on.
            for (int row = 0; row < currentEnzymesInLeftList.size(); row++) {
                List<String> rowData = new ArrayList<String>();
                rowData.add(currentEnzymesInLeftList.get(row).getName());
                // Overhang column: the overhang type and the overhang joined by " - ".
                rowData.add(currentEnzymesInLeftList.get(row).getOverhangType() + " - " + currentEnzymesInLeftList.get(row).getOverhang());
                rowData.add(currentEnzymesInLeftList.get(row).getMethylationDescription());
                // Popularity becomes that many stars: popularity 3 gives "***", popularity 0 an
                // empty cell.
                char[] array = new char[currentEnzymesInLeftList.get(row).getPopularity()];
                Arrays.fill(array, '*');
                rowData.add(String.copyValueOf(array));
                newLeftModel.addRow(rowData);
            }
            // The new SearchTableModel is the one that filtering and row mapping use from now on.
            leftSearchTableModel = new SearchTableModel(newLeftModel);
            ((TableSorter) (leftTable.getModel())).setTableModel(leftSearchTableModel);
            // Reapplies the current left filter text to the fresh rows.
            performLeftFiltering();
            leftModel.fireTableDataChanged();

            if (currentModel.getMode() != 5) {
                rightModel.clear();
                ClcDynamicTableModel newRightModel = new ClcDynamicTableModel(rightModel.getAllColumnNames());
                // Right rows follow the findCutters order for the chosen names, matching
                // getRightActualRow and the right tooltip.
                List<SequenceCutter> findCutters = currentModel.findCutters(currentEnzymesInRightList);
                SequenceCutter[] cutters = findCutters.toArray(new SequenceCutter[0]);
                for (int row = 0; row < cutters.length; row++) {
                    List<String> rowData = new ArrayList<String>();
                    rowData.add(cutters[row].getName());
                    rowData.add(cutters[row].getOverhangType() + " - " + cutters[row].getOverhang());
                    rowData.add(cutters[row].getMethylationDescription());
                    char[] array = new char[cutters[row].getPopularity()];
                    Arrays.fill(array, '*');
                    rowData.add(String.copyValueOf(array));
                    newRightModel.addRow(rowData);
                }
                rightSearchTableModel = new SearchTableModel(newRightModel);
                ((TableSorter) (rightTable.getModel())).setTableModel(rightSearchTableModel);
                rightModel.fireTableDataChanged();
            }
        } catch (IllegalArgumentException iax) {
            // An IllegalArgumentException from the table models is logged, and the rebuild stops
            // where it failed.
            LOGGER.error("", iax);
        }
    }

    /**
     * Shows a modal chooser for enzyme lists, limited by getRestrictor; setVisible blocks until
     * the dialog closes.
     */
    private void getNewEnzymeListFromTree() {

        ClcDialog customDialog = new ObjectSelectorDialog(currentModel.getModel().getManager().getCurrentMainFrame(), "OK", "Cancel", currentModel.getModel()
                .getManager(), getRestrictor()) {
            private static final long serialVersionUID = 5897259904355721224L;

            @Override
            protected void confirmPressed() {
                // After the base confirm, the first selected object goes into the combo; the
                // restrictor allows only a single choice.
                super.confirmPressed();
                try {
                    updateDropDownEnzymeList((SequenceCutterList) (getSelectedObjects()[0]));
                } catch (PersistenceException | IOException ex) {
                    LOGGER.error("", ex);
                }
            }
        };
        customDialog.setModal(true);
        customDialog.setSize(520, 640);
        customDialog.setLocationRelativeTo(currentModel.getModel().getManager().getCurrentMainFrame());
        customDialog.setTitle("Select new enzyme list");
        customDialog.setVisible(true);
    }

    /**
     * Selecting the new list as the last combo item fires the combo's action listener from getUI,
     * which loads its cutters into the left table and empties the chosen set. With six items the
     * first is dropped before the add, so the combo holds six again; with three it grows to four.
     */
    private void updateDropDownEnzymeList(SequenceCutterList slist) throws PersistenceException, IOException {
        //Add the selected list to the combo box, dropping the oldest entry once more than five are listed.
        if (enzymeLists.getItemCount() > 5) {
            enzymeLists.removeItemAt(0);
        }
        enzymeLists.addItem(slist);
        enzymeLists.setSelectedIndex(enzymeLists.getItemCount() - 1);
    }

    protected MultiSelectRestrictor getRestrictor() {

        // Built once: only SequenceCutterList objects with at least one cutter can be picked, and
        // only one at a time.
        if (currentRestrictor == null) {
            currentRestrictor = ((MultiSelectClassRestrictor) new MultiSelectClassRestrictor(new Class[]{SequenceCutterList.class}, "Select non-empty enzyme list") {

                @Override
                public boolean canAddObject(ClcObject[] chosenObjects, ClcObject candidate) {
                    if (candidate instanceof SequenceCutterList) {
                        if (((SequenceCutterList) candidate).getCutters().size() == 0) {
                            return false;
                        }
                    }
                    return super.canAddObject(chosenObjects, candidate);
                }
            }).allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
        }
        return currentRestrictor;
    }

    /**
     * Runs the left SearchTableModel's search with the current filter text; exceptions pass
     * through unchanged.
     */
    private void performLeftFiltering() {
        String toSearchFor = leftSearchField.getText();
        try {
            if (toSearchFor != null) {
                leftSearchTableModel.search(toSearchFor);
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
    }

    /**
     * Right-side counterpart, called from the right filter field's listeners, which exist only
     * outside mode 5.
     */
    private void performRightFiltering() {
        String toSearchFor = rightSearchField.getText();
        try {
            if (toSearchFor != null) {
                rightSearchTableModel.search(toSearchFor);
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
    }

    /**
     * Returns the step to its starting choices; getUI must have run first, since the components
     * are used directly.
     */
    public void resetUI() {
        try {
            // doClick unticks a ticked box and runs its listener, so the left list goes back to
            // every enzyme; an unticked box is left alone.
            if (selectBox.isSelected()) {
                selectBox.doClick();
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
        try {
            // The chosen set is emptied in place, so the same instance stays shared with commit
            // and the tables.
            currentEnzymesInRightList.clear();
            currentModel.setCommitable(false);
            if (currentModel.getMode() == 5) {
                recognitionSeqText.setText("");
                threeEndText.setText("");
                fiveEndText.setText("");
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
        try {
            if (showSaveEnzymeOption) {
                // setSelected fires no action event, so the model's createNewList flag is not
                // changed here.
                saveListBox.setSelected(false);
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
        try {
            // Clearing a filter field triggers its document listeners, which search again with
            // empty text.
            if (leftSearchField != null) {
                leftSearchField.setText("");
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }

        try {
            if (rightSearchField != null) {
                rightSearchField.setText("");
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }
        try {
            if (currentModel.getMode() == 6) {
                // In mode 6, clicking All matches reloads the full source list through
                // filterInputEnzymes.
                allMatches.doClick();
            }
        } catch (IllegalArgumentException iae) {
            throw iae;
        }

    }

}
