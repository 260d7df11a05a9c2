/*
 * Manages plugins in a resizable dialog. The bottom bar holds help, proxy, update-check and
 * install-from-file buttons, enabled or disabled by policy entries and by whether the plugin
 * directory is writable. The top bar holds buttons that switch the main area between a manage
 * panel and a download panel; both are stored in two maps keyed by the same title. selectPanel
 * prepares the chosen panel on the calling thread and then swaps it in on the Swing event thread.
 * Update checks and file installs run on new threads that report through a progress monitor, and a
 * successful install sets a flag so that closing the dialog offers a restart through the exit
 * action.
 */
package com.zalvevio.plugins.manager;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.framework.Policy;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.framework.license.dialogs.LicenseConfirmationDialog;
import com.zalvevio.framework.license.dialogs.ProxyDialog;
import com.zalvevio.plugins.manager.components.TopBarButton;
import com.zalvevio.plugins.manager.components.UpdateNotificationDialog;
import com.zalvevio.plugins.manager.monitors.ProgressTaskMonitor;
import com.zalvevio.plugins.manager.panels.DownloadPluginsPanel;
import com.zalvevio.plugins.manager.panels.InitializablePanel;
import com.zalvevio.plugins.manager.panels.ManagePluginsPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

public class WorkbenchManagerDialog extends AbstractTwoToneDialog {

