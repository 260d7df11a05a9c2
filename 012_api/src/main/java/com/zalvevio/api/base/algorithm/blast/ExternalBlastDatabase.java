/*
 * Lists databases offered by the external BLAST service, each with the key sent in requests, a
 * display name, a shorter display key and a protein flag. getProteinDatabases and
 * getNucleotideDatabases turn these into DatabaseHolder entries, but first try a user properties
 * file in the local settings folder, so a readable file replaces the built-in list entirely. Only
 * when opening or parsing that file fails does getDbs fall back to the enum constants of the
 * requested kind, in declaration order.
 */
package com.zalvevio.api.base.algorithm.blast;

import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.util.IOUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class holding names of databases available from the external Blast service.
 */
public enum ExternalBlastDatabase {
    nt("nt", "Nucleotide collection", "nr/nt", false),
    refseq_select_rna("refseq_select_rna", "RefSeq Select RNA sequences", "refseq_select", false),
    refseq_rna("refseq_rna", "Reference RNA sequences", false),
    refseq_representative_genomes("refseq_representative_genomes", "RefSeq Representative genomes", false),
    refseq_genomes("refseq_genomes", "RefSeq Genome Database", false),
    whole_genome_shotgun_contigs("Whole_Genome_Shotgun_contigs", "Whole-genome shotgun contigs", "wgs", false),
    est("est", "Expressed sequence tags", false),
    tsa_nt("tsa_nt", "Transcriptome Shotgun Assembly", "TSA", false),
    tls_nt("tls_nt", "Targeted Loci", "TLS", false),
    htgs("htgs", "High throughput genomic sequences", "HTGS", false),
    patnt("patnt", "Patent sequences", "pat", false),
    pdbnt("pdbnt", "PDB nucleotide database", "pdb", false),
    genomic_9606_refseqgene("genomic/9606/RefSeqGene", "Human RefSeqGene sequences", "RefSeq_Gene", false),
    gss("gss", "Genomic survey sequences", false),
    sts("sts", "Sequence tagged sites", "dbsts", false),
    rrna_typestrains_16s_ribosomal_rna("rRNA_typestrains/16S_ribosomal_RNA", "16S ribosomal RNA sequences", "Bacteria and Archaea", false),
    tl_18s_fungal_sequences("TL/18S_fungal_sequences", "18S ribosomal RNA sequences from Fungi type and reference material", "SSU", false),
    tl_28s_fungal_sequences("TL/28S_fungal_sequences", "28S ribosomal RNA sequences from Fungi type and reference material", "LSU", false),
    rrna_typestrains_its_refseq_fungi("rRNA_typestrains/ITS_RefSeq_Fungi", "Internal transcribed spacer region from Fungi type and reference material", "ITS", false),
    gpipe_9606_current_ref_top_level("GPIPE/9606/current/ref_top_level GPIPE/9606/current/rna", "Human genomic plus transcript", "Human G+T", false),
    gpipe_10090_current_ref_top_level("GPIPE/10090/current/ref_top_level GPIPE/10090/current/rna", "Mouse genomic plus transcript", "Mouse G+T", false),
    genomic_viruses_betacoronavirus("genomic/Viruses/Betacoronavirus", "Betacoronavirus Genbank", "Betacoronavirus", false),
    nt_euk("nt_euk", "Eukaryota nt", "nt_euk", false),
    nt_prok("nt_prok", "Prokaryota nt", "nt_prok", false),
    nt_virus("nt_prok", "Viruses nt", "nt_prok", false),
    nt_others("nt_others", "Others nt", "nt_others", false),
    nr("nr", "Non-redundant protein sequences", true),
    refseq_select_prot("refseq_select_prot", "RefSeq Select proteins", "refseq_select", true),
    refseq_protein("refseq_protein", "Reference proteins", true),
    smartblast_landmark("SMARTBLAST/landmark", "Model Organisms", "landmark", true),
    swissprot("swissprot", "UniProtKB/Swiss-Prot", true),
    pataa("pataa", "Patented protein sequences", true),
    pdb("pdb", "Protein Data Bank proteins", true),
    env_nr("env_nr", "Metagenomic proteins", true),
    tsa_nr("tsa_nr", "Transcriptome Shotgun Assembly proteins", true);

    private String displayName;
    private String displayKey;
    private String key;
    private boolean isProtein;
    /**
     * File names, resolved against the settings path, from which getDbs reads a user-defined list
     * of protein or nucleotide databases.
     */
    final static String USER_PROTEIN_DB = "NCBI_BlastProteinDatabases.properties";
    final static String USER_NUCL_DB = "NCBI_BlastNucleotideDatabases.properties";

