/*
 * Replaces a single contiguous sequence selection with text the user edits in a modal dialog.
 * setContext enables the action only for a selection with exactly one interval and a span of at
 * most 1000, and execute asks for residue permissions before opening the inner Dialog. On confirm,
 * the dialog checks each symbol against the alphabet and fills the shared globalEntry history
 * record. It then finds where the new text first differs from the old, scanning from the start on
 * the plus strand or from the end on the minus strand, and rewrites only from that point onward.
 * The write runs inside an undo/event block, or inside a no-undo block behind a busy window when
 * many annotations would shift.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.audit.AuditHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.components.SequenceInputComponent;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

// Edit sequence selection action
public class EditSequenceSelectionAction extends AbstractSequenceTypeFeatureAction
{
	public static final String PLUGIN_GROUP = "free";
	/** The serialVersionUID field. */
	private static final long serialVersionUID = -8437482547133104394L;

	/**
	 * Created fresh in each Dialog constructor and filled in confirmPressed, so cancelling a
	 * dialog leaves the sequence history untouched.
	 */
	private HistoryEntry globalEntry;

	public void init(WorkbenchManager manager)
	{
		super.init(manager);
		// Registering in both groups offers the action for single sequences and for sequence lists
		// alike.
		manager.getActionManager().findActionGroup("SequenceSelectionEditActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceListSelectionEditActionGroup").addAction(this);		
	}

	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo)
	{
		super.setContext(editor, sequence, featureInfo);

		SequenceSelection selection = sequence.getSelection();
		Region region = selection.getRegion();
		// Ordering and merging overlaps first lets a selection built from overlapping pieces count
		// as one interval; a null result is treated as an empty selection.
		region = RegionTools.getOrderedRegionWithoutOverlaps(region);
		if(region == null)
		{
			putValue(SHORT_DESCRIPTION, "Cannot edit empty selection");
			setEnabled(false);
			return;
		}
		Iterator<Interval> i = region.getIntervalIterator();
		if(i.hasNext() == false)
		{
			putValue(SHORT_DESCRIPTION, "Cannot edit empty selection");
			setEnabled(false);
			return;
		}
		Interval interval = i.next();
		// A second interval means a discontinuous selection, and confirmPressed only reads the
		// first interval.
		if(i.hasNext())
		{
			putValue(SHORT_DESCRIPTION, "Cannot edit complex selection");
			setEnabled(false);
			return;
		}
		// Example: first min 100 and last max 1150 give a span of 1050, so the action is disabled;
		// 100 to 1100 gives exactly 1000 and is allowed.
		if(interval.getLastPos().getMax() - interval.getFirstPos().getMin() > 1000)
		{
			putValue(SHORT_DESCRIPTION, "Cannot edit more than 1000 residues at a time");
			setEnabled(false);
			return;
		}
		
		// Clearing the tooltip stops an earlier refusal reason from staying visible after the
		// context moves to a valid selection.
		putValue(SHORT_DESCRIPTION, null);
		setEnabled(true);
	}
	
	public String getName()
	{
		return "Edit Selection";
	}

	public double getVersion()
	{
		return 1.0;
	}
	public boolean invokesDialog()
	{
		return true;
	}

	public String getClassKey()
	{
		return "EditSequenceSelectionAction";
	}

	public int getPreferredMenuLocation()
	{
		return 10;
	}
	
	protected void execute(ActionEvent e)
	{
		// Both rights are requested up front because an edit may substitute residues or change the
		// length; a refusal ends the action without a dialog.
		if(PermissionToolsUi.seekPermission(sequence, Permissions.union(Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES), sequence, manager.getCurrentMainFrame()) == false)
		{
			return;
		}

		ClcDialog dialog = new Dialog();
		dialog.setSize(420, 240);
		dialog.setVisible(true);			
	}

	private class Dialog extends ClcDialog
	{
		/** The threshold after which this operation could be expensive */
		private static final int FEATURE_COUNT_WARNING = 10000;

		/** The serialVersionUID field. */
		private static final long serialVersionUID = 4306853253248396524L;

		Icon dna = IconLoader.loadIcon("clcobjects/dna_16_n_p.png");
		Icon rna = IconLoader.loadIcon("clcobjects/rna_16x.png");
		Icon prot = IconLoader.loadIcon("clcobjects/protein_16_n_p.png");

		public Dialog()
		{
			
			super(editor.getManager().getCurrentMainFrame(), "OK", "Cancel", "Help");
			setModal(true);

			// Input the sequence
			final Sequence selection = sequence.extractSelection();
   		// Only used to decide whether the warning about annotation positions is shown.
   		int featureCount = selection.getFeatureCount();
			// Verification status drives the OK button, so text the component rejects cannot be
			// confirmed; pressing Enter confirms just as OK does.
			inputter = new SequenceInputComponent("Edit selection:", sequence.getAlphabet(), false, true)
			{
				private static final long serialVersionUID = 3664770750022620417L;

				protected void verificationStatusChanged(boolean status)
				{
					getConfirmButton().setEnabled(status);
				}

				protected void returnHit()
				{
					confirmPressed();
				}
			};
			
			globalEntry = new HistoryEntry("Editing of sequence selection", manager);
			
			String oldText = selection.getString();
			// Prefilling with the current selection lets the user edit the residues rather than
			// retype them.
			inputter.setSymbols(oldText);
			
			manager.getHelpBroker().enableHelpOnButton(getHelpButton(), HelpFetcher.fetchHelpReference("edit_sequence_selection"), manager.getHelpBroker().getHelpSet());

			setTitle("Replace selection");

			JPanel comp = new JPanel(new BorderLayout());
			comp.add(inputter, BorderLayout.CENTER);

			if(featureCount > 0)
			{
				JLabel text = new JLabel("<html>After editing this sequence, annotations may no longer appear at their correct locations.</html>");
				text.setIcon(new DefaultClcIcon("messages/alert_or_warning_1"));
				comp.add(text, BorderLayout.SOUTH);
			}
			setComponent(comp);
			setIcon(getIcon());

			pack();
			setLocationRelativeTo(getManager().getCurrentMainFrame());
		}
		
		private Icon getIcon()
		{
			Alphabet alphabet = sequence.getAlphabet();
			Icon ic = prot;
			// Alphabets are compared by identity with the shared DNA and RNA instances; any other
			// alphabet gets the protein icon.
			if(alphabet == AlphabetTools.getDnaAlphabet())
			{
				ic = dna;
			}
			else if(alphabet == AlphabetTools.getRnaAlphabet())
			{
				ic = rna;
			}
			return ic;
		}
		
		protected void confirmPressed()
		{
        	Alphabet alphabet = sequence.getAlphabet();
  			String text = inputter.getSymbols();
    		// The first character missing from the alphabet (index -1) opens a modal message and
    		// returns, leaving the edit dialog open for correction.
    		for (int i = 0; i < text.length(); i++)
    		{
      			char c = text.charAt(i);
      			byte symbol = alphabet.getSymbolIndex(c);

      			if (symbol == -1)
      			{
      				ClcDialog dialog = new ClcDialog(this, "OK", null, null);
      				dialog.setComponent(new JLabel("Invalid sequence, symbol '" + c + "' not valid."));
      				dialog.pack();
      				dialog.setModal(true);
      				dialog.setVisible(true);
      				return;
      			}
      		}			
    		
    		// A temporary sequence turns the typed text into symbol bytes in the same encoding as
    		// the original, so the two arrays can be compared byte for byte.
    		Sequence newSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("", text, alphabet.getType());
    		Region region = sequence.getSelection().getRegion();
    		region = RegionTools.getOrderedRegionWithoutOverlaps(region);

    		// Calls next() without a hasNext() check, relying on setContext having admitted only
    		// single-interval selections.
    		Iterator<Interval> it = region.getIntervalIterator();

    		Interval interval = it.next();
    		final int startPos = interval.getFirstPos().getMin();
    		// endPos - startPos is used below as the selection length, and changeIndex equal to
    		// endPos means nothing differs.
    		final int endPos = interval.getLastPos().getMax();
    		byte[] newSym = newSequence.getSymbols(0, newSequence.getLength());
    		
    		newSequence.increaseUsage();
    		newSequence.decreaseUsage();
    		
    		globalEntry.addParameterEntry("Type", sequence.getAlphabetType());
    		globalEntry.addParameterEntry("Selected region", region.toUserString());
    		
  			final byte[] oldSym = sequence.getSymbols(region);
  			globalEntry.addParameterEntry("Original text", AlphabetTools.convertToString(oldSym, alphabet));

  			String modSequ = AlphabetTools.convertToString(newSym, alphabet);
  			
  			// An empty replacement is recorded as the word "empty" rather than as an empty value.
  			if(0 != modSequ.length()) {
  			  globalEntry.addParameterEntry("Modified text", modSequ);
  			  }
  			  else {
                    globalEntry.addParameterEntry("Modified text", "empty");
  			  }  			
    
    		// A length change is an insertion or deletion, so that permission is confirmed again;
    		// a refusal closes the dialog without editing.
    		if(endPos - startPos != newSym.length)
    		{
    		  if(!PermissionToolsUi.seekPermissionAlreadyWarned(sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, Permissions.SEQUENCE_CHANGE_RESIDUES, sequence, manager.getCurrentMainFrame()))
    		  {
    			  super.confirmPressed();
    			  return;
    		  }
    		}
    
    		boolean isMinus = (sequence.getSelection().getRegion().getStrand() == Region.STRAND_MINUS);
    
    		final int changeIndex;
    		// On the minus strand the typed text reads in reverse, so the unchanged part is a
    		// shared suffix. Example: startPos 100, endPos 104, old ACGT, new ACTT; the scan stops
    		// at j=2, giving changeIndex 104-2-1=101.
    		if(isMinus)
    		{
    			int i = newSym.length - 1;
    			int j = oldSym.length - 1;
    			while(i >= 0 && j >= 0 && oldSym[j] == newSym[i])
    			{
    				i--;
    				j--;
    			}
    			changeIndex = endPos - j - 1;
    		}
    		else
    		{
    			// Example on the plus strand: startPos 100, old ACGT, new ACTT; the scan stops at
    			// i=2, giving changeIndex 102.
    			int i = 0;
    			while(i < oldSym.length && i < newSym.length && oldSym[i] == newSym[i])
    			{
    				i++;
    			}
    			changeIndex = startPos + i;
    		}
    		
    		boolean changed = false;
    		// With equal lengths and no difference, both scans run to the end and changeIndex
    		// equals endPos. Any length change counts as a change, even when one text is a prefix
    		// of the other.
    		if(newSym.length == oldSym.length)
    		{
    			// Here we can simply compare the two sequences
    			changed = (changeIndex != endPos);
    		}
    		else
    		{
    			changed = true;
    		}
    		
    		if(changed)
    		{
    			final byte[] newSymSubset;
    			if(isMinus)
    			{
    				// Continuing the minus example, the copy takes newSym[0..4+100-101) = ACT,
    				// reverse-complements it, and writes it over 101 to 104.
    				newSymSubset = Arrays.copyOfRange(newSym, 0, newSym.length + startPos - changeIndex);
    				AlphabetTools.reverseComplement(newSymSubset, alphabet);
    			}
    			else
    			{
    				// Continuing the plus example, the copy takes newSym[2..4) = TT, which
    				// replaces positions 102 to 104.
    				newSymSubset = Arrays.copyOfRange(newSym, changeIndex - startPos, newSym.length);
    			}
    			// Here we might need to check if the operation is expensive
    			final AtomicBoolean expensiveOperation = new AtomicBoolean(false);
    			// Only length-changing edits move downstream annotations, so only those count
    			// features from startPos to the sequence end against the 10000 threshold.
    			if(endPos - startPos != newSym.length)
    			{
    				// Here we will affect all the annotation
    				// If there are more than *FEATURE_COUNT_WARNING* annotations, we warn the user
    				int featuresAffected = sequence.getFeatureCount((String) null, startPos, sequence.getLength());
    				if(featuresAffected > FEATURE_COUNT_WARNING)
    				{
    					// We warn the user
    					expensiveOperation.set(true);
    				}
    			}
    			
    			Runnable replaceWorker = new Runnable()
    			{
    				public void run()
    				{
    					// The expensive path records no undo, which is why the confirmation below
    					// warns that undo will not be possible.
    					if(expensiveOperation.get())
    					{
    						sequence.startNoUndoBlock();
    						sequence.startEventBlock();
    					}
    					else
    					{
    						sequence.startUndoAndEventBlock("edit selection");
    					}
    					int start;
    					int end;
    					
    					start = changeIndex;
    					end = endPos;
    					sequence.replaceSymbols(newSymSubset, start, end);
    					// The audit region covers the whole replaced selection in new coordinates,
    					// from startPos over the new length, not just the rewritten tail.
    					AuditHelper.addAuditInformation(manager, sequence, globalEntry, new Region(startPos, startPos + newSym.length));
    					sequence.addHistory(globalEntry);
    					
    					// Blocks are closed in the reverse order of opening, matching whichever
    					// path opened them.
    					if(expensiveOperation.get())
    					{
    						// The history entry is added without need to preserve undo- and event
    						sequence.endEventBlock();
    						sequence.endNoUndoBlock();
    					}
    					else
    					{
    						sequence.endUndoAndEventBlock();
    					}
    				}
    			};
    			
    			if(expensiveOperation.get())
    			{
    				// We use a BusyWindow
    				if(JOptionPane.showConfirmDialog(getManager().getCurrentMainFrame(), "The type of edit may take a long time\n" + "and undo will not be possible.\n" + "Proceed with edit?", "Edit Selection", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
    				{
    					BusyWindow.showBusyMessage("Editing selection", manager.getCurrentMainFrame(), replaceWorker);
    				}
    				else
    				{
    					// Declining returns before super.confirmPressed, so the dialog stays open
    					// and the sequence is not changed.
    					return;
    				}
    			}
    			else
    			{
    				replaceWorker.run();
    			}
			}
    		// Closes the dialog after an edit, or after an edit that changed nothing.
    		super.confirmPressed();
    	}


		/** The inputter component. */
		private SequenceInputComponent inputter;

	}

	@Override
	public ClcIcon createIcon()
	{
		return new DefaultClcIcon("editoractions/edit");
	}

}
