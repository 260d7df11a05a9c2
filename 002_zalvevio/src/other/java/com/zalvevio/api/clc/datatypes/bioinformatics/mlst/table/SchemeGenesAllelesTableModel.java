/*
 * Table model for the alleles of one gene in an MLST scheme, with one row per sequence in the
 * scheme's list for that gene. Columns show the allele's name, allelic number, length, creation
 * date and the sequence types that use the allele. The sequence-type texts are built for all rows
 * at once and cached, and the cache is rebuilt when the scheme's version date changes. setGene
 * switches the rows to another gene's list.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst.table;

import com.zalvevio.api.clc.datatypes.bioinformatics.mlst.MlstScheme;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemeGenesAllelesTableModel extends RepaintableTableModel
{

    private static final long serialVersionUID = -5581063950410636650L;
    private String[] headers;
    private String gene;
    private SequenceList list;

    private MlstScheme scheme;
    /**
     * Scheme version in force when the sequence-type cache was last built; getSeqTypes compares it
     * to the current version.
     */
    private Date version;
    /**
     * Cache keyed by row index, holding the "; "-joined sequence types for each row. It stays null
     * until column 4 is first read.
     */
    private Map<Integer, String> seqTypesMap;

    public SchemeGenesAllelesTableModel(final String gene, final MlstScheme scheme)
    {
        this.gene = gene;
        this.scheme = scheme;
        this.version = scheme.getVersion();
        this.list = scheme.getSequences(gene);
        this.headers = new String[] {"Allele name", "Allelic number", "Sequence length","Creation date",  "Sequence types"};
    }

    public int getColumnCount()
    {
        return headers.length;
    }

    public int getRowCount()
    {
        // A null list for the gene gives an empty table instead of an exception.
        if (null == list)
            return 0;
        return list.size();
    }

    public Object getValueAt(final int r, final int c)
    {
        final Sequence seq = list.getSequence(r);
        switch (c)
        {
            case 0:
                return seq.getName();
            case 1:
                // The allelic number is asked of the scheme on every read; it is not cached.
                return scheme.getAllelicType(gene, seq);
            case 2:
                return seq.getLength();
            case 3:
                HistoryEntry constructEntry = seq.getHistory().getConstructEntry();
                // fall back to the list's construct entry for the creation date
                if (constructEntry == null)
                    constructEntry = list.getHistory().getConstructEntry();
                // Uses the sequence's own construct entry first, then the list's, and yields null
                // when neither exists.
                return constructEntry == null ? null : constructEntry.getDate();
            case 4:
                return getSeqTypes(r);
        }
        // Columns beyond 4 yield null.
        return null;
    }
    
    
    private Object getSeqTypes(final int r)
    {
        // Rebuilds the whole map on the first read or whenever the scheme's version date differs
        // from the one recorded when the map was built.
        if (!version.equals(scheme.getVersion()) || seqTypesMap == null)
        {
            seqTypesMap = fillSeqTypes();
            version = scheme.getVersion();
        }
        return seqTypesMap.get(r);
    }
    
    private Map<Integer, String> fillSeqTypes()
    {
        final HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
        for (int i = 0; i < list.size(); i++)
        {
            final Sequence seq = list.getSequence(i);
            final int allelicType = scheme.getAllelicType(gene, seq);
            // Finds the profile's sequence types that use this gene at this allelic number.
            final List sequenceTypes = MlstScheme.getSequenceTypes(scheme.getProfile(), gene, allelicType);
            final StringBuilder builder = new StringBuilder();
            for (final Object type : sequenceTypes)
            {
                // The separator goes only between items, so types 3 and 17 give "3; 17" and no
                // types give "".
                if (builder.length() > 0)
                    builder.append("; ");
                builder.append(type);
            }
            // Keys are list positions, so they match the row index r passed to getValueAt.
            hashMap.put(i, builder.toString());
        }
        return hashMap;
    }

    @Override
    public String getColumnName(final int columnIndex)
    {
        return headers[columnIndex];
    }

    /**
     * Declares Integer for the allelic number and length columns so they render and sort as
     * numbers. Unknown columns get null.
     */
    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
                return String.class;
            case 1:
                return Integer.class;
            case 2:
                return Integer.class;
            case 3:
                return Date.class;
            case 4:
                return String.class;
        }
        return null;
    }

    @Override
    public String getHeaderText()
    {
        return "MLST Scheme Alleles";
    }

    /**
     * Reloads the row list from the scheme for the new gene. The caller is responsible for
     * triggering a repaint.
     */
    public void setGene(final String gene)
    {
        this.gene = gene;
        this.list = scheme.getSequences(gene);
    }

}
