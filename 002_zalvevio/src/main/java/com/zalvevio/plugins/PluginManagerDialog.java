/*
 * Dialog for managing workbench plugins. A row of tab buttons at the top switches between a Manage
 * Plugins panel and a Download Plugins panel, and the bottom bar holds Help, Proxy Settings, Check
 * for Updates, Install from File and Close. localInit builds the layout and registers each tab's
 * button and panel under the same name, which selectPanel later uses as the key. Installs and
 * update checks run on worker threads that report to a ProgressTaskMonitor, which is shown through
 * invokeLater. A successful install sets the changed flag, and closing then offers to restart the
 * workbench.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.ConfirmDialog;
import com.zalvevio.framework.ProxySettingsDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

public class PluginManagerDialog extends AbstractTwoToneDialog{
	/**
	 * Package-visible so PluginInstallTask can log refused or incompatible installs.
	 */
	static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "WorkbenchManagerDialog");

	private static final long serialVersionUID = 95119497418777038L;
	public static final String INSUFFICIENT_PRIVILEGES_MESSAGE = "You do not have sufficient privileges to perform this action.";
	/**
	 * Package-visible so PluginInstallTask can reach the plugin manager.
	 */
	final WorkbenchManager workbenchManager;

	/**
	 * Set at once on the calling thread by selectPanel, while the Swing swap happens later, so for
	 * a moment it can name a panel that is not yet on screen.
	 */
	private LazyLoadPanel currentPanel;
    
    private JPanel mainPanel;
    private JPanel topPanel;
    
    /**
     * Highlighted tab button, read and written only inside the runnable that selectPanel posts to
     * the event dispatch thread.
     */
    private PluginTabPanel selectedButton;
    
    /**
     * Both maps are keyed by tab name and filled together by addPanelButton, so each panel has a
     * matching button.
     */
    private Map<String, LazyLoadPanel> panels;
    private Map<String, PluginTabPanel> buttons;
    
    /**
     * Set by announceChange after a successful install and read on close to decide whether to
     * offer a restart.
     */
    private boolean changed = false;
    
    /* Instantiates a PluginManagerDialog
     * 
     * @param owner The owner
     */
    public PluginManagerDialog(Frame owner, WorkbenchManager workbenchManager){
    	super(owner);
    	this.workbenchManager = workbenchManager;
		init();
    }

    /* Instantiates a PluginManagerDialog
     * 
     * @param owner The owner
     */
    public PluginManagerDialog(Dialog owner, WorkbenchManager workbenchManager){
    	super(owner);
    	this.workbenchManager = workbenchManager;
		init();
    }

    protected String getTitleString() {
    	return "Manage Plugins";
    }

    /**
     * Reads workbenchManager, so it must not run before the constructors have assigned that field.
     */
    protected void localInit() {
        setTopPanelEnabled(true);
        setBottomPanelEnabled(true);
        setResizable(true);
        setMinimumSize(new Dimension(640,480));
        setSize(875, 600);
        
        JButton help= new JButton("Help");
        help.setToolTipText("Get help!");
        addLeftComponent(help);
        HelpBroker broker = workbenchManager.getHelpBroker();
        broker.enableHelpOnButton(help, HelpFetcher.fetchHelpReference("plugin_dialog"), broker.getHelpSet());

        JButton proxyButton = new JButton("Proxy Settings");
        proxyButton.setActionCommand("proxy");
        proxyButton.addActionListener(this);

        addRightButton("Close", "close");
        addLeftComponent(proxyButton);
        
        JButton b = new JButton("Check for Updates");
        b.addActionListener(this);
        b.setActionCommand("updates");

		// Update checks need the plugin_download policy entry; if it is denied, the button stays
		// visible but disabled, with the policy message as its tooltip.
		if (!Policy.getInstance().getPolicyEntryAllowed("plugin_download")) {
			b.setToolTipText(Policy.getPolicyDeniedMessage());
			b.setEnabled(false);
		}

        addLeftComponent(b);

        JButton db = new JButton("Install from File");
        db.addActionListener(this);
        db.setActionCommand("file");
        
        // check whether the plugin directory is writable
        boolean isPluginDirWritable = workbenchManager.getPluginManager().isPluginDirectoryWritable();
        
        // An unwritable plugin directory disables both file installation and proxy settings, and
        // adds a red two-line notice at the bottom of the main panel.
        if (isPluginDirWritable){
        	db.setToolTipText("Install a plugin from a file on your computer");
        }
        else {
        	db.setToolTipText(INSUFFICIENT_PRIVILEGES_MESSAGE);
        	db.setEnabled(false);
        	proxyButton.setToolTipText(INSUFFICIENT_PRIVILEGES_MESSAGE);
        	proxyButton.setEnabled(false);
        }

		// This check comes after the writability check, so a denied policy overrides the tooltip:
		// with an unwritable directory and a denied entry, the button shows the policy message.
		if (!Policy.getInstance().getPolicyEntryAllowed("plugin_file_install")) {
			db.setToolTipText(Policy.getPolicyDeniedMessage());
			db.setEnabled(false);
		}

        addLeftComponent(db);
                
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        topPanel = this.getTopPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        
        mainPanel = this.getMainPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.setOpaque(false);
        
        if (!isPluginDirWritable){
        	JPanel panel = new JPanel(new GridLayout(2,1));
        	panel.setOpaque(false);
        	panel.setBorder(new EmptyBorder(0,0,10,0));
        	JLabel label1 = new JLabel("You do not have sufficient privileges to manage plugins.", JLabel.CENTER);
        	label1.setForeground(CLCStyles.COLOR_ERROR);
        	label1.setOpaque(false);
        	JLabel label2 = new JLabel("Please run the workbench from an administrative user account or contact your systems administrator.", JLabel.CENTER);
        	label2.setForeground(CLCStyles.COLOR_ERROR);
        	label2.setOpaque(false);
        	panel.add(label1);
        	panel.add(label2);
        	mainPanel.add(panel, BorderLayout.SOUTH);
        }
          
        buttons = new HashMap<String, PluginTabPanel>();
        panels = new HashMap<String, LazyLoadPanel>();
        
        // Tabs appear left to right in registration order, because addPanelButton appends each
        // button to the left-aligned FlowLayout top panel.
        addPanelButton("Manage Plugins", "plugindialog/plugin_module_48_h.png", new InstalledPluginsPanel(this, workbenchManager));
        
        addPanelButton("Download Plugins", "plugindialog/install_48_n.png", new DownloadPluginsPanel(this, workbenchManager, workbenchManager.getPluginManager(), "http://vendor.example/plugins"));

        selectPanel("Manage Plugins");        
    }
    
    /**
     * Must run after topPanel and both maps exist. A repeated name replaces the earlier map
     * entries but leaves the old button in the top panel.
     */
    private void addPanelButton(final String name, final String imageOfButton, final LazyLoadPanel panel) {
    	final PluginTabPanel button = new PluginTabPanel(name, imageOfButton, this);
    	topPanel.add(button);
    	buttons.put(name, button);
    	panels.put(name, panel);
    }
        
    /**
     * panel.activate runs on the calling thread, while the highlight change and the swap of the
     * center component are posted with invokeLater, which lets PluginInstallTask call this from
     * its worker thread. An unknown name gives a null panel, so activate throws and the catch
     * swallows it, but currentPanel has already been set to null.
     */
    public void selectPanel(String name) {
    	final LazyLoadPanel panel = panels.get(name);
    	final PluginTabPanel button = buttons.get(name);
    	
    	final LazyLoadPanel oldPanel = currentPanel;
    	
    	currentPanel = panel;
		try {
			panel.activate();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			    	if (selectedButton != null)
			    		selectedButton.deselect();
    				
			    	selectedButton = button;
			    	selectedButton.select();
			    	
					// The old panel is removed before the new one is added, so the center holds
					// one panel; reselecting the current tab removes and re-adds the same panel.
					if (oldPanel != null) {
						mainPanel.remove(oldPanel);
					}
					mainPanel.add(panel, BorderLayout.CENTER);
					mainPanel.revalidate();
					mainPanel.repaint();
				}
			});
		} catch (Exception e1) {
		}
    }

    public void announceChange() {
    	this.changed  = true;
    }
    
    /**
     * Directories are accepted so the user can browse into folders. File names must end in exactly
     * .cpa, so a file named x.CPA is hidden because endsWith is case-sensitive.
     */
    private class PluginFileFilter extends FileFilter {
		@Override
		public boolean accept(File f) {
			if (f.isDirectory() || f.getName().endsWith(".cpa"))
				return true;
			else
				return false;
		}

		@Override
		public String getDescription() {
			return "Plugin (.cpa)";
		}

    }

    
	/**
	 * Dispatches on the action command set on each button; key_escape is handled like Close, and
	 * the actual closing happens in the finally block.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		boolean close = false;
		try {
			if (ae.getActionCommand().equals("close") || ae.getActionCommand().equals("key_escape")){
				close = true;
			}
			else if (ae.getActionCommand().equals("proxy")){
				new ProxySettingsDialog(this);
			}
			else if (ae.getActionCommand().equals("file")){

				File file = null;

				// A failure reading the stored path leaves file null; this includes a null value,
				// which makes new File throw NullPointerException.
				try {
					String dir = (String) workbenchManager.getUserSettingsManager().getObject("WorkbenchManagerDialogInstallPath");
					file = new File(dir);
				}
				catch (Exception e){
				}

				final JFileChooser ichooser = FileChooserFactory.begin().setDirectory(file).done();
				ichooser.setDialogTitle("Install a plugin from file");
				ichooser.setFileFilter(new PluginFileFilter());
				ichooser.setApproveButtonText("Install");

				// Only an approved choice stores the folder and starts the install; cancelling
				// does nothing.
				if (ichooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

					// store path for later use
					rememberInstallDirectory(ichooser.getSelectedFile());

					// install plugin
					installFromFile(ichooser.getSelectedFile());
				}				
			}
			else if (ae.getActionCommand().equals("updates")){
		    	// The same monitor is shared by the display runnable and the worker thread below.
		    	final ProgressTaskMonitor mon = new ProgressTaskMonitor(this, "Checking for updates");
		    	
		    	SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						mon.setVisible(true);

						// Runs after setVisible returns. The update notification appears and the
						// current panel is activated again only for a successful, uncancelled
						// check.
						if(mon.isSuccessful() && !mon.isCancelled()) {
							new UpdateNotificationDialog(PluginManagerDialog.this, true, false).showDialog();
							currentPanel.activate();

						}
					}

				});

				// The update check runs off the event dispatch thread. The worker disposes the
				// monitor only when the check succeeded, and it logs any exception.
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							PluginManagerDialog.this.workbenchManager.getPluginManager().checkForUpdates(mon);
							mon.completeTask();
							
							if(mon.isSuccessful()) {
								mon.dispose();
							}
						}
						catch (Exception e){
							logger.error("" , e);
						}
					}
				});
				t.setPriority(Thread.NORM_PRIORITY);
				t.start();
			}
		}
		finally {
			// A restart is offered only if announceChange was called during this dialog's
			// lifetime. Confirming disposes the dialog and fires exit_action, and the return skips
			// the second dispose. Declining still closes the dialog.
			if (close){
				if (changed){
					ConfirmDialog dialog = new ConfirmDialog(this, "Changes take effect at next restart.", "Would you like to restart the workbench now?");
					boolean confirm = dialog.showAndGetConfirmation();
					if (confirm){
						this.dispose();
						workbenchManager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, ActionEvent.CTRL_MASK, ""));
						return;
					}
				}
				this.dispose();
			}
		}
	}

	/**
	 * Stores the parent folder rather than the file, so the next chooser opens there; choosing
	 * /tmp/a.cpa stores /tmp.
	 */
	private void rememberInstallDirectory(File file) {
		String absolutePath = file.getParent();
		workbenchManager.getUserSettingsManager().putObject("WorkbenchManagerDialogInstallPath", absolutePath);
	}


	/**
	 * Posts the monitor's display with invokeLater and starts a PluginInstallTask on a new thread,
	 * so the install never blocks the event dispatch thread; both share mon.
	 */
	private void installFromFile(final File f){
    	
    	final ProgressTaskMonitor mon = new ProgressTaskMonitor(this, "Plugin installation");

    	SwingUtilities.invokeLater(new ShowMonitorTask(this, mon));

		Thread t = new Thread(new PluginInstallTask(this, f, mon));
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
    }    

    
}
