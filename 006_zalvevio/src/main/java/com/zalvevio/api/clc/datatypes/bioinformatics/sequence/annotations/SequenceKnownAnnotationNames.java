/*
 * Keeps one ordered, process-wide list of known sequence annotation names, plus a read-only subset
 * holding the ARO names. Each public constant is created by a registerReturn or
 * registerAddToAndReturn call during static initialisation, so the list order follows the order in
 * which the constants are declared. Other code can append names, insert them next to an existing
 * name, or remove them at run time. getAll returns a read-only view that reflects all of these
 * changes.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List of sequence annotation names known by CLC.
 */
public class SequenceKnownAnnotationNames{
  /**
   * This must stay declared above every constant: static fields initialise from top to bottom, so
   * if it came later, the first registerReturn call would find a null list. ArrayList does no
   * duplicate check.
   */
  private static final List<String> ALL = new ArrayList<String>();
  public static final String BIO_SAMPLE = registerReturn("Bio Sample");
  public static final String BIO_PROJECT = registerReturn("Bio Project");
  public static final String RUN = registerReturn("Run");
  public static final String OUTBREAK = registerReturn("Outbreak");
  public static final String HOST = registerReturn("Host");
  public static final String HOST_DISEASE = registerReturn("Host Disease");
  public static final String STRAIN = registerReturn("Strain");
  public static final String SEROVAR = registerReturn("Serovar");
  public static final String ISOLATION_SOURCE = registerReturn("Isolation Source");
  public static final String LOCATION_NAME = registerReturn("Location Name");
  public static final String COLLECTION_DATE = registerReturn("Collection Date");

  public static final String ASSEMBLY_ID = registerReturn("Assembly ID");
  public static final String ASSEMBLY_LEVEL = registerReturn("Assembly Level");
  public static final String VERSION_STATUS = registerReturn("Version Status");
  public static final String FTP_PATH = registerReturn("FTP Path");

  public static final String ORGANISM_NAME = registerReturn("Organism Name");
  public static final String TAXID = registerReturn("TaxID");
  public static final String SPECIES_TAXID = registerReturn("Species TaxID");
  public static final String ACCESSION_NUMBER = registerReturn("Accession number");
  public static final String MAPPING_SCORE = registerReturn("Mapping Score");
  public static final String IS_PLASMID = registerReturn("Is plasmid");
  public static final String SAMPLE_NUMBER = registerReturn("Sample Nr.");
  public static final String PHENOTYPE = registerReturn("Phenotype");
  public static final String FUNCTIONAL_CLASSIFICATION = registerReturn("Classification");
  /**
   * This is declared just before the ARO constants for the same reason as ALL, since
   * registerAddToAndReturn adds to it while those constants initialise. Each ARO name therefore
   * ends up both here and in ALL.
   */
  private static final List<String> ARO_NAMES_MODIFIABLE = new ArrayList<String>();
  public static final String PHENOTYPE_ARO = registerAddToAndReturn("Phenotype ARO", ARO_NAMES_MODIFIABLE);
  public static final String GENE_ARO = registerAddToAndReturn("Gene ARO", ARO_NAMES_MODIFIABLE);
  public static final String GENE_ARO_LINK = registerAddToAndReturn("Gene ARO Link", ARO_NAMES_MODIFIABLE);
  public static final String CONFERS_RESISTANCE_TO_ARO = registerAddToAndReturn("Confers-resistance-to ARO", ARO_NAMES_MODIFIABLE);
  public static final String COMPOUND_CLASS_AROS = registerAddToAndReturn("Compound Class AROs", ARO_NAMES_MODIFIABLE);
  public static final String COMPOUND_AROS = registerAddToAndReturn("Compound AROs", ARO_NAMES_MODIFIABLE);
  public static final String DRUG_CLASS_ARO = registerAddToAndReturn("Drug Class ARO", ARO_NAMES_MODIFIABLE);
  public static final String DRUG_ARO = registerAddToAndReturn("Drug ARO", ARO_NAMES_MODIFIABLE);
  public static final String CONFERS_RESISTANCE_TO = registerReturn("Confers resistance to");
  public static final String DATABASE_ORIGIN = registerReturn("DB origin");
  public static final String ANNOTATION_DEPTH = registerReturn("Annotation depth");
  public static final String GENE_DESCRIPTION = registerReturn("Gene description");
  public static final String PHENOTYPE_DESCRIPTION = registerReturn("Phenotype description");
  public static final String GO_TERMS = registerReturn("GO-terms");
  public static final String EC_NUMBERS = registerReturn("EC numbers");
  public static final String PFAM_DOMAINS = registerReturn("Pfam domains");
  public static final String COG_TERMS = registerReturn("COG-terms");
  public static final String KO_TERMS = registerReturn("KO-terms");
  public static final String TIGRFAM_TERMS = registerReturn("TIGRFAM-terms");

