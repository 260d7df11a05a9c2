/*
 * Defines a fixed set of column constants, each built once from a label and a description and
 * passed to the AnnotationColumnEnum base. Every field is declared first as a blank static final
 * and then assigned in the single static initializer. Java runs that initializer once, when the
 * class is first initialized, so each constant already holds its object before outside code can
 * read it. The private constructor passes its label as both of the first two base-constructor
 * arguments, so the constants here differ only in their label and description strings. Because the
 * class is final and its only constructor private, no other code can subclass it or create more
 * instances.
 */
package com.zalvevio.api.main.base.data.experiment;

/**
 * With a private constructor and no subclasses possible, the values of this type are exactly the
 * constants assigned in the static block below. Adding a column takes two steps: declaring a field
 * here and assigning it in that block.
 */
public final class ExpressionAnnotationColumnEnum extends AnnotationColumnEnum{

	// class constants
	public static final ExpressionAnnotationColumnEnum PROBE_ID;
	/**
	 * Like every field in this list, this is a blank final. It gets its object only in the static
	 * block, and the compiler rejects the class unless that block assigns each such field exactly
	 * once.
	 */
	public static final ExpressionAnnotationColumnEnum ILMN_PROBE_ID;
	public static final ExpressionAnnotationColumnEnum GENE_CHIP_ARRAY;
	public static final ExpressionAnnotationColumnEnum SPECIES;
	public static final ExpressionAnnotationColumnEnum ANNOTATION_DATE;
	public static final ExpressionAnnotationColumnEnum SEQ_TYPE;
	public static final ExpressionAnnotationColumnEnum SEQ_SOURCE;
	public static final ExpressionAnnotationColumnEnum TRANSCRIPT_ID;
	public static final ExpressionAnnotationColumnEnum TARGET_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum PUBLIC_ID;
	public static final ExpressionAnnotationColumnEnum ARCH_UNIGENE_CLUSTER;
	public static final ExpressionAnnotationColumnEnum UNIGENE_ID;
	public static final ExpressionAnnotationColumnEnum GENOME_VERSION;
    public static final ExpressionAnnotationColumnEnum ALIGNMENTS;
    public static final ExpressionAnnotationColumnEnum GENE_TITLE;
	public static final ExpressionAnnotationColumnEnum GENE_SYMBOL;
	
	/**
	 * Blank lines split the declarations into groups. The assignments in the static block follow
	 * the same order, which makes it easy to check that each field is paired with its constructor
	 * call.
	 */
	public static final ExpressionAnnotationColumnEnum CHROM_LOC;
	public static final ExpressionAnnotationColumnEnum UNIGENE_CLUSTER_TYPE;
	public static final ExpressionAnnotationColumnEnum ENSEMBL;
	public static final ExpressionAnnotationColumnEnum ENTREZ_GENE;
	public static final ExpressionAnnotationColumnEnum SWISS_PROT;
	/**
	 * EC passes the same string as label and description. OMIM, on the next line, gets a longer
	 * description than its label.
	 */
	public static final ExpressionAnnotationColumnEnum EC;
	public static final ExpressionAnnotationColumnEnum OMIM;
	public static final ExpressionAnnotationColumnEnum REF_SEQ_PROT_ID;
	public static final ExpressionAnnotationColumnEnum REF_SEQ_TRANSCRIPT_ID;
	public static final ExpressionAnnotationColumnEnum FLY_BASE;
	public static final ExpressionAnnotationColumnEnum AGI;
	public static final ExpressionAnnotationColumnEnum WORM_BASE;
	public static final ExpressionAnnotationColumnEnum MGI_NAME;
	public static final ExpressionAnnotationColumnEnum RGD_NAME;
	public static final ExpressionAnnotationColumnEnum SGD_ACC_NUMBER;
	/**
	 * The three GO fields take labels that begin with "GO" and descriptions that spell that out as
	 * "Gene Ontology". GO_ALL, further down, is a separate constant labelled "Go annotations".
	 */
	public static final ExpressionAnnotationColumnEnum GO_BIO_PROC;
	public static final ExpressionAnnotationColumnEnum GO_CELL_COMP;
	public static final ExpressionAnnotationColumnEnum GO_MOL_FUNC;
	public static final ExpressionAnnotationColumnEnum PATHWAY;
	public static final ExpressionAnnotationColumnEnum INTER_PRO;
	public static final ExpressionAnnotationColumnEnum TRANS_MEMB;
	public static final ExpressionAnnotationColumnEnum QTL;

