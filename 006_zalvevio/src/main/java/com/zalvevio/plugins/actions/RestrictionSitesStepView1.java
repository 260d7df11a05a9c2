/*
 * Builds and runs the first page of a restriction-site wizard, where the user picks enzymes from a
 * left table (all enzymes, a chosen enzyme list or compatible-end enzymes) into a right set of
 * names, or picks one enzyme for an inserted sequence. getUI builds the controls once, restoring
 * dropdown lists, checkbox state and chosen names from the step's saved State, and wires listeners
 * that reload the left list through the model and call fireModelChanged. updateUI rebuilds both
 * table models from the current left list and right name set, and the row-mapping helpers turn
 * visible rows back into list indexes. commit writes the control state back and hands the chosen
 * enzymes or insert pattern to the model. The integer context from the model decides which tables,
 * captions and extra panels appear and what commit stores.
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
 * Context values used here: 1 adds the save-as-list box, 5 shows a single-enzyme insert panel
 * without a right table, 6 shows match-mode radio buttons instead of list browsing, and 0 and 4
 * keep the chosen names in the step state.
 */
public class RestrictionSitesStepView1 extends ClcWizardStepView {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSitesStepView1");
	private ClcWizardStepLayout firstStep = null;
    private StandardLayout upperPanel = null;
    private JPanel midPanel = null;
    private StandardLayout lowerPanel = null;
    private StandardLayout leftBrowsePanel = null;
    private MultiSelectRestrictor currentRestrictor = null;
    /**
     * Dropdown size at which updateDropDownEnzymeList starts dropping its oldest entry before
     * adding a new one.
     */
    private final static int LIST_NUMBER_OF_ENTRIES_LIMIT = 5; 
    //icons
    private DefaultClcIcon browseIcon;
    private DefaultClcIcon leftArrowIcon;
    private DefaultClcIcon rightArrowIcon;
    private JCheckBox selectBox;
    private JCheckBox saveListBox;
    private JComboBox<Object> enzymeLists;
    private JButton browseButtonChoose = null;
    private JTable leftTable = null;
    private JTable rightTable = null;
    private JButton leftArrowButton = null;
    private JButton rightArrowButton = null;
    private JLabel leftListCaption = null;
    private JLabel rightListCaption = null;
    private JTextField recognitionSeqText = null;
    private JTextField threeEndText = null;
    private JTextField fiveEndText = null;
    private JLabel labelIllegalInput = null;
    private JRadioButton exactMatches = null;
    private JRadioButton allMatches = null;
    private ButtonGroup radioGroup = null;
    /**
     * Set only in context 1; it controls whether saveListBox exists, so resetUI checks it before
     * touching that box.
     */
    private boolean showSaveEnzymeOption = false;
    /**
     * True until getUI has built the controls once; later getUI calls return the same step layout.
     */
    private boolean uiInit = true;
    private RestrictionSitesAlgorithmStep1 currentModel;
    /**
     * Enzymes behind the left table, in the same order as the rows updateUI builds, so a mapped
     * row index can be used directly as an index here.
     */
    private List<SequenceCutter> currentEnzymesInLeftList;
    /**
     * Names of the chosen enzymes; the set keeps each name once, and the model turns the names
     * back into enzymes when the right table is drawn.
     */
    private Set<String> currentEnzymesInRightList;
    private SearchTableModel leftSearchTableModel;
    //Filter stuff
	private JTextField leftSearchField;
    private JTextField rightSearchField;
    private SearchTableModel rightSearchTableModel;
    private JLabel recognitionLabel;
    /**
     * Holds exactly one name, that of the enzyme last clicked in context 5; commit passes it to
     * the model as the output.
     */
    private Set<String> singleEnzymeSelected;
    
    /**
     * Defines the first step of the "Restrictions Sites" functionality. The step provides the following functionalities:
     * <br>- Choose a single enzyme from the enzyme table when the current context inserts a sequence
     * <br>- Filter the available and the chosen enzymes by text
     * <br>- Use the dropdown list or the navigator browser to load a list of enzymes to use
     * <br>- Select/Unselect enzymes from the first or second lists
     * <br>- Save enzymes to new enzyme list or to the side panel (context option)
     * @param model The contextual model of the current step, which establishes the set of enzymes to show and the input enzymes
     */
    public RestrictionSitesStepView1(RestrictionSitesAlgorithmStep1 model) {
        // Both collections start empty so that commit and updateUI have something to iterate even
        // before getUI fills or replaces them.
        super(model);
        currentModel = model;
        currentEnzymesInLeftList = new ArrayList<SequenceCutter>();
        currentEnzymesInRightList = new HashSet<String>();
    }

    public boolean commit() {
        // The keys written below are the same ones getUI reads back, so the step reopens with the
        // same lists, selection and checkbox.
        State controlsStates = currentModel.getCurrentStepState();
        if (enzymeLists != null) {
        	// enzymeLists is non-null only after getUI has run, so this whole block is skipped if
        	// commit is called first.
        	if (selectBox.isSelected()) {
        		controlsStates.put("check1", true);
        	} else {
        		controlsStates.put("check1", false);
        	}        	
        	ArrayList<String> copyList = new ArrayList<String>(); 
	        // Saves the ids of every dropdown entry in combo order; each item is cast to an enzyme
	        // list, as only such lists are ever added.
	        for (int i = 0 ; i < enzymeLists.getItemCount() ; i++) {
	        	copyList.add(((SequenceCutterList)enzymeLists.getItemAt(i)).getId());
	        }
	        controlsStates.put("enzymesdropdownlist1", copyList);
	        // With no lists, or lists but nothing selected, the checkbox is stored as false so a
	        // reopened step does not try to use a list that is not there.
	        if (enzymeLists.getItemCount() == 0) {
	        	controlsStates.put("selectedenzymeslist1", "");
	        	controlsStates.put("check1", false);
	        } else if (((ClcObject) enzymeLists.getSelectedItem()) != null) {
	        	controlsStates.put("selectedenzymeslist1", ((ClcObject) enzymeLists.getSelectedItem()).getId());
	        } else {
	        	controlsStates.put("selectedenzymeslist1", "");
	        	controlsStates.put("check1", false);
	        }	       
        }
        // What is handed on depends on the context: contexts 0 and 4 keep the chosen names in the
        // state, context 5 builds an insert pattern, and every context except 0 sets the output
        // enzymes.
        if (currentModel.getCurrentContext() == 0) {
	        controlsStates.put("assembledenzymeslist", currentEnzymesInRightList);
        } else if (currentModel.getCurrentContext() == 5) {
        	//Insert sequence wizard
        	String fe = fiveEndText.getText();
	        String te = threeEndText.getText(); 
	        currentModel.setFiveAdditional(fe);
	        currentModel.setThreeAdditional(te);
	        // The pattern is the 5' text, the recognition site, then the 3' text; for example
	        // "GG", "GAATTC" and "AA" give "GGGAATTCAA".
	        currentModel.setRestrictionPattern(fe+recognitionSeqText.getText()+te);
	        currentModel.setOutputEnzymes(singleEnzymeSelected);
        } else if (currentModel.getCurrentContext() == 4) {
        	controlsStates.put("assembledenzymeslist", currentEnzymesInRightList);
        	currentModel.setOutputEnzymes(currentEnzymesInRightList);        	
        } else {        	
	        currentModel.setOutputEnzymes(currentEnzymesInRightList);
        }
        // Commit never refuses; whether the step may be left is governed by setCommitable
        // elsewhere.
        return true;
    }

