/*
 * Builds the Swing panel for the wizard step where the user narrows the enzyme set, and keeps it
 * in step with a RestrictionFilterStepModel. Each control's listener writes its state into the
 * model as soon as it changes. updateUI copies the model's state back into the controls, and
 * commit pushes every value once more, rejecting a minimum length that does not parse as an
 * integer. The enzyme table is the model's own sorter, so Select All and Deselect All change the
 * model and then only repaint the view. The constructor builds all controls before any of these
 * methods can touch them.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.slf4j.Logger;

class RestrictionFilterStepView2 extends ClcWizardStepView {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
        "RestrictionFilterStepView2");

    /**
     * Root panel returned by getUI; initUI builds everything only while it is still null, and
     * commit reads no controls while it is null.
     */
    private ClcWizardStepLayout pPanel = null;
    private JCheckBox bluntBox = null;
    private JCheckBox end3Box = null;
    private JCheckBox end5Box = null;
    private JComboBox<String> minBox;
    private JLabel lengthLabel;
    private JComboBox<String> enzymeLists = null;
    private StandardLayout enzymeSetPanel;
    private StandardLayout includePanel;
    private StandardLayout selectorPanel;
    private JPanel tablePanel;

    private JScrollPane enzymePane;

    private JButton deselectButton;
    private JButton selectButton;

    private JTable table;

    private TableSorter sorter;

    /**
     * Same object as the step model given to the constructor, held under its concrete type so the
     * filter setters can be called without casts.
     */
    private RestrictionFilterStepModel model;

    private ActionIconLabel btnChoose;

    private JCheckBox selectBox;

    private DefaultClcIcon browseIcon;


    /**
     * Action behind btnChoose; its enabled state follows selectBox, so browsing is offered only
     * while an existing list is in use.
     */
    private DefaultClcAction browseAction;

    RestrictionFilterStepView2(final ClcWizardStepModel model) {

        super(model);
        try {
            this.model = (RestrictionFilterStepModel)model;
        } catch (Exception e) {
            ClcMessages.showError(pPanel, "Wrong argument",
                "Wrong usage of model", e, BugSubmission.CLC_URL);
        }
        // Must run in the constructor because updateUI and commit dereference the controls it
        // creates.
        initUI();

    }

    @Override
    public void updateUI() {

        // Setting a checkbox's selection this way does not fire its action listener, so these
        // calls write nothing back to the model.
        bluntBox.setSelected(model.isBluntEnds());
        end3Box.setSelected(model.isThreePrimeOverhang());
        end5Box.setSelected(model.isFivePrimeOverhang());


        // The integer is shown as text, e.g. 6 becomes "6"; unlike the checkbox calls,
        // setSelectedItem on a combo box fires its action listener, which parses the text and
        // stores the length again.
        minBox.setSelectedItem(model.getMinLength()+"");
        selectBox.setSelected(model.isExistingListSelected());
        // The list chooser and browse action are usable only while Use existing enzyme list is
        // checked.
        enzymeLists.setEnabled(selectBox.isSelected());
        browseAction.setEnabled(selectBox.isSelected());

        // When the model offers no list names the combo box keeps its current entries, so an empty
        // array does not wipe it.
        if (((RestrictionFilterStepModel)getModel()).getEnzymeListNames().length!=0) {

            enzymeLists.setModel(new DefaultComboBoxModel<>(((RestrictionFilterStepModel)getModel()).getEnzymeListNames()));

        }


    }

    @Override
    public JComponent getUI() {

        return pPanel;

    }

    @Override
    public void cleanup() {

        super.cleanup();

        // Releases the browse label after the superclass cleanup; the null check covers a view
        // whose controls were never built.
        if (btnChoose != null) {
            btnChoose.cleanup();
        }
    }


    private void initUI() {

        // Builds the controls once; later calls leave the existing panel untouched.
        if (pPanel == null) {
            pPanel = new ClcWizardStepLayout();
            enzymeSetPanel = new StandardLayout();
            includePanel = new StandardLayout();
            selectorPanel= new StandardLayout();
            tablePanel = new JPanel(new BorderLayout());

            // Row counter for pPanel; each group goes in the next row, so the order of the adds
            // below is the vertical order on screen.
            int i = 100;

            JPanel tmp = new JPanel();
            tmp.setLayout(new GridBagLayout());

            tmp.add(enzymeSetPanel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(2,2,2,2),0,0));
            // Empty filler with horizontal weight 1 stretches the bordered group to full width
            // while the enzyme set controls stay left-aligned.
            tmp.add(new JPanel(), new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(2,2,2,2),0,0));

            tmp.setBorder(BorderFactory.createTitledBorder("Enzyme list"));

            pPanel.add(tmp, new GridBagConstraints(0,i,1,1,1.0,0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5),0,0));

            i++;

            tmp = new JPanel();
            tmp.setLayout(new GridBagLayout());

            tmp.add(includePanel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(2,2,2,2),0,0));
            tmp.add(new JPanel(), new GridBagConstraints(0,1,1,1,1,0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(2,2,2,2),0,0));

            tmp.setBorder(BorderFactory.createTitledBorder("Only include enzymes which have..."));

            pPanel.add(tmp, new GridBagConstraints(0,i,1,1,1.0,0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5,5,0,5),0,0));

            i++;

            // The table row gets all spare space in both directions (weights 1, fill BOTH), so
            // enlarging the dialog grows the table.
            GridBagConstraints conts = new GridBagConstraints();
            conts.weightx=0;
            conts.weighty=0;
            conts.gridx=0;
            conts.gridy=i;
            conts.fill = GridBagConstraints.BOTH;
            conts.weightx = 1;
            conts.weighty = 1;

            pPanel.add(tablePanel, conts);



            i++;

            // The same constraints object is reused for the button row with weights reset to 0, so
            // the buttons take no extra height; fill stays BOTH.
            conts.gridy=i;
            conts.weightx=0;
            conts.weighty=0;

            pPanel.add(selectorPanel, conts);

            tablePanel.setBorder(BorderFactory.createTitledBorder("Enzymes that comply with criteria"));

            // The table shows the model's sorter directly, so selection changes made through the
            // model appear on repaint without building a new table model.
            sorter = model.getEnzymeTable();

            table = new JTable(sorter);
            table.getTableHeader().setReorderingAllowed(false);

            enzymePane = new JScrollPane(table);

            // Done after the JTable exists because the header object is created together with the
            // table.
            sorter.setTableHeader(table.getTableHeader());



            tablePanel.add(enzymePane);

            selectButton = new JButton("Select All");
            deselectButton = new JButton("Deselect All");

            selectButton.addActionListener(new ActionListener() {



                @Override
                public void actionPerformed(ActionEvent e) {

                    // The model changes the selection flags; repainting the scroll pane makes the
                    // table show them.
                    model.selectAll();
                    enzymePane.repaint();

                }
            });

            deselectButton.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(ActionEvent e) {

                    model.deselectAll();
                    enzymePane.repaint();

                }
            });

            selectorPanel.add(selectButton);
            selectorPanel.add(deselectButton);

            browseIcon = new DefaultClcIcon("actions/browse");

            // Minimal action for the icon button: executing it asks the model to browse for an
            // enzyme list, and the other overrides only supply name, key, version and icon.
            browseAction = new DefaultClcAction() {

                private static final long serialVersionUID = 1487570716066174673L;

                @Override
                public String getName() {

                    return "Browse for enzyme list";
                }

                @Override
                public String getClassKey() {

                    return "lksdjf";
                }

                @Override
                public double getVersion() {

                    return 1.0;
                }

                @Override
                public ClcIcon createIcon() {

                    return browseIcon;
                }


                @Override
                protected void execute(ActionEvent e) {

                    model.browseForEnzymeList();
                }
            };

            btnChoose = new ActionIconLabel(browseAction);
            btnChoose.setSize(ClcIconSize.size16);
            btnChoose.setToolTipText("Browse for enzyme lists");



            selectBox= new JCheckBox("Use existing enzyme list");
            selectBox.setToolTipText("Select enzyme list from navigator or one from a list");
            selectBox.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(final ActionEvent e) {

                    // Enables or disables the list chooser and browse controls together, then
                    // records the choice in the model before acting on it.
                    enzymeLists.setEnabled(selectBox.isSelected());
                    btnChoose.setEnabled(selectBox.isSelected());
                    browseAction.setEnabled(selectBox.isSelected());

                    model.setExistingListSelected(selectBox.isSelected());

                    // Unchecking passes an empty name to setEnzymeListFile and only logs a
                    // persistence or IO failure; checking applies whichever list is currently
                    // selected in the combo box.
                    if (!selectBox.isSelected()) {

                        try {
                            model.setEnzymeListFile("");
                        } catch (PersistenceException | IOException e1) {

                            LOGGER.error("",e1);
                        }
                    } else {

                        model.setEnzymeList(enzymeLists.getSelectedIndex());

                    }

                }
            });


            // Created after the selectBox listener above refers to it; this works because that
            // listener runs only on user action, after initUI has finished.
            enzymeLists= new JComboBox<String>();
            enzymeLists.setPrototypeDisplayValue("xxxxxxxxxxxxxxxxx");
            enzymeLists.setToolTipText("Select a set of enzymes to consider");

            // Initial entries come from the model; with an empty name array the box is empty and
            // getSelectedIndex returns -1.
            enzymeLists.setModel(new DefaultComboBoxModel<>(((RestrictionFilterStepModel)getModel()).getEnzymeListNames()));

            enzymeLists.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(final ActionEvent e) {

                    // Choosing a list both sets it in the model and updates which enzymes are
                    // selected, passing the same index to each.
                    model.setEnzymeList(enzymeLists.getSelectedIndex());

                    model.updateEnzymeSelection(enzymeLists.getSelectedIndex());


                }
            });



            final FlowLayout gLayout = new FlowLayout();
            gLayout.setHgap(0);

            final JPanel panel = new JPanel(gLayout);
            panel.add(selectBox);
            panel.add(enzymeLists);

            enzymeSetPanel.addComps(panel,btnChoose);


            // Preset minimum lengths; the box is made editable below, so any typed text can reach
            // the listener and commit.
            final String[] ss = {"0", "4", "5", "6", "7", "8"};

            minBox = new JComboBox<String>(ss);
            minBox.setToolTipText("Enzymes must recognize a sequence of at least this length");


            minBox.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(final ActionEvent e) {

                    // Starts from the model's current length so that text which is not an integer
                    // falls back to it; e.g. typing "abc" keeps value at the previous length and
                    // resets the box to its first entry.
                    int value = model.getMinLength();

                    try {
                        value = Integer.parseInt((String)minBox.getSelectedItem());
                    } catch (final NumberFormatException n) {
                        minBox.setSelectedIndex(0);
                    }

                    model.setMinLength(value);
                }
            });
            minBox.setEditable(true);

            bluntBox = new JCheckBox("Blunt ends");
            bluntBox.setToolTipText("Display enzymes which create blunt ends after cutting");
            bluntBox.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(final ActionEvent e) {

                    model.setBluntEnds(bluntBox.isSelected());

                }
            });

            end3Box = new JCheckBox("3' overhang");
            end3Box.setToolTipText("Display enzymes which create 3' overhang after cutting");
            end3Box.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(final ActionEvent e) {

                    model.setThreePrimeOverhang(end3Box.isSelected());

                }
            });

            end5Box = new JCheckBox("5' overhang");
            end5Box.setToolTipText("Display enzymes which create 5' overhang after cutting");
            end5Box.addActionListener(new ActionListener() {


                @Override
                public void actionPerformed(final ActionEvent e) {

                    model.setFivePrimeOverhang(end5Box.isSelected());

                }
            });
            lengthLabel = new JLabel("Minimum recognition sequence length:");
            lengthLabel.setToolTipText("Enzymes must recognize a sequence of at least this length");

            // The length label and box share one row filled to fit; each end-type checkbox gets
            // its own row below.
            includePanel.addComps(lengthLabel, minBox,StandardLayout.FILL_TO_FIT);
            includePanel.addComp(bluntBox);
            includePanel.addComp(end3Box);
            includePanel.addComp(end5Box);

            lengthLabel.setEnabled(true);
        }


    }

    @Override
    public boolean commit() {

        if (pPanel != null) {

            try {
                // Typed text may not be an integer, so it is parsed again here; a failure shows an
                // error and returns false before any other setting is written.
                model.setMinLength(Integer.parseInt((String)minBox.getSelectedItem()));
            } catch (Exception exc) {
                ClcMessages.showError(pPanel,"Input error",
                    "Minimum site length need to be integer");
                return false;
            }
            // Rewrites the end-type and list flags the listeners already stored, so the model
            // matches the controls after a commit.
            model.setBluntEnds(bluntBox.isSelected());
            model.setThreePrimeOverhang(end3Box.isSelected());
            model.setFivePrimeOverhang(end5Box.isSelected());
            model.setExistingListSelected(selectBox.isSelected());

        }

        // Also true when the panel was never built, since there are no controls to read.
        return true;

    }




}