    /**
     * Used for entries without a separate short label: the request key doubles as the display key.
     */
    ExternalBlastDatabase(String key, String displayName, boolean isProtein) {
        this(key, displayName, key, isProtein);
    }

    ExternalBlastDatabase(String key, String displayName, String displayKey, boolean isProtein) {
        this.key = key;
        this.displayName = displayName;
        this.isProtein = isProtein;
        this.displayKey = displayKey;
    }

    /**
     * Returns true if this is a protein database
     */
    public boolean isProtein() {
        return isProtein;
    }

    /**
     * Return display name of database
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Return database key as used in requests
     */
    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // The constant renders as its display name rather than its key or enum name.
        return getDisplayName();
    }

    /**
     * Read from the user file on every call; nothing is cached.
     */
    public static List<DatabaseHolder> getProteinDatabases() {
        return getDbs(true);
    }

    public static List<DatabaseHolder> getNucleotideDatabases() {
        return getDbs(false);
    }

    /**
     * A plain value for one database choice, built either from a file line or from an enum
     * constant; its toString shows the description with the display key in parentheses, e.g.
     * "Reference proteins (refseq_protein)".
     */
    public static class DatabaseHolder {

        private String key;
        private String desc;
        private String displayKey;
        boolean protein;

        public DatabaseHolder(String key, String desc, String displayKey, boolean protein) {
            this.key = key;
            this.displayKey = displayKey;
            this.desc = desc;
            this.protein = protein;
        }

        public String getKey() {
            return key;
        }

        public String getDesc() {
            return desc;
        }

        public boolean isProtein() {
            return protein;
        }

        @Override
        public String toString() {
            return desc + " (" + displayKey + ")";
        }
    }

    /**
     * Returns entries whose protein flag matches the argument. Each file line must have the form
     * key=description; it is split at the first '=', so "a=b=c" gives key "a" and description
     * "b=c", and both parts are trimmed. An empty file yields an empty list with no fallback.
     */
    private static List<DatabaseHolder> getDbs(boolean protein) {
        List<DatabaseHolder> res = new ArrayList<DatabaseHolder>();

        //try to load from settings properties file
        BufferedReader br = null;
        try {
            if (protein) {
                File f = new File(PersistenceFactory.getLocalSettingsManager().getSettingsPath() +
                        File.separator + USER_PROTEIN_DB);
                InputStream is = new FileInputStream(f);
                br = new BufferedReader(new InputStreamReader(is));
            } else {
                File f = new File(PersistenceFactory.getLocalSettingsManager().getSettingsPath() +
                        File.separator + USER_NUCL_DB);
                InputStream is = new FileInputStream(f);
                br = new BufferedReader(new InputStreamReader(is));
            }

            String line;
            while ((line = br.readLine()) != null) {
                // A line with no '=', including a blank line, makes indexOf return -1 and
                // substring throw, which sends the whole read to the fallback below.
                String key = line.substring(0, line.indexOf("="));
                key = key.trim();
                boolean first = false;
                // A key tagged [clcdefault] has the tag stripped and goes to the front of the
                // list; e.g. " nr[clcdefault] = All proteins " becomes key "nr" with description
                // "All proteins" at index 0. With several tagged lines, the last one read ends up
                // first.
                if (key.contains("[clcdefault]")) {
                    first = true;
                }
                key = key.replace("[clcdefault]", "");

                String desc = line.substring(line.indexOf("=") + 1);
                //remove surrounding whitespace
                desc = desc.trim();

                // File entries have no separate short label, so the key is also used as the
                // display key.
                DatabaseHolder dbholder = new DatabaseHolder(key, desc, key, protein);

                if (first) {
                    res.add(0, dbholder);
                } else {
                    res.add(dbholder);
                }
            }
        } catch (Exception e) {
            // Reached when the file is missing, unreadable or has a malformed line. Closing here
            // and nulling the reference hands the finally block null instead of the reader already
            // closed.
            IOUtil.silentClose(br);
            br = null;
            //fall back to the databases defined in the enum
            if (res.size() > 0) {
                res.clear();
            }
            // Copies each constant of the requested kind, keeping its own display key, in
            // declaration order.
            for (ExternalBlastDatabase databases : ExternalBlastDatabase.values()) {
                if (databases.isProtein == protein) {
                    res.add(new DatabaseHolder(databases.key, databases.displayName, databases.displayKey, databases.isProtein));
                }
            }
        } finally {
            IOUtil.silentClose(br);
        }

        return res;
    }
}