    public JComponent getUI() {
        // All controls are built on the first call only; the fields they fill are used by every
        // other method, so getUI must run before updateUI, commit or resetUI.
        if (uiInit) {
            midPanel = new JPanel(new GridBagLayout());
            if (((RestrictionSitesAlgorithmStep1)this.getModel()).getCurrentContext() == 1) {
                showSaveEnzymeOption = true;                
            }
            
            State controlsInitData = currentModel.getCurrentStepState();
            selectBox = new JCheckBox("Use existing enzyme list");
            // Stays true unless the saved selected list is found and loaded, and later decides the
            // initial checkbox state.
            boolean listDeletedToggle = true;
            enzymeLists = new JComboBox<Object>();
            
            browseIcon = new DefaultClcIcon("actions/browse");            
            leftArrowIcon = new DefaultClcIcon("buttons/blue_arrow_left");
            rightArrowIcon = new DefaultClcIcon("buttons/blue_arrow_right");
            
            browseButtonChoose = new JButton(browseIcon);
            leftListCaption = new JLabel();
            rightListCaption = new JLabel();
            
            //Enzymes list setup
            enzymeLists.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxx");
            enzymeLists.setToolTipText("Select a set of enzymes to consider");
            enzymeLists.setModel(new DefaultComboBoxModel<Object>());
                         
            // Lists are fetched by id from persistence; a list that fails to load is logged and
            // skipped, so the combo may hold fewer entries than were saved.
            List<String> enzymeListEntries = controlsInitData.get("enzymesdropdownlist1", List.class);
            String savedSelectedListEntry = controlsInitData.get("selectedenzymeslist1", String.class);
            int selectedList = -1;
            if (!enzymeListEntries.isEmpty()) {
            	for (int i = 0 ; i < enzymeListEntries.size() ; i++) {
	            	try {
	            		SequenceCutterList listItem = ((SequenceCutterList)PersistenceModelManager.getInstance().fetch(enzymeListEntries.get(i)).getObject());
	            		if (listItem != null) {
		            		enzymeLists.addItem(listItem);
		            		// The selected index comes from the combo, not from the saved list:
		            		// with saved ids a, b, c, where b fails to load and c was selected, c
		            		// sits at combo index 1 and that is the index chosen.
		            		if (enzymeListEntries.get(i).equals(savedSelectedListEntry)) {
		            			// lists that could not be loaded are skipped, so use the combo box index
		            			selectedList = enzymeLists.getItemCount() - 1;
		            			listDeletedToggle = false;
		            		}
	            		}
	            	} catch (PersistenceException pe) {
	            		LOGGER.error("", pe);
	            	}
            	}
            	// If the saved selection was not found, selectedList stays -1 and the combo ends
            	// with no selection; the action listener is added only afterwards, so this call
            	// does not reload the left list.
            	enzymeLists.setSelectedIndex(selectedList);
            } else {
	            // With no saved lists the left table is filled at once: context 6 shows enzymes
	            // with ends compatible with the input enzymes, every other context shows all
	            // enzymes.
	            try {
			        if (((RestrictionSitesAlgorithmStep1)this.getModel()).getCurrentContext() != 6) {        	
		            	leftListCaption.setText("All enzymes");
		                currentEnzymesInLeftList = currentModel.updateEnzymeInputList(null); 
	                } else {
	                	leftListCaption.setText("Enzymes with compatible ends");
		                currentEnzymesInLeftList = currentModel.updateEnzymeInputList(currentModel.getInputEnzymesAsSCL());
                }
	            } catch (PersistenceException | IOException e1) {
	                LOGGER.error("", e1);
	            }
            }
            enzymeLists.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent acev) {
                    try {
                        // Choosing a dropdown entry reloads the left list from that enzyme list;
                        // any failure here, including a missing selection, is caught and logged.
                        currentEnzymesInLeftList = currentModel.updateEnzymeInputList((SequenceCutterList)enzymeLists.getSelectedItem());                        
                        String enzlist = ((SequenceCutterList)enzymeLists.getSelectedItem()).getName();
                        // Long list names are shortened for the caption: with the limit of 10, a
                        // 13-character name keeps its first 10 characters followed by "...".
                        // Context 5 allows 30 characters because its left table is wider.
                        int limitLength = 10; 
                        if (currentModel.getCurrentContext() == 5) {
                        	limitLength = 30; 
                        }
                        if (enzlist.length() > limitLength) {
                        	enzlist = enzlist.substring(0, limitLength)+"...";
                        }
                        // Switching lists empties the chosen names, so the right table never holds
                        // enzymes picked from a different list.
                        currentEnzymesInRightList.clear();
                        leftListCaption.setText("Enzymes in \""+enzlist+"\"");
                        currentModel.fireModelChanged();
                    } catch (Exception e) {
                        LOGGER.error("", e);
                    }
                }
            });
            //Step setup
            firstStep = new ClcWizardStepLayout();
            upperPanel = new StandardLayout();
            lowerPanel = new StandardLayout();
            leftBrowsePanel = new StandardLayout();
            leftBrowsePanel.addComps(selectBox, enzymeLists);
            allMatches = new JRadioButton("All matches");
            allMatches.setToolTipText("Shows all possible matches for the overhang including ambigous letters");
            allMatches.addActionListener(new ActionListener() {
    
                public void actionPerformed(ActionEvent e) {
                    filterInputEnzymes(true);
                }
            });
            exactMatches = new JRadioButton("Exact matches only");
            exactMatches.setToolTipText("Shows only enzymes which match exactly the overhang of the corresponding enzyme");
            exactMatches.addActionListener(new ActionListener() {
    
                public void actionPerformed(ActionEvent e) {
                    filterInputEnzymes(false);
                }
            });
            
            radioGroup = new ButtonGroup();
            radioGroup.add(exactMatches);
            radioGroup.add(allMatches);
            allMatches.setSelected(true);
            
            // Context 6 replaces the checkbox, dropdown and browse button with the two match-mode
            // radio buttons.
            if (((RestrictionSitesAlgorithmStep1)this.getModel()).getCurrentContext() != 6) {        	
            	upperPanel.addComps(leftBrowsePanel,browseButtonChoose);
            }  
            else {
            	upperPanel.addComp(exactMatches);
            	upperPanel.addComp(allMatches);
            }
            // Column order here must match the order in which updateUI adds values to each row and
            // the order of columnToolTips.
            String[] colNames = new String[]{ "Name", "Overhang", "Methylation", "Popularity" };
            leftSearchTableModel = new SearchTableModel(new ClcDynamicTableModel(colNames));
            leftTable = new ClcTable(new TableSorter(leftSearchTableModel)){
            	
				private static final long serialVersionUID = -3351935838777158216L;
				String[] columnToolTips = {  "Name of the Enzyme", "The overhang type produced after cutting","Type of methylation which inhibits cutting","Index of the number of references to this enzyme" };

    			public String getToolTipText(MouseEvent mev) {
                    Point p = mev.getPoint();
                    int rowIndex = rowAtPoint(p);
                    // The row under the pointer is mapped through the sorter and the filter back
                    // to its index in currentEnzymesInLeftList before the enzyme is read.
                    int realRowIndex = getLeftActualRow(this, rowIndex);
                    List<String> supList = currentEnzymesInLeftList.get(realRowIndex).getSuppliers();
	               	StringBuffer supListString = new StringBuffer(); 
	    			if (supList.size() > 0) {
                    	supListString.append(supList.get(0)+"<br>");
                    }
	    			StringBuffer spaceAligner = new StringBuffer();
	    			// Builds 14 non-breaking spaces ("Ecco" has 4 characters, plus 10), so each
	    			// supplier after the first sits under the first one in the HTML tooltip.
	    			for (int i = 0; i < "Ecco".length()+10; i++)
                    		spaceAligner.append("&nbsp;");    			
	    			for (int i = 1; i < supList.size(); i++) {
	    				supListString.append(spaceAligner.toString()+supList.get(i)+"<br>");
	    			}	    			
                    return "<html>Enzyme: "+currentEnzymesInLeftList.get(realRowIndex).getName()+"<br>Recognition site pattern: "+currentEnzymesInLeftList.get(realRowIndex).getPattern().toUpperCase()+"<br>Suppliers: "+supListString.toString()+"</html>";
               }
	            protected JTableHeader createDefaultTableHeader() {
	                  return new JTableHeader(columnModel) {
		private static final long serialVersionUID = -3863999064943612451L;

						public String getToolTipText(MouseEvent e) {
	                              Point p = e.getPoint();
	                              int index = columnModel.getColumnIndexAtX(p.x);
	                              // Converts the column under the pointer to its model index, so
	                              // the tooltip text follows the model column rather than the
	                              // on-screen position.
	                              int realIndex = columnModel.getColumn(index).getModelIndex();
	                              return columnToolTips[realIndex];
	                        }
	                  };
	            }
            };
            // Context 5 has no right table, so the left table is given the full width.
            if (currentModel.getCurrentContext() != 5) {
            	leftTable.setPreferredScrollableViewportSize(new Dimension(270,170));
            } else {
            	leftTable.setPreferredScrollableViewportSize(new Dimension(600,170));
            }
            ((TableSorter) leftTable.getModel()).setTableHeader(leftTable.getTableHeader());
    		leftTable.getTableHeader().setReorderingAllowed(false);
            ((TableSorter) leftTable.getModel()).setSortingStatus(3, -1);
            leftTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A double click adds the selected rows to the chosen set; in context 5 a
                    // single click instead picks one enzyme for the insert panel.
                    if (e.getClickCount() > 1) {
                        addEnzymeToSelectionList();
                    } else {
                    	if (currentModel.getCurrentContext() == 5) {
                    		int[] selectedRowsInLeftTable = leftTable.getSelectedRows();
                    		if (selectedRowsInLeftTable.length > 0) {	                            
	                            // Only the first selected row is used, and its name, upper-cased
	                            // pattern and single-name set are filled in together before the
	                            // step is marked commitable.
	                            recognitionLabel.setText(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, selectedRowsInLeftTable[0])).getName());
	                            recognitionSeqText.setText(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, selectedRowsInLeftTable[0])).getPattern().toUpperCase());
	                            singleEnzymeSelected = new HashSet<String>();
	                            singleEnzymeSelected.add(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, selectedRowsInLeftTable[0])).getName());
	                            currentModel.setCommitable(true);
	                            currentModel.fireModelChanged();
                    		}                            
                    	}
                    }
                }
            });             
            
            JScrollPane leftEnzymePane = new JScrollPane(leftTable) {
				private static final long serialVersionUID = 956491524331057378L;

				// Reporting the preferred size as the minimum stops the grid bag layout from
				// shrinking the table below its preferred viewport when space is short.
				public Dimension getMinimumSize() {
    				return super.getPreferredSize();
    			}                     
          };
          // The right table, its tooltips, sorting and double-click removal exist only outside
          // context 5.
          if (currentModel.getCurrentContext() != 5) {
	        rightSearchTableModel = new SearchTableModel(new ClcDynamicTableModel(colNames));
	        rightTable = new ClcTable(new TableSorter(rightSearchTableModel)){
	        	
				private static final long serialVersionUID = -3372445604282034441L;
				String[] columnToolTips = {  "Name of the Enzyme", "The overhang type produced after cutting","Type of methylation which inhibits cutting","Index of the number of references to this enzyme" };
                        public String getToolTipText(MouseEvent mev) {
                            Point p = mev.getPoint();
                            int rowIndex = rowAtPoint(p);
                            int realRowIndex = getRightActualRow(this, rowIndex);
                            // The name set is turned into enzymes again on each tooltip request;
                            // the mapped row index assumes this collection comes back in the same
                            // order updateUI used to fill the rows.
                            Object[] currentEnzymesInRightListArray = currentModel.updateEnzymeSelectionList(currentEnzymesInRightList).toArray();
                            List<String> supList = ((SequenceCutter)currentEnzymesInRightListArray[realRowIndex]).getSuppliers();
        	               	StringBuffer supListString = new StringBuffer(); 
        	    			if (supList.size() > 0) {
                            	supListString.append(supList.get(0)+"<br>");
                            }
        	    			StringBuffer spaceAligner = new StringBuffer();
        	    			for (int i = 0; i < 14; i++)
                            		spaceAligner.append("&nbsp;");    			
        	    			for (int i = 1; i < supList.size(); i++) {
        	    				supListString.append(spaceAligner.toString()+supList.get(i)+"<br>");
        	    			}	    			
                            return "<html>Enzyme: "+((SequenceCutter)currentEnzymesInRightListArray[realRowIndex]).getName()+"<br>Recognition site pattern: "+((SequenceCutter)currentEnzymesInRightListArray[realRowIndex]).getPattern().toUpperCase()+"<br>Suppliers: "+supListString.toString()+"</html>";
        	         }
	        	        protected JTableHeader createDefaultTableHeader() {
        	                  return new JTableHeader(columnModel) {

								private static final long serialVersionUID = -2345757831382823780L;

							public String getToolTipText(MouseEvent e) {
        	                              Point p = e.getPoint();
        	                              int index = columnModel.getColumnIndexAtX(p.x);
        	                              int realIndex = columnModel.getColumn(index).getModelIndex();
        	                              return columnToolTips[realIndex];
        	                        }
        	                  };
        	            }
	        };
           	rightTable.setPreferredScrollableViewportSize(new Dimension(270,170));	
           	((TableSorter) rightTable.getModel()).setTableHeader(rightTable.getTableHeader());
    		rightTable.getTableHeader().setReorderingAllowed(false);
            ((TableSorter) rightTable.getModel()).setSortingStatus(3, -1);  
            rightTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() > 1) {
                        removeEnzymeFromSelectionList();
                    }
                }
            });            
          }
            // The scroll pane is created in every context, but it is added to the panel only in
            // the block that runs when the right table exists.
            JScrollPane rightEnzymePane = new JScrollPane(rightTable) {
				private static final long serialVersionUID = -3463810037588611813L;

    			public Dimension getMinimumSize() {
    				return super.getPreferredSize();
    			}                     
           };              
            
            // Grid layout of midPanel: columns 0 and 1 hold the left caption, filter label and
            // field, and left table; column 2 holds the arrows; columns 3 and 4 hold the same for
            // the right side. Rows 1 to 3 are caption, filter and table.
            GridBagConstraints midPanelGBC = new GridBagConstraints();            
            midPanelGBC.gridx = 0;
            midPanelGBC.gridy = 1;
            midPanelGBC.anchor = GridBagConstraints.WEST;
            midPanelGBC.weightx = 0.0;
            midPanelGBC.insets = new Insets(2,2,2,2);
            midPanel.add(leftListCaption, midPanelGBC);
            midPanelGBC.gridy++;
            
            
      	  	leftSearchField = new JTextField(30); 
      	  	// Placeholder action listener, shared by both filter fields
      	  	ActionListener al = new ActionListener(){
      	  		public void actionPerformed(ActionEvent e) {}
      	  	};
      	  	leftSearchField.addActionListener(al);
      	  	midPanel.add(new JLabel("Filter:"), midPanelGBC);
      	  	midPanelGBC.anchor = GridBagConstraints.EAST;
      	  	midPanelGBC.gridx ++;
      	  	midPanelGBC.weightx = 0.5;
      	  	midPanelGBC.fill = GridBagConstraints.HORIZONTAL;
      	  	midPanel.add(leftSearchField,midPanelGBC);
      	  	midPanelGBC.anchor = GridBagConstraints.WEST;
      	  	// Every insert, removal or attribute change in the filter text reruns the search, so
      	  	// the left table is filtered as the user types.
      	  	leftSearchField.getDocument().addDocumentListener(new DocumentListener(){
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
      	  	// Select the whole filter text when the field gets the focus
      	  	leftSearchField.addFocusListener(new FocusAdapter(){
      			@Override
      			public void focusGained(FocusEvent e) {
      				super.focusGained(e);                                      
      				leftSearchField.selectAll();
      			}
      		});
      	  	//END Filter stuff
            midPanelGBC.gridx = 0;                    
            midPanelGBC.weightx = 0.5;
            midPanelGBC.weighty = 1.0;
            midPanelGBC.fill = GridBagConstraints.BOTH; 
            midPanelGBC.gridy++;
            midPanelGBC.gridwidth = 2;
            midPanel.add(leftEnzymePane, midPanelGBC);            
                        
            // The left arrow is always created but is placed on the panel only outside context 5,
            // together with the right arrow.
            leftArrowButton = new JButton(leftArrowIcon);
            leftArrowButton.setToolTipText("Remove selected enzyme(s) from list on the right");
            leftArrowButton.addActionListener(new ActionListener() {
    
                public void actionPerformed(ActionEvent e) {
                    removeEnzymeFromSelectionList();
                }
            });
            if (currentModel.getCurrentContext() != 5) {
            	rightArrowButton = new JButton(rightArrowIcon);
                rightArrowButton.setToolTipText("Add selected enzyme(s) to list on the right");
            	rightArrowButton.addActionListener(new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			addEnzymeToSelectionList();
            		}
            	});
            
            JPanel arrowPanel = new JPanel();            
            arrowPanel.setLayout(new BoxLayout(arrowPanel, BoxLayout.PAGE_AXIS));
            arrowPanel.add(rightArrowButton);
            arrowPanel.add(Box.createVerticalStrut(4));
            arrowPanel.add(leftArrowButton);
            
            midPanelGBC.gridx = 2;
            midPanelGBC.gridy = 3;
            midPanelGBC.gridheight = 1;
            midPanelGBC.gridwidth = 1;
            midPanelGBC.fill = GridBagConstraints.NONE;
            midPanelGBC.weightx = 0.0;
            midPanelGBC.weighty = 1.0;
            midPanelGBC.anchor = GridBagConstraints.CENTER;
            midPanelGBC.insets = new Insets(2,4,2,4);
            // The arrow panel sits in column 2 on the table row, between the two tables, with
            // extra side insets.
            midPanel.add(arrowPanel, midPanelGBC);
            
            midPanelGBC.weightx = 0.0;
            midPanelGBC.weighty = 0.0;
            midPanelGBC.gridheight = 1;
            midPanelGBC.insets = new Insets(2,2,2,2);
            midPanelGBC.gridy = 1;
            midPanelGBC.gridx = 3;
            midPanelGBC.anchor = GridBagConstraints.WEST;
            rightListCaption.setText("Enzymes to be used");
            midPanel.add(rightListCaption, midPanelGBC);
            midPanelGBC.gridy++;
            
            
      	  	// The right filter field shares the placeholder listener; its filtering comes from the
      	  	// document listener below.
      	  	rightSearchField = new JTextField(30); 
      	  	rightSearchField.addActionListener(al);
      	  	midPanel.add(new JLabel("Filter:"), midPanelGBC);
      	  	midPanelGBC.weightx = 0.5;
      	  	midPanelGBC.gridx ++;
      	  	midPanelGBC.anchor = GridBagConstraints.EAST;
      	  	midPanelGBC.weightx = 0.5;
      	  	midPanelGBC.fill = GridBagConstraints.HORIZONTAL;
      	  	midPanel.add(rightSearchField,midPanelGBC);
      	  	midPanelGBC.anchor = GridBagConstraints.WEST;
      	  	rightSearchField.getDocument().addDocumentListener(new DocumentListener(){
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
      	  	rightSearchField.addFocusListener(new FocusAdapter(){
      			@Override
      			public void focusGained(FocusEvent e) {
      				super.focusGained(e);                                      
      				rightSearchField.selectAll();
      			}
      		});
      	  		
      	  	//END Filter stuff
            midPanelGBC.gridy++;
            midPanelGBC.gridx = 3;
            midPanelGBC.fill = GridBagConstraints.BOTH; 
            midPanelGBC.anchor = GridBagConstraints.EAST;
            midPanelGBC.weightx = 0.5;
            midPanelGBC.weighty = 1.0;
            midPanelGBC.gridwidth = 2;
            midPanel.add(rightEnzymePane, midPanelGBC);
            }  
            if (currentModel.getCurrentContext() != 6) {        	
                // The checkbox is set and then clicked once below, so its final state is the
                // opposite: it ends checked only when the saved list was found and "check1" was
                // true, and the click fires the listener that loads the left list.
                selectBox.setSelected(listDeletedToggle || !controlsInitData.get("check1", Boolean.class));
                selectBox.setToolTipText("Select enzyme list from navigator or one from a list");
                selectBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The dropdown and browse button follow the checkbox; unchecked loads all
                        // enzymes, checked loads the selected list and, when there is one,
                        // captions it with the name shortened to 10 characters.
                        enzymeLists.setEnabled(selectBox.isSelected());                
                        browseButtonChoose.setEnabled(selectBox.isSelected());
                        try {
                            if (!selectBox.isSelected()) { 
                                currentEnzymesInLeftList = currentModel.updateEnzymeInputList(null);
                                leftListCaption.setText("All enzymes");
                            } else {
                                currentEnzymesInLeftList = currentModel.updateEnzymeInputList((SequenceCutterList)enzymeLists.getSelectedItem());
                                SequenceCutterList enzlist = (SequenceCutterList)enzymeLists.getSelectedItem();
                                if (enzlist != null) {
                                    String enzlistname = enzlist.getName();
                                    if (enzlistname.length() > 10) {
                                    	enzlistname = enzlistname.substring(0, 10)+"...";
                                    }
                                    leftListCaption.setText("Enzymes in \""+enzlistname+"\"");
                                }
                            }
                            currentModel.fireModelChanged();
                        } catch (PersistenceException | IOException e1) {
                            LOGGER.error("", e1);
                        }            
                    }
                });
                // Clicking rather than setting the state makes the listener run now, so the left
                // list and enabled states match the restored checkbox before the step is shown.
                selectBox.doClick();
            
                browseButtonChoose.setToolTipText("Browse for enzyme lists");
                browseButtonChoose.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        getNewEnzymeListFromTree();
                    }
                });                
            }            
            
            // Captions for the right table depend on the context; context 1 overrides its caption
            // again in the save-option branch below.
            if (currentModel.getCurrentContext() == 2) {
            	rightListCaption.setText("New enzyme list");
            } else if (currentModel.getCurrentContext() == 3) {
            	rightListCaption.setText("Enzymes in \""+ currentModel.getInputEnzymesName()+"\"");
            } else if (currentModel.getCurrentContext() == 6) {            	
            	rightListCaption.setText("Enzymes added to Side Panel");
            }
            if (showSaveEnzymeOption) {
                saveListBox = new JCheckBox("Save as new enzyme list");
                saveListBox.setToolTipText("Save chosen enzymes as new enzyme list");
                saveListBox.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Toggling the box tells the model whether to save the chosen enzymes as a
                        // new list, then notifies listeners of the change.
                        currentModel.saveEnzymesAsList(saveListBox.isSelected());
                        getModel().fireModelChanged();
                    }
                });
                lowerPanel.addComp(saveListBox);
                firstStep.addComponentGroup("Save", lowerPanel);
                firstStep.addComponentGroupAbove("", midPanel);
                rightListCaption.setText("Enzymes shown in Side Panel");
            } else if (currentModel.getCurrentContext() == 5) {
            	// Insert panel grid: row 0 holds the 5' label, the chosen enzyme's name and the 3'
            	// label; row 1 holds the three text fields; row 2 holds the red error label across
            	// all three columns.
            	GridBagConstraints gbl  = new GridBagConstraints();
            	
            	gbl.gridx = 0;
            	gbl.gridy = 0;
            	gbl.gridwidth = 1;
            	gbl.anchor = GridBagConstraints.WEST;
            	JLabel fiveEndLabel = new JLabel("5' additional");
            	fiveEndLabel.setToolTipText("Define a custom additional end for 5'");
				lowerPanel.add(fiveEndLabel,gbl);
				gbl.gridx ++;
            	recognitionLabel = new JLabel("<no enzyme selected>");
            	recognitionLabel.setToolTipText("The chosen enzyme");
				lowerPanel.add(recognitionLabel,gbl);
				gbl.gridx ++;
            	JLabel threeEndLabel = new JLabel("3' additional");
            	threeEndLabel.setToolTipText("Define a custom additional end for 3'");
				lowerPanel.add(threeEndLabel,gbl);				
				
				gbl.gridx = 0;
            	gbl.gridy ++;
            	fiveEndText = new JTextField(8);
            			 fiveEndText.addKeyListener(new KeyListener(){

							@Override
							public void keyPressed(KeyEvent e) {								
							}
							@Override
							public void keyReleased(KeyEvent e) {
							}
							@Override
							public void keyTyped(KeyEvent e) {								
								// Non-letter keys are consumed and so never reach the field. A
								// letter is rejected, with the red message, only when the alphabet
								// check returns non-null for both the RNA and the DNA alphabet;
								// any other letter is accepted and the message cleared.
								if (Character.isLetter(e.getKeyChar())
										&& !Character.isWhitespace(e.getKeyChar())
										&& !Character.isSpaceChar(e.getKeyChar())) {
									// letter and not space
									if(AlphabetTools.verifyToAlphabet(new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getRnaAlphabet(), false)!=null){
										if(AlphabetTools.verifyToAlphabet(new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getDnaAlphabet(), false)!=null){
											if(!new StringBuffer().append(e.getKeyChar()).toString().equals("")){
												labelIllegalInput.setText("Illegal character. Symbol not recognized as RNA/DNA residue.");
												e.consume();
											}else{
												labelIllegalInput.setText(" ");
											}
										}else{
											labelIllegalInput.setText(" ");
										}
									}else{
										labelIllegalInput.setText(" ");
									}							
								} else {
									labelIllegalInput.setText(" ");
									e.consume();
								}
							}
            	});
            	fiveEndText.setToolTipText("Define a custom additional end for 5'");
        	 	lowerPanel.add(fiveEndText,gbl);
        	 	gbl.gridx ++;
        	 	gbl.insets = new Insets(0,3,0,3);
        	 	recognitionSeqText = new JTextField(15);
        	 	recognitionSeqText.setToolTipText("The recognition pattern of the selected enzyme");
        	 	lowerPanel.add(recognitionSeqText,gbl);
				gbl.gridx ++;
				gbl.insets = new Insets(0,0,0,0);
        	 	threeEndText = new JTextField(8);
        	 	 threeEndText.addKeyListener(new KeyListener(){

						@Override
						public void keyPressed(KeyEvent e) {									
						}
						@Override
						public void keyReleased(KeyEvent e) {
						}
						@Override
						public void keyTyped(KeyEvent e) {									
							// Applies the same key rule as the 5' field to the 3' field.
							if (Character.isLetter(e.getKeyChar())
									&& !Character.isWhitespace(e.getKeyChar())
									&& !Character.isSpaceChar(e.getKeyChar())) {
								// letter and not space
								if(AlphabetTools.verifyToAlphabet(new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getRnaAlphabet(), false)!=null){
									if(AlphabetTools.verifyToAlphabet(new StringBuffer().append(e.getKeyChar()).toString(), AlphabetTools.getDnaAlphabet(), false)!=null){
										if(!new StringBuffer().append(e.getKeyChar()).toString().equals("")){
											labelIllegalInput.setText("Illegal character. Symbol not recognized as RNA/DNA residue.");
											e.consume();
										}else{
											labelIllegalInput.setText(" ");
										}
									}else{
										labelIllegalInput.setText(" ");
									}
								}else{
									labelIllegalInput.setText(" ");
								}							
							} else {
								labelIllegalInput.setText(" ");
								e.consume();
							}
						}
       	 	});
       	 	threeEndText.setToolTipText("Define a custom additional end for 3'");
			lowerPanel.add(threeEndText,gbl);
			gbl.gridy ++;
			gbl.gridx = 0;
			gbl.gridwidth = 3;
			labelIllegalInput = new JLabel(" ");
			labelIllegalInput.setForeground(Color.RED);
			lowerPanel.add(labelIllegalInput,gbl);
			// The recognition site can't be typed; it is filled only by clicking an enzyme in the
			// left table and cleared by removal or reset.
			recognitionSeqText.setEditable(false);		
            firstStep.addComponentGroup("Sequence to be inserted", lowerPanel);
            firstStep.addComponentGroupAbove("", midPanel);
            } else if (currentModel.getCurrentContext() == 6) {
            	firstStep.addComponentGroup("Select enzymes to be added to Side Panel", midPanel, 1);
            } else {
                firstStep.addComponentGroup("", midPanel, 1);            	
            }
            
            firstStep.addComponentGroupAbove("Enzyme list", upperPanel);
            // The right set is restored from the step state in contexts 0 and 4, starts empty in
            // context 6 and otherwise starts as the model's input enzymes; this replaces the empty
            // set made in the constructor.
            if (((RestrictionSitesAlgorithmStep1)this.getModel()).getCurrentContext() == 0 
            		|| ((RestrictionSitesAlgorithmStep1)this.getModel()).getCurrentContext() == 4) {
            	currentEnzymesInRightList = controlsInitData.get("assembledenzymeslist", Set.class); 	
            }
            else if (((RestrictionSitesAlgorithmStep1)this.getModel()).getCurrentContext() == 6) {
            	currentEnzymesInRightList = new HashSet<String>();
            }
            else {
            	currentEnzymesInRightList = ((RestrictionSitesAlgorithmStep1)this.getModel()).getInputEnzymes();
            }
            uiInit = false;
        } 
        return firstStep;
    }
    /**
     * Called by the radio buttons in context 6. "All matches" reloads the compatible-end enzymes
     * of the input, and "exact" narrows the current left list; either way listeners are notified
     * so updateUI can redraw.
     */
    protected void filterInputEnzymes(boolean showAllMatches) {
    	if (showAllMatches) {
    		try {
				currentEnzymesInLeftList = currentModel.updateEnzymeInputList(currentModel.getInputEnzymesAsSCL());
			} catch (IOException | PersistenceException e) {
			    LOGGER.error("", e);
			}
    	} else {
			try {
				ArrayList<SequenceCutter> newEnzymesListFiltered = new ArrayList<SequenceCutter>();
				if (currentEnzymesInLeftList != null) {
					// The reference overhang and each candidate's overhang are turned into DNA
					// symbol bytes so they can be compared position by position.
					byte[] symbolsRefEnzyme = AlphabetTools.convertToBytes(currentModel.getSingleReferenceEnzyme().getOverhang(),AlphabetTools.getAlphabet(AlphabetTools.DNATYPE));
					for (int i = 0 ; i < currentEnzymesInLeftList.size() ; i++) {
						SequenceCutter currentCandidate = currentEnzymesInLeftList.get(i);
						boolean equalOverhangs = true;
						byte[] symbolsCandidate = AlphabetTools.convertToBytes(currentCandidate.getOverhang(),AlphabetTools.getAlphabet(AlphabetTools.DNATYPE));
						// A candidate is kept only if, at every position of the reference
						// overhang, the reference symbol is gte the candidate's symbol in the DNA
						// alphabet; a reference with an empty overhang keeps every candidate
						// because the loop never runs.
						for(int k=0; k<symbolsRefEnzyme.length; k++) {
			 	            // Check if one symbol is the right generalisation of the other.	
							if(!AlphabetTools.getAlphabet(AlphabetTools.DNATYPE).gte(symbolsRefEnzyme[k], symbolsCandidate[k])) {								
								equalOverhangs = false;
								break;
							} else {
								equalOverhangs = true;
							}
						}
						if (equalOverhangs) {
							newEnzymesListFiltered.add(currentCandidate);
						}
					}
				}				
				// The kept enzymes are wrapped in a new list and passed through the model, and the
				// returned list becomes the left list.
				currentEnzymesInLeftList = currentModel.updateEnzymeInputList(new SequenceCutterList(newEnzymesListFiltered));
			} catch (IOException | PersistenceException e) {
				LOGGER.error("",e);
			}			
    	}
		currentModel.fireModelChanged();
	}
	/**
	 * Maps a visible row first through the sorter to a filtered row, then through the search model
	 * to the row of the full table, which is also the index in currentEnzymesInLeftList; it relies
	 * on leftSearchTableModel being the model currently inside the sorter.
	 */
	public int getLeftActualRow(JTable table, int rowIndex) {		
        int modelIndex = ((TableSorter)table.getModel()).modelIndex(rowIndex);        
        int searchIndex = leftSearchTableModel.modelIndex(modelIndex);
        return searchIndex;		
	}
	/**
	 * Maps a right-table row back to an index in the name set's ordered conversion, through the
	 * sorter and then rightSearchTableModel.
	 */
	public int getRightActualRow(JTable table, int rowIndex) {		
        int modelIndex = ((TableSorter)table.getModel()).modelIndex(rowIndex);        
        int searchIndex = rightSearchTableModel.modelIndex(modelIndex);
        return searchIndex;		
	}
	private void removeEnzymeFromSelectionList() {
		
        int[] selectedRowsInRightTable = rightTable.getSelectedRows();
        Object[] setArrayRightList = null; 
        // The name set is turned into an array once, before any removal, so each mapped index
        // points into the same snapshot the table was built from.
        setArrayRightList = currentModel.updateEnzymeSelectionList(currentEnzymesInRightList).toArray();
        // Selected rows are processed from last to first; each removal deletes a name from the
        // set, not a row from the snapshot.
        for (int i = selectedRowsInRightTable.length -1; i > -1 ; i--) {
        	int modelIndex = getRightActualRow(rightTable, selectedRowsInRightTable[i]);
            currentEnzymesInRightList.remove(((SequenceCutter)setArrayRightList[modelIndex]).getName());
            if (currentModel.getCurrentContext() == 5) {
            	recognitionSeqText.setText("");
            }
        }
        // With no names left the step can't be committed until something is added again.
        if (currentEnzymesInRightList.isEmpty()) {
        	currentModel.setCommitable(false);
        }
        currentModel.fireModelChanged();
        // Clearing the right filter triggers its document listener, which reruns the search with
        // empty text.
        if (rightSearchField != null) {
        	rightSearchField.setText("");
        }
    }
    private void addEnzymeToSelectionList() {
        int[] selectedRowsInLeftTable = leftTable.getSelectedRows();
        for (int i = 0;i < selectedRowsInLeftTable.length ; i++) {
            int j = selectedRowsInLeftTable[i];
            // Each selected left row is mapped to its enzyme and that enzyme's name is added;
            // names already chosen stay once because the target is a set.
            currentEnzymesInRightList.add(currentEnzymesInLeftList.get(getLeftActualRow(leftTable, j)).getName());
        }
        // The step is marked commitable after any add, even when no row was selected.
        currentModel.setCommitable(true);
        currentModel.fireModelChanged();
        if (rightSearchField != null) {    
        	rightSearchField.setText("");
        }
    }
    
	public void updateUI() { 
		ClcDynamicTableModel sortedRightTable = null;		
		// Unwraps sorter, then search model, to reach the plain table model that holds the rows
		// and column names.
		ClcDynamicTableModel sortedLeftTable = (ClcDynamicTableModel)((SearchTableModel)((TableSorter)leftTable.getModel()).getTableModel()).getTableModel();
		if (currentModel.getCurrentContext() != 5) {
			sortedRightTable = (ClcDynamicTableModel)((SearchTableModel)((TableSorter) rightTable.getModel()).getTableModel()).getTableModel();
		}
        try {
            sortedLeftTable.clear();
            ClcDynamicTableModel updatedTable = new ClcDynamicTableModel(sortedLeftTable.getAllColumnNames());
            for (int i = 0; i < currentEnzymesInLeftList.size(); i++) {
                List<String> currentRow = new ArrayList<String>();
                currentRow.add(currentEnzymesInLeftList.get(i).getName());
                currentRow.add(currentEnzymesInLeftList.get(i).getOverhangType()+" - "+currentEnzymesInLeftList.get(i).getOverhang());                
                currentRow.add(currentEnzymesInLeftList.get(i).getMethylationDescription());
                // Popularity is shown as a row of stars, one per point: a popularity of 3 gives
                // "***".
                char[] pop = new char[currentEnzymesInLeftList.get(i).getPopularity()];
                Arrays.fill( pop, '*' );
                currentRow.add(String.copyValueOf(pop));
                updatedTable.addRow(currentRow);
            }  
            // The left rows are placed in a new search model that the sorter then wraps, and the
            // current filter text is applied again so the table keeps showing only matching rows.
            leftSearchTableModel= new SearchTableModel(updatedTable);            
            ((TableSorter) leftTable.getModel()).setTableModel(leftSearchTableModel);            
            performLeftFiltering();
            sortedLeftTable.fireTableDataChanged();
            if (currentModel.getCurrentContext() != 5) {
            	sortedRightTable.clear();
	            updatedTable = new ClcDynamicTableModel(sortedRightTable.getAllColumnNames());
	            // Names are turned back into enzymes by the model; the order of this array is the
	            // order the right-table row mapping assumes.
	            SequenceCutter[] setArrayRightList = currentModel.updateEnzymeSelectionList(currentEnzymesInRightList).toArray(new SequenceCutter[0]);
	            for (int i = 0; i < setArrayRightList.length; i++) {
	                List<String> currentRow = new ArrayList<String>();
	                currentRow.add(setArrayRightList[i].getName());
	                currentRow.add(setArrayRightList[i].getOverhangType()+" - "+setArrayRightList[i].getOverhang());
	                currentRow.add(setArrayRightList[i].getMethylationDescription());
	                char[] pop = new char[setArrayRightList[i].getPopularity()];
	                Arrays.fill(pop, '*');
	                currentRow.add(String.copyValueOf(pop));
	                updatedTable.addRow(currentRow);
	            }	            
	            rightSearchTableModel= new SearchTableModel(updatedTable);
	            ((TableSorter) rightTable.getModel()).setTableModel(rightSearchTableModel);
	            sortedRightTable.fireTableDataChanged();
            }
        } catch (IllegalArgumentException iae) {
            LOGGER.error("", iae);
        }
    }
    
    private void getNewEnzymeListFromTree() {
        // Opens a modal navigator dialog limited by getRestrictor; on OK the first selected list
        // is added to the dropdown and becomes its selection.
        ClcDialog dialog = new ObjectSelectorDialog(currentModel.getModel().getManager().getCurrentMainFrame(), "OK", "Cancel", currentModel.getModel().getManager(), getRestrictor()) {
				private static final long serialVersionUID = 5897259904355721224L;

				@Override
                protected void confirmPressed() {
                    super.confirmPressed();
                    try {
                        // Adding and selecting the list fires the dropdown listener, which reloads
                        // the left list and clears the chosen names.
                        updateDropDownEnzymeList((SequenceCutterList)getSelectedObjects()[0]);
                    } catch (PersistenceException | IOException e) {
                        LOGGER.error("", e);
                    }
                }
            };
            dialog.setModal(true);
            dialog.setSize(520,640);
            dialog.setLocationRelativeTo(currentModel.getModel().getManager().getCurrentMainFrame());
            dialog.setTitle("Select new enzyme list");
            dialog.setVisible(true);
    }
    private void updateDropDownEnzymeList(SequenceCutterList selectedEnzymeList)
        throws PersistenceException, IOException
    {
        // At most one entry is dropped per add: with 6 entries the first is removed and the new
        // one makes 6 again, while with 5 entries nothing is removed and the new one makes 6.
        if (enzymeLists.getItemCount() > LIST_NUMBER_OF_ENTRIES_LIMIT) {
            enzymeLists.removeItemAt(0);
        }
        enzymeLists.addItem(selectedEnzymeList);
        // Selecting the new last entry fires the dropdown listener, which reloads the left table
        // from it.
        enzymeLists.setSelectedIndex(enzymeLists.getItemCount() - 1);
    }

    protected MultiSelectRestrictor getRestrictor()
    {
        // The restrictor is built on the first call and the same one is returned afterwards.
        if (currentRestrictor == null)
        {
            MultiSelectClassRestrictor multiSelectClassRestrictor = new MultiSelectClassRestrictor(new Class[] {
                SequenceCutterList.class
            }, "Select non-empty enzyme list") {
                public boolean canAddObject(ClcObject currentSelectedObjects[], ClcObject candidateObject)
                {
                    // Enzyme lists with no cutters can't be picked; any other candidate is judged
                    // by the class restrictor, which is limited to one selected element.
                    if (candidateObject instanceof SequenceCutterList
                            && ((SequenceCutterList) candidateObject).getCutters().size() == 0)
                        {
                        return false;
                        }
                    
                	return super.canAddObject(currentSelectedObjects, candidateObject);
                }

            };
            currentRestrictor = multiSelectClassRestrictor.allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT);
        }
        return currentRestrictor;
    }
    private void performLeftFiltering() {
		String text = leftSearchField.getText();
		// Filters the left table by the field's current text; the document listener calls this on
		// every edit.
		if (text != null){
			leftSearchTableModel.search(text);
		}
	}
    private void performRightFiltering() {
		String text = rightSearchField.getText();
		if (text != null){
			rightSearchTableModel.search(text);
		}
	}
	public void resetUI() {    	
		// Unchecking through a click runs the checkbox listener, which reloads all enzymes into
		// the left table.
		if (selectBox.isSelected()) {
			//Ensures to reset lists
			selectBox.doClick();
		}
		// Empties the chosen names and blocks committing until enzymes are chosen again.
		currentEnzymesInRightList.clear();
		currentModel.setCommitable(false);
		if (currentModel.getCurrentContext() == 5) {
			recognitionSeqText.setText("");
			threeEndText.setText("");
			fiveEndText.setText("");
		}		
		if (showSaveEnzymeOption) {
			saveListBox.setSelected(false);
		}
		if (leftSearchField != null) {    
        	leftSearchField.setText("");
        }
        if (rightSearchField != null) {    
        	rightSearchField.setText("");
        }
        // In context 6 the "All matches" button is clicked so its listener reloads the full
        // compatible-end list.
        if (currentModel.getCurrentContext() == 6) {
        	allMatches.doClick();
        }
	}
}
