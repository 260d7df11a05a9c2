/*
 * Builds one row of the plugin management list from an installable descriptor: an icon, a text
 * block with name, provider, support contact, version, description, optional expiry and status,
 * and a button row whose contents depend on the plugin's state. Clicks come back to
 * actionPerformed, which dispatches on the action command. Uninstall, update, disable and enable
 * each start a background thread for the plugin manager call and then notify the parent dialog at
 * once, without waiting for that thread. Uninstall and update repopulate the parent list when
 * done, while disable and enable restyle this row in place through showAsEnabled on the Swing
 * event thread.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.framework.license.wizard.LicenseWizardDialog;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;
import com.zalvevio.plugins.manager.WorkbenchManagerDialog;
import com.zalvevio.plugins.manager.monitors.ErrorOnlyMonitor;
import com.zalvevio.plugins.manager.monitors.ProgressTaskMonitor;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * An entry in the list of plugins to manage
 * 
 */
class ManagePluginsListEntry extends StyledListEntry implements ActionListener {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ManagePluginsListEntry");
	private static final long serialVersionUID = 1193883993397500076L;
	/**
	 * Descriptor shown by this row; its id is the key given to the superclass and to the
	 * uninstall, disable and enable calls.
	 */
	private final InstallableDescriptor plugin;
	private final WorkbenchManagerDialog parentDialog;
	private final WorkbenchManager manager;
	private JLabel iconLabel;
	private JLabel updateLabel;
	private JLabel nameLabel;
	private JLabel versionLabel;
	private JLabel vendorLabel;
	private JLabel supportContactLabel;
	private JTextArea description;
	private JLabel statusLabel;
	/**
	 * Holds the action buttons; enable and disable are both kept as fields because showAsEnabled
	 * swaps one for the other after the row is built.
	 */
	private JPanel buttonPanel;
	private JButton uninstallButton;
	private JButton disableButton;
	private JButton enableButton;
	private JButton updateButton;

	ManagePluginsListEntry(InstallableDescriptor plugin, StyledList parentList, WorkbenchManagerDialog parentDialog, WorkbenchManager manager) {
		// The list passed here is reached later as parentList, which the uninstall and update
		// threads repopulate.
		super(parentList, plugin.getId());
		this.plugin=plugin;
		this.parentDialog=parentDialog;
		this.manager=manager;

		// Runs only after the fields are assigned, since building the row reads plugin and
		// manager.
		init();
	}

