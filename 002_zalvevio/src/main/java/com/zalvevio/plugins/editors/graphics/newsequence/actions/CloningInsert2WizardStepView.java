package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.audit.AuditEntry;
import com.zalvevio.api.base.util.audit.Auditor;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.IntervalTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ComplementarySlidingTextModels;
import com.zalvevio.api.free.gui.components.SlidingLabelsPanel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.MouseInputAdapter;

/**
 * Wizard step where the user drags handles to trim or extend the single-stranded ends of the
 * vector and the insert on both strands. commit() then builds the new insert sequence and moves
 * its features and the vector features to fit it. The cloning strings are indexed
 * [strand][column]: row 0 is the top strand and row 1 the bottom strand. Column 0 is the left
 * vector stub, column 3 is the insert (its two ends joined by "..."), and column 6 is the right
 * vector stub.
 */
public class CloningInsert2WizardStepView extends ClcWizardStepView
{
    private ClcWizardStepLayout panel = null;
    private StandardLayout      upperPanel = null;
    private StandardLayout      midPanel = null;
    
    private StandardLayout      lowerPanel = null;
    
    private JButton                  reverseComplementInsert = null;
    private JLabel                   orientationInsert = null;
    private ComplementarySlidingTextModels cloning = null;   
    private SlidingLabelsPanel            topCloningPanel = null;
    private SlidingLabelsPanel            bottomCloningPanel = null;
    private JLabel                    seqStubLeft = null;
    private JLabel                    seqStubCenter = null;
    private JLabel                    seqStubRight = null;
    private JLabel                    statusLeftCut = null;
    private JLabel                    statusRightCut = null;
    private JLabel                    fivePrimeLeft = null;
    private JLabel                    fivePrimeRight = null;
    private JLabel                    threePrimeLeft = null;
    private JLabel                    threePrimeRight = null;
    private JTextArea                 summary = null;         
    private CloningInsert2WizardStepModel currentModel = null;
    private JScrollPane               horizontalScroll = null;
    /**
     * Holds the insert in its current orientation.
     */
    private Sequence                  insetSequence = null;
    private Sequence                  vectorSequence = null;
    private MouseMotionListener       mouselistener; 
    /**
     * True while the insert is reversed and complemented. It selects the Rc start strings over the start strings.
     */
    private boolean                   isRevCompl = false;    
    /**
     * Result of the latest validation of both cuts.
     */
    private boolean                   bothCutsFit = false;
    
    private String                    summaryFiveEndVectorPosStrand; 
    private String                    summaryFiveEndVectorNegStrand;
    private String                    summaryThreeEndVectorPosStrand;
    private String                    summaryThreeEndVectorNegStrand;
    private String                    summaryFiveEndInsertPosStrand; 
    private String                    summaryFiveEndInsertNegStrand;
    private String                    summaryThreeEndInsertPosStrand;
    private String                    summaryThreeEndInsertNegStrand;
    private String                    orientationString;

    public CloningInsert2WizardStepView(CloningInsert2WizardStepModel model)
    {
        super(model);
        this.currentModel = model;
    }
    
