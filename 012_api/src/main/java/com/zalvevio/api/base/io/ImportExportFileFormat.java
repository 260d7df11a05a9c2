/*
 * Defines a closed set of named format constants, since the private constructor allows no others.
 * A format's identity is its name string: equals, hashCode and toString all use only val, so two
 * constants built with the same name are equal and act as one key in hash-based collections.
 * FileFormatSniffer returns a subset of these, and the plugin managers take them when registering
 * plugins or looking them up by format.
 */
package com.zalvevio.api.base.io;

/**
 * Representation of a file format for import and export purposes.
 */
public final class ImportExportFileFormat {

    public static final ImportExportFileFormat fasta = new ImportExportFileFormat("fasta");

    public static final ImportExportFileFormat genbank = new ImportExportFileFormat("genbank");

    /**
     * Not among the formats FileFormatSniffer can return.
     */
    public static final ImportExportFileFormat html = new ImportExportFileFormat("html");

    public static final ImportExportFileFormat pir = new ImportExportFileFormat("pir");


    public static final ImportExportFileFormat swissprot = new ImportExportFileFormat("swissprot");


    public static final ImportExportFileFormat embl = new ImportExportFileFormat("embl");


    public static final ImportExportFileFormat newick = new ImportExportFileFormat("newick");

    public static final ImportExportFileFormat lasergene = new ImportExportFileFormat("lasergene");

    public static final ImportExportFileFormat phylip = new ImportExportFileFormat("phylip");

    /**
     * FileFormatSniffer returns this one constant for several trace prefixes; the separate scf
     * constant below is never returned by the sniffer.
     */
    public static final ImportExportFileFormat trace = new ImportExportFileFormat("trace");


    /**
     * FileFormatSniffer's result for a bracketed first line unless one of the lines read mentions
     * rnaml.
     */
    public static final ImportExportFileFormat staden = new ImportExportFileFormat("staden");

    public static final ImportExportFileFormat gcg = new ImportExportFileFormat("gcg");

    public static final ImportExportFileFormat gck = new ImportExportFileFormat("gck");

    public static final ImportExportFileFormat ace = new ImportExportFileFormat("ace");

    public static final ImportExportFileFormat ct = new ImportExportFileFormat("ct");

    public static final ImportExportFileFormat rnaml = new ImportExportFileFormat("rnaml");

    public static final ImportExportFileFormat col = new ImportExportFileFormat("col");

    public static final ImportExportFileFormat cif = new ImportExportFileFormat("cif");

    public static final ImportExportFileFormat aln = new ImportExportFileFormat("aln");

    public static final ImportExportFileFormat blastdb = new ImportExportFileFormat("blastdb");

    public static final ImportExportFileFormat msf = new ImportExportFileFormat("msf");

    public static final ImportExportFileFormat nexus = new ImportExportFileFormat("nexus");

    /**
     * The field name differs from its text: toString gives "sequencesascsv".
     */
    public static final ImportExportFileFormat sequenceascsv = new ImportExportFileFormat("sequencesascsv");

    public static final ImportExportFileFormat pdb = new ImportExportFileFormat("pdb");

    public static final ImportExportFileFormat clc = new ImportExportFileFormat("clc");

    public static final ImportExportFileFormat strider = new ImportExportFileFormat("strider");

    public static final ImportExportFileFormat text = new ImportExportFileFormat("text");

    public static final ImportExportFileFormat zip = new ImportExportFileFormat("zip");

    public static final ImportExportFileFormat raw = new ImportExportFileFormat("raw");

    /**
     * FileFormatSniffer returns this for a first line starting "^SAMPLE", and softgeoseries for
     * one starting "!Series_title".
     */
    public static final ImportExportFileFormat softgeosample = new ImportExportFileFormat("softgeosample");

    public static final ImportExportFileFormat softgeoseries = new ImportExportFileFormat("softgeoseries");

    public static final ImportExportFileFormat simpleexpressiondatatable = new ImportExportFileFormat("simpleexpressiondatatable");

    public static final ImportExportFileFormat annotation = new ImportExportFileFormat("annotation");

    public static final ImportExportFileFormat illuminaannotation = new ImportExportFileFormat("illuminaannotation");

    public static final ImportExportFileFormat illuminaexpression = new ImportExportFileFormat("illuminaexpression");

    public static final ImportExportFileFormat geneontologyannotation = new ImportExportFileFormat(
            "geneontologyannotation");

    public static final ImportExportFileFormat bsml = new ImportExportFileFormat("bsml");

    /**
     * Built with the name "csv", like csv below, so pivot.equals(csv) is true and both share a
     * hash code.
     */
    public static final ImportExportFileFormat pivot = new ImportExportFileFormat("csv");

    public static final ImportExportFileFormat clonemanager = new ImportExportFileFormat("clonemanager");
    
    public static final ImportExportFileFormat gff = new ImportExportFileFormat("gff");
    
    public static final ImportExportFileFormat excel = new ImportExportFileFormat("excel");
    
    /**
     * Equal to pivot, as both carry the name "csv".
     */
    public static final ImportExportFileFormat csv = new ImportExportFileFormat("csv");
    
    public static final ImportExportFileFormat tsv = new ImportExportFileFormat("tsv");
    
    public static final ImportExportFileFormat sam = new ImportExportFileFormat("sam");

    public static final ImportExportFileFormat bam = new ImportExportFileFormat("bam");

    public static final ImportExportFileFormat cram = new ImportExportFileFormat("cram");

    public static final ImportExportFileFormat scf = new ImportExportFileFormat("scf");

    public static final ImportExportFileFormat vcf = new ImportExportFileFormat("vcf");

    public static final ImportExportFileFormat gvf = new ImportExportFileFormat("gvf");

    public static final ImportExportFileFormat wig = new ImportExportFileFormat("wig");

    public static final ImportExportFileFormat gtf = new ImportExportFileFormat("gtf");

    /**
     * The value.
     */
    private final String val;

    /**
     * Creates a format with this name.
     */
    private ImportExportFileFormat(String name) {
        // The name is stored as given, so equality between names is case-sensitive.
        val = name;
    }

    @Override
    public String toString() {
        // Returns the name, e.g. "swissprot" for swissprot.
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ImportExportFileFormat) {
            // Compares names rather than identity, and gives false for null or any other type,
            // since instanceof is false for null.
            return val.equals(((ImportExportFileFormat) o).val);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the name, consistent with equals.
        return val.hashCode();
    }

}
