/*
 * Presents the licenses known to an LmxCenter in a dialog with a table and two tabs, one showing
 * details of the selected license and one for borrowing or returning licenses. A LicenseTableModel
 * built on the center feeds the table, and the dialog listens both to the model and to the table's
 * row selection. Each change event from the model reaches tableChanged, which rebuilds the
 * borrow-period combo. Selecting a row fills the read-only detail fields. Every button routes
 * through actionPerformed by its action command, and each action that changes license state ends
 * by calling refreshContent on the model.
 */
package com.zalvevio.framework.license.managerdialog;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.license.BorrowPeriod;
import com.zalvevio.baseimplementation.license.LicenseFeature;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.framework.license.dialogs.LicenseConfirmationDialog;
import com.zalvevio.framework.license.dialogs.LicenseServerSettingsDialog;
import com.zalvevio.framework.LicenseBorrowErrorDialog;
import com.zalvevio.framework.LicenseBorrowReturnErrorDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;

import javax.help.HelpBroker;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;

public class LicenseManagerDialog extends AbstractTwoToneDialog implements TableModelListener, ListSelectionListener{


  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LicenseManagerDialog");
  private static final long serialVersionUID = 7828345826807472691L;
  /**
   * License center shared by the table model, the machine-information fields, the generated
   * license profile and the checks that enable or disable buttons.
   */
  private final LmxCenter lm;
  private JTable licenseTable;

  private LicenseTableModel model;
  private JTabbedPane taps;
  private JTextArea borrowExplanation;
  private JLabel borrowText;
  private JComboBox<Object> borrowCombo;
  private JButton borrowButton;
  private JButton returnBorrowedButton;
  /**
   * Standard borrow periods in hours, in ascending order: 1, 2, 4, 12, 24, 48, 72, 96, 120 and
   * 336. updateBorrowCombo depends on this order because it stops at the first entry that is not
   * below the maximum.
   */
  private final BorrowPeriod[] stdChoices = {    
    new BorrowPeriod(1),
    new BorrowPeriod(2),
    new BorrowPeriod(4),
    new BorrowPeriod(12),
    new BorrowPeriod(24),
    new BorrowPeriod(48),
    new BorrowPeriod(72),
    new BorrowPeriod(96),
    new BorrowPeriod(5*24),
    new BorrowPeriod(2*24*7),
  };
  private JButton configureButton;
  private JButton upgradeButton;
  private JButton exportButton;
  private JPanel licenseInfoPanel;
  private JPanel machineInfoPanel;
  private JTextArea orderIdField;
  private JTextArea productField;
  private JTextArea sourceField;
  private JTextArea licenseeField;
  private JTextArea endField;
  /**
   * Taken from a throwaway JLabel so that the read-only text areas and bold titles match the
   * look-and-feel label font instead of the text-area font.
   */
  private final Font defaultFont = (new JLabel()).getFont(); 
  /**
   * Look-and-feel row selection colour, shared by the renderer and the editor so that checkbox
   * cells match the highlight of the rest of a selected row.
   */
  private static final Color SELECTION = UIManager.getColor("Table.selectionBackground");


  public LicenseManagerDialog(Frame owner, LmxCenter lm) {
    super(owner);
    this.lm = lm;
    init();
  }

  @Override
  protected String getTitleString() {
    return "License Manager";
  }