    @Override
    /** 
     * Build new sequence, add newly constructed features.
     */
    public boolean commit() 
    {
        // Returns false without changes while either cut fails validation.
        if(!currentModel.isCommitable())
        {
            return false;
        }
        
        StringBuffer newSeq = new StringBuffer();
        
        // Dots are removed so that the lengths below count residues only.
        String topFivePModelStub = cloning.getCurrentStrings()[0][0].replaceAll("\\.", "");
        String topThreePModelStub = cloning.getCurrentStrings()[0][6].replaceAll("\\.", "");
        String botFivePModelStub = cloning.getCurrentStrings()[1][0].replaceAll("\\.", "");
        String botThreePModelStub = cloning.getCurrentStrings()[1][6].replaceAll("\\.", "");
        
        // Reversed orientation compares against the Rc start strings and original orientation against
        // the start strings. This pairing is the same in every method of this class.
        String[] residuesTopLeftStub = null;
        if(isRevCompl)
        {
            residuesTopLeftStub = currentModel.getStartSequenceStringRc()[0][0].split("\\.\\.\\.");  
        }
        else
        {
            residuesTopLeftStub = currentModel.getStartSequenceString()[0][0].split("\\.\\.\\.");    
        }
        
        String topLeftRetainedResidues = "";
        
        // Split drops trailing empty strings, so element 1 exists only if residues follow the
        // "..." separator. Otherwise nothing is retained.
        if(residuesTopLeftStub.length > 1)
        {
            topLeftRetainedResidues = residuesTopLeftStub[1];
        }
        
        String[] residuesTopRightStub = null;
        if(isRevCompl)
        {
            residuesTopRightStub = currentModel.getStartSequenceStringRc()[0][6].split("\\.\\.\\.");   
        }
        else
        {
            residuesTopRightStub = currentModel.getStartSequenceString()[0][6].split("\\.\\.\\.");    
        }
        
        String topRightRetainedResidues = "";
        // A string made only of separators splits to an empty array. The guard keeps the retained
        // residues empty in that case.
        if(residuesTopRightStub.length > 0)
        {
            topRightRetainedResidues = residuesTopRightStub[0];   
        }
        
        String[] residuesBotLeftStub = null;
        if(isRevCompl)
        {
            residuesBotLeftStub = currentModel.getStartSequenceStringRc()[1][0].split("\\.\\.\\.");
        }
        else
        {
            residuesBotLeftStub = currentModel.getStartSequenceString()[1][0].split("\\.\\.\\.");
        }
        
        String botLeftRetainedResidues = "";
        if(residuesBotLeftStub.length > 1)
        {
            botLeftRetainedResidues = residuesBotLeftStub[1];
        }
        
        String[] residuesBotRightStub = null;
        if(isRevCompl)
        {
            residuesBotRightStub = currentModel.getStartSequenceStringRc()[1][6].split("\\.\\.\\.");    
        }
        else
        {
            residuesBotRightStub = currentModel.getStartSequenceString()[1][6].split("\\.\\.\\.");    
        }
        
        String botRightRetainedResidues = "";
        if(residuesBotRightStub.length > 0)
        {
            botRightRetainedResidues = residuesBotRightStub[0];
        }
        
        // Move the insert start past the residues of the left vector stub that both strands share.
        int maxLength = Math.min(topFivePModelStub.length(), botFivePModelStub.length());          
        // Example: left stubs of 5 and 3 residues move the insert start by 3. Each call shifts it
        // again from the current model value.
        currentModel.setStartPosReplacement(currentModel.getStartPosReplacement() + maxLength);    
        
        // Length of the single-stranded part of the left vector stub. 5 and 3 give 2.
        int leftLengthDiff = Math.abs(topFivePModelStub.length() - botFivePModelStub.length());
        // Retrieve contents of the visible insert strings after alterations
        String[] startString = null;
        
        String topInsetFive = "";
        String topInsetThree = "";
        String botInsetFive = "";
        String botInsetThree ="";
        
        startString = cloning.getCurrentStrings()[0][3].split("\\.\\.\\.");
        
        if(startString.length > 0)
        {
            topInsetFive = startString[0];   
        }
                       
        
        // A right-hand part exists only when the split yields exactly two pieces. A missing "..."
        // leaves it empty.
        if(startString.length == 2)
        {  
            topInsetThree = startString[1];   
        }
         
        String[] endString = null;
    
        endString = cloning.getCurrentStrings()[1][3].split("\\.\\.\\.");
        
        if(endString.length > 0)
        {
            botInsetFive = endString[0];   
        }
        
                
        if(endString.length == 2)
        {  
            botInsetThree = endString[1];   
        }        
        
        // Retrieve contents of the insert model strings
        String[] modelStartString = null;
        String topFiveModelStub = "";
        String topThreeModelStub = "";
        String botFiveModelStub = "";
        String botThreeModelStub ="";
        
        String modelTop;
        String modelBot;
        
        if(isRevCompl)
        {
            modelTop = currentModel.getStartSequenceStringRc()[0][3];
            modelBot = currentModel.getStartSequenceStringRc()[1][3];
        }
        else
        {
            modelTop = currentModel.getStartSequenceString()[0][3];
            modelBot = currentModel.getStartSequenceString()[1][3];
        }
        
        modelStartString = modelTop.split("\\.\\.\\.");
        // Two pieces give both ends. One piece means nothing follows the separator, so only the
        // five-prime part is set.
        if(modelStartString.length==2)
        {
            topFiveModelStub = modelStartString[0];
            topThreeModelStub = modelStartString[1];            
        }
                         
        else if(modelStartString.length == 1)
        {           
            topFiveModelStub = modelStartString[0];  
        }        
        
        modelStartString = modelBot.split("\\.\\.\\.");
        if(modelStartString.length==2)
        {
            botFiveModelStub = modelStartString[0];
            botThreeModelStub = modelStartString[1]; 
        } 
        
        else if(modelStartString.length == 1)
        {           
            botFiveModelStub = modelStartString[0];  
        }    
       
        // Only trimmed residues (negative difference) count; the strand with the longer model stub passes its trimming on to the other strand
        int fiveLengthTopCorr = topInsetFive.length() - topFiveModelStub.length();
        int fiveLengthBotCorr = botInsetFive.length() - botFiveModelStub.length();
        
        // Added residues (a positive difference) do not move feature coordinates, so they are
        // clamped to zero.
        if(fiveLengthTopCorr > 0)
        {
            fiveLengthTopCorr = 0;
        }
        
        if(fiveLengthBotCorr > 0)
        {
            fiveLengthBotCorr = 0;
        }
        
        try  
        {
            if(fiveLengthTopCorr  < 0 && topFiveModelStub.length() > botFiveModelStub.length())
            {
                fiveLengthBotCorr += fiveLengthTopCorr;  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
             
        try
        {
            if(fiveLengthBotCorr < 0 && topFiveModelStub.length() < botFiveModelStub.length())
            {
                fiveLengthTopCorr = fiveLengthTopCorr + fiveLengthBotCorr;  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        // Same rule as the five-prime corrections, applied to the right-hand part of the insert
        // strings.
        int threeLengthTopCorr = topInsetThree.length() - topThreeModelStub.length();
        int threeLengthBotCorr = botInsetThree.length() - botThreeModelStub.length();
        
        if(threeLengthTopCorr > 0)
        {
            threeLengthTopCorr = 0;
        }
        
        if(threeLengthBotCorr > 0)
        {
            threeLengthBotCorr = 0;
        }
        
        try
        {
            if(threeLengthTopCorr < 0 && topThreeModelStub.length() > botThreeModelStub.length())
            {
                threeLengthBotCorr += threeLengthTopCorr; 
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {
            if(threeLengthBotCorr < 0 && topThreeModelStub.length() < botThreeModelStub.length())
            {
                threeLengthTopCorr += threeLengthBotCorr;
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
              
        int insetStart = 0;
        int insetEnd = 0;
        
        try
        {
            if(isRevCompl)
            {
                // In reversed orientation the selected range is mirrored. With length 100 and
                // selection 10 to 30, the insert is read from 70 to 90.
                insetStart = insetSequence.getLength() - currentModel.getInterspaceEnd();
            }
            else
            {
                insetStart = currentModel.getInterspaceStart();
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {
            if(isRevCompl)
            {
                insetEnd = insetSequence.getLength() - currentModel.getInterspaceStart();
            }
            else
            {
                insetEnd = currentModel.getInterspaceEnd();
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {
            // An inverted range would give a negative array size. The exception leaves commit with
            // the model's insert start already moved, and that change is not undone.
            if(insetEnd < insetStart)
            {
                throw new IllegalStateException("Negative intermediate range in insert sequence");
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        // Equal start and end give an empty array, and insetData stays "".
        byte[] byteTab = new byte[insetEnd-insetStart];
           
        MovableByteIterator mbi = insetSequence.getSymbolIterator(insetStart, insetEnd);
        try
        {
            for(int i = 0;i<byteTab.length;i++)
            {
                byteTab[i] = mbi.next();   
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        String insetFiveStub;
        String insetThreeStub;
        int leftOffset;
            
        String insetData = "";
           
        if(byteTab.length > 0)
        {
            insetData = AlphabetTools.convertToString(byteTab, AlphabetTools.getDnaAlphabet());
        }
        
        // The longer five-prime stub supplies the overhang. A bottom stub is complemented so it
        // reads on the top strand. leftOffset is the overhang length: top 2 and bottom 4 give the
        // complement of the bottom stub and an offset of 2.
        if(topInsetFive.length() >= botInsetFive.length())
        {
            insetFiveStub = topInsetFive;
            leftOffset = topInsetFive.length()-botInsetFive.length();
        }
        else
        {
            insetFiveStub = AlphabetTools.getComplement(botInsetFive, AlphabetTools.getDnaAlphabet());
            leftOffset = botInsetFive.length() - topInsetFive.length();
        }        
        
        int rightOffset;
                    
        // Same choice for the three-prime end. rightOffset later trims the Insert feature from the
        // right.
        if(topInsetThree.length() >= botInsetThree.length())
        {
            insetThreeStub = topInsetThree;            
            rightOffset = topInsetThree.length()-botInsetThree.length();    
            
        }
        else
        {
            insetThreeStub = AlphabetTools.getComplement(botInsetThree, AlphabetTools.getDnaAlphabet());
            rightOffset = botInsetThree.length() - topInsetThree.length();   
        }
            
        // Order matters: five-prime stub, insert body, three-prime stub. Feature coordinates below
        // assume this layout.
        newSeq.append(insetFiveStub);
        newSeq.append(insetData);
        newSeq.append(insetThreeStub);
        
        // Move the insert end before the residues of the right vector stub that both strands share.
        int vectorMaxLength = Math.min(topThreePModelStub.length(), botThreePModelStub.length());          
        // Mirror of the insert-start shift on the right side. Stubs of 4 and 6 residues move the
        // end back by 4.
        currentModel.setEndPosReplacement(currentModel.getEndPosReplacement() - vectorMaxLength);
        
        // Single-stranded length of the right vector stub. 4 and 6 give 2.
        int vectorLengthDiff = Math.abs(topThreePModelStub.length() - botThreePModelStub.length());
         
        // When the shifts cross, the vector residues between end and start are appended to the new
        // sequence so they stay in it. End is then set equal to start, so the selected region
        // becomes empty. Start 105 and end 100 append vector positions 100 to 104.
        if(currentModel.getStartPosReplacement() > currentModel.getEndPosReplacement())
        {
            // expand sequence, concatenate        
            byte[] byteTabConcat = new byte[currentModel.getStartPosReplacement()-currentModel.getEndPosReplacement()];
           
            try
            {
                for(int i = 0;i<byteTabConcat.length;i++)
                {
                    byteTabConcat[i] = vectorSequence.getResidueIndexAt(currentModel.getEndPosReplacement()+i);   
                }
            }
            catch(IllegalStateException e)
            {
                throw e;
            }
            newSeq.append(AlphabetTools.convertToString(byteTabConcat, AlphabetTools.getDnaAlphabet()));
            
            currentModel.setEndPosReplacement(currentModel.getStartPosReplacement());
        }
        Sequence novelSeq = FactoryManager.getInstance().getSequenceFactory().createSequence("replace seq", newSeq,AlphabetTools.getDnaAlphabet().getType());
        
        // Vector diffs are model length minus retained residues, while insert diffs are current
        // length minus model length. A negative value yields a removal marker and a positive one
        // an added range.
        int topVectorFivePDiff = topFivePModelStub.length()-topLeftRetainedResidues.length();
        int topVectorThreePDiff = topThreePModelStub.length()-topRightRetainedResidues.length();
        
        int botVectorFivePDiff = botFivePModelStub.length()-botLeftRetainedResidues.length();
        int botVectorThreePDiff = botThreePModelStub.length()-botRightRetainedResidues.length();
        
        int topInsetFivePDiff = topInsetFive.length()-topFiveModelStub.length();
        int topInsetThreePDiff = topInsetThree.length()-topThreeModelStub.length();
        
        int botInsetFivePDiff = botInsetFive.length()-botFiveModelStub.length();
        int botInsetThreePDiff = botInsetThree.length()-botThreeModelStub.length();
        
        // Insert features are carried onto the new sequence with their coordinates clamped to the
        // trimmed ends.
        Iterator<Feature> it = insetSequence.getFeatureIterator();
        while(it.hasNext())
        { 
            Feature featIn = it.next();            
            
            try
            {
                // single-stranded features touching the ends of the insert are left out
                if(featIn.getType().equals(FeatureTypes.SINGLE_STRANDED))
                {  
                    // In "before" mode with the selected feature at vector position 0, only
                    // single-stranded features ending at the insert end are dropped. Otherwise
                    // those starting at 0 are dropped. "after" mode at the vector end mirrors
                    // this. Any other mode drops both kinds.
                    if(currentModel.getTypeOfInsertion().equals("before"))
                    {
                        if(currentModel.getLeftEndOfSelection()==0)
                        {
                            if(featIn.getRegion().getLastPos().getMax()==insetSequence.getLength())
                            {
                                continue;
                            }
                        }
                        else if(featIn.getRegion().getFirstPos().getMin() == 0)
                        {
                            continue;
                        }
                    }
                    
                    else if(currentModel.getTypeOfInsertion().equals("after"))
                    {
                        if(currentModel.getRightEndOfSelection()==vectorSequence.getLength())
                        {
                            if(featIn.getRegion().getFirstPos().getMin() == 0)
                            {
                                continue;
                            }
                        }
                        else if(featIn.getRegion().getLastPos().getMax()==insetSequence.getLength())
                        {
                            continue;
                        }
                    }
                    
                    else if(featIn.getRegion().getFirstPos().getMin() == 0
                            || featIn.getRegion().getLastPos().getMax()==insetSequence.getLength())
                    {
                        continue;
                    }
                }
            }
            catch(IllegalStateException e)
            {
                throw e;
            }
                        
            Region newRegion = null;
            Iterator<Interval> subIt = featIn.getRegion().getIntervalIterator();
            
            while(subIt.hasNext())
            {  
                Interval subInt = subIt.next();               
                
                int startPos;
                int endPos;
                try
                {
                    // Plus-strand features use the top-strand corrections and all others use the
                    // bottom-strand ones. With length 50 and a three-prime correction of -2, an
                    // interval ending at 50 now ends at 48.
                    if(featIn.getRegion().getStrand().equals(Region.STRAND_PLUS))
                    {
                        if(subInt.getLastPos().getMax()>insetSequence.getLength() + threeLengthTopCorr)
                        {                        
                            endPos = insetSequence.getLength() + threeLengthTopCorr;                      
                        }
                        else
                        {
                            endPos = subInt.getLastPos().getMax() + fiveLengthTopCorr;
                        }                    
                    
                        // A start that the five-prime correction would push below zero is set to
                        // 0.
                        if(subInt.getFirstPos().getMin() + fiveLengthTopCorr < 0)
                        {
                            startPos = 0;
                        }                    
                        else
                        {
                            startPos = subInt.getFirstPos().getMin();
                        }
                    }
                    else
                    {
                        if(subInt.getLastPos().getMax()>insetSequence.getLength() + threeLengthBotCorr)
                        {                        
                            endPos = insetSequence.getLength() + threeLengthTopCorr;
                        }
                        
                        else
                        {
                            endPos = subInt.getLastPos().getMax() + fiveLengthBotCorr;
                        }                      
                
                        if(subInt.getFirstPos().getMin() + fiveLengthBotCorr < 0)
                        {
                            startPos = 0;
                        }                
                        else
                        {
                            startPos = subInt.getFirstPos().getMin();
                        }
                    }
                }
                catch(IllegalStateException e)
                {
                    throw e;
                }
                
                    
                // All intervals of one feature are merged into a single region on the feature's
                // strand.
                if(newRegion==null)
                {
                    newRegion = new Region(startPos,endPos,featIn.getRegion().getStrand());                    
                }               
                
                else
                {           
                    newRegion = newRegion.getUnion(new Region(startPos,endPos,featIn.getRegion().getStrand()));                   
                }
                
            }
                        
            novelSeq.addFeature(featIn.getFeatureWithRegion(newRegion));
        }
        
        List<Feature> selectedFeatures = new ArrayList<Feature>();
        List<Feature> allFeatures = new ArrayList<Feature>();
        
        // Vector region that the new insert replaces, after the start and end shifts above.
        Region currentSelectedRegion = new Region(currentModel.getStartPosReplacement(),currentModel.getEndPosReplacement());
        // Retrieve the vector features overlapping the selected region
        Iterator<Feature> selectedIt = vectorSequence.getFeatureIterator(currentModel.getStartPosReplacement(),currentModel.getEndPosReplacement(),0);
        while(selectedIt.hasNext())
        {
            Feature cand = selectedIt.next();
            
            try
            {
                if(cand.getType().equals(FeatureTypes.SINGLE_STRANDED)) // exclude single-stranded features
                {
                    continue;
                }
            }
            catch(IllegalStateException e)
            {
                throw e;
            }

            
            // Region edits below go to the object from createObject. cand goes into allFeatures
            // untouched by this method.
            Feature copy = cand.createObject();

                        
            try
            {
                // allFeatures gets every non single-stranded candidate, including those skipped on
                // the next line for lying inside the selection.
                allFeatures.add(cand);            
                if(currentSelectedRegion.isInRegion(copy.getRegion().getFirstPos().getMin(), false) && currentSelectedRegion.isInRegion(copy.getRegion().getLastPos().getMax(), false)) // skip features lying completely inside the selected region
                {
                    continue;
                }
            }
            catch(IllegalStateException e)
            {
                throw e;
            }
            
            List<Interval> intervals = new ArrayList<Interval>();
            
            Iterator<Interval> subIt = copy.getRegion().getIntervalIterator();
            while(subIt.hasNext())
            {
                Interval cur = subIt.next();
                try
                {
                    // Intervals wholly left of the selection keep their coordinates.
                    if(cur.getFirstPos().getMin() <= currentModel.getStartPosReplacement() && cur.getLastPos().getMax() <= currentModel.getStartPosReplacement())
                    {
                        // outside to the left
                        intervals.add(cur);
                        continue;
                    }

                
                    else if(cur.getFirstPos().getMin() >= currentModel.getEndPosReplacement() && cur.getLastPos().getMax() >= currentModel.getEndPosReplacement())
                    {
                        // outside to the right, shifted by the change in length
                        intervals.add(IntervalTools.getMovedInterval(cur,novelSeq.getLength()-(currentModel.getEndPosReplacement()-currentModel.getStartPosReplacement())));
                        continue;
                    }
                    // ends before the overhang at the end of the selected region
                    else if(cur.getLastPos().getMax() <= currentModel.getEndPosReplacement()-vectorLengthDiff) 
                    {
                        if(cur.getFirstPos().getMin() <= currentModel.getStartPosReplacement())
                        {
                            if(cur.getLastPos().getMax() <= currentModel.getStartPosReplacement()+leftLengthDiff)
                            {
                                intervals.add(cur);
                            }
                            else
                            {
                                // truncate at insertStart+leftLengthDiff
                                intervals.add(new SimpleInterval(cur.getFirstPos(),SimplePosition.valueOf(currentModel.getStartPosReplacement()+leftLengthDiff),cur.getStrand()));
                            }
                        }
                        
                        else if(cur.getLastPos().getMax() <= currentModel.getStartPosReplacement() + leftLengthDiff)
                        {
                            intervals.add(cur);
                        }
                        
                        else if(cur.getFirstPos().getMin() < currentModel.getStartPosReplacement() + leftLengthDiff)
                        {
                            // truncate at insertStart+leftLengthDiff
                            intervals.add(new SimpleInterval(cur.getFirstPos(),SimplePosition.valueOf(currentModel.getStartPosReplacement()+leftLengthDiff),cur.getStrand()));
                        }
                        
                        continue;
                        
                    }
                    
                    // spans the insert: split into a part before and a part after it
                    else if(cur.getFirstPos().getMin() <= currentModel.getStartPosReplacement()+leftLengthDiff)
                    {    
                        int startRegion = currentModel.getStartPosReplacement()+leftLengthDiff;
                        int endRegion = currentModel.getStartPosReplacement()+novelSeq.getLength()-vectorLengthDiff;
                        
                        if(startRegion > endRegion)
                        {
                            int temp = startRegion;
                            startRegion = endRegion;
                            endRegion = temp;
                        }
                        Interval candConstruct = new SimpleInterval(cur.getFirstPos(), SimplePosition.valueOf(startRegion), cur.getStrand());
                        intervals.add(candConstruct);
                        // The right piece's end moves by the same length change as intervals lying
                        // fully to the right.
                        intervals.add(new SimpleInterval(SimplePosition.valueOf(endRegion),SimplePosition.valueOf(cur.getLastPos().getMax()+(novelSeq.getLength()-(currentModel.getEndPosReplacement()-currentModel.getStartPosReplacement()))),cur.getStrand()));                                               
                        continue;
                    }
                    else if(cur.getFirstPos().getMin() < currentModel.getEndPosReplacement()-vectorLengthDiff)
                    {
                        intervals.add(new SimpleInterval(SimplePosition.valueOf(currentModel.getStartPosReplacement()+novelSeq.getLength()-
                                vectorLengthDiff),SimplePosition.valueOf(cur.getLastPos().getMax()-currentModel.getEndPosReplacement()+currentModel.getStartPosReplacement()+novelSeq.getLength()),cur.getStrand()));                                                                       
                    }
                    else
                    {
                        intervals.add(new SimpleInterval(SimplePosition.valueOf(cur.getFirstPos().getMin()-currentModel.getEndPosReplacement()+currentModel.getStartPosReplacement()+novelSeq.getLength()),
                                SimplePosition.valueOf(cur.getLastPos().getMax()-currentModel.getEndPosReplacement()+currentModel.getStartPosReplacement()+novelSeq.getLength()),cur.getStrand()));                    
                    }
                }
                catch(IllegalStateException e)
                {
                    throw e;
                }
                
 
            }
            try
            {
                // When no interval is collected, the object keeps its original region.
                if(intervals.size() > 0)
                {
                    Region regionExcluded = new Region(intervals);                    
                    copy.setRegion(regionExcluded);
                }
            }
            catch(IllegalStateException e)
            {
                throw e;
            }
            
            

            selectedFeatures.add(copy);
        }
        try
        {
            currentModel.setRecoveredFeaturesVectorStubs(selectedFeatures);
            currentModel.setRemoveTheseFeaturesFirst(allFeatures);
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        Region.Strand strand;
        
        try
        {
            if(isRevCompl)
            {
                strand = Region.STRAND_MINUS;
            }
            else
            {
                strand = Region.STRAND_PLUS;
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        // The Insert feature excludes the single-stranded overhangs. Length 60 with leftOffset 2
        // and rightOffset 3 gives 2 to 57.
        Region insert = new Region (leftOffset, novelSeq.getLength()-rightOffset,strand);
        Feature f = new Feature("Insert",insert,FeatureTypes.INSERTION);    
        f.addAnnotation("note", "\"originates from "+insetSequence.getName()+"\"");
        
        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        novelSeq.addFeature(f);
        
        // Audit entries are written only when auditing is enabled. The note repeats the one on the
        // Insert feature.
        if(manager.isAuditEnabled())
        {
            AuditEntry ae = new AuditEntry();
            ae.setDescription("Insert");
            ae.setDate(new Date());
            ae.setUserName(manager.getUserContext().getUsername());
            ae.addParameter(Pair.of("note", "\"originates from "+insetSequence.getName()+"\""));
            Auditor.audit(novelSeq, ae, insert);
        }        
             
        int topInsertAdded = 0; int topInsertRemoved = 0;
        int botInsertAdded = 0; int botInsertRemoved = 0;
        int topVectorAdded = 0; int topVectorRemoved = 0;
        int botVectorAdded = 0; int botVectorRemoved = 0;
        
        // Counts come from the stub length differences. The five-prime comparison fills the top*
        // counters and the three-prime one fills the bot* counters. Vector counts equal insert
        // counts.
        if(topInsetFive.length()>botInsetFive.length())
        {
            topInsertRemoved = topInsetFive.length()-botInsetFive.length();
            topVectorRemoved = topInsertRemoved;
        }
        else if(botInsetFive.length() > topInsetFive.length())
        {
            topInsertAdded = botInsetFive.length()-topInsetFive.length();
            topVectorAdded = topInsertAdded;
        }
        
        if(topInsetThree.length() > botInsetThree.length())
        {
            botInsertRemoved = topInsetThree.length()-botInsetThree.length();
            botVectorRemoved = botInsertRemoved;
        }
        else if(botInsetThree.length() > topInsetThree.length())
        {
            botInsertAdded = botInsetThree.length()-topInsetThree.length();
            botVectorAdded = botInsertAdded;
        }
        
        // Insert markers are added first and vector markers second. Both append to the model's
        // left-stub and right-stub feature lists.
        addRemoveFeatures(novelSeq.getLength(),topInsertAdded,topInsertRemoved,botInsertAdded,botInsertRemoved,topInsetFivePDiff,topInsetThreePDiff,botInsetFivePDiff,botInsetThreePDiff,true);
        addRemoveFeatures(novelSeq.getLength(),topVectorAdded,topVectorRemoved,botVectorAdded,botVectorRemoved,topVectorFivePDiff,topVectorThreePDiff,botVectorFivePDiff,botVectorThreePDiff,false);

        // The cut spans the new insert from the shifted start. With start 100 and 60 residues it
        // ends at 160.
        currentModel.setSelectionStart(currentModel.getStartPosReplacement());
        currentModel.setSelectionEnd(currentModel.getStartPosReplacement()+novelSeq.getLength());        
        currentModel.setReplacementSequence(novelSeq);            

        return true;
    }
    
    /**
     * Adds "Removed residues" and "Added residues" markers for one side, the insert when
     * areStartFeats is true and the vector when it is false. A removal is a zero-length region at
     * the anchor. An addition spans diff residues: after the anchor for the insert, before it for
     * the vector. Changes at the five-prime ends go to the model's left-stub feature list and changes at
     * the three-prime ends go to its right-stub feature list. A diff of zero adds nothing.
     */
    private void addRemoveFeatures(int insetLength, int topFiveGained, int topFiveLost, int topThreeGained, int topThreeLost, int topFivePDiff, int topThreePDiff, int botFivePDiff, int botThreePDiff, boolean areStartFeats)
    {
        List<Feature> endFeats = currentModel.getFeaturesLeftStub();
        List<Feature> startFeats = currentModel.getFeaturesRightStub();
        
        // positive strand, start of the sequence
        if(topFivePDiff < 0)
        {           
            Feature lost = null;
            if(areStartFeats)
            {
                lost = new Feature("Removed residues",new Region(topFiveGained,topFiveGained,Region.STRAND_PLUS),FeatureTypes.REMOVED);
                // The note takes the first space-separated word of the summary, which is the
                // residue string before " removed" or " added". A "no change" summary gives "no".
                lost.addAnnotation("note","Removed during cloning: " + this.summaryFiveEndInsertPosStrand.split(" ")[0]);
            }
            else
            {
                lost = new Feature("Removed residues",new Region(topFiveGained,topFiveGained,Region.STRAND_PLUS),FeatureTypes.REMOVED);
                lost.addAnnotation("note","Removed during cloning: " + this.summaryThreeEndVectorPosStrand.split(" ")[0]);
            }
            
            endFeats.add(lost);                                
        }
        
        else if(topFivePDiff > 0)
        {            
            Feature gained = null;
            if(areStartFeats)
            {
                // With topFiveGained 2 and topFivePDiff 3, the marker covers positions 2 to 5.
                gained = new Feature("Added residues", new Region(topFiveGained,topFiveGained+topFivePDiff,Region.STRAND_PLUS),FeatureTypes.ADDED);                 
                gained.addAnnotation("note","Added during cloning: " + this.summaryFiveEndInsertPosStrand.split(" ")[0]);
            }
            else
            {
                // The vector marker ends at the anchor. With anchor 2 and diff 3 it covers -1 to
                // 2.
                gained = new Feature("Added residues", new Region(topFiveGained-topFivePDiff,topFiveGained,Region.STRAND_PLUS),FeatureTypes.ADDED); 
                gained.addAnnotation("note","Added during cloning: " + this.summaryThreeEndVectorPosStrand.split(" ")[0]);
            }
            endFeats.add(gained);                                           
        }
        
        // negative strand, start of the sequence
        if(botFivePDiff < 0)
        {           
            Feature lost = null;
            if(areStartFeats)
            {
                lost = new Feature("Removed residues",new Region(topFiveLost,topFiveLost,Region.STRAND_MINUS),FeatureTypes.REMOVED);
                lost.addAnnotation("note","Removed during cloning: " + this.summaryThreeEndInsertNegStrand.split(" ")[0]);
            }
            else
            {
                lost = new Feature("Removed residues",new Region(topFiveLost,topFiveLost,Region.STRAND_MINUS),FeatureTypes.REMOVED);
                lost.addAnnotation("note","Removed during cloning: " + this.summaryFiveEndVectorNegStrand.split(" ")[0]);
            }
            endFeats.add(lost);                                
        }
        
        else if(botFivePDiff > 0)
        {            
            Feature gained = null;
            if(areStartFeats)
            {
                gained = new Feature("Added residues", new Region(topFiveLost,topFiveLost+botFivePDiff,Region.STRAND_MINUS),FeatureTypes.ADDED); 
                gained.addAnnotation("note","Added during cloning: " + this.summaryThreeEndInsertNegStrand.split(" ")[0]); 
            }
            else
            {
                gained = new Feature("Added residues", new Region(topFiveLost-botFivePDiff,topFiveLost,Region.STRAND_MINUS),FeatureTypes.ADDED); 
                gained.addAnnotation("note","Added during cloning: " + this.summaryFiveEndVectorNegStrand.split(" ")[0]);
            }
            endFeats.add(gained);                                           
        } 
        // Writes the list back once the five-prime markers are appended. The right-stub list is written
        // back at the end of the method.
        currentModel.setFeaturesLeftStub(endFeats);
        // positive strand, end of the sequence
        if(topThreePDiff < 0)
        {           
            Feature lost = null;
            if(areStartFeats)
            {
                // Three-prime anchors count back from the end of the new insert. With insetLength
                // 60 and topThreeGained 0, a removal is marked at 60.
                lost = new Feature("Removed residues",new Region(insetLength-topThreeGained,insetLength-topThreeGained,Region.STRAND_PLUS),FeatureTypes.REMOVED);  
                lost.addAnnotation("note","Removed during cloning: " + this.summaryThreeEndInsertPosStrand.split(" ")[0]);
            }
            else
            {
                lost = new Feature("Removed residues",new Region(insetLength-topThreeGained,insetLength-topThreeGained,Region.STRAND_PLUS),FeatureTypes.REMOVED);  
                lost.addAnnotation("note","Removed during cloning: " + this.summaryFiveEndVectorPosStrand.split(" ")[0]);
            }
            startFeats.add(lost);                                
        }
        
        else if(topThreePDiff > 0)
        {            
            Feature gained = null;
            if(areStartFeats)
            {
                // With insetLength 60, anchor offset 0 and diff 3, the added residues cover 57 to
                // 60.
                gained = new Feature("Added residues", new Region(insetLength-topThreeGained-topThreePDiff,insetLength-topThreeGained,Region.STRAND_PLUS),FeatureTypes.ADDED);  
                gained.addAnnotation("note","Added during cloning: " + this.summaryThreeEndInsertPosStrand.split(" ")[0]);
            }
            else
            {
                // The vector variant starts at or after insetLength. With insetLength 60,
                // topThreeGained 0 and diff 3 it covers 60 to 63.
                gained = new Feature("Added residues", new Region(insetLength+topThreeGained,insetLength+topThreeGained+topThreePDiff,Region.STRAND_PLUS),FeatureTypes.ADDED);  
                gained.addAnnotation("note","Added during cloning: " + this.summaryFiveEndVectorPosStrand.split(" ")[0]);
            }
            startFeats.add(gained);                                           
        }
        
        // negative strand, end of the sequence
        if(botThreePDiff < 0)
        {           
            Feature lost = null;
            if(areStartFeats)
            {
                lost = new Feature("Removed residues",new Region(insetLength-topThreeLost,insetLength-topThreeLost,Region.STRAND_MINUS),FeatureTypes.REMOVED);  
                lost.addAnnotation("note","Removed during cloning: " + this.summaryFiveEndInsertNegStrand.split(" ")[0]);
            }
            else
            {
                lost = new Feature("Removed residues",new Region(insetLength-topThreeLost,insetLength-topThreeLost,Region.STRAND_MINUS),FeatureTypes.REMOVED);  
                lost.addAnnotation("note","Removed during cloning: " + this.summaryThreeEndVectorNegStrand.split(" ")[0]);
            }
            startFeats.add(lost);                                
        }
        
        else if(botThreePDiff > 0)
        {            
            Feature gained = null;
            if(areStartFeats)
            {
                gained = new Feature("Added residues", new Region(insetLength-topThreeLost-botThreePDiff,insetLength-topThreeLost,Region.STRAND_MINUS),FeatureTypes.ADDED); 
                gained.addAnnotation("note","Added during cloning: " + this.summaryFiveEndInsertNegStrand.split(" ")[0]);
            }
            else
            {
                gained = new Feature("Added residues", new Region(insetLength+topThreeLost,insetLength+topThreeLost+botThreePDiff,Region.STRAND_MINUS),FeatureTypes.ADDED); 
                gained.addAnnotation("note","Added during cloning: " + this.summaryThreeEndVectorNegStrand.split(" ")[0]);
            }
            startFeats.add(gained);                                           
        } 
        currentModel.setFeaturesRightStub(startFeats);
    }


    /**
     * Built once and reused until refresh() clears panel. All summaries start at "no change" in
     * original orientation.
     */
    public JComponent getUI() 
    {
        if(panel == null)
        {
            orientationString = "orientation: original";  
            summaryFiveEndVectorPosStrand = "no change"; 
            summaryFiveEndVectorNegStrand = "no change";
            summaryThreeEndVectorPosStrand = "no change";
            summaryThreeEndVectorNegStrand = "no change";
            summaryFiveEndInsertPosStrand = "no change"; 
            summaryFiveEndInsertNegStrand = "no change";
            summaryThreeEndInsertPosStrand = "no change";
            summaryThreeEndInsertNegStrand = "no change";        
            
            // Kept as a field because the orientation toggle replaces it with its reverse
            // complement.
            insetSequence = (Sequence)currentModel.getInputObjects().get(0);
            vectorSequence = currentModel.getVectorSequence();
            
            panel = new ClcWizardStepLayout();
            upperPanel = new StandardLayout();  
            lowerPanel = new StandardLayout();
            
            reverseComplementInsert = new JButton("Change orientation of " + ((Sequence)currentModel.getInputObjects().get(0)).getName());
            
            reverseComplementInsert.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {   
                    // The old panels and labels are removed and lose the drag listener before
                    // being replaced. Otherwise stale components would stay in the grid and keep
                    // firing validation.
                    horizontalScroll.remove(midPanel);
                    midPanel.remove(topCloningPanel);
                    midPanel.remove(bottomCloningPanel);
                    midPanel.remove(statusLeftCut);
                    midPanel.remove(statusRightCut);
                    midPanel.remove(seqStubLeft);
                    midPanel.remove(seqStubCenter);
                    midPanel.remove(seqStubRight);
                    
                    topCloningPanel.removeMouseMotionListener(mouselistener);
                    bottomCloningPanel.removeMouseMotionListener(mouselistener);
                    
                    // Orientation is read from the label text, so that text and isRevCompl must
                    // change together.
                    if(orientationInsert.getText().indexOf("original") != -1)
                    {                    
                        orientationInsert.setText("<html>&nbsp;&nbsp;&nbsp;&nbsp;Orientation: <b>reversed & complement</b></html>");
                        orientationString = "orientation: reversed & complement";
                        isRevCompl = true;
                        cloning = new ComplementarySlidingTextModels(currentModel.getFullSequenceStringRc(), currentModel.getStartSequenceStringRc()); 
                        topCloningPanel = new SlidingLabelsPanel(cloning.getTopModel(),true);
                        bottomCloningPanel = new SlidingLabelsPanel(cloning.getBotModel(),false);
                        
                    } 
                    else
                    {
                        orientationInsert.setText("<html>&nbsp;&nbsp;&nbsp;&nbsp;Orientation: <b>original</b></html>");   
                        orientationString = "orientation: original";
                        isRevCompl = false;
                        cloning = new ComplementarySlidingTextModels(currentModel.getFullSequenceString(), currentModel.getStartSequenceString()); 
                        topCloningPanel = new SlidingLabelsPanel(cloning.getTopModel(),true);
                        bottomCloningPanel = new SlidingLabelsPanel(cloning.getBotModel(),false);
                    }
                    
                    // Applied on every toggle, so two toggles return to the original orientation.
                    insetSequence = SequenceTools.getReverseComplement(insetSequence); 
                    redrawMidPanel();
                    setSliderPositions();                    
                    
                    summaryFiveEndVectorPosStrand = "no change";
                    summaryFiveEndVectorNegStrand = "no change";
                    summaryThreeEndVectorPosStrand = "no change";
                    summaryThreeEndVectorNegStrand = "no change";
                    summaryFiveEndInsertPosStrand = "no change";
                    summaryFiveEndInsertNegStrand = "no change";
                    summaryThreeEndInsertPosStrand = "no change";
                    summaryThreeEndInsertNegStrand = "no change";
                    
                    // bothCutsFit was just recomputed by setSliderPositions.
                    currentModel.setCommitable(bothCutsFit);
                    currentModel.fireModelChanged();                   
                }                
            });
            
            orientationInsert = new JLabel("<html>&nbsp;&nbsp;&nbsp;&nbsp;Orientation: <b>original</b></html>");
            
            upperPanel.addComps(reverseComplementInsert, orientationInsert);
        
            midPanel = new StandardLayout();   
            
            horizontalScroll = new JScrollPane(midPanel,JScrollPane.VERTICAL_SCROLLBAR_NEVER,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)
            {                
                private static final long serialVersionUID = 1L;
                @Override
                public Dimension getMinimumSize()
                {
                    // Minimum size equals preferred size so the layout does not shrink the view.
                    return super.getPreferredSize();
                }
            };
            
            horizontalScroll.setPreferredSize(new Dimension(620,150)); 
            // Each drag revalidates both cuts, updates icons and summaries, and sets whether the
            // step can commit.
            mouselistener = new MouseInputAdapter()
            {               
                @Override
                public void mouseDragged(MouseEvent m)
                {      
                    boolean bLeft = validateLeftCut();
                    if(bLeft)
                    {
                        statusLeftCut.setIcon(IconLoader.loadIcon("buttons/green_checkmark_16_n_p.png"));
                    }                    
                    else
                    {
                        statusLeftCut.setIcon(IconLoader.loadIcon("buttons/forbid_sign_1_16_n_p.png"));
                    }
                    
                    boolean bRight = validateRightCut();                    
                    if(bRight)
                    {
                        statusRightCut.setIcon(IconLoader.loadIcon("buttons/green_checkmark_16_n_p.png"));
                    }
                    else
                    {
                        statusRightCut.setIcon(IconLoader.loadIcon("buttons/forbid_sign_1_16_n_p.png"));
                    }  
                    
                    // Column-6 results go into the vector five-prime positive and three-prime
                    // negative fields. Column-0 results go into the other two. Each call
                    // recomputes from the current strings.
                    summaryFiveEndVectorPosStrand = setVectorThreeEndChange()[0];        
                    summaryThreeEndVectorNegStrand = setVectorThreeEndChange()[1];      
                    summaryThreeEndVectorPosStrand = setVectorFiveEndChange()[0];    
                    summaryFiveEndVectorNegStrand = setVectorFiveEndChange()[1];  
               
                    // Insert summaries use the same cross mapping between five-prime and
                    // three-prime fields.
                    summaryFiveEndInsertPosStrand = setInsertThreeEndChange()[0];       
                    summaryThreeEndInsertNegStrand = setInsertThreeEndChange()[1]; 
                    summaryThreeEndInsertPosStrand = setInsertFiveEndChange()[0];   
                    summaryFiveEndInsertNegStrand = setInsertFiveEndChange()[1]; 
                    
                    bothCutsFit = bLeft & bRight;
                    currentModel.setCommitable(bothCutsFit);
                    currentModel.fireModelChanged();                    
                }
            };       
                  
            // Must come after mouselistener is assigned, because redrawMidPanel attaches it to
            // these panels.
            cloning = new ComplementarySlidingTextModels(currentModel.getFullSequenceString(), currentModel.getStartSequenceString());
            
            topCloningPanel = new SlidingLabelsPanel(cloning.getTopModel(),true);
            bottomCloningPanel = new SlidingLabelsPanel(cloning.getBotModel(),false); 
            
            redrawMidPanel();
            
            summary = new JTextArea(11,1);
            summary.setLineWrap(true);
            summary.setEditable(false);
            
            JScrollPane summarypanel = new JScrollPane(summary)
            {
                private static final long serialVersionUID = 1L;                

                @Override
                public Dimension getMinimumSize()
                {
                    return super.getPreferredSize();
                }
            };
            
            summarypanel.setPreferredSize(new Dimension(620,100));
            lowerPanel.addComp(summarypanel);    
            
            // Runs after redrawMidPanel, which creates the status labels this call sets.
            setSliderPositions();
            
            panel.addComponentGroup("Summary", lowerPanel);                            
            panel.addComponentGroupAbove("Drag handles to adjust sequence overhangs", horizontalScroll);
            panel.addComponentGroupAbove("Change insert orientation", upperPanel);
            // Uses the validation result from setSliderPositions.
            currentModel.setCommitable(bothCutsFit);
        }
        
        return panel; 
    }
    
    /**
     * Compares the part before "..." in the insert column with the model and returns {top, bottom}
     * summaries. A shorter current part reports the model prefix as removed. Model "ACGT" against
     * current "GT" gives "AC removed", and current "TTACGT" gives "TT added".
     */
    private String[] setInsertThreeEndChange()
    {
        String[][] current = cloning.getCurrentStrings();

        String summaryPosStrand = "";        
        String summaryNegStrand = "";        

        String[] stubPos = current[0][3].split("\\.\\.\\.");   
        String[] threeEndPositiveStub = currentModel.getStartSequenceStringRc()[0][3].split("\\.\\.\\.");
        String[] modelThreeEndPositiveStub = currentModel.getStartSequenceString()[0][3].split("\\.\\.\\.");
        
        int posStrand = 0; int posPreviewObjectsStrand = 0; int posTableObjectsStrand = 0; 
        String posFullVectorObjectsStrand="";String posPreviewVectorObjectsStrand="";String posTableVectorObjectsStrand="";
        if(stubPos.length > 0)
        {
            posStrand = stubPos[0].length();
            posFullVectorObjectsStrand = stubPos[0];
        }
        if(modelThreeEndPositiveStub.length > 0)
        {
            posTableObjectsStrand = modelThreeEndPositiveStub[0].length();
            posTableVectorObjectsStrand = modelThreeEndPositiveStub[0];
        }
        if(threeEndPositiveStub.length > 0)
        {
            posPreviewObjectsStrand = threeEndPositiveStub[0].length();
            posPreviewVectorObjectsStrand = threeEndPositiveStub[0];
        }
        
        try
        {
            if(isRevCompl)
            {
                if(posStrand < posPreviewObjectsStrand)
                {
                    summaryPosStrand = posPreviewVectorObjectsStrand.substring(0,posPreviewObjectsStrand-posStrand) + " removed";
                }
                else if(posStrand > posPreviewObjectsStrand)
                {
                    summaryPosStrand = posFullVectorObjectsStrand.substring(0,posStrand-posPreviewObjectsStrand) + " added";
                } 
                else
                {
                    summaryPosStrand = "no change";  
                }
            }  
            else if(posStrand < posTableObjectsStrand)
            {
                summaryPosStrand = posTableVectorObjectsStrand.substring(0,posTableObjectsStrand-posStrand) + " removed";
            }
            else if(posStrand > posTableObjectsStrand)
            {
                summaryPosStrand = posFullVectorObjectsStrand.substring(0,posStrand-posTableObjectsStrand) + " added";
            } 
            else
            {
                summaryPosStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }    
        
        String[] threeEndNegativeStub = current[1][3].split("\\.\\.\\.");
        String[] modelThreeEndNegativeStub = currentModel.getStartSequenceStringRc()[1][3].split("\\.\\.\\.");
        String[] modelThreeEndNegativeTableStub = currentModel.getStartSequenceString()[1][3].split("\\.\\.\\.");
        
        int negStrand = 0; int negPreviewObjectsStrand = 0; int negTableObjectsStrand=0;
        String negFullVectorObjectsStrand="";String negPreviewVectorObjectsStrand="";String negTableVectorObjectsStrand="";
        
        if(threeEndNegativeStub.length > 0)
        {
            negStrand = threeEndNegativeStub[0].length();
            negFullVectorObjectsStrand = threeEndNegativeStub[0];
        }
        
        if(modelThreeEndNegativeTableStub.length > 0)
        {
            negTableObjectsStrand = modelThreeEndNegativeTableStub[0].length();
            negTableVectorObjectsStrand = modelThreeEndNegativeTableStub[0];
        }        
        
        if(modelThreeEndNegativeStub.length > 0)
        {
            negPreviewObjectsStrand = modelThreeEndNegativeStub[0].length();
            negPreviewVectorObjectsStrand = modelThreeEndNegativeStub[0];            
        }
               
        try
        {
            if(isRevCompl)
            {
                if(negStrand < negPreviewObjectsStrand)
                {
                    summaryNegStrand = negPreviewVectorObjectsStrand.substring(0,negPreviewObjectsStrand-negStrand) + " removed";
                }             
                else if(negStrand > negPreviewObjectsStrand)
                {
                    summaryNegStrand = negFullVectorObjectsStrand.substring(0,negStrand-negPreviewObjectsStrand) + " added";
                } 
                else
                {
                    summaryNegStrand = "no change";  
                }
            }
            else if(negStrand < negTableObjectsStrand)
            {
                summaryNegStrand = negTableVectorObjectsStrand.substring(0,negTableObjectsStrand-negStrand) + " removed";
            }             
            else if(negStrand > negTableObjectsStrand)
            {
                summaryNegStrand = negFullVectorObjectsStrand.substring(0,negStrand-negTableObjectsStrand) + " added";
            } 
            else
            {
                summaryNegStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        return new String[] {summaryPosStrand,summaryNegStrand};        
    }
    
    /**
     * Same as the three-prime check, but on the part after "...", so the difference is taken from
     * the end. Model "ACGT" against current "AC" gives "GT removed". A missing second part counts
     * as length 0.
     */
    private String[] setInsertFiveEndChange()
    {
        String[][] current = cloning.getCurrentStrings();

        String summaryPosStrand = "";        
        String summaryNegStrand = "";        

        String[] stubPos = current[0][3].split("\\.\\.\\.");   
        String[] fiveEndPositiveStub = currentModel.getStartSequenceStringRc()[0][3].split("\\.\\.\\.");
        String[] modelFiveEndPositiveStub = currentModel.getStartSequenceString()[0][3].split("\\.\\.\\.");
        
        int posStrand = 0; int posPreviewObjectsStrand = 0; int posTableObjectsStrand = 0; 
        String posFullVectorObjectsStrand="";String posPreviewVectorObjectsStrand="";String posTableVectorObjectsStrand="";
        
        if(stubPos.length == 2)
        {
            posStrand = stubPos[1].length();
            posFullVectorObjectsStrand = stubPos[1];
        }
        if(modelFiveEndPositiveStub.length == 2)
        {
            posTableObjectsStrand = modelFiveEndPositiveStub[1].length();
            posTableVectorObjectsStrand = modelFiveEndPositiveStub[1];
        }
        if(fiveEndPositiveStub.length == 2)
        {
            posPreviewObjectsStrand = fiveEndPositiveStub[1].length();
            posPreviewVectorObjectsStrand = fiveEndPositiveStub[1];
        }
          
        try
        {
            if(isRevCompl)
            {
                if(posStrand < posPreviewObjectsStrand)
                {
                    summaryPosStrand = posPreviewVectorObjectsStrand.substring(posStrand)+ " removed";
                }
                else if(posStrand > posPreviewObjectsStrand)
                {
                    summaryPosStrand = posFullVectorObjectsStrand.substring(posPreviewObjectsStrand)+ " added";
                } 
                else
                {
                    summaryPosStrand = "no change";  
                }
            }
            else if(posStrand < posTableObjectsStrand)
            {
                summaryPosStrand = posTableVectorObjectsStrand.substring(posStrand)+ " removed";
            }
            else if(posStrand > posTableObjectsStrand)
            {
                summaryPosStrand = posFullVectorObjectsStrand.substring(posTableObjectsStrand)+ " added";
            } 
            else
            {
                summaryPosStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
           
        String[] fiveEndNegativeStub = current[1][3].split("\\.\\.\\.");
        String[] modelFiveEndNegativeStub = currentModel.getStartSequenceStringRc()[1][3].split("\\.\\.\\.");
        String[] modelFiveEndNegativeTableStub = currentModel.getStartSequenceString()[1][3].split("\\.\\.\\.");        
        
        int negStrand = 0; int negPreviewObjectsStrand = 0; int negTableObjectsStrand=0;
        String negFullVectorObjectsStrand="";String negPreviewVectorObjectsStrand="";String negTableVectorObjectsStrand="";
        
        if(fiveEndNegativeStub.length == 2)
        {
            negStrand = fiveEndNegativeStub[1].length();
            negFullVectorObjectsStrand = fiveEndNegativeStub[1];
        }
        
        if(modelFiveEndNegativeTableStub.length == 2)
        {
            negTableObjectsStrand = modelFiveEndNegativeTableStub[1].length();
            negTableVectorObjectsStrand = modelFiveEndNegativeTableStub[1];            
        }
        
        if(modelFiveEndNegativeStub.length == 2)
        {
            negPreviewObjectsStrand= modelFiveEndNegativeStub[1].length();
            negPreviewVectorObjectsStrand = modelFiveEndNegativeStub[1];
        }
        
        try
        {
            if(isRevCompl)
            {
                if(negStrand < negPreviewObjectsStrand)
                {
                    summaryNegStrand = negPreviewVectorObjectsStrand.substring(negStrand)+ " removed";
                    
                }
                else if(negStrand > negPreviewObjectsStrand)
                {
                    summaryNegStrand = negFullVectorObjectsStrand.substring(negPreviewObjectsStrand)+ " added";
                } 
                else
                {
                    summaryNegStrand = "no change";  
                }
            }
            
            else if(negStrand < negTableObjectsStrand)
            {
                summaryNegStrand = negTableVectorObjectsStrand.substring(negStrand) + " removed";
                
            }
            else if(negStrand > negTableObjectsStrand)
            {
                summaryNegStrand = negFullVectorObjectsStrand.substring(negTableObjectsStrand)+ " added";
            } 
            else
            {
                summaryNegStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        return new String[] {summaryPosStrand,summaryNegStrand};            
    }
    
    /**
     * Compares the whole right vector stub (column 6) with the model. The difference is the
     * leading residues: model length 6 against current 4 reports the first 2 model characters as
     * removed.
     */
    private String[] setVectorThreeEndChange()
    {
        String[][] current = cloning.getCurrentStrings();

        String summaryPosStrand = "";        
        String summaryNegStrand = "";        

        try
        {
            if(isRevCompl)
            {
                if(current[0][6].length() < currentModel.getStartSequenceStringRc()[0][6].length())
                {
                    summaryPosStrand = currentModel.getStartSequenceStringRc()[0][6].substring(0,currentModel.getStartSequenceStringRc()[0][6].length()-current[0][6].length()) + " removed";
                }
                else if(current[0][6].length() > currentModel.getStartSequenceStringRc()[0][6].length())
                {
                    summaryPosStrand = current[0][6].substring(0,current[0][6].length()-currentModel.getStartSequenceStringRc()[0][6].length()) + " added";
                } 
                else
                {
                    summaryPosStrand = "no change";  
                }
            }  
            else if(current[0][6].length() < currentModel.getStartSequenceString()[0][6].length())
            {
                summaryPosStrand = currentModel.getStartSequenceString()[0][6].substring(0,currentModel.getStartSequenceString()[0][6].length()-current[0][6].length()) + " removed";
            }
            else if(current[0][6].length() > currentModel.getStartSequenceString()[0][6].length())
            {
                summaryPosStrand = current[0][6].substring(0,current[0][6].length()-currentModel.getStartSequenceString()[0][6].length()) + " added";
            } 
            else
            {
                summaryPosStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }        
               
        try
        {
            if(isRevCompl)
            {
                if(current[1][6].length() < currentModel.getStartSequenceStringRc()[1][6].length())
                {
                    summaryNegStrand = currentModel.getStartSequenceStringRc()[1][6].substring(0,currentModel.getStartSequenceStringRc()[1][6].length()-current[1][6].length()) + " removed";
                }             
                else if(current[1][6].length() > currentModel.getStartSequenceStringRc()[1][6].length())
                {
                    summaryNegStrand = current[1][6].substring(0,current[1][6].length()-currentModel.getStartSequenceStringRc()[1][6].length()) + " added";
                } 
                else
                {
                    summaryNegStrand = "no change";  
                }
            }
            else if(current[1][6].length() < currentModel.getStartSequenceString()[1][6].length())
            {
                summaryNegStrand = currentModel.getStartSequenceString()[1][6].substring(0,currentModel.getStartSequenceString()[1][6].length()-current[1][6].length()) + " removed";
            }             
            else if(current[1][6].length() > currentModel.getStartSequenceString()[1][6].length())
            {
                summaryNegStrand = current[1][6].substring(0, current[1][6].length()-currentModel.getStartSequenceString()[1][6].length()) + " added";
            } 
            else
            {
                summaryNegStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        return new String[] {summaryPosStrand,summaryNegStrand};        
    }
    
    /**
     * Compares the left vector stub (column 0) with the model. The difference is the trailing
     * part: a current length of 4 against a longer model reports the model text from index 4 as
     * removed.
     */
    private String[] setVectorFiveEndChange()
    {
        String[][] current = cloning.getCurrentStrings();

        String summaryPosStrand = "";        
        String summaryNegStrand = "";        

        try
        {
            if(isRevCompl)
            {
                if(current[0][0].length() < currentModel.getStartSequenceStringRc()[0][0].length())
                {
                    summaryPosStrand = currentModel.getStartSequenceStringRc()[0][0].substring(current[0][0].length())+ " removed";
                }
                else if(current[0][0].length() > currentModel.getStartSequenceStringRc()[0][0].length())
                {
                    summaryPosStrand = current[0][0].substring(currentModel.getStartSequenceStringRc()[0][0].length())+ " added";
                } 
                else
                {
                    summaryPosStrand = "no change";  
                }
            }
            else if(current[0][0].length() < currentModel.getStartSequenceString()[0][0].length())
            {
                summaryPosStrand = currentModel.getStartSequenceString()[0][0].substring(current[0][0].length())+ " removed";
            }
            else if(current[0][0].length() > currentModel.getStartSequenceString()[0][0].length())
            {
                summaryPosStrand = current[0][0].substring(currentModel.getStartSequenceString()[0][0].length())+ " added";
            } 
            else
            {
                summaryPosStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }     
           
        try
        {
            if(isRevCompl)
            {
                if(current[1][0].length() < currentModel.getStartSequenceStringRc()[1][0].length())
                {
                    summaryNegStrand = currentModel.getStartSequenceStringRc()[1][0].substring(current[1][0].length())+ " removed";
                }
                else if(current[1][0].length() > currentModel.getStartSequenceStringRc()[1][0].length())
                {
                    summaryNegStrand = current[1][0].substring(currentModel.getStartSequenceStringRc()[1][0].length())+ " added";
                } 
                else
                {
                    summaryNegStrand = "no change";  
                }
            }
            
            else if(current[1][0].length() < currentModel.getStartSequenceString()[1][0].length())
            {
                summaryNegStrand = currentModel.getStartSequenceString()[1][0].substring(current[1][0].length()) + " removed";               
            }    
            else if(current[1][0].length() > currentModel.getStartSequenceString()[1][0].length())
            {
                summaryNegStrand = current[1][0].substring(currentModel.getStartSequenceString()[1][0].length())+ " added";
            } 
            else
            {
                summaryNegStrand = "no change";  
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        return new String[] {summaryPosStrand,summaryNegStrand};            
    }
    
    /**
     * Creates new name and strand labels each call, so callers remove the old ones from midPanel
     * first. Layout: names in row 0, top strand between 5' and 3' in row 1, bottom strand between
     * 3' and 5' in row 2, and status icons in row 3.
     */
    private void redrawMidPanel()
    {
        seqStubLeft = new JLabel(vectorSequence.getName());
        seqStubCenter = new JLabel(insetSequence.getName());
        seqStubRight = new JLabel(vectorSequence.getName());
        
        fivePrimeLeft = new JLabel("5'");
        threePrimeLeft = new JLabel("3'");
        
        fivePrimeRight = new JLabel("5'");
        threePrimeRight = new JLabel("3'");
        
        // Columns 0 and 4 are drawn black and column 2 red, on both strands.
        topCloningPanel.setColor(0, Color.BLACK);
        topCloningPanel.setColor(2, Color.RED);
        topCloningPanel.setColor(4, Color.BLACK);
        
        bottomCloningPanel.setColor(0, Color.BLACK);
        bottomCloningPanel.setColor(2, Color.RED);
        bottomCloningPanel.setColor(4, Color.BLACK);
         
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        gbc.anchor = GridBagConstraints.WEST;
        midPanel.add(seqStubLeft,gbc);
        
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.CENTER;
        // Centres the insert name over the top strand. A 600-pixel panel and an 80-pixel label
        // give 260 pixels on each side.
        gbc.insets = new Insets(0,new Double(Math.floor(topCloningPanel.getPreferredSize().getWidth()/2)).intValue() - new Double(seqStubCenter.getPreferredSize().getWidth()/2).intValue(),0,new Double(Math.floor(topCloningPanel.getPreferredSize().getWidth()/2)).intValue() - new Double(seqStubCenter.getPreferredSize().getWidth()/2).intValue());
        midPanel.add(seqStubCenter,gbc);
        
        gbc.gridx++;
        gbc.insets = new Insets(0,0,0,0);
        gbc.anchor = GridBagConstraints.EAST;
        midPanel.add(seqStubRight,gbc);
        
        gbc.gridy++;
        gbc.gridx = 0;        
        midPanel.add(fivePrimeLeft,gbc);
        
        gbc.gridx++;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        midPanel.add(topCloningPanel,gbc);
            
        gbc.gridx++;
        midPanel.add(threePrimeRight,gbc);    
        
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.EAST;
        midPanel.add(threePrimeLeft,gbc);
        
        gbc.gridx ++;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
                    
        midPanel.add(bottomCloningPanel,gbc); 
        
        gbc.gridx ++;
                    
        midPanel.add(fivePrimeRight,gbc); 
        
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        statusLeftCut = new JLabel();
        gbc.anchor = GridBagConstraints.EAST;        
        midPanel.add(statusLeftCut,gbc);
        // Attaches the drag listener to the new panels, so mouselistener must already be assigned.
        topCloningPanel.addMouseMotionListener(mouselistener);
        bottomCloningPanel.addMouseMotionListener(mouselistener);

        gbc.gridx ++;
        
        gbc.gridx ++;

        statusRightCut = new JLabel();
        gbc.anchor = GridBagConstraints.WEST;        
        midPanel.add(statusRightCut,gbc); 
        horizontalScroll.setViewportView(midPanel);
    }
    
    /**
     * Sets all handles from the model strings of the current orientation, then revalidates both
     * cuts and updates bothCutsFit and the status icons. statusLeftCut and statusRightCut must
     * already exist, so this runs after redrawMidPanel.
     */
    private void setSliderPositions()
    {  
        // Slider 0 and slider 3 always use the start strings, in both orientations. Minimum 0 with a
        // 10-character stub gives position 7.
        cloning.getTopModel().setCurSliderPosition(0, cloning.getTopModel().getMinSliderPosition(0)+currentModel.getStartSequenceString()[0][0].length()-3);
        cloning.getBotModel().setCurSliderPosition(0, cloning.getBotModel().getMinSliderPosition(0)+currentModel.getStartSequenceString()[1][0].length()-3);
        
        int midLeftTop = 0; int midRightTop = 0; int midLeftBot = 0; int midRightBot = 0;
        
        if(isRevCompl)
        {
            String[] midStringTop = currentModel.getStartSequenceStringRc()[0][3].split("\\.\\.\\."); 
            String[] midStringBot = currentModel.getStartSequenceStringRc()[1][3].split("\\.\\.\\.");
            // Left handle sits back from the slider-1 maximum by the left insert part, and right
            // handle forward of the slider-2 minimum by the right part. A missing part leaves the
            // handle at that bound.
            if(midStringTop.length == 2)
            {
                midLeftTop = cloning.getTopModel().getMaxSliderPosition(1)-midStringTop[0].length();
                midRightTop = cloning.getTopModel().getMinSliderPosition(2)+midStringTop[1].length();                
            }
            else if(midStringTop.length == 1)
            {
                midLeftTop = cloning.getTopModel().getMaxSliderPosition(1)-midStringTop[0].length();
                midRightTop = cloning.getTopModel().getMinSliderPosition(2);
            }
            else
            {
                midLeftTop = cloning.getTopModel().getMaxSliderPosition(1); 
                midRightTop = cloning.getTopModel().getMinSliderPosition(2);
            }
            
            if(midStringBot.length == 2)
            {
                midLeftBot = cloning.getBotModel().getMaxSliderPosition(1)-midStringBot[0].length();
                midRightBot = cloning.getBotModel().getMinSliderPosition(2)+midStringBot[1].length(); 
            }
            else if(midStringBot.length == 1)
            {
                midLeftBot = cloning.getBotModel().getMaxSliderPosition(1)-midStringBot[0].length();
                midRightBot = cloning.getBotModel().getMinSliderPosition(2);
            }
            else
            {
                midLeftBot = cloning.getBotModel().getMaxSliderPosition(1); 
                midRightBot = cloning.getBotModel().getMinSliderPosition(2);
            }
        }
        else
        {            
            String[] midStringTop = currentModel.getStartSequenceString()[0][3].split("\\.\\.\\."); 
            String[] midStringBot = currentModel.getStartSequenceString()[1][3].split("\\.\\.\\.");
            
            if(midStringTop.length == 2)
            {
                midLeftTop = cloning.getTopModel().getMaxSliderPosition(1)-midStringTop[0].length();
                midRightTop = cloning.getTopModel().getMinSliderPosition(2)+midStringTop[1].length();                
            }
            else if(midStringTop.length == 1)
            {
                midLeftTop = cloning.getTopModel().getMaxSliderPosition(1)-midStringTop[0].length();
                midRightTop = cloning.getTopModel().getMinSliderPosition(2);
            }
            else
            {
                midLeftTop = cloning.getTopModel().getMaxSliderPosition(1); 
                midRightTop = cloning.getTopModel().getMinSliderPosition(2);
            }
            
            if(midStringBot.length == 2)
            {
                midLeftBot = cloning.getBotModel().getMaxSliderPosition(1)-midStringBot[0].length();
                midRightBot = cloning.getBotModel().getMinSliderPosition(2)+midStringBot[1].length(); 
            }
            else if(midStringBot.length == 1)
            {
                midLeftBot = cloning.getBotModel().getMaxSliderPosition(1)-midStringBot[0].length();
                midRightBot = cloning.getBotModel().getMinSliderPosition(2);
            }
            else
            {
                midLeftBot = cloning.getBotModel().getMaxSliderPosition(1); 
                midRightBot = cloning.getBotModel().getMinSliderPosition(2);
            }
        }
  
        try
        {
            cloning.getTopModel().setCurSliderPosition(1, midLeftTop);
            cloning.getBotModel().setCurSliderPosition(1, midLeftBot);
            cloning.getTopModel().setCurSliderPosition(2, midRightTop);
            cloning.getBotModel().setCurSliderPosition(2, midRightBot);
            // Slider 3 starts at its minimum plus insert column 2 length minus vector column 6
            // length. 8 and 5 give minimum plus 3.
            cloning.getTopModel().setCurSliderPosition(3, cloning.getTopModel().getMinSliderPosition(3)+currentModel.getFullSequenceString()[0][2].length()-currentModel.getStartSequenceString()[0][6].length());                
            cloning.getBotModel().setCurSliderPosition(3, cloning.getBotModel().getMinSliderPosition(3)+currentModel.getFullSequenceString()[1][2].length()-currentModel.getStartSequenceString()[1][6].length());
        }
        catch(IllegalStateException e)
        {
            throw e;
        }

        boolean bLeft = validateLeftCut();
        String leftStatus;
        
        if (bLeft)
        {         
            leftStatus = "OK";
        }    
        else 
        {
            leftStatus = "INCOMPLETE";
        }
        
        boolean bRight = validateRightCut();
        String rightStatus;
        if(bRight)
        {
            rightStatus = "OK";
        }
        else
        {
            rightStatus = "INCOMPLETE";
        }   
        
        try
        {
            // This is where bothCutsFit is refreshed after building, toggling or restoring, before
            // callers pass it to setCommitable.
            bothCutsFit = (leftStatus.equals("OK") && rightStatus.equals("OK"));
            if(leftStatus.equals("OK"))
            {
                statusLeftCut.setIcon(IconLoader.loadIcon("buttons/green_checkmark_16_n_p.png"));
            }
            else
            {
                statusLeftCut.setIcon(IconLoader.loadIcon("buttons/forbid_sign_1_16_n_p.png"));  
            }
            
            if(rightStatus.equals("OK"))
            {
                statusRightCut.setIcon(IconLoader.loadIcon("buttons/green_checkmark_16_n_p.png"));   
            }
            else
            {
                statusRightCut.setIcon(IconLoader.loadIcon("buttons/forbid_sign_1_16_n_p.png"));
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
    }   
       
    /**
     * A linear vector cut at its last position in "after" mode fits without checking residues.
     * Otherwise the insert overhang between the two slider-2 positions must pair with the vector
     * overhang between the slider-3 positions.
     */
    private boolean validateRightCut()
    {
        boolean isFit = false;
        
        String topSummaryThreePStub = "";
        String botSummaryThreePStub = "";        
        
        // a linear vector cut at its very end always fits
        try
        {
            if(vectorSequence.isLinear())
            {
                if(currentModel.getRightEndOfSelection()==vectorSequence.getLength() && currentModel.getTypeOfInsertion().equals("after"))
                {
                    return true;
                }
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {
            // With the top handle at 15 and the bottom at 12, the top-strand insert overhang is
            // characters 12 to 15 of column 1.
            if(cloning.getBotModel().getCurSliderPosition(2)<cloning.getTopModel().getCurSliderPosition(2))
            {
                if(isRevCompl)
                {
                    topSummaryThreePStub = currentModel.getFullSequenceStringRc()[0][1].substring(cloning.getBotModel().getCurSliderPosition(2),cloning.getTopModel().getCurSliderPosition(2));   
                }
                else
                {
                    topSummaryThreePStub = currentModel.getFullSequenceString()[0][1].substring(cloning.getBotModel().getCurSliderPosition(2),cloning.getTopModel().getCurSliderPosition(2));   
                }
            }  
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {        
            if(cloning.getBotModel().getCurSliderPosition(2)>cloning.getTopModel().getCurSliderPosition(2))
            {
                if(isRevCompl)
                {
                    botSummaryThreePStub = currentModel.getFullSequenceStringRc()[1][1].substring(cloning.getTopModel().getCurSliderPosition(2),cloning.getBotModel().getCurSliderPosition(2));   
                }
                else
                {
                    botSummaryThreePStub =currentModel.getFullSequenceString()[1][1].substring(cloning.getTopModel().getCurSliderPosition(2),cloning.getBotModel().getCurSliderPosition(2));
                }
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        
        final String topSummaryThreePStubFinal = topSummaryThreePStub.replaceAll("\\.", "");
        final String botSummaryThreePStubFinal = botSummaryThreePStub.replaceAll("\\.", "");
        Alphabet insertAlpha = AlphabetTools.getDnaAlphabet();
        
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        String topThreePStub = "";
        String botThreePStub = "";
        
        try
        {
            // The vector overhang's length is the slider-3 gap. It is checked against the
            // complement of the insert overhang in both argument orders, and either match makes
            // the cut fit.
            if(cloning.getTopModel().getCurSliderPosition(3) < cloning.getBotModel().getCurSliderPosition(3))
            {
                if(cloning.getBotModel().getCurSliderPosition(3)<=cloning.getCurrentStrings()[0][6].length())
                {
                    if(cloning.getCurrentStrings()[0][6].length()>=cloning.getBotModel().getCurSliderPosition(3))
                    {
                        topThreePStub = cloning.getCurrentStrings()[0][6].substring(0,cloning.getBotModel().getCurSliderPosition(3)-cloning.getTopModel().getCurSliderPosition(3)); 
                    } 
                      
                    if(topThreePStub.length()>0)
                    {
                        Alphabet insertPStub = AlphabetTools.getDnaAlphabet();
                        isFit = isFit | SequenceTools.areResiduesCompatible(topThreePStub, AlphabetTools.getComplement(botSummaryThreePStubFinal, insertAlpha), insertPStub);                             
                        isFit = isFit | SequenceTools.areResiduesCompatible(AlphabetTools.getComplement(botSummaryThreePStubFinal, insertAlpha), topThreePStub, insertAlpha);                     
                    }    
                }
            }
            else if(cloning.getTopModel().getCurSliderPosition(3) > cloning.getBotModel().getCurSliderPosition(3))
            {
                if(cloning.getBotModel().getCurSliderPosition(3)<=cloning.getCurrentStrings()[1][6].length())
                {
                    if(cloning.getCurrentStrings()[1][6].length()>=cloning.getTopModel().getCurSliderPosition(3))
                    {
                        botThreePStub = cloning.getCurrentStrings()[1][6].substring(0, cloning.getTopModel().getCurSliderPosition(3)-cloning.getBotModel().getCurSliderPosition(3));   
                    }
                    if(botThreePStub.length()>0)
                    {
                        Alphabet insertThreePStub = AlphabetTools.getDnaAlphabet();
                        isFit = isFit | SequenceTools.areResiduesCompatible(botThreePStub, AlphabetTools.getComplement(topSummaryThreePStubFinal, alphabet),insertThreePStub);
                        isFit = isFit | SequenceTools.areResiduesCompatible(AlphabetTools.getComplement(topSummaryThreePStubFinal, alphabet),botThreePStub, alphabet);                    
                    } 
                }
            }
            else
            {
                String[] topThreePStubSub1 = cloning.getCurrentStrings()[0][3].split("\\.\\.\\.");                                                
                String[] botThreePStubSub1 = cloning.getCurrentStrings()[1][3].split("\\.\\.\\.");
                
                String leftsubTop = "";
                String leftsubBot = "";
                
                if(topThreePStubSub1.length>1)
                {
                    leftsubTop = topThreePStubSub1[1];
                }
                
                if(botThreePStubSub1.length>1)
                {
                    leftsubBot = botThreePStubSub1[1];
                }
                
                try
                {
                    isFit = (cloning.getCurrentStrings()[0][6].length() == cloning.getCurrentStrings()[1][6].length()) & (leftsubTop.length()==leftsubBot.length()); 
                }
                catch(IllegalStateException e)
                {
                    throw e;
                }                
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }

        return isFit;
    }
    
    /**
     * Mirror of validateRightCut for the left side. Slider 1 sets the insert overhang and slider 0
     * the vector overhang. A linear vector cut at position 0 in "before" mode fits without
     * checking.
     */
    private boolean validateLeftCut()
    {
        boolean isFit = false;

        String topSummaryFivePStub = "";
        String botSummaryFivePStub = "";
        
        // a linear vector cut at its very start always fits
        try
        {
            if(vectorSequence.isLinear())
            {
                if(currentModel.getLeftEndOfSelection()==0 && currentModel.getTypeOfInsertion().equals("before"))
                {
                    return true;
                }
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {  
            if(cloning.getBotModel().getCurSliderPosition(1)>cloning.getTopModel().getCurSliderPosition(1))
            {
                if(isRevCompl)
                {
                    topSummaryFivePStub = currentModel.getFullSequenceStringRc()[0][1].substring(cloning.getTopModel().getCurSliderPosition(1),cloning.getBotModel().getCurSliderPosition(1));   
                }
                else
                {
                    topSummaryFivePStub = currentModel.getFullSequenceString()[0][1].substring(cloning.getTopModel().getCurSliderPosition(1),cloning.getBotModel().getCurSliderPosition(1));   
                }
            }  
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
        try
        {      
            if(cloning.getBotModel().getCurSliderPosition(1)<cloning.getTopModel().getCurSliderPosition(1))
            {
                if(isRevCompl)
                {
                    botSummaryFivePStub = currentModel.getFullSequenceStringRc()[1][1].substring(cloning.getBotModel().getCurSliderPosition(1),cloning.getTopModel().getCurSliderPosition(1));   
                }
                else
                {
                    botSummaryFivePStub = currentModel.getFullSequenceString()[1][1].substring(cloning.getBotModel().getCurSliderPosition(1),cloning.getTopModel().getCurSliderPosition(1));
                }
            } 
        }
        catch(IllegalStateException e)
        {
            throw e;
        }
        
                
        final String topSummaryFivePStubFinal = topSummaryFivePStub.replaceAll("\\.", "");
        final String botSummaryFivePStubFinal = botSummaryFivePStub.replaceAll("\\.", "");
        Alphabet insertAlpha = AlphabetTools.getDnaAlphabet();
        
        Alphabet alphabet = AlphabetTools.getDnaAlphabet();
        
        String topFivePStub = "";
        String botFivePStub = "";

        try
        {
            // With the top handle at 10 and the bottom at 7, the vector overhang is the top
            // column-0 text from index 7.
            if(cloning.getTopModel().getCurSliderPosition(0) > cloning.getBotModel().getCurSliderPosition(0))
            {
                topFivePStub = cloning.getCurrentStrings()[0][0].substring(cloning.getBotModel().getCurSliderPosition(0));   
                 
                if(topFivePStub.length()>0)
                {
                    Alphabet insertFivePStub = AlphabetTools.getDnaAlphabet();
                    isFit = isFit | SequenceTools.areResiduesCompatible(topFivePStub, AlphabetTools.getComplement(botSummaryFivePStubFinal, insertAlpha), insertFivePStub);                             
                    isFit = isFit | SequenceTools.areResiduesCompatible(AlphabetTools.getComplement(botSummaryFivePStubFinal, insertAlpha), topFivePStub, insertAlpha);                     
                }    
            }
            else if(cloning.getTopModel().getCurSliderPosition(0) < cloning.getBotModel().getCurSliderPosition(0))
            {
                botFivePStub = cloning.getCurrentStrings()[1][0].substring(cloning.getTopModel().getCurSliderPosition(0));
                if(botFivePStub.length()>0)
                {
                    Alphabet insertFivePStub = AlphabetTools.getDnaAlphabet();
                    isFit = isFit | SequenceTools.areResiduesCompatible(botFivePStub, AlphabetTools.getComplement(topSummaryFivePStubFinal, alphabet), insertFivePStub);
                    isFit = isFit | SequenceTools.areResiduesCompatible(AlphabetTools.getComplement(topSummaryFivePStubFinal, alphabet), botFivePStub, alphabet);
                    
                }
            }
            else
            {
                String[] topFivePStubSub1 = cloning.getCurrentStrings()[0][3].split("\\.\\.\\.");                                                
                String[] botFivePStubSub1 = cloning.getCurrentStrings()[1][3].split("\\.\\.\\.");
                
                String leftTopSub = "";
                String leftBotSub = "";
                
                if(topFivePStubSub1.length>0)
                {
                    leftTopSub = topFivePStubSub1[0];
                }
                
                if(botFivePStubSub1.length>0)
                {
                    leftBotSub = botFivePStubSub1[0];
                }
                
                
                try
                {
                    isFit = (cloning.getCurrentStrings()[0][0].length() == cloning.getCurrentStrings()[1][0].length()) & (leftTopSub.length() == leftBotSub.length());
                }
                catch(IllegalStateException e)
                {
                    throw e;
                }
            }
        }
        catch(IllegalStateException e)
        {
            throw e;
        }

        return isFit;
    }    

    /**
     * Rebuilds the summary text from the current fields and also stores it in the model through
     * setHistoryCloning.
     */
    public void updateUI()
    {

        summary.setText("");
        summary.append("Vector sequence " + vectorSequence.getName() + ":" + Platform.getLineSeparator());
        
        summary.append("   Positive strand 3': " + summaryThreeEndVectorPosStrand + Platform.getLineSeparator());
        summary.append("   Positive strand 5': " + summaryFiveEndVectorPosStrand + Platform.getLineSeparator());   
        summary.append("   Negative strand 3': " + summaryThreeEndVectorNegStrand + Platform.getLineSeparator());   
        summary.append("   Negative strand 5': " + summaryFiveEndVectorNegStrand + Platform.getLineSeparator());
        summary.append(Platform.getLineSeparator());
        summary.append("Insert sequence " + insetSequence.getName() + " (" + orientationString + "):" + Platform.getLineSeparator());       
        summary.append("   Positive strand 3': " + summaryThreeEndInsertPosStrand + Platform.getLineSeparator());
        summary.append("   Positive strand 5': " + summaryFiveEndInsertPosStrand + Platform.getLineSeparator());   
        summary.append("   Negative strand 3': " + summaryThreeEndInsertNegStrand + Platform.getLineSeparator());   
        summary.append("   Negative strand 5': " + summaryFiveEndInsertNegStrand + Platform.getLineSeparator());  
        
        summary.setFont(orientationInsert.getFont());
        summary.setBackground(midPanel.getBackground());
        // Scrolls the summary back to its first line.
        summary.setCaretPosition(0);

        currentModel.setHistoryCloning(summary.getText());
    }
    
    void refresh()
    {
        // The next getUI call rebuilds every component and resets orientation and summaries.
        this.panel = null;
    }
    
    /*
     * Restore default status
     */
    void restoreDefault()
    {             
        horizontalScroll.remove(midPanel);
        midPanel.remove(topCloningPanel);
        midPanel.remove(bottomCloningPanel);
        midPanel.remove(statusLeftCut);
        midPanel.remove(statusRightCut);
        midPanel.remove(seqStubLeft);
        midPanel.remove(seqStubCenter);
        midPanel.remove(seqStubRight);
        
        topCloningPanel.removeMouseMotionListener(mouselistener);
        bottomCloningPanel.removeMouseMotionListener(mouselistener);

        orientationInsert.setText("<html>&nbsp;&nbsp;&nbsp;&nbsp;Orientation: <b>original</b></html>");
        orientationString = "orientation: original";
        isRevCompl = false;
        cloning = new ComplementarySlidingTextModels(currentModel.getFullSequenceString(), currentModel.getStartSequenceString()); 
        topCloningPanel = new SlidingLabelsPanel(cloning.getTopModel(),true);
        bottomCloningPanel = new SlidingLabelsPanel(cloning.getBotModel(),false);
        insetSequence = (Sequence)currentModel.getInputObjects().get(0);
        vectorSequence = currentModel.getVectorSequence();
        
        redrawMidPanel();
                  
        setSliderPositions();
        
        summaryFiveEndVectorPosStrand = "no change";  
        summaryFiveEndVectorNegStrand = "no change";
        summaryThreeEndVectorPosStrand = "no change";
        summaryThreeEndVectorNegStrand = "no change";
        summaryFiveEndInsertPosStrand = "no change";  
        summaryFiveEndInsertNegStrand = "no change";
        summaryThreeEndInsertPosStrand = "no change";
        summaryThreeEndInsertNegStrand = "no change";
        
        currentModel.setCommitable(bothCutsFit);
        currentModel.fireModelChanged();
    }
}
