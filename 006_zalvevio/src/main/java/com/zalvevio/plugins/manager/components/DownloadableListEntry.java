/*
 * Renders one installable downloadable as a list entry and installs it on request. The constructor
 * stores the collaborators and builds the layout. An icon, name, provider, support contact and
 * version sit in two columns, followed by a full-width description, an optional commercial notice
 * and a row with size, expiry and a Download and Install button. Selecting the entry loads the
 * downloadable's HTML page into the shared MiniBrowser. Pressing the button shows a
 * ProgressTaskMonitor and installs on a new thread; on success the parent list repopulates and the
 * browser is cleared.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.framework.components.MiniBrowser;
import com.zalvevio.plugins.manager.monitors.ProgressTaskMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class DownloadableListEntry
extends
        StyledListEntry
implements
        ActionListener
{
    private static final Logger
            LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadableListEntry");
    private static final long serialVersionUID = -3903951024355735497L;

    private final Downloadable downloadable;
    private final MiniBrowser miniBrowser;
    private final AbstractTwoToneDialog parentDialog;
    private final DownloadableManager downloadableManager;

    DownloadableListEntry(StyledList parentList, final Downloadable downloadable, final MiniBrowser miniBrowser, final AbstractTwoToneDialog parentDialog, final DownloadableManager downloadableManager)
    {
        // The downloadable id goes to the base entry; the fields are assigned before init because
        // init reads downloadable and downloadableManager.
        super(parentList, downloadable.getId());
        this.downloadable = downloadable;
        this.miniBrowser = miniBrowser;
        this.parentDialog = parentDialog;
        this.downloadableManager = downloadableManager;
        init();
    }

    @Override
    public void select()
    {
        super.select();
        URI htmlUrl = downloadable.getHtmlUrl();
        // A downloadable without an HTML URL loads null into the browser instead of a string.
        miniBrowser.loadUrl(htmlUrl != null ? htmlUrl.toString() : null);
    }

    @Override
    protected void init()
    {
        setLayout(new GridBagLayout());
        // The icon occupies column 0 across rows 0 to 2 (gridheight 3). This constraints object is
        // then changed step by step for each later component, so every changed field carries over
        // to the following rows.
        GridBagConstraints c = new GridBagConstraints(
                0, 0, // pos x y
                1, 3, //size x y
                0, 0, //weight x y
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(2, 7, 2, 7),
                0, 0
        );

        final JLabel iconLabel;
        if (downloadable.isModule())
        {
            iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/module_32_n.png"));
        }
        else
        {
            iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/plugin_32_n.png"));
        }
        add(iconLabel, c);

        // From here on, column 1 takes all extra width (weightx 1), and rows have height 1 and no
        // insets.
        c.gridheight = 1;
        c.gridx = 1;
        c.weightx = 1;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.WEST;
        String nameString = downloadable.getName();
        // Beta downloads get a " [Beta]" suffix, so "Tool" is shown as "Tool [Beta]".
        if(downloadable.isBeta())
            nameString = nameString + " [Beta]";
        // The base font comes from a fresh JLabel, so the entry follows the current label font;
        // bold keeps its size and small is fixed at 10 points.
        Font normalFont = new JLabel().getFont();
        Font boldFont = getHeaderFont(normalFont);
        Font smallFont = normalFont.deriveFont(10f);
        // A wrapping text area instead of a label lets long names break over several lines within
        // the column.
        JTextArea nameLabel = wordWrapTextArea(nameString);
        nameLabel.setFont(boldFont);
        add(nameLabel, c);

        c.gridy++;
        c.anchor = GridBagConstraints.WEST;
        JLabel vendorLabel = new JLabel("Provider: " + downloadable.getVendorName());
        vendorLabel.setFont(smallFont);
        add(vendorLabel, c);

        c.gridy++;
        c.anchor = GridBagConstraints.WEST;
        JLabel supportContactLabel = new JLabel("Support contact: " + downloadable.getVendorEmail());
        supportContactLabel.setFont(smallFont);
        add(supportContactLabel, c);

        c.gridy++;
        JLabel versionLabel = new JLabel("Version: " + downloadable.getLongVersionString());
        versionLabel.setFont(smallFont);
        add(versionLabel, c);

        // The description starts at column 0 and spans both columns in row 4, below the icon;
        // gridwidth 2 and these insets stay in effect for the notice and button rows.
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.insets = new Insets(2, 5, 4, 5);
        c.anchor = GridBagConstraints.WEST;
        JTextArea description = wordWrapTextArea(downloadable.getDescription());
        description.setFont(smallFont);
        add(description, c);
        // The entry registers itself as the description's mouse listener, so clicks on the text
        // area also reach the entry's own mouse handling.
        description.addMouseListener(this);

        // Three notices are possible. Without an evaluation, the text says a commercial license is
        // required. With an evaluation and a positive day count, 30 gives "Commercial plugin - 30
        // day evaluation license available."; with zero or fewer days a generic evaluation line is
        // shown. The notice takes its own row and pushes the button row down by one.
        if (downloadable.isCommercial())
        {
            String comNotice = "Commercial plugin - A commercial license is required.";
            if (downloadable.isEvaluationAvailable())
            {
                if (downloadable.getEvaluationDays() > 0)
                    comNotice = "Commercial plugin - " + downloadable.getEvaluationDays() + " day evaluation license available.";
                else
                    comNotice = "Commercial plugin - An evaluation license is available.";
            }
            c.gridy++;
            JLabel comLabel = new JLabel(comNotice);
            comLabel.setFont(smallFont);
            comLabel.setForeground(Color.red);
            add(comLabel, c);
        }

        c.gridy++;
        JButton downloadButton = new JButton("Download and Install");
        downloadButton.setOpaque(false);
        downloadButton.addActionListener(this);

        // Size goes north and the optional expiry date south, so with no expiry date the panel
        // holds only the size label.
        JPanel buttonInfoPanel = new JPanel(new BorderLayout());
        buttonInfoPanel.setOpaque(false);
        JLabel sizeLabel = new JLabel("Size: " + downloadable.getSize());
        sizeLabel.setFont(smallFont);
        buttonInfoPanel.add(sizeLabel, BorderLayout.NORTH);
        Optional<Date> expiryDate = downloadable.getExpiryDate();
        if(expiryDate.isPresent())
        {
            // The expiry date is formatted in the default locale's medium date style.
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            JLabel expireLabel = new JLabel("Expires: " + df.format(expiryDate.get()));
            expireLabel.setFont(smallFont);
            buttonInfoPanel.add(expireLabel, BorderLayout.SOUTH);
        }

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(buttonInfoPanel, BorderLayout.WEST);
        buttonPanel.add(downloadButton, BorderLayout.EAST);
        buttonPanel.setOpaque(false);
        add(buttonPanel, c);

        // When the manager cannot write locally, the button stays visible but disabled, with a
        // tooltip giving the reason.
        if(!downloadableManager.isLocallyWriteable())
        {
            downloadButton.setEnabled(false);
            downloadButton.setToolTipText("You do not have sufficient privileges to perform this action.");
        }
    }

    /**
     * Configures a text area to act as a wrapping, read-only label. With no highlighter, selected
     * text is not highlighted; lines break only between words, and the area is transparent so the
     * entry background shows through.
     */
    private JTextArea wordWrapTextArea(String descriptionText)
    {
        JTextArea description = new JTextArea(descriptionText);
        description.setHighlighter(null);
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);
        return description;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The download button is the only component with this listener, so every event means
        // install. downloadAndInstall only starts a thread, so announceChange runs right away,
        // before the installation has finished.
        LOGGER.info("Download and install: " + downloadable.getId());
        downloadAndInstall(downloadable);
        parentDialog.announceChange();
    }

    /**
     * Returns the given font in bold, keeping its family and size.
     */
    public static Font getHeaderFont(Font font)
    {
        return font.deriveFont(Font.BOLD);
    }

    /**
     * The monitor is made visible later on the event dispatch thread, while the install itself
     * runs on a new thread; the same monitor is handed to installFromUrl.
     */
    private void downloadAndInstall(final Downloadable d)
    {
        final ProgressTaskMonitor mon = new ProgressTaskMonitor(parentDialog, "Plugin installation");
        final Downloadable downlodable = d;
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mon.setVisible(true);
                    }
                }
        );
        Thread t = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            downloadableManager.installFromUrl(downlodable, mon);
                            // Only a completed install marks the monitor done, repopulates the
                            // parent list via populateInThread and clears the browser; the three
                            // catch blocks below only log.
                            mon.completeTask();
                            LOGGER.info("Install done... repopulating list");
                            parentList.populateInThread();
                            miniBrowser.loadUrl(null);
                        }
                        catch (BasePluginManager.LicenseNotAcceptedException e)
                        {
                            LOGGER.info("License agreement was not accepted for " + downlodable.getName());
                        }
                        catch (BasePluginManager.CancelledException e)
                        {
                            LOGGER.info("Installation of " + downlodable.getName() + " was cancelled by user");
                        }
                        catch (Exception e)
                        {
                            LOGGER.error("", e);
                        }
                    }
                }
        );
        // A new thread inherits its creator's priority, so normal priority is set explicitly.
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }
}