	@Override
	protected void init(){
		setLayout(new GridBagLayout());
		// Starts at column 0, row 0 with a height of 3 rows, so the icon sits beside the name,
		// provider and support lines.
		GridBagConstraints c=new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,7,2,7), 0,0);
		
		if(plugin.isModule())
			iconLabel=new JLabel(IconLoader.loadIcon("plugindialog/module_32_n.png"));
		else
			iconLabel=new JLabel(IconLoader.loadIcon("plugindialog/plugin_32_n.png"));
		// if the plugin is disabled, don't draw the icon in color
		iconLabel.setEnabled(!plugin.isDisabled());
		add(iconLabel, c);
		// The update badge goes in column 2, spans 5 rows and is pinned to the top right; an
		// update that is really an uninstall gets the uninstall icon.
		c.gridheight=5;
		c.gridx=2;
		c.anchor=GridBagConstraints.NORTHEAST;
		c.insets=new Insets(5, 5, 0, 10);
		if(plugin.isUpdateAvailable()) {
			if(plugin.getUpdate().isUninstall())
				updateLabel=new JLabel(IconLoader.loadIcon("uninstall.png"));
			else
				updateLabel=new JLabel(IconLoader.loadIcon("update.png"));
			add(updateLabel,c);
		}
		
		// Back to single rows in column 1; weightx 1.0 makes the text column take all spare width.
		c.gridheight=1;
		c.gridx=1;
		c.weightx=1.0;
		c.anchor=GridBagConstraints.WEST;
		c.insets=new Insets(0,0,0,0);
		// Example: a beta plugin named X that is disabled is labelled "X [Beta] (Disabled)".
		String nameString = plugin.getName();
		if(plugin.isBeta())
			nameString+=" [Beta]";
		if(plugin.isDisabled())
			nameString+=" (Disabled)";
		Font boldFont=CLCStyles.FONT_STRONG;
		Font smallFont=CLCStyles.FONT_SMALL;
		nameLabel = new JLabel(nameString);
		
		nameLabel.setEnabled(!plugin.isDisabled());
		nameLabel.setFont(boldFont);
		add(nameLabel,c);
		
		c.gridy++;
		c.anchor=GridBagConstraints.WEST;
		vendorLabel=new JLabel("Provider: "+plugin.getVendorName());
		vendorLabel.setFont(smallFont);
		vendorLabel.setEnabled(!plugin.isDisabled());
		add(vendorLabel,c);
		
		c.gridy++;
		c.anchor=GridBagConstraints.WEST;
		supportContactLabel=new JLabel("Support contact: "+plugin.getVendorEmail());
		supportContactLabel.setFont(smallFont);
		supportContactLabel.setEnabled(!plugin.isDisabled());
		add(supportContactLabel,c);
		
		c.gridy++;
		c.anchor=GridBagConstraints.WEST;
		// Example: version 2.1, beta 3, build 45 gives "Version: 2.1 beta 3 (Build: 45)"; an empty
		// build id leaves out the build part.
		String vString ="Version: "+plugin.getVersion();
		if(plugin.isBeta()) vString+=" beta "+plugin.getBetaVersion();		
		if(!plugin.getBuildId().equals("")) vString+=" (Build: "+plugin.getBuildId()+")";
		versionLabel=new JLabel(vString);
		versionLabel.setFont(smallFont);
		versionLabel.setEnabled(!plugin.isDisabled());
		add(versionLabel,c);
		
		c.gridy++;
		// The description starts at column 0 and spans 2 columns, so it runs under the icon as
		// well as the text.
		c.gridx=0;
		c.gridwidth=2;
		c.insets=new Insets(5,5,1,5);
		c.anchor=GridBagConstraints.WEST;

		description=new JTextArea(plugin.getDescription());
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setFont(smallFont);
		description.setOpaque(false);
		description.setEnabled(!plugin.isDisabled());
		add(description,c);
		// Registers this entry as a mouse listener on the text area, so clicks on the description
		// also reach the entry.
		description.addMouseListener(this);
		
		// The row index is advanced even when there is no expiry date, so later rows keep their
		// positions; GridBagLayout collapses the empty row.
		c.gridy++;
		Optional<Date> expireDate = plugin.getExpiryDate();
		if(expireDate.isPresent()) {
			DateFormat df=DateFormat.getDateInstance(DateFormat.MEDIUM);
			JLabel expireLabel=new JLabel("Expires: "+df.format(expireDate.get()));
			expireLabel.setFont(smallFont);
			add(expireLabel,c);
		}
		
		c.gridy++;
		c.anchor=GridBagConstraints.WEST;
		// The label is added for only three cases, checked in order: not loaded at startup comes
		// first, then denied (with the descriptor's message), then a loaded dynamic plugin; in any
		// other case no status line is shown.
		statusLabel=new JLabel("");
		statusLabel.setFont(smallFont);
		statusLabel.setEnabled(!plugin.isDisabled());
		statusLabel.setForeground(CLCStyles.COLOR_ERROR);
		if(!plugin.isLoadedAtStartup()) {
			statusLabel.setText("This plugin will be loaded the next time the Workbench is restarted.");
			add(statusLabel,c);
		}
		else if(plugin.isDenied()) {
			statusLabel.setText(plugin.getDeniedMsg());
			add(statusLabel,c);
		}
		else { // Plugin is loadedAtStartup and not denied
			if(plugin.getType().equals(BasicDescriptor.INSTALLABLE_TYPES.DYNAMIC_PLUGIN)) {
				statusLabel.setText("This plugin is managed through your profile");
				add(statusLabel,c);
			}
		}

		
		c.gridy++;
		// The button row spans all 3 columns.
		c.gridwidth=3;
		c.insets=new Insets(1,5,2,5);
		
		//Buttons
		JButton licenseButton=new JButton("Import License");
		licenseButton.setOpaque(false);
		licenseButton.setActionCommand("license");
		licenseButton.addActionListener(this);
		
		uninstallButton=new JButton("Uninstall");
		uninstallButton.setOpaque(false);
		uninstallButton.setActionCommand("uninstall");
		uninstallButton.addActionListener(this);
		
		disableButton=new JButton("Disable");
		disableButton.setOpaque(false);
		disableButton.setActionCommand("disable");
		disableButton.addActionListener(this);
		
		enableButton=new JButton("Enable");
		enableButton.setOpaque(false);
		enableButton.setActionCommand("enable");
		enableButton.addActionListener(this);
		
		updateButton=new JButton("Update");
		updateButton.setOpaque(false);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);
		
		buttonPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setOpaque(false);
		// Update is offered only for a real update, not for one that uninstalls; license import
		// appears only for commercial plugins; exactly one of Enable or Disable is shown.
		if(plugin.isUpdateAvailable() && !plugin.getUpdate().isUninstall())
			buttonPanel.add(updateButton);
		if(plugin.isCommercial())
			buttonPanel.add(licenseButton);
		buttonPanel.add(uninstallButton);
		if(plugin.isDisabled())
			buttonPanel.add(enableButton);
		else
			buttonPanel.add(disableButton);

		// Only the PLUGIN type shows the button panel; other types get no buttons, although the
		// buttons are still built and the check below still sets them.
		if(plugin.getType().equals(BasicDescriptor.INSTALLABLE_TYPES.PLUGIN))
			add(buttonPanel, c);
		
		// Writability is read once while the row is built; if it is not writable, every button is
		// disabled and shares one tooltip.
		boolean isWriteable = manager.getPluginManager().isPluginDirectoryWritable();
		if(!isWriteable) {
			String noprivileges = "You do not have sufficient privileges to perform this action.";
			disableButton.setEnabled(false);
			disableButton.setToolTipText(noprivileges);
			enableButton.setEnabled(false);
			enableButton.setToolTipText(noprivileges);
			uninstallButton.setEnabled(false);
			uninstallButton.setToolTipText(noprivileges);
			updateButton.setEnabled(false);
			updateButton.setToolTipText(noprivileges);
			licenseButton.setEnabled(false);
			licenseButton.setToolTipText(noprivileges);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// announceChange runs right after each background task starts, so it fires before that
		// task ends and whatever its outcome; the license wizard does not announce a change.
		if(e.getActionCommand().equals("uninstall")){
			doUninstall();
			parentDialog.announceChange();
		}else if(e.getActionCommand().equals("update")){
			doUpdate();
			parentDialog.announceChange();
		}else if(e.getActionCommand().equals("disable")){
			doDisable();
			parentDialog.announceChange();
		}else if(e.getActionCommand().equals("enable")){
			doEnable();
			parentDialog.announceChange();
		} else if (e.getActionCommand().equals("license")) {
			LicenseWizardDialog w = LicenseWizardFactory.INSTANCE.createLicenseDialog(parentDialog, plugin, true);
			w.showWizard();
		}
	}
	
	/**
	 * Greys or restores the text and icon; the status and update labels are left alone, and
	 * revalidate and repaint are needed because the panel's children change after layout.
	 */
	private void showAsEnabled(boolean b){
		nameLabel.setEnabled(b);
		versionLabel.setEnabled(b);
		vendorLabel.setEnabled(b);
		supportContactLabel.setEnabled(b);
		description.setEnabled(b);
		iconLabel.setEnabled(b);
		
		if(b){
			nameLabel.setText(plugin.getName());

			buttonPanel.remove(enableButton);
			buttonPanel.add(disableButton);
			buttonPanel.revalidate();
			buttonPanel.repaint();
		} else{
			nameLabel.setText(plugin.getName()+" (Disabled)");
			buttonPanel.remove(disableButton);
			buttonPanel.add(enableButton);
			buttonPanel.revalidate();
			buttonPanel.repaint();
		}
	}
	
	private void doUninstall(){
		// The progress monitor is shown through invokeLater while the uninstall runs on a new
		// thread; on an exception the error is only logged and the list is not repopulated.
		final ProgressTaskMonitor mon=new ProgressTaskMonitor(parentDialog, "Uninstall Plugin");

		SwingUtilities.invokeLater(()->{
			mon.setVisible(true);
		});
		
		Thread t=new Thread(()->{
			try {
				manager.getPluginManager().uninstallPlugin(plugin.getId(), mon);
				mon.completeTask();
				
				LOGGER.info("Uninstall done. Repopulating list");
				parentList.populateInThread();
			} catch (Exception e) {
				LOGGER.error("",e);
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	/**
	 * Installs from the descriptor's pending update with a progress monitor; the list is
	 * repopulated only after a successful install.
	 */
	private void doUpdate(){
		final ProgressTaskMonitor mon=new ProgressTaskMonitor(parentDialog, "Update Plugin");

		
		SwingUtilities.invokeLater(()->{
			mon.setVisible(true);
		});
		Thread t=new Thread(()->{
			try {
				manager.getPluginManager().installFromUrl(plugin.getUpdate(), mon);
				
				mon.completeTask();
				LOGGER.info("Update done. Repopulating list");
				parentList.populateInThread();
				
			} catch (BasePluginManager.CancelledException e) { 
				// A user cancel is logged at info level and caught before the general Exception,
				// which Java requires for the more specific type.
				LOGGER.info("Installation of "+plugin.getName()+" was cancelled by user");
			} catch (Exception e) {
				LOGGER.error("",e);
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	private void doDisable(){
		// Uses an error-only monitor, so no progress window is shown; the row is restyled only if
		// disablePlugin returns true.
		final ErrorOnlyMonitor mon=new ErrorOnlyMonitor(parentDialog, "Disable Plugin");

		Thread t=new Thread(()->{
			try {
				if(manager.getPluginManager().disablePlugin(plugin.getId(), mon)){
					// Swing components are changed only on the event thread, so the restyle is
					// queued from the worker thread.
					SwingUtilities.invokeLater(()->showAsEnabled(false));
				}
			}catch(Exception e) {
				LOGGER.error("",e);
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	
	/**
	 * Mirrors doDisable: the row is restyled as enabled only when enablePlugin returns true.
	 */
	private void doEnable(){
		final ErrorOnlyMonitor mon=new ErrorOnlyMonitor(parentDialog, "Enable Plugin");

		Thread t=new Thread(()->{
			try {
				if(manager.getPluginManager().enablePlugin(plugin.getId(), mon)){
					SwingUtilities.invokeLater(()->showAsEnabled(true));
				}
			}catch(Exception e) {
				LOGGER.error("",e);
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
}