  // Names of the two panels
  private static final String MANAGE_PLUGINS_PANEL_NAME = "Manage Plugins";
  private static final String DOWNLOAD_PLUGINS_PANEL_NAME = "Download Plugins";

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "WorkbenchManagerDialog");

  private static final long serialVersionUID = 95119497418777038L;
  public static final String PRIVILEGE_MSG = "You do not have sufficient privileges to perform this action.";
  /**
   * User-settings key holding the parent directory of the last chosen plugin file; it is read back
   * as the file chooser's starting directory.
   */
  private static final String KEY = "WorkbenchManagerDialogInstallPath";

  // Private final fields
  private final WorkbenchManager manager;

  // This field holds the current panel
  private InitializablePanel currentPanel;

  // Main panel and top panel
  private JPanel mainPanel;
  private JPanel topPanel;

  // The currently selected button
  private TopBarButton selectedButton;

  // Maps of panels and top buttons
  private Map<String, InitializablePanel> panels;
  private Map<String, TopBarButton> topButtons;

  // Flag that indicates whether changes to the panels
  // have been made (for example, installation, removal
  // or updating of a plugin)
  private boolean changed = false;

  /**
   * manager is assigned before init() because localInit reads it throughout, for the help broker,
   * plugin manager and settings.
   */
  public WorkbenchManagerDialog(Frame owner, WorkbenchManager manager) {
    super(owner);
    this.manager = manager;
    init();
  }

  public WorkbenchManagerDialog(Dialog owner, WorkbenchManager manager) {
    super(owner);
    this.manager = manager;
    init();
  }

  /**
   * The dialog title reuses the manage panel's name.
   */
  @Override
  protected String getTitleString() {
    return MANAGE_PLUGINS_PANEL_NAME;
  }

  /**
   * Initializes the dialog
   */
  @Override
  protected void localInit() {
    // Enable panels
    setTopPanelEnabled(true);
    setBottomPanelEnabled(true);

    // Resizable
    setResizable(true);

    // Minimum size
    setMinimumSize(new Dimension(640, 480));

    // Set default size
    setSize(875, 600);

    // Our help broker
    final JButton helpButton = new JButton("Help");
    helpButton.setToolTipText("Get help!");
    addLeftComponent(helpButton);
    // The broker wires the button click to the "plugin_dialog" help topic; the F1 binding below
    // uses WHEN_IN_FOCUSED_WINDOW so F1 shows the same topic wherever focus is inside the window.
    final HelpBroker broker = manager.getHelpBroker();
    broker.enableHelpOnButton(helpButton, HelpFetcher.fetchHelpReference("plugin_dialog"), broker.getHelpSet());

    // Assign and handle the F1 shortcut
    InputMap inputMap = helpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "showHelp");
    helpButton.getActionMap().put("showHelp", new AbstractAction() {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        HelpFetcher.displayHelp(broker, HelpFetcher.fetchHelpReference("plugin_dialog"));
      }
    });

    // Proxy
    final JButton proxyButton = new JButton("Proxy Settings");
    proxyButton.setActionCommand("proxy");
    proxyButton.addActionListener(this);

    // Close
    addRightButton("Close", "close");

    // Proxy
    addLeftComponent(proxyButton);

    // Updates
    final JButton updateButton = new JButton("Check for Updates");
    updateButton.addActionListener(this);
    updateButton.setActionCommand("updates");
    // When the "plugin_download" policy entry is denied, the update check is disabled and its
    // tooltip shows the policy message.
    if(!Policy.getInstance().getPolicyEntryAllowed("plugin_download")) {
      updateButton.setToolTipText(Policy.getPolicyDeniedMessage());
      updateButton.setEnabled(false);
    }
    addLeftComponent(updateButton);

    // Manual installation
    final JButton pluginFileButton = new JButton("Install from File");
    pluginFileButton.addActionListener(this);
    pluginFileButton.setActionCommand("file");
    // One writability check gates the file-install button, the proxy button and, further down, the
    // error banner.
    boolean writable = manager.getPluginManager().isPluginDirectoryWritable();
    if(writable) {
      pluginFileButton.setToolTipText("Install a plugin from a file on your computer");
    } else {
      pluginFileButton.setToolTipText(PRIVILEGE_MSG);
      pluginFileButton.setEnabled(false);

      proxyButton.setToolTipText(PRIVILEGE_MSG);
      proxyButton.setEnabled(false);
    }
    // This runs after the writability branch, so when both apply the policy-denied tooltip
    // replaces the privilege message.
    if(!Policy.getInstance().getPolicyEntryAllowed("plugin_file_install")) {
      pluginFileButton.setToolTipText(Policy.getPolicyDeniedMessage());
      pluginFileButton.setEnabled(false);
    }
    addLeftComponent(pluginFileButton);

    // Dispose the dialog on close
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    /* Prepare panels*/

    // Top bar
    topPanel = getTopPanel();
    topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

    // Main panel
    mainPanel = getMainPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setOpaque(false);

    // When the plugin directory is not writable, a two-line error banner goes in the SOUTH region,
    // below whichever panel selectPanel places in CENTER.
    if(!writable) {
      JPanel errorPanel = new JPanel(new GridLayout(2, 1));
      errorPanel.setOpaque(false);
      errorPanel.setBorder(new EmptyBorder(0, 0, 10, 0));

      JLabel errorMsg1 = new JLabel("You do not have sufficient privileges to manage plugins.", SwingConstants.CENTER);
      errorMsg1.setForeground(CLCStyles.COLOR_ERROR);
      errorMsg1.setOpaque(false);

      JLabel errorMsg2 = new JLabel("Please run the workbench from an administrative user account or contact your systems administrator.", SwingConstants.CENTER);
      errorMsg2.setForeground(CLCStyles.COLOR_ERROR);
      errorMsg2.setOpaque(false);

      errorPanel.add(errorMsg1);
      errorPanel.add(errorMsg2);

      mainPanel.add(errorPanel, BorderLayout.SOUTH);
    }

    // Initialize maps
    topButtons = new HashMap<>();
    panels = new HashMap<>();

    addPanel(MANAGE_PLUGINS_PANEL_NAME, "plugindialog/plugin_module_48_h.png", new ManagePluginsPanel(this, manager));
    // The download panel gets the plugin manager and a catalogue URL made of ProgramInfo.getHTTP()
    // followed by "/plugins".
    addPanel(DOWNLOAD_PLUGINS_PANEL_NAME, "plugindialog/install_48_n.png", new DownloadPluginsPanel(this, manager, manager.getPluginManager(), ProgramInfo.getHTTP() + "/plugins"));

    // Select first
    selectPanel(MANAGE_PLUGINS_PANEL_NAME);
  }

  /**
   * Adds a panel which is made accessible from one of the top buttons
   *
   * @param title       the title of the panel/button
   * @param buttonIcon  the icon of the button
   * @param panel       the panel to be shown when the button is clicked
   */
  private void addPanel(String title, String buttonIcon, InitializablePanel panel) {
    // The title is the key in both maps. Reusing a title replaces both map entries, but the
    // earlier button stays in the top bar.
    final TopBarButton button = new TopBarButton(title, buttonIcon, this);
    topPanel.add(button);

    final Map<String, TopBarButton> buttons = topButtons;
    buttons.put(title, button);

    // Add panel
    panels.put(title, panel);
  }

  /**
   * Makes the specified panel visible and adjusts button selection
   *
   * @param title the name of the panel to make visible (corresponds to the button text)
   */
  @Override
  public void selectPanel(String title) {
    // An unknown title gives a null panel. panel.prepare() then throws, the exception is swallowed
    // and nothing is swapped, but currentPanel has already been set to null.
    final InitializablePanel panel = panels.get(title);
    final TopBarButton button = topButtons.get(title);

    // The outgoing panel is captured before currentPanel changes, so the deferred runnable removes
    // the panel that was actually on screen.
    final JPanel oldPanel = currentPanel;
    currentPanel = panel;

    // Prepare panel; the preparation code should be fast
    try {
      // prepare runs on whatever thread calls selectPanel, including the install worker thread. If
      // it throws, the visible swap is skipped.
      panel.prepare();

      // Button and layout changes are queued onto the Swing event thread, because selectPanel is
      // also called from background threads.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          if(selectedButton != null) {
            selectedButton.unselect();
          }

          selectedButton = button;
          selectedButton.select();

          if(oldPanel != null) {
            mainPanel.remove(oldPanel);
          }

          // A panel added or removed only shows after revalidate and repaint, so both follow the
          // CENTER swap.
          mainPanel.add(panel, BorderLayout.CENTER);
          mainPanel.revalidate();
          mainPanel.repaint();
        }
      });
    } catch(Exception ignored) {
    }
  }

  /******************************************************************************
   * Methods for sharing global functionality
   ******************************************************************************
   */
  @Override
  public void announceChange() {
    // The flag is read when the dialog closes, to decide whether to offer a restart.
    changed = true;
    manager.notifyPluginChanged();
  }

  /******************************************************************************
   * Event handling
   ******************************************************************************
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // The Close button and the Escape key share this path. If nothing changed, or the user
    // declines the restart, the dialog is simply disposed.
    if(e.getActionCommand().equals("close") || e.getActionCommand().equals("key_escape")) {
      if(changed) {
        final LicenseConfirmationDialog cd = new LicenseConfirmationDialog(this, "Changes take effect at next restart.", "Would you like to restart the workbench now?");
        final boolean restart = cd.showConfirmation();

        if(restart) {
          // The dialog is disposed before the exit action fires; the action gets this dialog as
          // source, id 2 and an empty command.
          dispose();
          manager.getActionManager().getAction("exit_action").actionPerformed(new ActionEvent(this, 2, ""));
          return;
        }
      }
      dispose();
    } else if(e.getActionCommand().equals("proxy")) {
      @SuppressWarnings("unused")
      final ProxyDialog pd = new ProxyDialog(this);
    } else if(e.getActionCommand().equals("file")) {
      // Open dialog for specifying file
      File startDir = null;
      // If nothing has been saved, getObject's result feeds new File(null), which throws
      // NullPointerException; that, or a non-String value, is swallowed and the chooser opens with
      // a null start directory.
      try {
        String path = (String) manager.getUserSettingsManager().getObject(KEY);
        startDir = new File(path);
      } catch(Exception ignored) {
      }
      JFileChooser fc = new FileChooserFactory.JFileChooserBuilder().setDirectory(startDir).done();
      fc.setDialogTitle("Install a plugin from file");
      fc.setFileFilter(new CPAFileFilter());
      fc.setApproveButtonText("Install");
      final int res = fc.showOpenDialog(this);
      // Only an approved selection saves its directory and starts an installation; cancelling does
      // neither.
      if(res == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fc.getSelectedFile();
        savePath(selectedFile);
        installPlugin(selectedFile);
      }
    } else if(e.getActionCommand().equals("updates")) {
      // The monitor is shown from the event thread while a new thread runs the check. The
      // notification dialog appears, and the current panel is re-prepared, only when the monitor
      // reports success and no cancellation.
      final ProgressTaskMonitor mon = new ProgressTaskMonitor(this, "Checking for updates");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          mon.setVisible(true);

          // When the dialog disappears check if we have any updates
          if(mon.isSuccessful() && !mon.isCancelled()) {
            UpdateNotificationDialog ud = new UpdateNotificationDialog(WorkbenchManagerDialog.this, true, false);
            ud.showDialog();
            currentPanel.prepare(); // Resync
          }
        }
      });

      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // On success the worker disposes the monitor itself. Any exception is logged with an
            // empty message and the monitor is left open.
            manager.getPluginManager().checkForUpdates(mon);
            mon.completeTask();
            if(mon.isSuccessful()) {
              mon.dispose();
            }
          } catch(Exception ex) {
            LOGGER.error("", ex);
          }
        }
      });
      t.setPriority(Thread.NORM_PRIORITY);
      t.start();
    }
  }

  /**
   * Stores the chosen file's directory rather than the file, so the next chooser opens beside it;
   * a file with no parent stores null.
   */
  private void savePath(File selectedFile) {
    String path = selectedFile.getParent();
    manager.getUserSettingsManager().putObject(KEY, path);
  }

  /***********************************************************************
   * Dedicated plugin installation helper
   ***********************************************************************/

  private void installPlugin(final File file) {
    // The monitor is shown on the event thread and the install runs on a worker thread, so the
    // dialog stays responsive while the monitor reports progress.
    final ProgressTaskMonitor mon = new ProgressTaskMonitor(this, "Plugin installation");
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        mon.setVisible(true);
      }
    });

    final File f = file;
    final Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // announceChange runs only when the monitor reports success, yet the switch back to the
          // manage panel happens on every path that returns normally. It is skipped when an
          // exception is thrown.
          manager.getPluginManager().installPluginFromFile(f, mon);
          mon.completeTask();
          if(mon.isSuccessful()) {
            announceChange();
          }
          selectPanel("Manage Plugins");
        } catch(BasePluginManager.LicenseNotAcceptedException e) {
          LOGGER.info("License agreement was not accepted for " + f.getName());
        } catch(BasePluginManager.NotCompatibleException e) {
          LOGGER.info("Plugin " + f.getName() + " is not compatible with this workbench: " + e.getMessage());
        } catch(BasePluginManager.CancelledException e) {
          LOGGER.info("Installation of " + f.getName() + " was cancelled by user");
        } catch(Exception e) {
          ClcLogger.PluginManager.error("Unable to install plugin", e);
        }
      }
    });
    t.setPriority(Thread.NORM_PRIORITY);
    t.start();
  }

  /***********************************************************************
   * CPA plugin file filter
   ***********************************************************************/

  private class CPAFileFilter extends FileFilter {
    @Override
    public boolean accept(File f) {
      // Directories must be accepted so the user can navigate. The suffix test is case-sensitive,
      // so "x.cpa" is listed but "x.CPA" is not.
      if(f.isDirectory() || f.getName().endsWith(".cpa")) {
        return true;
      }
      return false;
    }

    @Override
    public String getDescription() {
      return "Plugin (.cpa)";
    }

  }

  /**
   * selectPanel queues its swap with invokeLater before this call queues its own runnable, and the
   * event queue runs them in order, so the download panel is in place first. The plugin selection
   * then runs on a new thread, off the event thread.
   */
  public void selectDownloadablePluginWhenVisible(final String pluginId) {
    selectPanel(DOWNLOAD_PLUGINS_PANEL_NAME);
    SwingUtilities.invokeLater(() -> new Thread(() -> selectDownloadablePlugin(pluginId)).start());
  }

  public void selectDownloadablePlugin(final String pluginId) {
    // A missing panel or a panel of another type fails the instanceof test, and nothing happens.
    final InitializablePanel panel = panels.get(DOWNLOAD_PLUGINS_PANEL_NAME);
    if(panel instanceof DownloadPluginsPanel) {
      ((DownloadPluginsPanel) panel).selectPlugin(pluginId);
    }
  }

}
