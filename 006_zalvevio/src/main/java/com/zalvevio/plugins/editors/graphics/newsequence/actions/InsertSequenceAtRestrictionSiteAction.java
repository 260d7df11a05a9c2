/*
 * Inserts a sequence chosen from the current sequence list at a restriction enzyme cut site, using
 * a two-step wizard. setContext disables the action for sequences that carry trace data. execute
 * checks insert/delete permission and builds step 1 to pick the insert; on exit, step 1 pushes its
 * choice and derived strings into step 2. Both steps sit inside a wizard model that works out the
 * start and end overhang intervals from the enzyme's cut offsets and the hit position. Once the
 * user approves, the linear or circular replace-and-insert runs inside one undo/event block on the
 * list and is recorded as a history entry.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProviderModel;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsUi;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

//Insert sequence at restriction site action
public class InsertSequenceAtRestrictionSiteAction extends AbstractSequenceCutterAction
{
	/** The serialVersionUID field. */
	private static final long serialVersionUID = 1L;
	
	/** Help key of the insert sequence wizard */
	private static final String HELP_PROPERTY_ID = "InsertSequence";

	//The wizard models for each of the steps
	private CloningInsert1WizardStepModel stepModel1;
	/**
	 * Kept as a field because step 1's anonymous stepExited refers to it, and it is only assigned
	 * after step 1 is built. It is set before the wizard is shown, so it is ready when step 1 is
	 * first exited.
	 */
	private CloningInsert2WizardStepModel stepModel2;

	public void setContext(SequenceListEditor editor, RestrictionSiteInfoProviderModel infoProviderModel, RestrictionSite site)
    {
	    super.setContext(editor, infoProviderModel, site);
	    
	    //Sequences with trace data can't be edited
	    setEnabled(!TraceDataTools.hasTraceData(site.sequence));
	    // The tooltip tells the user why the action is unavailable.
	    if (!isEnabled())
	    {
	    	putValue(SHORT_DESCRIPTION, "Cannot edit sequences with trace data");
	    	setEnabled(false);
	    	return;
	    }
	    
    }

	protected void execute(ActionEvent e)
	{
		// Checks the target sequence before the wizard opens; the chosen insert is checked
		// separately once the wizard closes.
		if(PermissionToolsUi.seekPermission(site.sequence, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, site.sequence, manager.getCurrentMainFrame()) == false)
		{
			return;
		}
		
		//we need the sequence list and the sequences
		SequenceList seqlist = ((SequenceListEditor)editor).getSequenceList(); 
		// Every sequence in the list, of any type, is offered as a candidate insert.
		List<Sequence> list = SequenceTools.getSequences(SequenceType.ALL, new Object[]{seqlist});

        HistoryEntry entry = new HistoryEntry("Sequence inserted at restriction site", manager);
        
        SequenceCutter c =site.cutter;
        RestrictionHit hit = site.hit;
        
        // Only the enzyme name is recorded up front; the other parameters are added after
        // approval.
        entry.addParameterEntry("Enzyme", c.getName());
        
		stepModel1 = new CloningInsert1WizardStepModel()
			{
				public void stepExited()
				{
					// A null output means no insert is selected, and step 2 is left as it was.
					if (getOutputObjects()[0] != null)
					{
						//we set the models of wizard step 2 with the guessed and chosen values
						stepModel2.setInputObjects(Arrays.asList(getOutputObjects()));
						stepModel2.setFullInsertSequenceString(getSelectedInsertFullSeqString());
						stepModel2.setStartInsertSequenceString(getSelectedInsertStartSeqString());
						stepModel2.setFullInsertSequenceStringRc(getSelectedInsertFullSeqStringRc());
						stepModel2.setStartInsertSequenceStringRc(getSelectedInsertStartSeqStringRc());
						stepModel2.setInterspaceStart(getSelectedInsertInterspaceStartPos());
						stepModel2.setInterspaceEnd(getSelectedInsertInterspaceEndPos());
						stepModel2.calculateSequenceStrings();
						// Step 2's view is refreshed only when the choice differs from the one
						// made on the previous exit. On the first exit getLastSelection() is null,
						// so no refresh is requested.
						if (getLastSelection() != null && !getLastSelection().equals(getOutputObjects()[0]))
						{
							stepModel2.refreshView();
						}
						setLastSelection(getOutputObjects()[0]);
					}
				}
			};
		stepModel1.setView(new CloningInsert1WizardStepView(stepModel1, site.sequence));
		stepModel1.setInputObjects(list);

		stepModel2 = new CloningInsert2WizardStepModel(site.sequence);
		stepModel2.setView(new CloningInsert2WizardStepView(stepModel2));

		stepModel1.setNext(stepModel2);

		CloningInsertUniversalWizardModel wizardModel = new CloningInsertUniversalWizardModel(getManager(), stepModel1, "Insert Sequence at This " + c.getName() + " Site",
		                HELP_PROPERTY_ID)
		{
			// Example for a plus-strand hit at 100 with min minus offset 1 and min plus offset 5:
			// minus=101 and plus=105, giving (101,105) tagged STRAND_MINUS. A minus-strand hit
			// mirrors the max offsets across the pattern length; with length 6, max minus 5 and
			// max plus 1, plus=101 and minus=105, giving (101,105) tagged STRAND_PLUS.
			@Override
	        protected Interval getStartOverhang() throws PersistenceException
	        {
				//we have to differentiate between positive and negativ strands
				int minus = -1;
				int plus = -1;
    			if(hit.isOnPosStrand())
    			{
    				//positive hit - normal offsets
    				minus = c.getMinMinusPosition() + hit.getPos();
    				plus = c.getMinPlusPosition() + hit.getPos();
    			}
    			else
    			{
    				//negative strand - reverse
    				plus = c.getPattern().length() - c.getMaxMinusPosition() + hit.getPos();
    				minus = c.getPattern().length() - c.getMaxPlusPosition() + hit.getPos();
    			}
    			Interval overhang = null;
    			if(minus < plus)
    			{
        			overhang = new SimpleInterval(minus, plus, Region.STRAND_MINUS);
    			}
    			else
    			{
        			overhang = new SimpleInterval(plus, minus, Region.STRAND_PLUS);
    			}
    			
    			return overhang;    			
	        }

	        // The mirror of getStartOverhang: it uses the max offsets for plus-strand hits and the
	        // mirrored min offsets for minus-strand hits. Its strand tags are swapped, so minus
	        // before plus gives STRAND_PLUS here.
	        @Override
	        protected Interval getEndOverhang() throws PersistenceException
	        {
	        	//we have to differentiate between positive and negativ strands
	        	SequenceCutter c = InsertSequenceAtRestrictionSiteAction.this.site.cutter;
	        	int minus = -1;
				int plus = -1;
    			if(hit.isOnPosStrand())
    			{
    				//positive hit - normal offsets
    				minus = c.getMaxMinusPosition() + hit.getPos();
    				plus = c.getMaxPlusPosition() + hit.getPos();
    			}
    			else
    			{
    				//negative strand - reverse
    				plus = c.getPattern().length() - c.getMinMinusPosition() + hit.getPos();
    				minus = c.getPattern().length() - c.getMinPlusPosition() + hit.getPos();
    			}
    			Interval overhang = null;
    			
    			if(minus < plus)
    			{
    				overhang = new SimpleInterval(minus, plus, Region.STRAND_PLUS);
    			}
    			else
    			{
    				overhang = new SimpleInterval(plus, minus, Region.STRAND_MINUS);
    			}
    			
    			return overhang;    			
	        }
		};

		// Step 2 needs the wizard model, which in turn wraps step 1, so the link is made only
		// after both exist.
		stepModel2.setModel(wizardModel);

		ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
		dialog.setSize(850, 530);
		// The lines after this one read the wizard results, so they rely on setVisible returning
		// only once the wizard has closed.
		dialog.setVisible(true);
		
		//If there is a selected sequence, and the permission for this sequence
		//isn't set to allow editing, don't edit the sequence
		if (stepModel1.getOutputObjects()[0] != null && 
			!PermissionToolsUi.seekPermission(stepModel1.getOutputObjects()[0], Permissions.SEQUENCE_INSERT_DELETE_RESIDUES, stepModel1.getOutputObjects()[0], manager.getCurrentMainFrame()))
		{
			// If insert/delete permission is refused on the chosen insert, nothing is edited, even
			// when the wizard was approved.
			return;
		}

		if(dialog.userHasApproved())
		{
			//we create an undo/event block
			seqlist.startUndoAndEventBlock("insert sequences");
			
			// Linear and circular sequences need different stub handling at the ends, so each has
			// its own helper. Both take the same positions and feature stubs from step 2.
			if(site.sequence.isLinear())
			{
				//in the case of a linear sequence, use this
				RestrictionSiteTools.replaceAndInsertSequenceWithStubsOnLinearSequence(site.sequence, 
					                                                                                         stepModel2.getReplacementSequence(),
					                                                                                         stepModel2.getStartPosReplacement(),	                                                                                         
					                                                                                         stepModel2.getEndPosReplacement(),
					                                                                                         stepModel2.getFeaturesLeftStub(),
					                                                                                         stepModel2.getFeaturesRightStub(),
					                                                                                         stepModel2.getRecoveredFeaturesVectorStubs(),
						                                                                                       stepModel2.getRemoveTheseFeaturesFirst());
			}
			else
			{
				//if the sequence is circular, use this
				RestrictionSiteTools.replaceAndInsertSequenceWithStubsOnCircularSequence(site.sequence, 
					                                                                                         stepModel2.getReplacementSequence(), 
					                                                                                         stepModel2.getStartPosReplacement(),
					                                                                                         stepModel2.getEndPosReplacement(),
					                                                                                         stepModel2.getFeaturesLeftStub(),
					                                                                                         stepModel2.getFeaturesRightStub(),
					                                                                                         stepModel2.getRecoveredFeaturesVectorStubs(),
 				                                                                                       stepModel2.getRemoveTheseFeaturesFirst());
			}

			// The history entry is added inside the undo/event block, so it is grouped with the
			// insertion it records.
			entry.addParameterEntry("Sequence", site.sequence.getName());
			entry.addParameterEntry("Inserted sequence", stepModel1.getOutputObjects()[0].getName());
			entry.setComment(stepModel2.getHistoryCloning());

			site.sequence.addHistory(entry);

			//This undo/event-block MUST be ended
			seqlist.endUndoAndEventBlock();
		}
	}

	public String getName()
	{
		// The label follows the enzyme of the site set by setContext.
		return "Insert Sequence at This " + site.cutter.getName() + " Site";
	}

	public boolean invokesDialog()
	{
		return true;
	}

	public String getHelpPropertyKey()
	{
		return "SequenceListCanvasAddAction";
	}

	public double getVersion()
	{
		return 1.0;
	}

	public String getClassKey()
	{
		return "ReplaceSelectionWithSequenceAction";
	}

	@Override
	public ClcIcon createIcon()
	{
		return new DefaultClcIcon("editoractions/insert_sequence_at_this_site");
	}

}
