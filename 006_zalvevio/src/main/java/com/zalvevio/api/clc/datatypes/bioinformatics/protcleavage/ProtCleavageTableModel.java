/*
 * Turns a position-sorted list of cleavage sites into a Swing table of protein fragments. The
 * constructor walks the sites, cuts the sequence string into consecutive pieces, computes each
 * piece's mass and pI rounded to two decimals, and keeps the pieces within the length and mass
 * limits. Kept pieces are written as one entry in each of ten parallel lists, one list per column.
 * getValueAt maps a column index to its list, and rowsSelected fetches the sequence again by id to
 * highlight a row. writeReplace and restoreState move the lists and the id to and from a value
 * object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.clc.algorithms.sequence.FreeSequenceTools;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Class for table model containing protein cleavage results, e.g. start, end positions, masses, position in sequence, etc.
 * 
 */
public class ProtCleavageTableModel extends AbstractTableModel implements Replaceable, ClcTableModel {

    /**
     * Parallel lists: index i in every list is table row i. getRowCount reads name1 only, so every
     * row must be appended to all ten lists together.
     */
    private List<String> name1, name2, seqFragment, cEnd, nEnd;
    private List<Integer> length, startPos, endPos;
    private List<Double> masses, pIs;
    /**
     * Only the id is kept; rowsSelected uses it to look the sequence up again through the
     * persistence manager.
     */
    private String sequenceId;

    /**
     * Order must match the case numbers in getValueAt and getToolTip. "Name" appears twice: column
     * 6 is the upstream enzyme and column 9 the downstream one.
     */
    private String[] columNames = {"Start position", "End position", "Length", "Mass", "pI", "C-end", "Name",
                                   "Fragment", "N-end", "Name"};

    /**
     * Empty constructor
     */
    public ProtCleavageTableModel () {			

    }

    /**
     * Returns tooltip for column name 
     * 
     * @param columnIndex column index
     */
    public String getToolTip ( int columnIndex ) {
        // Any index outside 0–9 yields an empty string.
        switch (columnIndex) {
        case 0:
            return "Start position of the fragment";
            
        case 1:
            return "End position of the fragment";
            
        case 2:
            return "Fragment length"; 
                    
        case 3:
            return "Fragment mass in Daltons";
            
        case 4:
            return "Isolectric point of fragment";
            
        case 5: 
            return "Carboxy termial residue of the upstream fragment";
            
        case 6: 
            return "Name of the enzyme which cleaved at the N-terminal end of the fragment";
            
        case 7:
            return "Amino acid sequence of the fragment";
            
        case 8:
            return "Amino terminal residue of the downstream fragment";
            
        case 9:
            return "Name of the enzyme which cleaved at the C-terminal end of the fragment";
            
        default:
            return "";
        }
    }