	public static final ExpressionAnnotationColumnEnum ANNOT_DESCR;
	public static final ExpressionAnnotationColumnEnum ANNOT_TRANSCRIPT_CLUSTER;
	public static final ExpressionAnnotationColumnEnum TRANSCRIPT_ASSIGNM;
	public static final ExpressionAnnotationColumnEnum ANNOT_NOTES;
	public static final ExpressionAnnotationColumnEnum SEQUENCE;
	public static final ExpressionAnnotationColumnEnum START;

	public static final ExpressionAnnotationColumnEnum SYNONYMS;
	public static final ExpressionAnnotationColumnEnum SEARCH_KEY;
	public static final ExpressionAnnotationColumnEnum TARGET;
	
	public static final ExpressionAnnotationColumnEnum GO_ALL;
	public static final ExpressionAnnotationColumnEnum PROBE_TYPE;
	public static final ExpressionAnnotationColumnEnum GENBANK_IDENTIFIER;
	public static final ExpressionAnnotationColumnEnum CHROMOSOME;
	public static final ExpressionAnnotationColumnEnum CYTOBAND;
	public static final ExpressionAnnotationColumnEnum PROTEIN_PRODUCT;
	public static final ExpressionAnnotationColumnEnum ILMN_GENE;
	
	public static final ExpressionAnnotationColumnEnum SOURCE;
	public static final ExpressionAnnotationColumnEnum SOURCE_REFERENCE_ID;
	public static final ExpressionAnnotationColumnEnum REFSEQ_ID;
	public static final ExpressionAnnotationColumnEnum ARRAY_ADRESS_ID;
	/**
	 * These three fields keep mixed-case names, unlike the rest, and other code must refer to them
	 * with exactly this spelling.
	 */
	public static final ExpressionAnnotationColumnEnum Probe_Chr_Orientation;
	public static final ExpressionAnnotationColumnEnum Probe_Coordinates;
	public static final ExpressionAnnotationColumnEnum Obsolete_Probe_Id;
	public static final ExpressionAnnotationColumnEnum DEFINITION;
	public static final ExpressionAnnotationColumnEnum PROBESET_ID;
	
	
	public static final ExpressionAnnotationColumnEnum SEQNAME;
	public static final ExpressionAnnotationColumnEnum STRAND;
	public static final ExpressionAnnotationColumnEnum STOP;
	public static final ExpressionAnnotationColumnEnum TOTAL_PROBES;
	public static final ExpressionAnnotationColumnEnum GENE_ASSIGNMENT;
	public static final ExpressionAnnotationColumnEnum MRNA_ASSIGNMENT;
	public static final ExpressionAnnotationColumnEnum PROTEIN_DOMAINS;
	public static final ExpressionAnnotationColumnEnum CROSSHYB_TYPE;
	
	public static final ExpressionAnnotationColumnEnum CATEGORY;
	
	public static final ExpressionAnnotationColumnEnum PRIMARY_ACC;
	public static final ExpressionAnnotationColumnEnum REF_SEQ_ACC;
	public static final ExpressionAnnotationColumnEnum GENBANK_ACC;
	public static final ExpressionAnnotationColumnEnum GENE_NAME;
	public static final ExpressionAnnotationColumnEnum TIGR_ID;
	public static final ExpressionAnnotationColumnEnum DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum GENOMIC_COORDINATES;
	
