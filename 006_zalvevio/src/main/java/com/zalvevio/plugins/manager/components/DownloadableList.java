/*
 * Shows the downloadables that can still be installed, one entry each, and builds the two fallback
 * panels the base list displays instead. doPopulate asks the DownloadableManager for all
 * downloadables and drops those that are update-only, already present or outside the licensed
 * feature set. It then adds an entry for each remaining one inside runOnEdtAndWait. The empty and
 * error panels are built once in the constructor from the manager's display name and the base URL.
 * The error panel's retry button calls back into actionPerformed to start a new population.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.plugin.DownloadableManager;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.util.CLCHyperlinkListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.MiniBrowser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * List of downloadable plugins and modules.
 */
public class DownloadableList
extends
	StyledList
implements
	ActionListener
{
	private static final long 				serialVersionUID = 4971730794145902461L;
	private final MiniBrowser 				miniBrowser;
	private final String 					baseUrl;
	private final AbstractTwoToneDialog 	parentDialog;
	/**
	 * Read by checkFeature for the license feature set and passed to the error panel's hyperlink
	 * listener.
	 */
	private WorkbenchManager 				manager;
	private final DownloadableManager 		downloadableManager;
	
	/**
	 * Construct new downloadable list.
	 * 
	 * @param miniBrowser
	 * @param parentDialog
	 * @param workbenchManager
	 * @param downloadableManager
	 * @param baseUrl
	 */
	public DownloadableList(MiniBrowser miniBrowser, AbstractTwoToneDialog parentDialog, WorkbenchManager workbenchManager, DownloadableManager downloadableManager, String baseUrl)
	{
		manager = workbenchManager;
		this.miniBrowser = miniBrowser;
		this.parentDialog = parentDialog;
		this.manager = workbenchManager;
		this.downloadableManager = downloadableManager;
		this.baseUrl = baseUrl;
		
		// All fields are assigned before these two calls because both read downloadableManager,
		// and the error panel also uses baseUrl, manager and parentDialog.
		initEmptyComponent();
		initErrorComponent();
	}

	@Override
	public void doPopulate()
	throws Exception
	{
		try
		{
			// The list is fetched on the calling thread; only building and adding the entries is
			// handed to runOnEdtAndWait.
			List<Downloadable> downloadables = downloadableManager.getDownloadables();
			runOnEdtAndWait(() -> {
				for (Downloadable downloadable : downloadables)
				if (isPluginInstallable(downloadable))
					addEntry(new DownloadableListEntry(this, downloadable, miniBrowser, parentDialog, downloadableManager));
			});
		}
		catch (IOException e)
		{
			// Only IOException is wrapped as PopulateException; any other exception from the
			// manager leaves doPopulate unchanged, as its throws clause allows.
			throw new PopulateException(e);
		}
	}
	
	/**
	 * A downloadable qualifies only if it is not update-only and not already known to
	 * downloadableManager. Every required featureset must also be licensed and no denied
	 * featureset may be. Both strings are comma-separated and each token is trimmed, so " A , B "
	 * checks "A" then "B". A string with no tokens passes its test.
	 */
	private boolean isPluginInstallable(Downloadable d)
	{
		if (d.isUpdateOnly())
			return false;
		if (downloadableManager.exists(d))
			return false;
		StringTokenizer featuresetTokenizer = new StringTokenizer(d.getWorkbenchFeatureset(), ",");
		while (featuresetTokenizer.hasMoreTokens()) 
		{
			String featureset = featuresetTokenizer.nextToken().trim();
			if (!checkFeature(featureset))
				return false;
		}
		StringTokenizer deniedTokenizer = new StringTokenizer(d.getDeniedFeatureset(), ",");
		while (deniedTokenizer.hasMoreTokens()) 
		{
			String featureset = deniedTokenizer.nextToken().trim();
			// A single licensed denied featureset is enough to hide the downloadable.
			if (checkFeature(featureset))
				return false;
		}
		return true;
	}
	
	private boolean checkFeature(String featureset)
	{
		// True when the given featureset name is contained in the full feature set of the current
		// license.
		return manager.getLicenseManager().getFeatureSet().containedInFullSet(featureset);
	}

	/**
	 * Builds the panel registered as the list's empty component: a bold headline in row 0 and a
	 * small hint in row 1. Both use the capitalized manager name, and the hint ends with the name
	 * as returned.
	 */
	private void initEmptyComponent()
	{
		JPanel emptyPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(
				0, 0,  
				1, 1,  
				0, 0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, 
				new Insets(2, 2, 2, 2), 
				0, 0
			);
		emptyPanel.setOpaque(false);
		String name = downloadableManager.getName();
		String capitalizedName = StringTools.capitalizeFirstLetter(name);
		JLabel headline = new JLabel("No more " + capitalizedName + " available", JLabel.CENTER);
		headline.setOpaque(false);
		headline.setFont(CLCStyles.FONT_STRONG);
		emptyPanel.add(headline, c);
		c.gridy = 1;	
		JLabel descr = new JLabel("Select \"Manage " + capitalizedName + "\" to view a list of your " + name + ".", JLabel.CENTER);
		descr.setOpaque(false);
		descr.setFont(CLCStyles.FONT_SMALL);
		emptyPanel.add(descr, c);
		setEmptyComponent(emptyPanel);
	}
	
	/**
	 * Builds the error panel in four rows: headline, description, a clickable link to baseUrl and
	 * a Reload List button. weightx 1 lets the rows take the full width. From the link row on,
	 * fill is NONE, so the editor pane and the button keep their preferred width.
	 */
	private void initErrorComponent()
	{ 
		String name = downloadableManager.getName();
		JPanel errPanel = new JPanel(new GridBagLayout());
		GridBagConstraints errC = new GridBagConstraints(
				0, 0,  
				1, 1,  
				0, 0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, 
				new Insets(2, 2, 2, 2), 
				0, 0
			);
		errC.weightx = 1;
		errPanel.setOpaque(false);
		JLabel errHeadline = new JLabel("Unable to load " + name + " list", JLabel.CENTER);
		errHeadline.setOpaque(false);
		errHeadline.setFont(CLCStyles.FONT_STRONG);
		errPanel.add(errHeadline, errC);
		errC.gridy = 1;
		JLabel errDesc = new JLabel("Please visit our " + name + " web site.", JLabel.CENTER);
		errDesc.setFont(CLCStyles.FONT_SMALL);
		errPanel.add(errDesc, errC);
		errC.gridy = 2;
		errC.fill = GridBagConstraints.NONE;
		JEditorPane ep = new JEditorPane();
		ep.setContentType("text/html");         
		ep.setEditable(false);
		ep.setText("<html><font face='arial, sans-serif' size='3'>"
				+ "<a href='" + baseUrl + "'>" + baseUrl + "</h></font></html>");
		// Link clicks are handled by a CLCHyperlinkListener built from the workbench manager and
		// the parent dialog.
		ep.addHyperlinkListener(new CLCHyperlinkListener(manager, parentDialog));
		ep.setOpaque(false);
		errPanel.add(ep, errC);
		errC.gridy = 3;
		JButton retryButton = new JButton("Reload List");
		// The action command lets actionPerformed recognise this button; it is the only component
		// in this class that registers the list as its listener.
		retryButton.setActionCommand("retry");
		retryButton.addActionListener(this);
		retryButton.setOpaque(false);
		errPanel.add(retryButton, errC);
		setErrorComponent(errPanel);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any other command is ignored; "retry" starts populateInThread from the base list.
		if (e.getActionCommand().equals("retry"))
			populateInThread();
	}
}
