/*
 * Registers the restriction-site analysis as a workbench algorithm action. init sizes the dialog,
 * sets the mnemonic and joins the restriction-sites action group. createAlgorithm builds a
 * FreeRestrictionSitesAlgorithm for the manager. createRestrictor accepts only nucleotide
 * sequences and nucleotide sequence lists, and tests each candidate against one cap, used both for
 * the selection's sequence count and for sequence length. The other methods return fixed names,
 * keys, help ID, icon and tooltip text.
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

import org.slf4j.Logger;

public class RestrictionSitesAlgorithmAction extends AlgorithmAction {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RestrictionSitesAlgorithmAction");

	private static final long serialVersionUID = -6629414362059278254L;
	/**
	 * Serves both as the most sequences a selection may hold and as the length above which a
	 * sequence gets a slow-run warning.
	 */
	private static final int UPPER_LIMIT = 100000;
	public static final String PLUGIN_GROUP = "free";

	/**
	 * The dialog opens 800 wide by 480 high, and the mnemonic is the character code of 'R', boxed
	 * as an Integer.
	 */
	public void init(WorkbenchManager theman) {
		Dimension dim = null;
		dim = new Dimension(800, 480);
		super.init(theman, dim);
		putValue("MnemonicKey", new Integer('R'));

		// When the group key is not registered the lookup gives null, and the action is left out
		// of any group.
		ActionGroup g = getManager().getActionManager().findActionGroup(PublicActionGroupKeys.RESTRICTION_SITES_ACTIONGROUP_KEY);
        if(g!=null)
            g.addAction(this);
	}

	/**
	 * The algorithm constructor can throw InterruptedException; it is logged and null is returned
	 * instead of an algorithm.
	 */
	protected GuiAlgorithm createAlgorithm() {
		try {
			return new FreeRestrictionSitesAlgorithm(manager);
		} catch (InterruptedException e) {
			LOGGER.error("", e);
			return null;
		}
	}

	protected MultiSelectRestrictor createRestrictor(final AlgorithmAction.AlgorithmState state) {
		return new MultiSelectClassRestrictor(new Class[]{NucleotideSequence.class, NucleotideSequenceList.class},
				"Select DNA/RNA sequence(s)") {
			@Override
			public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
				long totalSequenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, currentSelectedObjects, candidateObject);
				if (totalSequenceCount > UPPER_LIMIT) {
					showAddingWarning(state, "Sequences are too large or too many.");
					return false;
				}
				if (candidateObject instanceof NucleotideSequence) {
					Sequence seq = (Sequence) candidateObject;
					if (seq.getLength() > UPPER_LIMIT) {
						showAddingWarning(state, "Finding restriction sites on the selected sequences may take a long time.");
						return true;
					}
					return super.canAddObject(currentSelectedObjects, candidateObject);
				}
				else if (candidateObject instanceof NucleotideSequenceList) {
					// Only the first readable sequence of the list decides
					for (int i = 0; i < ((NucleotideSequenceList) candidateObject).size(); i++) {

						// An unreadable entry is logged and the next index is tried; if no entry
						// can be read, or the list is empty, control reaches return false.
						try {
							Sequence seq = ((SequenceList) candidateObject).getSequence(i);
							if (seq.getLength() > UPPER_LIMIT) {
								showAddingWarning(state, "Finding restriction sites on the selected sequences may take a long time.");
								return true;
							}
							return super.canAddObject(currentSelectedObjects, candidateObject);
						} catch (Exception e) {
							LOGGER.error("", e);
						}
					}
				}
				return false;
			}
		};

	}

	protected String getHelpPropertyID() {
		return "RestrictionAction";
	}

	/**
	 * A sequence named seqA gives the text "No restriction sites found in seqA".
	 */
	protected String getNotModifiedMessage(ClcObject object) {
		return "No restriction sites found in " + object.getName();
	}

	protected void setupEditor(Editor editor) {
	}

	public String getName() {
		return "Restriction Site Analysis";
	}

	public int getPreferredMenuLocation() {
		return 0;
	}

	public double getVersion() {
		return 1.0;
	}
        
	public String getClassKey() {
		return "find_restriction_sites";
	}
        
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/restriction_site");
	}
        
	public String[] getToolTipHtmlParagraphs(){
		return new String[]{
			 "Find and annotate restriction sites on a sequence.",
			 "Show a restriction map as a table and as a simulated gel.",
			 "Restriction sites can also be shown in the",
			 "normal sequence view, using the Side Panel."
		 };
	 }
}