  @Override
  protected void localInit() {

    setTopPanelEnabled(true);
    setBottomPanelEnabled(true);

    setSize(750, 650);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // icon    

    JLabel pic = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
    getTopPanel().add(pic);
    // "update" refreshes the model and logs the license profile, and "save" closes the dialog.
    // Both commands are handled in actionPerformed.
    addRightButton("Refresh", "update");
    addRightButton("Close", "save");

    // help button:
    JButton helpButton = new JButton("Help");
    helpButton.setToolTipText("Get help!");
    addLeftComponent(helpButton);
    HelpBroker broker = WorkbenchManager.getSharedInstance().getHelpBroker();
    broker.enableHelpOnButton(helpButton, HelpFetcher.fetchHelpReference("license_dialog"), broker.getHelpSet());

    // network button
    configureButton = new JButton("Configure Network License");
    configureButton.setActionCommand("configure");
    configureButton.addActionListener(this);
    addLeftComponent(configureButton);
    
    // upgrade button:
    upgradeButton = new JButton("Upgrade Workbench License");
    upgradeButton.setActionCommand("upgrade");
    upgradeButton.addActionListener(this);
    addLeftComponent(upgradeButton);    
    
    // disable upgrade and network button if the license dir is not writable
    // example the workbench is not started by an Administrator in Windows
    if(!lm.isLicenseDirWritable()){
      upgradeButton.setEnabled(false);
      configureButton.setEnabled(false);

      String tooltip = "Please start the Workbench from an Administrator account to use this functionality";
      upgradeButton.setToolTipText(tooltip);
      configureButton.setToolTipText(tooltip);        
    }
    
    // disable upgrade and network button if it is a developer kit
    if(ProgramInfo.getProductId().equals(FeatureSet.DEVELOPER_KIT.getProductId())){
      upgradeButton.setEnabled(false);
      configureButton.setEnabled(false);

      String tooltip = "The license for this product can not be upgraded";
      upgradeButton.setToolTipText(tooltip);
      configureButton.setToolTipText(tooltip);        
    }

    // Main panel:
    JPanel mainPanel = getMainPanel();
    mainPanel.setLayout(new GridBagLayout());

    // Main panel title:
    GridBagConstraints c = new GridBagConstraints(0, 0, 4, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 10), 0, 0);
    JLabel listLabel = new JLabel("License overview");
    listLabel.setFont(defaultFont.deriveFont(Font.BOLD));
    mainPanel.add(listLabel, c);