	/**
	 * This group pairs the same four kinds of label (origin, description, variant, plus number for
	 * the internal set) across a priority-tag set, a 3' set, a 5' set and an internal set.
	 */
	public static final ExpressionAnnotationColumnEnum TAG_TYPE;
	public static final ExpressionAnnotationColumnEnum PRIORITY_TAG_ORIGIN;
	public static final ExpressionAnnotationColumnEnum THREE_PRIME_ORIGIN;
	public static final ExpressionAnnotationColumnEnum FIVE_PRIME_ORIGIN;
	public static final ExpressionAnnotationColumnEnum INTERNAL_ORIGIN;
	public static final ExpressionAnnotationColumnEnum PRIORITY_TAG_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum THREE_PRIME_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum FIVE_PRIME_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum INTERNAL_NUMBER;
	public static final ExpressionAnnotationColumnEnum INTERNAL_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum PRIORITY_TAG_VARIANT;
	public static final ExpressionAnnotationColumnEnum THREE_PRIME_VARIANT;
	public static final ExpressionAnnotationColumnEnum FIVE_PRIME_VARIANT;
	public static final ExpressionAnnotationColumnEnum INTERNAL_VARIANT;
	
	/**
	 * Each constant here mirrors one in the group above, with "(-)" inserted after "3'", "5'" or
	 * "Internal" in both strings. There is no "(-)" counterpart for the priority-tag constants.
	 */
	public static final ExpressionAnnotationColumnEnum THREE_PRIME_REVERSE_ORIGIN;
	public static final ExpressionAnnotationColumnEnum FIVE_PRIME_REVERSE_ORIGIN;
	public static final ExpressionAnnotationColumnEnum INTERNAL_REVERSE_ORIGIN;
	public static final ExpressionAnnotationColumnEnum THREE_PRIME_REVERSE_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum FIVE_PRIME_REVERSE_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum INTERNAL_REVERSE_NUMBER;
	public static final ExpressionAnnotationColumnEnum INTERNAL_REVERSE_DESCRIPTION;
	public static final ExpressionAnnotationColumnEnum THREE_PRIME_REVERSE_VARIANT;
	public static final ExpressionAnnotationColumnEnum FIVE_PRIME_REVERSE_VARIANT;
	public static final ExpressionAnnotationColumnEnum INTERNAL_REVERSE_VARIANT;
	
	public static final ExpressionAnnotationColumnEnum PRIORITY_TAG_TYPE;
	public static final ExpressionAnnotationColumnEnum TAG_VARIANT;
	public static final ExpressionAnnotationColumnEnum TAG_ORIGIN;
	
	/**
	 * Like every constant after GENE_TITLE, each field in this group passes its label text again
	 * as its description.
	 */
	public static final ExpressionAnnotationColumnEnum DATABASE;
	public static final ExpressionAnnotationColumnEnum DATABASE_ID;
	public static final ExpressionAnnotationColumnEnum DATABASE_SYMBOL;
	public static final ExpressionAnnotationColumnEnum QUALIFIER;
	public static final ExpressionAnnotationColumnEnum DATABASE_REFERENCE;
	public static final ExpressionAnnotationColumnEnum EVIDENCE;
	public static final ExpressionAnnotationColumnEnum WITH;
	public static final ExpressionAnnotationColumnEnum DATABASE_OBJECT_NAME;
	public static final ExpressionAnnotationColumnEnum DATABASE_OBJECT_TYPE;
	public static final ExpressionAnnotationColumnEnum TAXON_ID;
	public static final ExpressionAnnotationColumnEnum DATE;
	public static final ExpressionAnnotationColumnEnum ASSIGNED_BY;
	public static final ExpressionAnnotationColumnEnum ANNOTATION_EXTENSION;
	public static final ExpressionAnnotationColumnEnum GENE_PRODUCT_FORM_ID;
	public static final ExpressionAnnotationColumnEnum ONTOLOGY;
	
