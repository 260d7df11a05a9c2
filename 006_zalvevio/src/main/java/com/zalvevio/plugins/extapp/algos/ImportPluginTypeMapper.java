/*
 * Maps an import plugin class key to the data type of the channel that carries its imported data;
 * ExternalAppBaseAlgo uses it to type import and standard stream channels. A static initialiser
 * fills the table once when the class loads, and getType reads from it, returning ClcObject for
 * any key not in the table. Several keys share a type, for example every alignment format maps to
 * Alignment.
 */
package com.zalvevio.plugins.extapp.algos;

import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.util.HashMap;
import java.util.Map;

public final class ImportPluginTypeMapper
{
    /**
     * Filled only in the static block below; in this class it is only read after that.
     */
    private static final Map<String, Class<? extends ClcObject>> IMPORTER_TYPES;
    
    /**
     * Private constructor, so the class is used only through its static method.
     */
    private ImportPluginTypeMapper() {
    }
    
    /**
     * A miss gives null, which is replaced by ClcObject. For example "fasta_nuc" gives
     * NucleotideSequenceSource, while "FASTA" or an unknown key gives ClcObject because the lookup
     * is exact and case-sensitive.
     */
    public static Class<? extends ClcObject> getType(final String classKey) {
        Class<? extends ClcObject> type = ImportPluginTypeMapper.IMPORTER_TYPES.get(classKey);
        if (type == null) {
            type = (Class<? extends ClcObject>)ClcObject.class;
        }
        return type;
    }
    
    static {
        // Keys must match plugin class keys exactly. A key added twice keeps only its last type,
        // because put replaces the earlier entry.
        IMPORTER_TYPES = new HashMap<String, Class<? extends ClcObject>>();
        ImportPluginTypeMapper.IMPORTER_TYPES.put("fasta", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("ace", AssemblySequenceClusterSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("phylib", Alignment.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("blast_db", BlastDb.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("clustalw", Alignment.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("excel", GeneralClcTabular.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("fasta_alignment", Alignment.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("gck", Sequence.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("col", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("sequence_csv", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("ct", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("embl", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("fasta_nuc", NucleotideSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("fasta_prot", ProteinSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("gcg", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("genbank", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("lasergene", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("mir_base", NucleotideSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("pir", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("raw_sequence", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("rna", NucleotideSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("rnaml", NucleotideSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("rna_structure", NucleotideSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("strider", SequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("swissprot", ProteinSequenceSource.class);
        ImportPluginTypeMapper.IMPORTER_TYPES.put("text", ClcString.class);
    }
}