  public static final String PHENOTYPE_CONFERS_RESISTANCE_TO = registerReturn("Phenotype confers-resistance-to");
  
  /** Virulence factor name. */
  public static final String VIRULENCE_FACTOR_NAME = registerReturn("Virulence factor");
  /** Virulence factor link. */
  public static final String VIRULENCE_FACTOR_LINK = registerReturn("Virulence factor ID");
  /** Gene name as it should be displayed in Results view. */
  public static final String VIRULENCE_GENE_NAME = registerReturn("Virulence gene");
  /** Link used for accessing virulence gene ID on online database. */
  public static final String GENE_ID = registerReturn("Gene ID");
  /** Link used for accessing virulence gene ID on online database. */
  public static final String VIRULENCE_GENE_LINK = GENE_ID;

  public static final String GENBANK_ID_LINK = registerReturn("GenBank accession");

  public static final String GENE = registerReturn("Gene");

  public static final String MARKER_NAME = registerReturn("Marker name");
  public static final String TARGET = registerReturn("Target");
  public static final String GENE_SOURCE = registerReturn("Gene Source");

  public static final String SUBSTITUTION = registerReturn("Substitution");
  public static final String AMINO_ACID_CHANGE = registerReturn("Amino Acid Change");
  public static final String REFERENCE = registerReturn("Reference");
  public static final String VARIANT_POSITION = registerReturn("Variant Position");
  public static final String VARIANT = registerReturn("Variant");

  public static final String COMPOUND_CLASS = registerReturn("Compound Class");
  public static final String COMPOUNDS = registerReturn("Compounds");

  public static final String PUBMED_IDS = registerReturn("PubMed IDs");

  public static final String DATE = registerReturn("Date");
  
  public static final String VIRULENCE_CATEGORY_NAME = registerReturn("Virulence category");
  public static final String VIRULENCE_CATEGORY_LINK = registerReturn("Virulence category ID");

  public static final String MAPPED_TO = registerReturn("Mapped to");
  public static final String RESISTANCES_FOUND = registerReturn("Resistances found");

  /**
   * A read-only view over the eight ARO names from PHENOTYPE_ARO to DRUG_ARO, in declaration
   * order. registerAddToAndReturn is private and deregister only edits ALL, so this set does not
   * change after class initialisation.
   */
  public static final Collection<String> ARO_NAMES = Collections.unmodifiableCollection(ARO_NAMES_MODIFIABLE);

  /**
   * Appends the name to ALL and returns it, so a constant can be declared and registered in one
   * expression.
   */
  public static String registerReturn(String name) {
    register(name);
    return name;
  }

  /**
   * Works like registerReturn but also appends the name to the given collection; only the ARO
   * constants use it.
   */
  private static String registerAddToAndReturn(String name, Collection<String> collection) {
    register(name);
    collection.add(name);
    return name;
  }

  /**
   * Appends with no duplicate check, so a name registered twice appears twice in getAll and takes
   * two deregister calls to remove.
   */
  public static void register(String annotationName) {
    ALL.add(annotationName);
  }

  /**
   * Removes only the first equal entry; an absent name leaves ALL unchanged.
   */
  public static void deregister(String annotationName) {
    ALL.remove(annotationName);
  }

  /**
   * Inserts right after the first occurrence of the known name: with ALL as [A, B, C],
   * registerAfter("X", "B") finds index 1 and inserts at 2, giving [A, B, X, C]. An unknown anchor
   * throws and leaves ALL as it was.
   */
  public static void registerAfter(String annotationName, String knownAnnotationName) throws IllegalArgumentException {
    int index = ALL.indexOf(knownAnnotationName);
    if (index < 0) {
      throw new IllegalArgumentException("Unknown annotation " + knownAnnotationName);
    }
    ALL.add(index + 1, annotationName);
  }

  /**
   * Inserts at the anchor's index and shifts the anchor right: with [A, B, C], registerBefore("X",
   * "B") gives [A, X, B, C]. It also throws for an unknown anchor.
   */
  public static void registerBefore(String annotationName, String knownAnnotationName) {
    int index = ALL.indexOf(knownAnnotationName);
    if (index < 0) {
      throw new IllegalArgumentException("Unknown annotation " + knownAnnotationName);
    }
    ALL.add(index, annotationName);
  }

  /**
   * Uses a linear, case-sensitive equals search, so "Gene" is known but "gene" is not.
   */
  public static boolean isKnown(String annotationName) {
    return ALL.contains(annotationName);
  }

  /**
   * A live view rather than a copy, so later additions and removals show through it, while any
   * attempt to modify it throws UnsupportedOperationException.
   */
  private static final List<String> UNMODIFIABLE = Collections.unmodifiableList(ALL);

  public static List<String> getAll() {
    return UNMODIFIABLE;
  }
}