	static {
		// Runs once, when the class is initialized. Each line calls the private constructor with a
		// label and then a description. PROBE_ID shows that the two may differ and that the label
		// need not echo the field name: its label is "Feature ID" and its description "Probe
		// identifier tag".
		PROBE_ID								= new ExpressionAnnotationColumnEnum("Feature ID","Probe identifier tag");
		ILMN_PROBE_ID							= new ExpressionAnnotationColumnEnum("Illumina probe identifier","Illumina probe identifier");
		GENE_CHIP_ARRAY							= new ExpressionAnnotationColumnEnum("Gene chip array","Gene Chip Array name");
		// Worked trace: this call passes ("Species name", "Scientific species name"), and the
		// constructor turns it into the base call ("Species name", "Species name", "Scientific
		// species name").
		SPECIES									= new ExpressionAnnotationColumnEnum("Species name","Scientific species name");
		ANNOTATION_DATE							= new ExpressionAnnotationColumnEnum("Annotation date","Date of annotation");
		SEQ_TYPE								= new ExpressionAnnotationColumnEnum("Sequence type","Type of sequence");
		SEQ_SOURCE								= new ExpressionAnnotationColumnEnum("Sequence source","Source from which sequence was obtained");
		TRANSCRIPT_ID							= new ExpressionAnnotationColumnEnum("Transcript ID","Transcript identifier tag");
		TARGET_DESCRIPTION						= new ExpressionAnnotationColumnEnum("Target description" , "Target description");
		// Here the label "Public identifier tag" and the description "Representative public ID"
		// are unrelated texts, so code that reads one cannot derive the other.
		PUBLIC_ID								= new ExpressionAnnotationColumnEnum("Public identifier tag","Representative public ID");
		ARCH_UNIGENE_CLUSTER					= new ExpressionAnnotationColumnEnum("Archival UniGene cluster","Archival UniGene cluster");
		UNIGENE_ID								= new ExpressionAnnotationColumnEnum("UniGene ID","UniGene identifier tag");
		GENOME_VERSION							= new ExpressionAnnotationColumnEnum("Genome version","Version of genome on which annotation is based");
		ALIGNMENTS								= new ExpressionAnnotationColumnEnum("Alignments","Alignments");
        // Label and description are the same string, so the base constructor receives "Gene title"
        // in all three argument positions. That is the pattern for every constant from here down.
        GENE_TITLE                              = new ExpressionAnnotationColumnEnum("Gene title", "Gene title");
        GENE_SYMBOL                             = new ExpressionAnnotationColumnEnum("Gene symbol", "Gene symbol");
		
		CHROM_LOC								= new ExpressionAnnotationColumnEnum("Chromosomal location","Chromosomal location");
		UNIGENE_CLUSTER_TYPE					= new ExpressionAnnotationColumnEnum("UniGene cluster type","UniGene cluster type");
		ENSEMBL									= new ExpressionAnnotationColumnEnum("Ensembl","Ensemble");
		ENTREZ_GENE								= new ExpressionAnnotationColumnEnum("Entrez gene","Entrez gene");
		SWISS_PROT								= new ExpressionAnnotationColumnEnum("SwissProt","SwissProt");
		EC										= new ExpressionAnnotationColumnEnum("EC","EC");
		// Unlike EC just above, this constant's description expands the label: "OMIM" becomes
		// "Online Mendelian Inheritance in Man".
		OMIM									= new ExpressionAnnotationColumnEnum("OMIM","Online Mendelian Inheritance in Man");
		REF_SEQ_PROT_ID							= new ExpressionAnnotationColumnEnum("RefSeq protein ID","RefSeq protein identifier tag");
		REF_SEQ_TRANSCRIPT_ID					= new ExpressionAnnotationColumnEnum("RefSeq transcript ID","RefSeq transcript identifier tag");
		FLY_BASE								= new ExpressionAnnotationColumnEnum("FlyBase","FlyBase");
		AGI										= new ExpressionAnnotationColumnEnum("AGI","AGI");
		WORM_BASE								= new ExpressionAnnotationColumnEnum("WormBase","WormBase");
		MGI_NAME								= new ExpressionAnnotationColumnEnum("MGI name","MGI name");
		RGD_NAME								= new ExpressionAnnotationColumnEnum("RGD name","RGD name");
		SGD_ACC_NUMBER							= new ExpressionAnnotationColumnEnum("SGD accession number","SGD accession number");
		// The three GO assignments follow one pattern: the label keeps "GO" and the description
		// replaces it with "Gene Ontology".
		GO_BIO_PROC								= new ExpressionAnnotationColumnEnum("GO biological process","Gene Ontology biological process");
		GO_CELL_COMP							= new ExpressionAnnotationColumnEnum("GO cellular component","Gene Ontology cellular component");
		GO_MOL_FUNC								= new ExpressionAnnotationColumnEnum("GO molecular function","Gene Ontology molecular function");
		PATHWAY									= new ExpressionAnnotationColumnEnum("Pathway","Pathway");
	    INTER_PRO								= new ExpressionAnnotationColumnEnum("InterPro","InterPro");
	    TRANS_MEMB								= new ExpressionAnnotationColumnEnum("Trans membrane","Trans membrane");
	    QTL										= new ExpressionAnnotationColumnEnum("QTL","QTL");
	    ANNOT_DESCR								= new ExpressionAnnotationColumnEnum("Annotation description","Annotation description");
        ANNOT_TRANSCRIPT_CLUSTER					= new ExpressionAnnotationColumnEnum("Annotation transcript cluster","Annotation transcript cluster");
	    TRANSCRIPT_ASSIGNM						= new ExpressionAnnotationColumnEnum("Transcript assignments","Trancript assignments");
	    ANNOT_NOTES								= new ExpressionAnnotationColumnEnum("Annotation notes","Annotation notes");
	    SEQUENCE								= new ExpressionAnnotationColumnEnum("Sequence","Sequence");
	    START									= new ExpressionAnnotationColumnEnum("Start","Start");
	    // The field name is plural, but the label and description are the singular "Synonym". Code
	    // that matches by label text must use the singular form.
	    SYNONYMS								= new ExpressionAnnotationColumnEnum("Synonym","Synonym");
	    SEARCH_KEY								= new ExpressionAnnotationColumnEnum("Search key","Search key");
        TARGET                                  = new ExpressionAnnotationColumnEnum("Target", "Target");
        // This constant is not one of the three GO fields above. It has its own object with the
        // label "Go annotations", written with a lower-case "o".
        GO_ALL                                  = new ExpressionAnnotationColumnEnum("Go annotations","Go annotations");
        PROBE_TYPE                              = new ExpressionAnnotationColumnEnum("Probe type","Probe type");
        GENBANK_IDENTIFIER                      = new ExpressionAnnotationColumnEnum("Genbank identifier","Genbank identifier");
        CHROMOSOME                              = new ExpressionAnnotationColumnEnum("Chromosome","Chromosome");
        CYTOBAND                                = new ExpressionAnnotationColumnEnum("Cytoband","Cytoband");
        PROTEIN_PRODUCT                         = new ExpressionAnnotationColumnEnum("Protein product","Protein product");
        ILMN_GENE                               = new ExpressionAnnotationColumnEnum("Illumina Gene","Illumina Gene");
        // SOURCE and SOURCE_REFERENCE_ID are separate objects. Their labels share the prefix
        // "Source", so a prefix match on "Source" would hit both.
        SOURCE                                 = new ExpressionAnnotationColumnEnum("Source","Source");
	    SOURCE_REFERENCE_ID                      = new ExpressionAnnotationColumnEnum("Source reference id","Source reference id");
	    // REFSEQ_ID has the label "Reference sequence id", which differs from the "RefSeq protein
	    // ID" and "RefSeq transcript ID" labels of the REF_SEQ_ fields above.
	    REFSEQ_ID                               = new ExpressionAnnotationColumnEnum("Reference sequence id","Reference sequence id");
	    ARRAY_ADRESS_ID                         = new ExpressionAnnotationColumnEnum("Array adress id","Array adress id");
	    Probe_Chr_Orientation                   = new ExpressionAnnotationColumnEnum("Probe chr orientation","Probe chr orientation");
	    Probe_Coordinates                       = new ExpressionAnnotationColumnEnum("Probe coordinates","Probe coordinates");
	    Obsolete_Probe_Id                       = new ExpressionAnnotationColumnEnum("Obsolete probe id","Obsolete probe id");
	    // DEFINITION and DESCRIPTION, further down, are distinct constants with different labels.
	    DEFINITION                      		= new ExpressionAnnotationColumnEnum("Definition","Definition");	    
	    PROBESET_ID                             = new ExpressionAnnotationColumnEnum("Probeset ID","Probeset ID");
	    SEQNAME                                 = new ExpressionAnnotationColumnEnum("Seqname","Seqname");	 
	    STRAND                                  = new ExpressionAnnotationColumnEnum("Strand","Strand");	
	    // START and STOP are assigned separately, with START set earlier in the block. Both use
	    // one-word labels that repeat as their descriptions.
	    STOP                                    = new ExpressionAnnotationColumnEnum("Stop","Stop");
	    TOTAL_PROBES                            = new ExpressionAnnotationColumnEnum("Total probes","Total probes");
	    GENE_ASSIGNMENT                         = new ExpressionAnnotationColumnEnum("Gene assignment","Gene assignment");
	    MRNA_ASSIGNMENT                         = new ExpressionAnnotationColumnEnum("mRNA assignment","mRNA assignment");
	    PROTEIN_DOMAINS                         = new ExpressionAnnotationColumnEnum("Protein domains","Protein domains");
	    CROSSHYB_TYPE                           = new ExpressionAnnotationColumnEnum("Crosshyb type","Crosshyb type");
	    CATEGORY								= new ExpressionAnnotationColumnEnum("Category","Category");
	    PRIMARY_ACC								= new ExpressionAnnotationColumnEnum("Primary accession","Primary accession");
	    REF_SEQ_ACC								= new ExpressionAnnotationColumnEnum("RefSeq accession","RefSeq accession");
	    GENBANK_ACC								= new ExpressionAnnotationColumnEnum("GenBank accession","GenBank accession");
	    GENE_NAME								= new ExpressionAnnotationColumnEnum("Gene name","Gene name");
	    TIGR_ID									= new ExpressionAnnotationColumnEnum("TIGR Id","TIGR Id");
	    DESCRIPTION								= new ExpressionAnnotationColumnEnum("Description","Description");
	    GENOMIC_COORDINATES						= new ExpressionAnnotationColumnEnum("Genomic coordinates","Genomic coordinates");
	    
	    
        TAG_TYPE                              = new ExpressionAnnotationColumnEnum("Tag type","Tag type");
        PRIORITY_TAG_ORIGIN                              = new ExpressionAnnotationColumnEnum("Priority tag origin","Priority tag origin");
	    // Labels in this group hold an apostrophe straight after the digit, as in "3' origin". Any
	    // code that matches columns by label must use that exact character.
	    THREE_PRIME_ORIGIN                              = new ExpressionAnnotationColumnEnum("3' origin","3' origin");
        FIVE_PRIME_ORIGIN                              = new ExpressionAnnotationColumnEnum("5' origin","5' origin");
        INTERNAL_ORIGIN                              = new ExpressionAnnotationColumnEnum("Internal origin","Internal origin");
        PRIORITY_TAG_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("Priority tag description","Priority tag description");
        THREE_PRIME_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("3' description","3' description");
        FIVE_PRIME_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("5' description","5' description");
        // Only the internal set has a "number" constant. The priority-tag, 3' and 5' sets stop at
        // origin, description and variant.
        INTERNAL_NUMBER                              = new ExpressionAnnotationColumnEnum("Internal number","Internal number");
        INTERNAL_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("Internal description","Internal description");
        PRIORITY_TAG_VARIANT                              = new ExpressionAnnotationColumnEnum("Priority tag variant","Priority tag variant");
        THREE_PRIME_VARIANT                              = new ExpressionAnnotationColumnEnum("3' variant","3' variant");
        FIVE_PRIME_VARIANT                              = new ExpressionAnnotationColumnEnum("5' variant","5' variant");
        INTERNAL_VARIANT                              = new ExpressionAnnotationColumnEnum("Internal variant","Internal variant");
        
        
        // The "(-)" comes right after the prime mark or after "Internal", with no space: "3'(-)
        // origin" and "Internal(-) origin". Exact-text matching has to reproduce this form.
        THREE_PRIME_REVERSE_ORIGIN                              = new ExpressionAnnotationColumnEnum("3'(-) origin","3'(-) origin");
        FIVE_PRIME_REVERSE_ORIGIN                              = new ExpressionAnnotationColumnEnum("5'(-) origin","5'(-) origin");
        INTERNAL_REVERSE_ORIGIN                              = new ExpressionAnnotationColumnEnum("Internal(-) origin","Internal(-) origin");
        THREE_PRIME_REVERSE_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("3'(-) description","3'(-) description");
        FIVE_PRIME_REVERSE_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("5'(-) description","5'(-) description");
        INTERNAL_REVERSE_NUMBER                              = new ExpressionAnnotationColumnEnum("Internal(-) number","Internal(-) number");
        INTERNAL_REVERSE_DESCRIPTION                              = new ExpressionAnnotationColumnEnum("Internal(-) description","Internal(-) description");
        THREE_PRIME_REVERSE_VARIANT                              = new ExpressionAnnotationColumnEnum("3'(-) variant","3'(-) variant");
        FIVE_PRIME_REVERSE_VARIANT                              = new ExpressionAnnotationColumnEnum("5'(-) variant","5'(-) variant");
        INTERNAL_REVERSE_VARIANT                              = new ExpressionAnnotationColumnEnum("Internal(-) variant","Internal(-) variant");
        
        PRIORITY_TAG_TYPE                              = new ExpressionAnnotationColumnEnum("Priority tag type","Priority tag type");
        // The label is "Variation" rather than a form of the field name, so a search for "variant"
        // in label text finds the 3', 5', internal and priority-tag variants but not TAG_VARIANT.
        TAG_VARIANT                              = new ExpressionAnnotationColumnEnum("Variation","Variation");
        TAG_ORIGIN                              = new ExpressionAnnotationColumnEnum("Tag origin","Tag origin");
        
        DATABASE                              = new ExpressionAnnotationColumnEnum("Database","Database");
        // Each DATABASE_ constant gets its own label: "Database identifier", "Database symbol" and
        // so on. Only DATABASE itself has the bare word "Database", which is also a prefix of the
        // others.
        DATABASE_ID                              = new ExpressionAnnotationColumnEnum("Database identifier","Database identifier");
        DATABASE_SYMBOL                              = new ExpressionAnnotationColumnEnum("Database symbol","Database symbol");
        QUALIFIER                              = new ExpressionAnnotationColumnEnum("Qualifier","Qualifier");
        DATABASE_REFERENCE                              = new ExpressionAnnotationColumnEnum("Database reference","Database reference");
        EVIDENCE                              = new ExpressionAnnotationColumnEnum("Evidence","Evidence");
        // WITH is a field name that is not a Java keyword, so it compiles as it stands. Its label
        // and description are the one word "With".
        WITH                              = new ExpressionAnnotationColumnEnum("With","With");
        DATABASE_OBJECT_NAME                              = new ExpressionAnnotationColumnEnum("Database object name","Database object name");
        DATABASE_OBJECT_TYPE                              = new ExpressionAnnotationColumnEnum("Database object type","Database object type");
        TAXON_ID                              = new ExpressionAnnotationColumnEnum("Taxon ID","Taxon ID");
        // DATE is separate from ANNOTATION_DATE, whose label is "Annotation date". The two hold
        // different objects with different strings.
        DATE                             = new ExpressionAnnotationColumnEnum("Date","Date");
        ASSIGNED_BY                      = new ExpressionAnnotationColumnEnum("Assigned by","Assigned by");
        ANNOTATION_EXTENSION                      = new ExpressionAnnotationColumnEnum("Annotation extension","Annotation extension");
        GENE_PRODUCT_FORM_ID                      = new ExpressionAnnotationColumnEnum("Gene product form ID","Gene product form ID");
        // This is the last assignment in the block. Once it runs, every field declared above holds
        // its object, and the class finishes initializing.
        ONTOLOGY                      = new ExpressionAnnotationColumnEnum("Ontology","Ontology");
	    
	}
	
	// constructors
	private ExpressionAnnotationColumnEnum(String name,String description){
		// The single label argument fills both of the base constructor's first two parameters, so
		// callers of this constructor can never give those two different values. The description
		// goes in third.
		super(name, name, description);
	}
	
}