    /**
     * Constructor. The fragment end is the match start plus the match length minus the protease cut offset.
     * 
     * @param protCleavages cleavage sites, i.e. where to cut proteins
     * @param sequence sequence in which we have apply the cleavages
     * @param minLgt shortest allowed cleavage fragment
     * @param maxLgt longest allowed cleavage fragment
     * @param minMass lowest allowed cleavage fragment mass
     * @param maxMass highest allowed cleavage fragment mass
     */
    public ProtCleavageTableModel ( List<ProtCleavage> protCleavages, Sequence sequence, int minLgt, int maxLgt,
                                    double minMass, double maxMass ) {

        // Only this constructor creates the lists; after the empty constructor they stay null
        // until restoreState fills them.
        String seqString = sequence.getString();
        sequenceId = sequence.getId();

        name1 = new ArrayList<String>();
        name2 = new ArrayList<String>();
        seqFragment = new ArrayList<String>();
        cEnd = new ArrayList<String>();
        nEnd = new ArrayList<String>();
        length = new ArrayList<Integer>();
        startPos = new ArrayList<Integer>();
        endPos = new ArrayList<Integer>();
        masses = new ArrayList<Double>();
        pIs = new ArrayList<Double>();

        // lastPos is the 0-based start of the next fragment, and lastName labels its N-terminal
        // cut, starting as "START" for the first fragment.
        String lastName = "START";
        int lastPos = 0;
        Iterator<ProtCleavage> iter = protCleavages.iterator();
        while ( iter.hasNext() ) {
            ProtCleavage elm = iter.next();
            // Exclusive end index of the fragment. Example: a site at position 10 with match
            // length 2 and cut 1 gives end 11, so the fragment is seqString[lastPos, 11).
            int end = elm.position + elm.matchLength - elm.protease.getCut();
            int lgt = end - lastPos;
            // A cut at or before the previous end gives lgt <= 0; that site is skipped and lastPos
            // does not move.
            if (lgt > 0 ) {
                String substring = seqString.substring(lastPos, end);
                ProteinSequence pSeq = (ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence(
                                                                                                                         "", substring, AlphabetTools.PROTEINTYPE);
                double mass = SequenceTools.getSingleStrandedMass(pSeq);
                // Two-decimal rounding, applied before the mass filter: 1234.5678 becomes
                // 123456.78, rounds to 123457, then 1234.57.
                mass = Math.round(mass * 100) / 100.0;

                double pI = FreeSequenceTools.getIsoelectric(pSeq);
                pI = Math.round(pI * 100) / 100.0;

                // Both length and mass bounds are inclusive.
                if ( (lgt >= minLgt) && (lgt <= maxLgt) && (mass >= minMass) && (mass <= maxMass) ) {
                    name1.add(lastName);
                    name2.add(elm.protease.getName());
                    seqFragment.add(substring);
                    // Residue just before the fragment, or "-" when the fragment starts the
                    // sequence.
                    cEnd.add((lastPos == 0) ? "-" : seqString.substring(lastPos - 1, lastPos));								
                    // Residue just after the fragment; end must be below the sequence length or
                    // this substring throws.
                    nEnd.add(seqString.substring(end, end + 1));
                    // Start is stored 1-based, and the exclusive 0-based end equals the 1-based
                    // inclusive end. Example: lastPos 0 and end 11 show as 1 to 11.
                    startPos.add(lastPos + 1);
                    endPos.add(end);

                    length.add(lgt);
                    masses.add(mass);
                    pIs.add(pI);

                    // Changes only for a kept row, so after a rejected fragment the next row still
                    // names the enzyme of the last kept row.
                    lastName = elm.protease.getName();
                }
                // Advances even when the fragment is rejected, so rejected fragments are dropped,
                // not merged into the next one.
                lastPos = end;
            }
        }

        // The tail fragment from the last cut to the sequence end goes through the same filter,
        // labelled "END". When lastPos equals the length the substring is empty, with lgt 0.
        int end = seqString.length();
        int lgt = end - lastPos;

        String substring = seqString.substring(lastPos, end);
        ProteinSequence pSeq = (ProteinSequence)FactoryManager.getInstance().getSequenceFactory().createSequence("",
                                                                                                                 substring, AlphabetTools.PROTEINTYPE);
        double mass = SequenceTools.getSingleStrandedMass(pSeq);
        mass = Math.round(mass * 100) / 100.0;	

        double pI = FreeSequenceTools.getIsoelectric(pSeq);
        pI = Math.round(pI * 100) / 100.0;												

        if ( (lgt >= minLgt) && (lgt <= maxLgt) && (mass >= minMass) && (mass <= maxMass) ) {
            name1.add(lastName);
            name2.add("END");
            seqFragment.add(substring);
            cEnd.add((lastPos == 0) ? "-" : seqString.substring(lastPos - 1, lastPos));									
            // The tail has no downstream residue.
            nEnd.add("-");
            startPos.add(lastPos + 1);
            endPos.add(end);

            length.add(lgt);
            masses.add(mass);
            pIs.add(pI);
        }
    }			

    /**
     * If the sequence is still present, we select the region corresponding to the table row
     * 
     * @param rows rows which are selected (will only be used to highlight the first)
     */
    public void rowsSelected (int[] rows ) {
        // An empty selection does nothing; only rows[0] is used after this.
        if (rows.length < 1) {
            return;
        }

        try {
            // A null result, meaning the sequence is no longer found, leaves the selection alone.
            // A PersistenceException is caught and ignored.
            Sequence s = (Sequence) PersistenceModelManager.getInstance().fetch(sequenceId); 
            if (s != null) {
                // Turns the 1-based start back into 0-based; the end is used as stored. Example: a
                // row showing 1 to 11 becomes Region(0, 11).
                int start = ((Integer)getValueAt(rows[0], 0)) - 1;
                int end = (Integer)getValueAt(rows[0], 1);
                s.getSelection().setRegionAndActivePosition( new Region( start, end ) );
            }
        } catch (PersistenceException e) {}
    }


    /** 
     * Return name of table column
     */
    @Override
    public String getColumnName ( int col ) { 
        // An index outside 0–9 throws ArrayIndexOutOfBoundsException.
        return columNames[col];
    }

    /**
     * Tool tip for a table cell
     */
    public String getToolTip (int row, int col) {
        Object o = getValueAt(row, col);
        if (o != null) {
            return o.toString();
        }
        return "";
    }

    /**
     * Return the name of the table
     */
    @Override
    public String getHeaderText() {
        return "Table of remaining fragments based on parameter settings.";
    }

    /**
     * Column count
     */
    @Override
    public int getColumnCount() {
        return columNames.length;
    }

    /**
     * Row count
     */
    @Override
    public int getRowCount() {
        return name1.size();
    }

    /**
     * Get the class for a column.
     */
    @Override
    public Class<?> getColumnClass(int c) {
        // The type is taken from row 0, so with no rows the list lookup in getValueAt throws.
        return getValueAt(0, c).getClass();
    }

    /**
     * Return value at row and column
     */
    @Override
    public Object getValueAt (int row, int col) {
        switch(col){
        case 0: 
            return startPos.get(row);

        case 1: 
            return endPos.get(row);

        case 2: 
            return length.get(row);

        case 3: 
            return masses.get(row);

        case 4: 
            return pIs.get(row);

        case 5: 
            return cEnd.get(row);

        case 6: 
            return name1.get(row);

        case 7: 
            return seqFragment.get(row);

        case 8: 
            return nEnd.get(row);

        case 9: 
            return name2.get(row);

        default: return null;
        }
    }

    @Override
    public void restoreState (Object value) throws ObjectStreamException {
        ProtCleavageTableModelValue rm = (ProtCleavageTableModelValue)value;

        // The value object's arrays and lists are assigned by reference, so the model and the
        // value object share them afterwards.
        columNames = rm.columNames;
        cEnd = rm.cEnd;
        endPos = rm.endPos;
        length = rm.length;
        masses = rm.masses;
        name1 = rm.name1;
        name2 = rm.name2;
        nEnd = rm.nEnd;
        pIs = rm.pIs;
        seqFragment = rm.seqFragment;
        startPos = rm.startPos;
        sequenceId = rm.sequenceId;
    }

    @Override
    public Object writeReplace () throws ObjectStreamException {
        // Field references are handed over as they are, so the value object shares this model's
        // lists instead of holding copies.
        ProtCleavageTableModelValue rm = new ProtCleavageTableModelValue();

        rm.columNames = columNames;
        rm.cEnd = cEnd;
        rm.endPos = endPos;
        rm.length = length;
        rm.masses = masses;
        rm.name1 = name1;
        rm.name2 = name2;
        rm.nEnd = nEnd;
        rm.pIs = pIs;
        rm.seqFragment = seqFragment;
        rm.startPos = startPos;
        rm.sequenceId = sequenceId;

        return rm;
    }
}
