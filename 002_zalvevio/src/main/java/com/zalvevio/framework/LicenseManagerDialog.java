/*
 * Builds and runs a Swing dialog that lists licenses in a table, shows the selected license's
 * details and the local machine's identity, and lets the user borrow or return licenses, upgrade,
 * configure a network license and export a license profile. Data comes from an LmxCenter and a
 * LicenseTableModel. Row selection fills the detail text areas through valueChanged. Every model
 * change triggers tableChanged, which rebuilds the borrow controls from the model's flagged rows
 * and queues a Repainter. Button clicks arrive as action commands in actionPerformed, and most of
 * them finish by reloading the model, which in turn refreshes the controls.
 */
package com.zalvevio.framework;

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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;

public class LicenseManagerDialog extends AbstractTwoToneDialog implements TableModelListener, ListSelectionListener
{
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "LicenseManagerDialog");

	private static final long serialVersionUID = 7828345826807472691L;

	/**
	 * Supplies the table model, machine details, borrow settings and license profile; borrowing
	 * and returning instead go through LmxCenter.getInstance().
	 */
	private final LmxCenter licenseManager;

	/**
	 * Package-visible so Repainter can repaint it.
	 */
	JTable table;
	private LicenseTableModel tableModel;

	private JTabbedPane tabbedPane;

	private JTextArea borrowDescription;
	private JLabel borrowLabel;
	/**
	 * Package-visible so Repainter can revalidate it; updateBorrowControls rebuilds its items
	 * after each model change.
	 */
	JComboBox<Object> durationComboBox;
	private JButton borrowButton;
	private JButton returnButton;
	/**
	 * Ladder of borrow durations in hours; updateBorrowControls offers only the entries below the
	 * model's borrow limit, then adds the limit itself.
	 */
	private final BorrowPeriod[] hourOptions = { new BorrowPeriod(1), new BorrowPeriod(2), new BorrowPeriod(4), new BorrowPeriod(12), new BorrowPeriod(24), new BorrowPeriod(48), new BorrowPeriod(72), new BorrowPeriod(96), new BorrowPeriod(120), new BorrowPeriod(336) };

	private JButton configureButton;
	private JButton upgradeButton;

	private JButton exportButton;

	private JPanel productInfoPanel;
	private JPanel machinePanel;
	private JTextArea orderIdArea;
	private JTextArea productIdArea;
	private JTextArea sourceArea;
	private JTextArea licenseeArea;
	private JTextArea expiresArea;

	/**
	 * Default label font, used as the base for bold headings (deriveFont(1) is Font.BOLD) and for
	 * the text areas.
	 */
	private final Font baseFont = (new JLabel()).getFont();

	/**
	 * Read once when the class loads, so renderer and editor cells use the look-and-feel's table
	 * selection colour from that moment.
	 */
	private static final Color selectionColor = UIManager.getColor("Table.selectionBackground");

	public LicenseManagerDialog(Frame frame, LmxCenter licenseManager2)
	{
		super(frame);
		// Stored before init() so the field is already set for any setup that init() triggers.
		this.licenseManager = licenseManager2;
		init();
	}

	protected String getTitleString()
	{
		return "License Manager";
	}

	protected void localInit()
	{
		// The order of steps matters: the borrow tab must be built before updateBorrowControls,
		// which reads borrowButton, returnButton, borrowLabel and durationComboBox.
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);

		setSize(750, 650);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JLabel iconLabel = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
		getTopPanel().add(iconLabel);

		// "update" reloads the model and logs the license profile; "save" closes the dialog; both
		// are handled in actionPerformed.
		addRightButton("Refresh", "update");
		addRightButton("Close", "save");

		JButton helpButton = new JButton("Help");
		helpButton.setToolTipText("Get help!");
		addLeftComponent(helpButton);
		HelpBroker createHelpBroker = WorkbenchManager.getSharedInstance().getHelpBroker();
		createHelpBroker.enableHelpOnButton(helpButton, HelpFetcher.fetchHelpReference("license_dialog"), createHelpBroker.getHelpSet());

		this.configureButton = new JButton("Configure Network License");
		this.configureButton.setActionCommand("configure");
		this.configureButton.addActionListener(this);
		addLeftComponent(this.configureButton);

		this.upgradeButton = new JButton("Upgrade Workbench License");
		this.upgradeButton.setActionCommand("upgrade");
		this.upgradeButton.addActionListener(this);
		addLeftComponent(this.upgradeButton);

		// Both checks can disable the buttons; when both apply, the product message below
		// overwrites this tooltip.
		if (!this.licenseManager.isLicenseDirWritable())
		{
			this.upgradeButton.setEnabled(false);
			this.configureButton.setEnabled(false);
			String s2 = "Please start the Workbench from an Administrator account to use this functionality";
			this.upgradeButton.setToolTipText(s2);
			this.configureButton.setToolTipText(s2);
		}

		if (ProgramInfo.getProductId().equals("clcseqview") || ProgramInfo.getProductId().equals("clcdeveloperkit"))
		{
			this.upgradeButton.setEnabled(false);
			this.configureButton.setEnabled(false);
			String s3 = "The license for this product can not be upgraded";
			this.upgradeButton.setToolTipText(s3);
			this.configureButton.setToolTipText(s3);
		}

		JPanel contentPanel = getMainPanel();
		contentPanel.setLayout(new GridBagLayout());
		// Anchor 18 is NORTHWEST and fill 0 is NONE; the title spans all four grid columns.
		GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 4, 1, 0.0D, 0.0D, 18, 0, new Insets(10, 10, 5, 10), 0, 0);
		JLabel titleLabel = new JLabel("License overview");
		titleLabel.setFont(baseFont.deriveFont(1));
		contentPanel.add(titleLabel, gridBagConstraints);

		// The table gets weighty 2 and the tabbed pane weighty 1, so spare height is shared about
		// two to one between them.
		gridBagConstraints = new GridBagConstraints(0, 1, 4, 1, 1.0D, 2.0D, 18, 1, new Insets(5, 25, 10, 25), 0, 0);
		tableModel = new LicenseTableModel(licenseManager);
		tableModel.addTableModelListener(this);
		table = new JTable(tableModel);
		table.setOpaque(false);
		// Cells whose class is FeatureState get the check box renderer and editor defined below.
		table.setDefaultRenderer(FeatureState.class, new CheckBoxRenderer());
		table.setDefaultEditor(FeatureState.class, new CheckBoxEditor(new JCheckBox()));
		// Single selection means valueChanged always describes exactly one row.
		table.getSelectionModel().addListSelectionListener(this);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableColumn tableColumn = null;
		// Requires the model to have at least six columns, or getColumn throws; any column past
		// index 4 gets width 10.
		for (int i = 0; i < 6; i++)
		{
			tableColumn = table.getColumnModel().getColumn(i);
			if (i == 0)
			{
				tableColumn.setPreferredWidth(60);
			}
			else if (i == 1)
			{
				tableColumn.setPreferredWidth(180);
			}
			else if (i == 2)
			{
				tableColumn.setPreferredWidth(50);
			}
			else if (i == 3)
			{
				tableColumn.setPreferredWidth(20);
			}
			else if (i == 4)
			{
				tableColumn.setPreferredWidth(30);
			}
			else
			{
				tableColumn.setPreferredWidth(10);
			}
		}
		JScrollPane tableScrollPane = new JScrollPane(table);
		contentPanel.add(tableScrollPane, gridBagConstraints);
		// The same constraints are reused for the tabbed pane on the next grid row.
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.weighty = 1.0D;

		tabbedPane = new JTabbedPane();
		tabbedPane.add("License Information", createLicenseInfoPanel());
		tabbedPane.add("Borrow License", createBorrowPanel());
		contentPanel.add(tabbedPane, gridBagConstraints);
		// Run once here so the borrow controls match the model's state when the dialog opens.
		updateBorrowControls();
		// Row 0 is selected only if the selection model already reports a selection; the selection
		// then fires valueChanged to fill the detail areas.
		if (table.getSelectionModel().getMaxSelectionIndex() != -1)
		{
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}

	/**
	 * Stacks a heading, the product fields, a second heading, the machine fields and the export
	 * button; the last, empty label takes all spare height so the rest stays at the top.
	 */
	private JPanel createLicenseInfoPanel()
	{
		JPanel licensePanel = new JPanel(new GridBagLayout());
		licensePanel.setOpaque(false);
		// Rows start at gridy 2 after the increment; only their relative order affects the layout.
		GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 1, 4, 1, 0.0D, 0.0D, 18, 1, new Insets(5, 25, 10, 25), 0, 0);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.weighty = 0.0D;
		gridBagConstraints.insets = new Insets(5, 10, 2, 10);
		JLabel titleLabel = new JLabel("License Information");
		titleLabel.setFont(baseFont.deriveFont(1));
		licensePanel.add(titleLabel, gridBagConstraints);
		gridBagConstraints.insets = new Insets(1, 35, 10, 35);

		gridBagConstraints.gridy++;
		licensePanel.add(createProductInfoPanel(), gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.0;

		gridBagConstraints.insets = new Insets(15, 10, 2, 10);
		JLabel machineLabel = new JLabel("Local Machine Information");
		machineLabel.setFont(baseFont.deriveFont(1));
		licensePanel.add(machineLabel, gridBagConstraints);
		gridBagConstraints.insets = new Insets(1, 35, 10, 35);
		gridBagConstraints.gridy++;

		licensePanel.add(createMachinePanel(), gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.weighty = 0.0D;
		gridBagConstraints.insets = new Insets(20, 0, 0, 0);
		// Fill 0 (NONE) and anchor 10 (CENTER) keep the export button at its natural size in the
		// middle.
		gridBagConstraints.fill = 0;
		gridBagConstraints.anchor = 10;
		exportButton = new JButton("Export License Information");
		exportButton.setActionCommand("export");
		exportButton.addActionListener(this);
		licensePanel.add(exportButton, gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.weighty = 1.0D;
		JLabel unusedLabel = new JLabel("");
		licensePanel.add(unusedLabel, gridBagConstraints);
		return licensePanel;
	}

	/**
	 * Creates the borrow widgets stored in fields, which updateBorrowControls later enables,
	 * disables and refills.
	 */
	private JPanel createBorrowPanel()
	{
		JPanel borrowPanel = new JPanel(new GridBagLayout());
		borrowPanel.setOpaque(false);
		GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 1, 4, 1, 0.0D, 0.0D, 18, 1, new Insets(5, 25, 10, 25), 0, 0);
		gridBagConstraints.gridy++;
		// Fill 2 is HORIZONTAL and anchor 17 is WEST.
		gridBagConstraints.fill = 2;
		gridBagConstraints.anchor = 17;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.0D;
		gridBagConstraints.insets = new Insets(5, 10, 2, 10);
		JLabel borrowTitleLabel = new JLabel("License Borrowing");
		borrowTitleLabel.setFont(baseFont.deriveFont(1));
		borrowPanel.add(borrowTitleLabel, gridBagConstraints);
		gridBagConstraints.insets = new Insets(1, 35, 10, 35);
		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0D;

		borrowDescription = new JTextArea("If you use a license server, and need to work outside of your organization network, you can borrow a copy of your licenses from the license server. The borrowed license will allow you to use the application for the specified number of hours.");
		borrowDescription.setOpaque(false);
		borrowDescription.setAlignmentX(0.0F);
		borrowDescription.setEditable(false);
		borrowDescription.setLineWrap(true);
		borrowDescription.setWrapStyleWord(true);
		borrowDescription.setFont(baseFont);

		borrowPanel.add(borrowDescription, gridBagConstraints);

		// A width of one column lets the label sit in column 0 and the combo box in column 1 of
		// the same row.
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.gridy++;
		gridBagConstraints.insets = new Insets(1, 35, 1, 1);
		borrowLabel = new JLabel("Borrow the selected licenses for a period of:");
		borrowPanel.add(borrowLabel, gridBagConstraints);
		gridBagConstraints.insets = new Insets(1, 1, 1, 1);

		gridBagConstraints.gridx = 1;
		// Starting items only; updateBorrowControls runs right after construction and changes this
		// list.
		Object[] genericObjects = { new Integer(999), new Integer(4) };
		durationComboBox = new JComboBox<Object>(genericObjects);
		durationComboBox.setOpaque(false);
		Dimension dimension = durationComboBox.getMinimumSize();
		// Raises only the minimum width to 180 so the combo box does not shrink below that when
		// space is tight.
		dimension.width = 180;
		durationComboBox.setMinimumSize(dimension);
		durationComboBox.setAlignmentX(1.0F);
		borrowPanel.add(durationComboBox, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(1, 35, 10, 1);
		gridBagConstraints.fill = 0;
		// FlowLayout(0) aligns the two buttons to the left.
		JPanel borrowButtonPanel = new JPanel(new FlowLayout(0));
		borrowButtonPanel.setOpaque(false);
		borrowPanel.add(borrowButtonPanel, gridBagConstraints);
		borrowButton = new JButton("Borrow Selected Licenses");
		borrowButton.setActionCommand("borrow");
		borrowButton.setOpaque(false);
		borrowButton.addActionListener(this);

		returnButton = new JButton("Return Borrowed Licenses");
		returnButton.setActionCommand("returnborrow");
		returnButton.setOpaque(false);
		returnButton.addActionListener(this);

		borrowButtonPanel.add(borrowButton);
		borrowButtonPanel.add(returnButton);

		gridBagConstraints.gridy++;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.weighty = 1.0D;
		JLabel emptyLabel = new JLabel("");
		borrowPanel.add(emptyLabel, gridBagConstraints);
		return borrowPanel;
	}

	/**
	 * Builds five label/value rows; the value areas are fields that stay empty until valueChanged
	 * fills them for a selected row.
	 */
	private JPanel createProductInfoPanel()
	{
		productInfoPanel = new JPanel();
		productInfoPanel.setOpaque(false);
		productInfoPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 18, 0, new Insets(1, 5, 1, 1), 0, 0);
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.fill = 0;
		// Labels use anchor 12 (NORTHEAST) and right alignment (4) so they sit against their
		// values; the value column takes spare width with weightx 1 and fill 2 (HORIZONTAL).
		gridBagConstraints.anchor = 12;
		JLabel productIdLabel = new JLabel("Product ID:", 4);
		productIdLabel.setFont(productIdLabel.getFont().deriveFont(1));
		productInfoPanel.add(productIdLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		productIdArea = new JTextArea("");
		productIdArea.setOpaque(false);
		productIdArea.setAlignmentX(0.0F);
		productIdArea.setEditable(false);
		productIdArea.setLineWrap(true);
		productIdArea.setWrapStyleWord(true);
		productIdArea.setFont(baseFont);
		productInfoPanel.add(productIdArea, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.anchor = 12;
		JLabel orderIdLabel = new JLabel("Order ID:", 4);
		orderIdLabel.setFont(orderIdLabel.getFont().deriveFont(1));
		productInfoPanel.add(orderIdLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		orderIdArea = new JTextArea("");
		orderIdArea.setOpaque(false);
		orderIdArea.setAlignmentX(0.0F);
		orderIdArea.setEditable(false);
		orderIdArea.setLineWrap(true);
		orderIdArea.setWrapStyleWord(true);
		orderIdArea.setFont(baseFont);
		productInfoPanel.add(orderIdArea, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.anchor = 12;
		JLabel licenseeLabel = new JLabel("Licensee:", 4);
		licenseeLabel.setFont(licenseeLabel.getFont().deriveFont(1));
		productInfoPanel.add(licenseeLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		licenseeArea = new JTextArea("");
		licenseeArea.setOpaque(false);
		licenseeArea.setAlignmentX(0.0F);
		licenseeArea.setEditable(false);
		licenseeArea.setLineWrap(true);
		licenseeArea.setWrapStyleWord(true);
		licenseeArea.setFont(baseFont);
		productInfoPanel.add(licenseeArea, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.anchor = 12;
		JLabel expiresLabel = new JLabel("Expires:", 4);
		expiresLabel.setFont(expiresLabel.getFont().deriveFont(1));
		productInfoPanel.add(expiresLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		expiresArea = new JTextArea("");
		expiresArea.setOpaque(false);
		expiresArea.setAlignmentX(0.0F);
		expiresArea.setEditable(false);
		expiresArea.setLineWrap(true);
		expiresArea.setWrapStyleWord(true);
		expiresArea.setFont(baseFont);
		productInfoPanel.add(expiresArea, gridBagConstraints);

		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.anchor = 12;
		JLabel sourceLabel = new JLabel("Source:", 4);
		sourceLabel.setFont(sourceLabel.getFont().deriveFont(1));
		productInfoPanel.add(sourceLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		sourceArea = new JTextArea("");
		sourceArea.setOpaque(false);
		sourceArea.setAlignmentX(0.0F);
		sourceArea.setEditable(false);
		sourceArea.setLineWrap(true);
		sourceArea.setWrapStyleWord(true);
		sourceArea.setFont(baseFont);
		productInfoPanel.add(sourceArea, gridBagConstraints);
		return productInfoPanel;
	}

	/**
	 * Hostname and host ID are read once when the panel is built; Refresh only reloads the table
	 * model and does not rebuild these areas.
	 */
	private JPanel createMachinePanel()
	{
		machinePanel = new JPanel();
		machinePanel.setOpaque(false);
		machinePanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 18, 0, new Insets(1, 5, 1, 1), 0, 0);
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.fill = 0;
		gridBagConstraints.anchor = 12;
		JLabel hostnameLabel = new JLabel("Hostname:", 4);
		hostnameLabel.setFont(hostnameLabel.getFont().deriveFont(1));
		machinePanel.add(hostnameLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		JTextArea hostnameArea = new JTextArea(licenseManager.getLocalHostName());
		hostnameArea.setOpaque(false);
		hostnameArea.setAlignmentX(0.0F);
		hostnameArea.setEditable(false);
		hostnameArea.setLineWrap(true);
		hostnameArea.setWrapStyleWord(true);
		hostnameArea.setFont(baseFont);
		machinePanel.add(hostnameArea, gridBagConstraints);
		gridBagConstraints.gridy++;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.weightx = 0.0D;
		gridBagConstraints.anchor = 12;
		JLabel hostIdLabel = new JLabel("Host ID:", 4);
		hostIdLabel.setFont(hostIdLabel.getFont().deriveFont(1));
		machinePanel.add(hostIdLabel, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.anchor = 18;
		gridBagConstraints.fill = 2;
		JTextArea hostIdArea = new JTextArea(licenseManager.getHostId());
		hostIdArea.setOpaque(false);
		hostIdArea.setAlignmentX(0.0F);
		hostIdArea.setEditable(false);
		hostIdArea.setLineWrap(true);
		hostIdArea.setWrapStyleWord(true);
		hostIdArea.setFont(baseFont);
		machinePanel.add(hostIdArea, gridBagConstraints);
		return machinePanel;
	}

	/**
	 * Dispatches on the command strings set on the buttons; "key_enter" and "key_escape" close the
	 * dialog just like Close.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		if (actionEvent.getActionCommand().equals("save") || actionEvent.getActionCommand().equals("key_enter") || actionEvent.getActionCommand().equals("key_escape"))
		{
			dispose();
		}
		else if (actionEvent.getActionCommand().equals("borrow"))
		{
			// Repeat the borrow attempt for as long as the user chooses to retry after an error
			boolean borrowed = true;
			// The flag is cleared at the start of each pass, so the loop ends unless the error
			// dialog asks for a retry; a retry borrows every flagged row again.
			while (borrowed)
			{
				borrowed = false;
				try
				{
					// Any exception in this block, including a failed cast of the selected combo
					// box item, goes to the error dialog.
					int borrowHours = ((BorrowPeriod) durationComboBox.getSelectedItem()).getHours();
					LicenseFeature[] licenses = tableModel.getLicenses();
					FeatureState[] itemstate = tableModel.getRowStates();

					// Relies on getLicenses and getRowStates being parallel arrays of equal length
					// in the same row order.
					for (int i = 0; i < licenses.length; i++)
					{

						if (itemstate[i].isBorrowed())
						{
							LmxCenter.getInstance().borrowFeature(licenses[i], borrowHours);
						}
					}
				}
				catch (Exception e)
				{
					logger.error("", e);
					borrowed = new LicenseBorrowErrorDialog(this, e).showAndGetRetry();
				}
			}
			// Reloads whether the borrow succeeded or the user gave up, so the table shows what
			// was actually borrowed.
			tableModel.reload();
		}
		else if (actionEvent.getActionCommand().equals("returnborrow"))
		{
			try
			{
				// Returns every borrowed feature, not only the selected rows; a failure is logged
				// and shown, and the table is then reloaded anyway.
				LmxCenter.getInstance().returnAllBorrowedFeature();
			}
			catch (Exception e)
			{
				logger.error("Error during return...", e);
				new LicenseBorrowReturnErrorDialog(this, e).showDialog();
			}
			tableModel.reload();
		}
		else if (actionEvent.getActionCommand().equals("upgrade"))
		{
			int wizardResult = (new LicenseWizard(this, licenseManager.getDefaultAppFeatureName(), ProgramInfo.getMajorVersion(), ProgramInfo.getMinorVersion(), true)).showAndGetResult();
			boolean restartRequested = false;
			// Only a wizard result of 1 leads to the restart prompt.
			if (wizardResult == 1)
			{
				restartRequested = true;
			}

			// Reloaded before the prompt so the table already shows the new license if the user
			// declines to restart.
			tableModel.reload();
			if (restartRequested)
			{
				ConfirmDialog confirmDialog = new ConfirmDialog(this, "You must restart to use your new license.", "Would you like to restart the workbench now?");
				if (confirmDialog.showAndGetConfirmation())
				{
					WorkbenchManager.getSharedInstance().exitWorkbench(true);
				}
			}
			tableModel.reload();
		}
		else if (actionEvent.getActionCommand().equals("update"))
		{
			tableModel.reload();
			logger.info(licenseManager.generateLicenseProfile());
		}
		else if (actionEvent.getActionCommand().equals("configure"))
		{
			boolean result = (new LicenseServerSettingsDialog(this)).showDialog();
			if (result)
			{
				// Only a confirmed settings dialog leads here; the dialog is disposed before the
				// workbench exits, and declining just reloads the table.
				boolean doRestart = new ConfirmDialog(this, "Changes take effect at launch.", "Would you like to restart the workbench now?").showAndGetConfirmation();
				if (doRestart)
				{
					dispose();
					WorkbenchManager.getSharedInstance().exitWorkbench(true);
				}
				else
				{
					tableModel.reload();
				}
			}
		}
		else if (actionEvent.getActionCommand().equals("export"))
		{
			JFileChooser fileChooser = new FileChooserFactory.JFileChooserBuilder().done();
			fileChooser.setSelectedFile(new File("CLCLicenseInfo.txt"));
			// Directories stay listed so the user can navigate; files are shown only if their name
			// ends in ".txt", matched case-sensitively, so "INFO.TXT" is hidden.
			fileChooser.setFileFilter(new FileFilter()
			{

				public String getDescription()
				{
					return null;
				}

				public boolean accept(File f)
				{
					if (f.isDirectory())
						return true;

					if (f.getName().endsWith(".txt"))
						return true;

					return false;
				}
			});

			File file = null;
			boolean chooserCanceled = false;
			boolean exportSelected = false;

			// Repeats until the chooser is cancelled or the user picks a new file or agrees to
			// overwrite; declining the overwrite reopens the chooser.
			while ((!exportSelected) && (!chooserCanceled))
			{
				chooserCanceled = (fileChooser.showSaveDialog(this) == JFileChooser.CANCEL_OPTION);

				if (!chooserCanceled)
				{
					file = fileChooser.getSelectedFile();
					exportSelected = true;

					if (file.exists())
					{
						exportSelected = (ClcMessages.showConfirm(this, "The file \"" + file.getName() + "\" already exists, do you wish to overwrite?", "Replace existing file", 0) == 3);
					}
				}
			}

			if (exportSelected)
			{

				try
				{
					logger.info("Writing file...");
					// FileWriter overwrites the file and encodes the profile with the platform
					// default charset.
					FileWriter fileWriter = new FileWriter(file);
					fileWriter.write(licenseManager.generateLicenseProfile());
					fileWriter.close();
				}
				catch (Exception e)
				{
					// Any write failure is reported with its exception message appended to the
					// error text.
					ClcMessages.showError(this, "Unable to write file", "The license profile could not be written to the specified file.\n\n" + e.getMessage(), e, null);
				}

			}

		}
	}

	/**
	 * Handles three cases: borrowing disabled on the server, no borrowable rows flagged (limit
	 * below 1), or a list of durations up to the model's limit.
	 */
	private void updateBorrowControls()
	{
		if (licenseManager.isBorrowDisabled())
		{
			borrowButton.setToolTipText("License borrowing has been disabled in the license server configuration.");
			// Inserts a placeholder 0 at the top and selects it without clearing the existing
			// items.
			durationComboBox.insertItemAt(new Integer(0), 0);
			durationComboBox.setSelectedIndex(0);
			borrowButton.setEnabled(false);
			durationComboBox.setEnabled(false);
			borrowLabel.setEnabled(false);
		}
		else
		{
			borrowButton.setToolTipText(null);
			// Cleared on every call because this method runs after each model change; the
			// selection returns to the first entry each time.
			durationComboBox.removeAllItems();
			// The return button is enabled only while the model reports a flagged license.
			returnButton.setEnabled(tableModel.hasAnyLicenseFlagged());
			borrowLabel.setEnabled(true);
			int maxBorrowLimit = tableModel.getMaxBorrowLimit();
			int i;
			if (maxBorrowLimit < 1)
			{
				durationComboBox.insertItemAt(new Integer(0), 0);
				durationComboBox.setSelectedIndex(0);
				durationComboBox.setEnabled(false);
				borrowButton.setEnabled(false);
				borrowLabel.setEnabled(false);
				borrowButton.setToolTipText("No borrowable licenses have been selected.");
			}
			else
			{
				durationComboBox.setEnabled(true);
				borrowButton.setEnabled(true);
				borrowLabel.setEnabled(true);
				int maxHours = 0;
				// Example: a limit of 30 adds 1, 2, 4, 12 and 24, stops at 48, and leaves i = 5
				// and maxHours = 24; a limit of 1 adds nothing, and a limit of 500 adds all ten
				// options.
				for (i = 0; (i < hourOptions.length) && (hourOptions[i].getHours() < maxBorrowLimit); ++i)
				{
					durationComboBox.insertItemAt(hourOptions[i], i);
					maxHours = hourOptions[i].getHours();
				}

				// Adds the exact limit when no ladder entry reached it. With the examples above
				// this is 30 at index 5, 1 at index 0 and 500 at index 10; a limit of 48 also gets
				// 48 appended.
				if (maxHours < maxBorrowLimit)
				{
					durationComboBox.insertItemAt(new BorrowPeriod(maxBorrowLimit), i);
				}
				durationComboBox.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Updates the controls now and queues the repaint, so the table and combo box are repainted
	 * after the current event finishes.
	 */
	private void refreshAfterChange()
	{
		updateBorrowControls();
		SwingUtilities.invokeLater(new Repainter(this));
	}

	/**
	 * Every model event, including reload() and check box edits, rebuilds the borrow controls.
	 */
	public void tableChanged(TableModelEvent tableModelEvent)
	{
		refreshAfterChange();
	}

	public void valueChanged(ListSelectionEvent listSelectionEvent)
	{
		int selectedRow = table.getSelectedRow();
		// With no row selected the method returns early, and the previous row's details stay on
		// screen.
		if (selectedRow < 0)
			return;

		LicenseFeature licenseFeature = tableModel.getLicenseAt(selectedRow);

		productIdArea.setText(licenseFeature.getFeatureName());
		String orderId = licenseFeature.getOrderId();
		// Mask the last ten characters of the order ID
		if ((orderId != null) && (orderId.length() > 10))
		{
			// Example: "ABCD1234567890" (14 characters) becomes "ABCD" followed by ten asterisks;
			// an ID of ten or fewer characters is shown in full.
			orderId = orderId.substring(0, orderId.length() - 10) + "**********";
		}
		orderIdArea.setText(orderId);
		licenseeArea.setText(licenseFeature.getLicensee());
		// Network licenses get a "License Server on" prefix before their path; local licenses show
		// only the path.
		if (licenseFeature.isNetwork())
		{
			sourceArea.setText("License Server on " + licenseFeature.getPath());
		}
		else
		{
			sourceArea.setText(licenseFeature.getPath());
		}
		expiresArea.setText(licenseFeature.getExpireString());
	}

	/**
	 * Wraps the editing check box in a panel so the box is centred and the cell background matches
	 * the selection; DefaultCellEditor returns the check box's state as a Boolean when editing
	 * stops.
	 */
	private class CheckBoxEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 5126750034042902934L;
		JCheckBox checkBox;
		JPanel panel = new JPanel();
		/**
		 * Grid width and height 0 mean REMAINDER and anchor 10 is CENTER, so the box sits centred
		 * at its natural size.
		 */
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 0, 0, 1.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);

		public CheckBoxEditor(JCheckBox checkBox)
		{
			super(checkBox);
			this.checkBox = checkBox;
			panel.setLayout(new GridBagLayout());
			checkBox.setOpaque(false);
			panel.setOpaque(true);
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// The panel is reused for every edit, so the previous check box is removed before it
			// is added again.
			panel.removeAll();
			if (isSelected)
			{
				panel.setBackground(selectionColor);
			}
			else
			{
				panel.setBackground(Color.white);
			}
			FeatureState currentState = (FeatureState) value;
			boolean flagged = currentState.isBorrowed();
			checkBox.setSelected(flagged);
			panel.add(checkBox, constraints);
			panel.validate();
			return panel;
		}
	}

	/**
	 * A single instance paints every FeatureState cell, so it is cleared and rebuilt on each call.
	 */
	private class CheckBoxRenderer extends JPanel implements TableCellRenderer
	{
		private static final long serialVersionUID = 8874724911016061527L;
		private final GridBagConstraints layoutConstraints;

		public CheckBoxRenderer()
		{
			setOpaque(true);
			setLayout(new GridBagLayout());
			layoutConstraints = new GridBagConstraints(0, 0, 0, 0, 1.0D, 1.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			removeAll();
			FeatureState currentState = (FeatureState) value;
			if (isSelected)
			{
				setBackground(selectionColor);
			}
			else
			{
				setBackground(Color.white);
			}

			// Rows that cannot be borrowed show only the background colour, with no check box.
			if (currentState.isBorrowable())
			{
				JCheckBox checkBox = new JCheckBox();
				checkBox.setOpaque(false);
				checkBox.setSelected(currentState.isBorrowed());
				add(checkBox, layoutConstraints);
			}

			return this;
		}
	}
}
