/*
 * Runs restriction site analysis on DNA/RNA sequences as an algorithm action. init sets up an
 * 800×480 dialog and the R mnemonic. It joins the restriction-sites action group when that group
 * is found. createAlgorithm builds the algorithm that does the work. The restrictor limits input
 * to nucleotide sequences and lists of them. It rejects a selection whose total sequence count is
 * too high and warns about very long sequences.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.Action;

import org.slf4j.Logger;

public class RestrictionSitesAlgorithmAction extends AlgorithmAction
{

	private static final long serialVersionUID = -6629414362059278254L;

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSitesAlgorithmAction");

	public static final String PLUGIN_GROUP = "free";

	public RestrictionSitesAlgorithmAction()
	{
	}

	@Override
	public void init(WorkbenchManager manager)
	{
		super.init(manager, new Dimension(800, 480));
		putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
		ActionGroup restrictionSitesActionGroup = getManager().getActionManager().findActionGroup(
				PublicActionGroupKeys.RESTRICTION_SITES_ACTIONGROUP_KEY);
		// The group lookup can return null; in that case the action is simply not added to any
		// group.
		if (restrictionSitesActionGroup != null)
			restrictionSitesActionGroup.addAction(this);
	}

	protected GuiAlgorithm createAlgorithm()
	{
		try
		{
			return new RestrictionSitesAlgorithm(manager);
		}
		catch (InterruptedException e)
		{
			// If construction is interrupted, the error is logged and null is returned in place of
			// an algorithm.
			logger.error("", e);
		}
		return null;
	}

	/**
	 * The restrictor captures state so that its warnings are shown through showAddingWarning for
	 * this run.
	 */
	protected MultiSelectRestrictor createRestrictor(final AlgorithmAction.AlgorithmState state)
	{
		Class<?> clazzes[] =
		{ NucleotideSequence.class, NucleotideSequenceList.class };
		return new MultiSelectClassRestrictor(clazzes, "Select DNA/RNA sequence(s)")
		{
			@Override
			public boolean canAddObject(ClcObject existingObjects[], ClcObject newObject)
			{
				// The count covers the existing objects and the new object together, so the limit
				// applies to the whole selection.
				long seqCount = SequenceTools.getSequenceCount(SequenceType.ALL, new Object[]
				{
						existingObjects, newObject });
				// More than 100000 (0x186a0) sequences in total rejects the new object with a
				// warning.
				if (seqCount > 0x186a0L)
				{
					RestrictionSitesAlgorithmAction.this.showAddingWarning(state, "Sequences are too large or too many.");
					return false;
				}
				if (newObject instanceof NucleotideSequence)
				{
					Sequence sequence = (Sequence) newObject;
					// A single sequence longer than 100000 is still accepted. It bypasses the
					// superclass check and only triggers a warning.
					if (sequence.getLength() > 0x186a0)
					{
						RestrictionSitesAlgorithmAction.this.showAddingWarning(state, "Finding restriction sites on the selected sequences may take a long time.");
						return true;
					} else
					{
						return super.canAddObject(existingObjects, newObject);
					}
				}
				if (newObject instanceof NucleotideSequenceList)
				{
					// Each iteration returns once getSequence succeeds, so only the first readable
					// sequence decides the outcome. An index whose lookup throws is logged and the
					// next index is tried.
					for (int i = 0; i < ((NucleotideSequenceList) newObject).size(); i++)
						try
						{
							if (((SequenceList) newObject).getSequence(i).getLength() > 0x186a0)
							{
								RestrictionSitesAlgorithmAction.this.showAddingWarning(state, "Finding restriction sites on the selected sequences may take a long time.");
								return true;
							}
							return super.canAddObject(existingObjects, newObject);
						}
						catch (Exception e)
						{
							RestrictionSitesAlgorithmAction.logger.error("", e);
						}

				}
				// This is reached for objects of other types, for empty lists, and for lists where
				// every getSequence call threw.
				return false;
			}

		};
	}

	protected void setupEditor(Editor editor)
	{
	}

	protected String getHelpPropertyID()
	{
		return "RestrictionAction";
	}

	protected String getNotModifiedMessage(ClcObject input)
	{
		// For example, an input named "pUC19" gives "No restriction sites found in pUC19".
		return "No restriction sites found in " + input.getName();
	}

	@Override
	public String getName()
	{
		return "Restriction Site Analysis";
	}

	@Override
	public int getPreferredMenuLocation()
	{
		return 0;
	}

	@Override
	public double getVersion()
	{
		return 1D;
	}

	@Override
	public String getClassKey()
	{
		return "find_restriction_sites";
	}

	public ClcIcon createIcon()
	{
		return new DefaultClcIcon("actions/restriction_site");
	}

	@Override
	public String[] getToolTipHtmlParagraphs()
	{
		// The last two strings form a single sentence split across two paragraphs.
		return (new String[]
		{ "Find and annotate restriction sites on a sequence.", "Show a restriction map as a table and as a simulated gel.",
				"Restriction sites can also be shown in the", "normal sequence view, using the Side Panel." });
	}
}