    c = new GridBagConstraints(0, 1, 4, 1, 1, 2, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 25, 10, 25), 0, 0);

    // scrollpane for the licenseTable:


    model = new LicenseTableModel(lm);
    model.addTableModelListener(this);
    licenseTable = new JTable(model);
    licenseTable.setOpaque(false);

    // Cells of a column whose class is SelectValue are drawn and edited as a centred checkbox by
    // the inner renderer and editor below.
    licenseTable.setDefaultRenderer(SelectValue.class, new SelectRenderer());
    licenseTable.setDefaultEditor(SelectValue.class, new SelectEditor(new JCheckBox()));

    licenseTable.getSelectionModel().addListSelectionListener(this);
    
    // Single selection keeps valueChanged unambiguous, because it reads only getSelectedRow.
    licenseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
        
    TableColumn column = null;
    // Sets preferred widths 60, 180, 50, 20, 30 and 10 for columns 0 to 5. getColumn throws if the
    // model exposes fewer than six columns.
    for (int i = 0; i < 6; i++) {
      column = licenseTable.getColumnModel().getColumn(i);
      if (i == 0) {
        column.setPreferredWidth(60);
      } else if (i == 1) {
        column.setPreferredWidth(180);
      } else if (i == 2) {
        column.setPreferredWidth(50);
      } 
      else if (i == 3) {
        column.setPreferredWidth(20);
      }
      else if(i == 4){
        column.setPreferredWidth(30);
      }
      else {
        column.setPreferredWidth(10);
      }
    }

    JScrollPane scrollPane = new JScrollPane(licenseTable);
    mainPanel.add(scrollPane, c);


    //lower part of the main panel: license info: 
    c.gridy++;
    c.weightx = 0;
    c.weighty = 1;
    taps = new JTabbedPane();
    taps.add("License Information", getInfoTab());
    taps.add("Borrow License", getBorrowTab());
    mainPanel.add(taps, c);
    
    // This call must come after getBorrowTab and the model exist, because it reads borrowButton,
    // borrowCombo, borrowText and the model's borrow state.
    updateBorrowCombo();
    
    //select the first row in the list
    if(licenseTable.getRowCount() > 0){
      licenseTable.getSelectionModel().setSelectionInterval(0, 0);
    }
    

  }
  private JPanel getInfoTab(){
    JPanel infoTab = new JPanel(new GridBagLayout());
    infoTab.setOpaque(false);
    // Starts at gridy 1 and increments before each add. The rows become 2 for the title, 3 for the
    // license fields, 4 for the machine title, 5 for the machine fields, 6 for the export button
    // and 7 for the filler.
    GridBagConstraints c = new GridBagConstraints(0, 1, 4, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 25, 10, 25), 0, 0);

    c.gridy++;
    c.weightx = 0;
    c.weighty = 0;   
    c.insets = new Insets(5, 10, 2, 10);
    // second part title:
    JLabel infoTitle = new JLabel("License Information");
    infoTitle.setFont(defaultFont.deriveFont(Font.BOLD));
    infoTab.add(infoTitle, c);

    c.insets = new Insets(1, 35, 10, 35);
    c.gridy++;
    infoTab.add(getLicenseInfoPanel(), c);

    c.gridy++;
    c.weightx = 1;
    c.weighty = 0;
    c.insets = new Insets(15, 10, 2, 10);
    //Title:
    JLabel machineTitle = new JLabel("Local Machine Information");
    machineTitle.setFont(defaultFont.deriveFont(Font.BOLD));
    infoTab.add(machineTitle, c);

    c.insets = new Insets(1, 35, 10, 35);
    c.gridy++;
    infoTab.add(getMachineInfoPanel(), c);


    c.gridy++;
    c.weightx = 0;
    c.weighty = 0;
    c.insets = new Insets(20, 0, 0, 0);
    // Without NONE and CENTER the export button would be stretched across the tab by the BOTH fill
    // inherited from the constructor.
    c.fill = GridBagConstraints.NONE; 
    c.anchor = GridBagConstraints.CENTER;
    // the license info export button:

   
    exportButton = new JButton("Export License Information");
    exportButton.setActionCommand("export");
    exportButton.addActionListener(this);
    infoTab.add(exportButton, c);

    // a space filler label:  
    c.gridy++;
    c.weightx = 0;
    c.weighty = 1;
    infoTab.add(new JLabel(""), c);
    
    return infoTab;
  }
  
  private JPanel getBorrowTab(){
    JPanel borrowTab = new JPanel(new GridBagLayout());
    borrowTab.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints(0, 1, 4, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 25, 10, 25), 0, 0);

    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1;
    c.weighty = 0;
    c.insets = new Insets(5, 10, 2, 10);
    // second part title:
    JLabel borrowTitle = new JLabel("License Borrowing");
    borrowTitle.setFont(defaultFont.deriveFont(Font.BOLD));
    borrowTab.add(borrowTitle, c);

    // borrow description and borrow/return borrowed panel:
    c.insets = new Insets(1, 35, 10, 35);
    c.gridy++;
    c.weightx = 0;
    borrowExplanation = new JTextArea("If you use a license manager, and need to work "
        + "outside of your organization network, you can borrow a copy of your licenses "
        + "from the license manager. The borrowed license will allow you to use the "
        + "application for the specified number of hours.");    
    borrowExplanation.setOpaque(false);
    borrowExplanation.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
    borrowExplanation.setEditable(false);
    borrowExplanation.setLineWrap(true);
    borrowExplanation.setWrapStyleWord(true);
    borrowExplanation.setFont(defaultFont);
    borrowTab.add(borrowExplanation, c);

    // Width 1 puts the label in column 0 and the combo in column 1 on the same row. The next row
    // restores width 2 for the button panel.
    c.gridwidth = 1;
    c.gridy++;
    c.insets = new Insets(1, 35, 1, 1);
    borrowText = new JLabel("Borrow the selected licenses for a period of:");
    borrowTab.add(borrowText, c);
    // add the combo
    c.insets = new Insets(1, 1, 1, 1);
    c.gridx = 1;

    // Insert actual items later
    Integer[] spaceHolder = {999, 4};
    borrowCombo = new JComboBox<Object>(spaceHolder);
    borrowCombo.setOpaque(false);
    Dimension minSize = borrowCombo.getMinimumSize();
    minSize.width = 180;
    borrowCombo.setMinimumSize(minSize);

    borrowCombo.setAlignmentX(JComboBox.RIGHT_ALIGNMENT);
    borrowTab.add(borrowCombo, c);

    c.gridy++;
    c.gridx = 0;
    c.gridwidth = 2;
    c.insets = new Insets(1, 35, 10, 1);
    c.fill = GridBagConstraints.NONE;
  
    JPanel borrowButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    borrowButtonPanel.setOpaque(false);
    borrowTab.add(borrowButtonPanel, c);
    
    borrowButton = new JButton("Borrow Selected Licenses");
    borrowButton.setActionCommand("borrow");
    borrowButton.setOpaque(false);
    borrowButton.addActionListener(this);

    returnBorrowedButton = new JButton("Return Borrowed Licenses");
    returnBorrowedButton.setActionCommand("returnborrow");
    returnBorrowedButton.setOpaque(false);
    returnBorrowedButton.addActionListener(this);

    borrowButtonPanel.add(borrowButton);
    borrowButtonPanel.add(returnBorrowedButton);
    // a space filler label:
    
    c.gridy++;
    c.weightx = 0;
    c.weighty = 1;
    borrowTab.add(new JLabel(""), c);

    return borrowTab;
    
  }
  
  private JPanel getLicenseInfoPanel() {
    // Builds a two-column grid with five rows: Product ID, Order ID, Licensee, Expires and Source.
    // Labels sit right-aligned in column 0 with weightx 0, and the wrapped read-only text areas in
    // column 1 take all extra width with weightx 1. The fields start empty and are filled by
    // valueChanged.
    licenseInfoPanel = new JPanel();
    licenseInfoPanel.setOpaque(false);
    licenseInfoPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0);

    c.gridy++;
    c.gridx = 0;
  
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel productLegend = new JLabel("Product ID:", SwingConstants.RIGHT);
    productLegend.setFont(productLegend.getFont().deriveFont(Font.BOLD));
    licenseInfoPanel.add(productLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    productField = new JTextArea("");
    productField.setOpaque(false);
    productField.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
    productField.setEditable(false);
    productField.setLineWrap(true);
    productField.setWrapStyleWord(true);  
    productField.setFont(defaultFont);
    licenseInfoPanel.add(productField, c);


    c.gridy++;
    c.gridx = 0;   
    c.weightx = 0;  
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel orderIdLegend = new JLabel("Order ID:", SwingConstants.RIGHT);
    orderIdLegend.setFont(orderIdLegend.getFont().deriveFont(Font.BOLD));
    licenseInfoPanel.add(orderIdLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    orderIdField = new JTextArea("");
    orderIdField.setOpaque(false);
    orderIdField.setAlignmentX(LEFT_ALIGNMENT);
    orderIdField.setEditable(false);
    orderIdField.setLineWrap(true);
    orderIdField.setWrapStyleWord(true);  
    orderIdField.setFont(defaultFont);
    licenseInfoPanel.add(orderIdField, c);

    c.gridy++;
    c.gridx = 0;    
    c.weightx = 0;     
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel licenseeLegend = new JLabel("Licensee:", SwingConstants.RIGHT);
    licenseeLegend.setFont(licenseeLegend.getFont().deriveFont(Font.BOLD));
    licenseInfoPanel.add(licenseeLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    licenseeField = new JTextArea("");
    licenseeField.setOpaque(false);
    licenseeField.setAlignmentX(LEFT_ALIGNMENT);
    licenseeField.setEditable(false);
    licenseeField.setLineWrap(true);
    licenseeField.setWrapStyleWord(true);  
    licenseeField.setFont(defaultFont);
    licenseInfoPanel.add(licenseeField, c);

    c.gridy++;
    c.gridx = 0;    
    c.weightx = 0;     
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel endLegend = new JLabel("Expires:", SwingConstants.RIGHT);
    endLegend.setFont(endLegend.getFont().deriveFont(Font.BOLD));
    licenseInfoPanel.add(endLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    endField = new JTextArea("");
    endField.setOpaque(false);
    endField.setAlignmentX(LEFT_ALIGNMENT);
    endField.setEditable(false);
    endField.setLineWrap(true);
    endField.setWrapStyleWord(true);  
    endField.setFont(defaultFont);
    licenseInfoPanel.add(endField, c);

    c.gridy++;
    c.gridx = 0;    
    c.weightx = 0;      
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel sourceLegend = new JLabel("Source:", SwingConstants.RIGHT);
    sourceLegend.setFont(sourceLegend.getFont().deriveFont(Font.BOLD));
    licenseInfoPanel.add(sourceLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;   
    sourceField = new JTextArea("");
    sourceField.setOpaque(false);
    sourceField.setAlignmentX(LEFT_ALIGNMENT);
    sourceField.setEditable(false);
    sourceField.setLineWrap(true);
    sourceField.setWrapStyleWord(true);  
    sourceField.setFont(defaultFont);
    licenseInfoPanel.add(sourceField, c);

    return licenseInfoPanel;

  }

  private JPanel getMachineInfoPanel() {
    // Host name and host ID are read from the license center once, while the tab is being built.
    // Refresh does not update them, because it only touches the table model.
    machineInfoPanel = new JPanel();
    machineInfoPanel.setOpaque(false);
    machineInfoPanel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 5, 1, 1), 0, 0);

    c.gridy++;
    c.gridx = 0;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel hostLegend = new JLabel("Hostname:", SwingConstants.RIGHT);
    hostLegend.setFont(hostLegend.getFont().deriveFont(Font.BOLD));
    machineInfoPanel.add(hostLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    JTextArea hostField = new JTextArea(lm.getLocalHostName());
    hostField.setOpaque(false);
    hostField.setAlignmentX(LEFT_ALIGNMENT);
    hostField.setEditable(false);
    hostField.setLineWrap(true);
    hostField.setWrapStyleWord(true);
    hostField.setFont(defaultFont);
    machineInfoPanel.add(hostField, c);


    c.gridy++;
    c.gridx = 0;
    c.weightx = 0;
    c.anchor = GridBagConstraints.NORTHEAST;
    JLabel hostIdLegend = new JLabel("Host ID:", SwingConstants.RIGHT);
    hostIdLegend.setFont(hostIdLegend.getFont().deriveFont(Font.BOLD));
    machineInfoPanel.add(hostIdLegend, c);

    c.gridx = 1;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    JTextArea hostIdField = new JTextArea(lm.getHostId());
    hostIdField.setOpaque(false);
    hostIdField.setAlignmentX(LEFT_ALIGNMENT);
    hostIdField.setEditable(false);
    hostIdField.setLineWrap(true);
    hostIdField.setWrapStyleWord(true); 
    hostIdField.setFont(defaultFont);
    machineInfoPanel.add(hostIdField, c);

    return machineInfoPanel;

  }

  @Override
  public void actionPerformed(ActionEvent e) {

    // The Close button sends "save"; the key commands also close the dialog, without changing
    // anything.
    if (e.getActionCommand().equals("save")
        || e.getActionCommand().equals("key_enter")
        || e.getActionCommand().equals("key_escape")) {
      dispose();
    } else if(e.getActionCommand().equals("borrow")){
      // The whole borrow pass is repeated for as long as the error dialog reports retry. Each
      // retry starts again from the first row, so licenses already borrowed before the failure are
      // requested again.
      boolean perform = true;

      while(perform){
        perform = false;
        try {
          // The selected combo item must be a BorrowPeriod. Any other item raises a
          // ClassCastException, which the catch below treats like a failed borrow.
          int period = ((BorrowPeriod)borrowCombo.getSelectedItem()).getHours();

          // licenses and selected are parallel arrays indexed by table row. Only rows whose
          // checkbox is ticked are borrowed, each for the same number of hours.
          LicenseFeature[] licenses = model.getLicenses();
          SelectValue[] selected = model.getSelected();

          for (int i = 0; i < licenses.length; i++) {
            if(selected[i].isSelected()){
              LmxCenter.getInstance().borrowFeature(licenses[i], period);  
            }                        
          }

        } catch (Exception ex) {
          LOGGER.error("", ex);
          LicenseBorrowErrorDialog errorDialog = new LicenseBorrowErrorDialog(this, ex);
          perform = errorDialog.showAndGetRetry();                    
        }
      }

      // The refresh runs whether the borrow succeeded or the user gave up, so the table and combo
      // show the state the server now reports.
      model.refreshContent();  
    }else if(e.getActionCommand().equals("returnborrow")){
      try {
        // Returns every borrowed feature, not only the rows ticked in the table. A failure is
        // logged and shown, then the table is refreshed anyway.
        LmxCenter.getInstance().returnAllBorrowedFeature();
      } catch (Exception ex) {
        LOGGER.error("Error during return...",ex);                
        LicenseBorrowReturnErrorDialog errorDialog = new LicenseBorrowReturnErrorDialog(this, ex);
        errorDialog.showDialog();
      }
      model.refreshContent();
    } else if (e.getActionCommand().equals("upgrade")) {
      // A wizard result of 1 is the only value that leads to the restart prompt. The model is
      // refreshed before the prompt and again afterwards, for the case where the user declines to
      // restart.
      LicenseWizardDialog w = LicenseWizardFactory.INSTANCE.createLicenseDialog(this, lm.getDefaultAppFeatureName(), ProgramInfo.getMajorVersion(), ProgramInfo.getMinorVersion(), true);
      int res = w.showWizard();
      boolean restart = false;
      if (res == 1) {
        restart = true;
      }
      model.refreshContent();
      if (restart) {
        LicenseConfirmationDialog cd = new LicenseConfirmationDialog(this, "You must restart to use your new license.", "Would you like to restart the workbench now?");
        if (cd.showConfirmation()) {
          WorkbenchManager.getSharedInstance().exitWorkbench(true);
        }
      }
      model.refreshContent();
    } 
    else if (e.getActionCommand().equals("update")) {
      model.refreshContent();
      LOGGER.info(lm.generateLicenseProfile());
    }
    else if (e.getActionCommand().equals("configure")) {

      // showDialog returning true means the server settings were changed. They take effect only at
      // launch, so the user is offered a restart; the dialog is disposed before the workbench
      // exits.
      LicenseServerSettingsDialog d = new LicenseServerSettingsDialog(this);
      boolean res = d.showDialog();
      if (res) {
        // settings changed, ask to restart        
        LicenseConfirmationDialog cd = new LicenseConfirmationDialog(this, "Changes take effect at launch.", "Would you like to restart the workbench now?");
        boolean restart = cd.showConfirmation();

        if (restart) {
          this.dispose();
          WorkbenchManager.getSharedInstance().exitWorkbench(true);
        } else {
          model.refreshContent();
        }
      }
    }
    else if (e.getActionCommand().equals("export")) {
      // The suggested file name is CLCLicenseInfo.txt. The filter lists directories, so the user
      // can navigate, and files ending in .txt.
      final JFileChooser saveDialog = new FileChooserFactory.JFileChooserBuilder().done();
      saveDialog.setSelectedFile(new File("CLCLicenseInfo.txt"));
      saveDialog.setFileFilter(new FileFilter() {

        @Override
        public String getDescription() {
          return null;
        }

        @Override
        public boolean accept(File f) {
          if (f.isDirectory()) {
            return true;
          }
          if (f.getName().endsWith(".txt")) {
            return true;
          }
          return false;
        }
      });
      boolean write = false;
      boolean cancel = false;
      File outFile = null;
      // The save dialog is shown again each time the user declines to overwrite an existing file.
      // The loop ends only when writing is agreed or the chooser returns CANCEL_OPTION.
      while (!write && !cancel) {
        cancel = saveDialog.showSaveDialog(this) == JFileChooser.CANCEL_OPTION;
        if (!cancel) {
          outFile = saveDialog.getSelectedFile();
          write = true;
          if (outFile.exists()) {
            // Only a return value of 3 from showConfirm counts as consent to overwrite. Any other
            // answer leaves write false and reopens the chooser.
            write = ClcMessages.showConfirm(this, "The file \"" + outFile.getName() + "\" already exists, do you wish to overwrite?", "Replace existing file", 0) == 3;
          }
        }
      }
      if (write) {
        try {
          LOGGER.info("Writing file...");
          // Writes the same profile text that Refresh sends to the log, using FileWriter and
          // therefore the platform default character set. Any exception is reported to the user
          // together with its message.
          FileWriter fw = new FileWriter(outFile);
          fw.write(lm.generateLicenseProfile());
          fw.close();
        } catch (Exception ex) {
          ClcMessages.showError(this, "Unable to write file", "The license profile could not be written to the specified file."
              + "\n\n" + ex.getMessage(), ex, null);
        }

      }
    }
  }

  private void updateBorrowCombo() {
    // When borrowing is turned off in the license manager, a single 0 entry is inserted at the top
    // and selected, and the combo, its label and the borrow button are disabled. The return button
    // is not changed in this branch.
    if(lm.isBorrowDisabled()){
      borrowButton.setToolTipText("License borrowing has been disabled in the license manager configuration.");        
      borrowCombo.insertItemAt(0, 0);
      borrowCombo.setSelectedIndex(0);
      borrowButton.setEnabled(false);
      borrowCombo.setEnabled(false);
      borrowText.setEnabled(false);
    }
    else{
      borrowButton.setToolTipText(null);  
      // Clearing first is needed because tableChanged calls this method repeatedly; without it,
      // each model event would append another copy of the periods.
      borrowCombo.removeAllItems();

      // The return button is enabled only while the model reports at least one borrowed license.
      returnBorrowedButton.setEnabled(model.containsBorrowedLicenses());
      borrowText.setEnabled(true);
      int maxBorrow = model.getMaxBorrowPeriod();
      // A maximum below 1 means nothing borrowable is available. A 0 entry is shown with the
      // controls disabled, so the cast of the selected item in the borrow handler is never
      // reached.
      if (maxBorrow < 1) {
        borrowCombo.insertItemAt(0, 0);
        borrowCombo.setSelectedIndex(0);
        borrowCombo.setEnabled(false);
        borrowButton.setEnabled(false);
        borrowText.setEnabled(false);
        borrowButton.setToolTipText("No borrowable licenses have been selected.");
      }
      else {
        borrowCombo.setEnabled(true);
        borrowButton.setEnabled(true);
        borrowText.setEnabled(true);
        int lastAdded = 0;
        int i = 0;
        // Adds standard periods strictly below the maximum and stops at the first one that is not.
        // For example, with a maximum of 30, the entries 1, 2, 4, 12 and 24 go to indices 0 to 4
        // and the loop breaks at 48 with i equal to 5.
        for(i = 0; i < stdChoices.length; i++){
          if (stdChoices[i].getHours() < maxBorrow) {            
            borrowCombo.insertItemAt(stdChoices[i], i);
            lastAdded = stdChoices[i].getHours();
          } 
          else {
            break;
          }
        }
        
        // Every added entry is below maxBorrow, and lastAdded stays 0 when none is added. The
        // maximum therefore always ends up as the last entry: 30 at index 5 in the example, or 500
        // at index 10 after all ten standard periods.
        if(lastAdded < maxBorrow){
          borrowCombo.insertItemAt(new BorrowPeriod(maxBorrow), i);
        }

        // The shortest period is selected by default.
        borrowCombo.setSelectedIndex(0);
      }

    }
  }

  /**
   * The combo is rebuilt at once, but the repaint and revalidate are queued with invokeLater, so
   * they run after the current model event has finished dispatching.
   */
  private void update(){
    updateBorrowCombo();
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        licenseTable.repaint();
        borrowCombo.revalidate();
        borrowCombo.repaint();
      }
    });
  }

  @Override
  public void tableChanged(TableModelEvent e) {
    update();
  }
  
  /**
   * One panel is reused for every cell and cleared on each call. A fresh checkbox is added only
   * when the value allows selection; otherwise the cell shows just the background colour, which is
   * white or the selection colour.
   */
  private class SelectRenderer  extends JPanel implements TableCellRenderer {

    private static final long serialVersionUID = 8874724911016061527L;
    private final GridBagConstraints c;

    public SelectRenderer() {
      super();
      setOpaque(true);
      setLayout(new GridBagLayout());
      c = new GridBagConstraints(0,0,0,0,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column) {
      // removeAll is required because the panel is shared; without it, checkboxes from earlier
      // cells would pile up in this one.
      removeAll();
      SelectValue val = (SelectValue) obj;
      if (isSelected) {
        setBackground(SELECTION);
      } else {
        setBackground(Color.white);
      }

      if (val.isCanSelect()) {
        JCheckBox box = new JCheckBox();
        box.setOpaque(false);
        boolean selected = val.isSelected();
        box.setSelected(selected);
        add(box,c);
      }
      return this;
    }
  }
  
  /**
   * Wraps the checkbox that DefaultCellEditor owns in a coloured panel. Because DefaultCellEditor
   * built on a JCheckBox reports a Boolean as the editor value, the model receives a Boolean
   * rather than a SelectValue when an edit is committed.
   */
  private class SelectEditor extends DefaultCellEditor {

    private static final long serialVersionUID = 5126750034042902934L;
    JCheckBox box; // the component displayed.
    JPanel panel = new JPanel();
    GridBagConstraints c = new GridBagConstraints(0,0,0,0,1,1,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0);

    public SelectEditor(JCheckBox box) {
      super(box);
      this.box = box;
      panel.setLayout(new GridBagLayout());      
      box.setOpaque(false);
      panel.setOpaque(true);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      
      // The panel and checkbox are shared between edits, so the old box is removed and the current
      // SelectValue state is copied into the box before the panel is shown again.
      panel.removeAll();
      if (isSelected) {
        panel.setBackground(SELECTION);        
      } else {
        panel.setBackground(Color.white);
      }

      boolean selected = ((SelectValue) value).isSelected();
      box.setSelected(selected);

     
      panel.add(box,c);
      panel.validate(); 
      return panel;
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // The selection can become empty, for example while the model refreshes, and then
    // getSelectedRow returns -1. The fields keep their last values in that case.
    int selectedRow = licenseTable.getSelectedRow();
    if(selectedRow < 0){
      return;
    }
    
    LicenseFeature lic = model.getLicense(selectedRow);
    
    productField.setText(lic.getFeatureName());

    String orderId = lic.getOrderId();
    // Only IDs longer than 10 characters are masked, by replacing the last 10 characters. For
    // example, "ABCDEFGHIJKL" (12 characters) becomes "AB**********", while an ID of exactly 10
    // characters is shown unchanged.
    if(orderId != null && orderId.length() > 10){
      // mask the last 10 characters
      orderId = orderId.substring(0, orderId.length()-10)+"**********";                                
    }
    orderIdField.setText(orderId);
    licenseeField.setText(lic.getLicensee());
    // For a network license the path is shown with a server prefix; for a local license the path
    // is shown as it is.
    if(lic.isNetwork()){
      sourceField.setText("License Server on " + lic.getPath());
    }
    else{
      sourceField.setText(lic.getPath());
    }
    
    endField.setText(lic.getExpireString());
  }
}
