/*
 * Extracts database references from annotation key-value qualifiers and renders them as HTML
 * hyperlinks, using one shared singleton per database. A subclass supplies the keys it accepts, an
 * optional database prefix followed by one separator character, an optional common prefix that
 * belongs to the identifier, an optional validator for bare identifiers, and the URL for a
 * reference. getReference checks the key first and then runs the value through those rules in a
 * fixed order. The static helpers try each singleton in ALL_RECOGNIZERS order and take the first
 * that yields a reference. GO values take their own path: they are split on '/' and ',', and "-"
 * is kept as plain text.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Singletons for reading and writing scientific cross references in annotation qualifiers.
 */
public abstract class QualifierRecognizer {

    /**
     * Each database gets one shared instance, and the static getters and the static block below
     * read these fields.
     */
    private static final QualifierRecognizer CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER = new ConservedDomainQualifierRecognizer();
    private static final QualifierRecognizer ENSEMBLE_DB_QUALIFIER_RECOGNIZER = new EnsemblDbQualifierRecognizer();
    private static final QualifierRecognizer ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER = new EntrezGeneDbQualifierRecognizer();
    private static final QualifierRecognizer EST_DB_QUALIFIER_RECOGNIZER = new EstDbQualifierRecognizer();
    private static final QualifierRecognizer INTER_PRO_QUALIFIER_RECOGNIZER = new InterProQualifierRecognizer();
    private static final QualifierRecognizer MIM_DB_QUALIFIER_RECOGNIZER = new MimDbQualifierRecognizer();
    private static final QualifierRecognizer PDB_DB_QUALIFIER_RECOGNIZER = new PdbDbQualifierRecognizer();
    private static final QualifierRecognizer PROBE_DB_QUALIFIER_RECOGNIZER = new ProbeDbQualifierRecognizer();
    private static final QualifierRecognizer SNP_DB_QUALIFIER_RECOGNIZER = new SnpDbQualifierRecognizer();
    private static final QualifierRecognizer COSMIC_DB_QUALIFIER_RECOGNIZER = new CosmicDbQualifierRecognizer();
    private static final QualifierRecognizer STS_DB_QUALIFIER_RECOGNIZER = new StsDbQualifierRecognizer();
    private static final QualifierRecognizer TAXON_DB_QUALIFIER_RECOGNIZER = new TaxonDbQualifierRecognizer();
    private static final QualifierRecognizer UNI_PROT_KB_AND_SWISS_PROT_QUALIFIER_RECOGNIZER = new UniProtKbAndSwissProtQualifierRecognizer();
    private static final QualifierRecognizer UNI_PROT_KB_AND_TREMBL_QUALIFIER_RECOGNIZER = new UniProtKbAndTremblQualifierRecognizer();
    private static final QualifierRecognizer CDS_PROTEIN_REF_QUALIFIER_RECOGNIZER = new CdsProteinRefQualifierRecognizer();
    private static final QualifierRecognizer GI_QUALIFIER_RECOGNIZER = new GiQualifierRecognizer();
    private static final QualifierRecognizer GENE_GARDS_QUALIFIER_RECOGNIZER = new GeneCardsQualifierRecognizer();
    private static final QualifierRecognizer GO_QUALIFIER_RECOGNIZER = new GoQualifierRecognizer();
    private static final QualifierRecognizer HUGO_QUALIFIER_RECOGNIZER = new HugoQualifierRecognizer();
    private static final QualifierRecognizer CCDS_QUALIFIER_RECOGNIZER = new CcdsQualifierRecognizer();
    private static final QualifierRecognizer ASAP_QUALIFIER_RECOGNIZER = new AsapQualifierRecognizer();
    private static final QualifierRecognizer IMGT_QUALIFIER_RECOGNIZER = new ImgtQualifierRecognizer();
    private static final QualifierRecognizer PUB_MED_DB_QUALIFIER_RECOGNIZER = new PubMedDbQualifierRecognizer();
    private static final QualifierRecognizer SRA_QUALIFIER_RECOGNIZER = new SraRunQualifierRecognizer();
    private static final QualifierRecognizer REF_SEQ_QUALIFIER_RECOGNIZER = new RefSeqQualifierRecognizer();

    /**
     * Order matters here. checkForDbXref and asHtmlStringWithOutReferenceInKey return on the first
     * recognizer that extracts a reference, so a value accepted by two recognizers is claimed by
     * the one listed earlier. The list is unmodifiable because getAllQualifierRecognizers hands it
     * out directly.
     */
    private static final List<QualifierRecognizer> ALL_RECOGNIZERS = Collections.unmodifiableList(Arrays.asList(
            CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER,
            ENSEMBLE_DB_QUALIFIER_RECOGNIZER,
            ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER,
            EST_DB_QUALIFIER_RECOGNIZER,
            INTER_PRO_QUALIFIER_RECOGNIZER,
            MIM_DB_QUALIFIER_RECOGNIZER,
            PDB_DB_QUALIFIER_RECOGNIZER,
            PROBE_DB_QUALIFIER_RECOGNIZER,
            SNP_DB_QUALIFIER_RECOGNIZER,
            STS_DB_QUALIFIER_RECOGNIZER,
            TAXON_DB_QUALIFIER_RECOGNIZER,
            UNI_PROT_KB_AND_SWISS_PROT_QUALIFIER_RECOGNIZER,
            UNI_PROT_KB_AND_TREMBL_QUALIFIER_RECOGNIZER,
            CDS_PROTEIN_REF_QUALIFIER_RECOGNIZER,
            GI_QUALIFIER_RECOGNIZER,
            HUGO_QUALIFIER_RECOGNIZER,
            CCDS_QUALIFIER_RECOGNIZER,
            COSMIC_DB_QUALIFIER_RECOGNIZER,
            ASAP_QUALIFIER_RECOGNIZER,
            IMGT_QUALIFIER_RECOGNIZER,
            GO_QUALIFIER_RECOGNIZER,
            GENE_GARDS_QUALIFIER_RECOGNIZER,
            PUB_MED_DB_QUALIFIER_RECOGNIZER,
            SRA_QUALIFIER_RECOGNIZER,
            REF_SEQ_QUALIFIER_RECOGNIZER));


    /**
     * Maps database names found in GO cross references to the recognizer that builds their URL.
     * Lookups are case-sensitive, which is why both "Ensembl" and "ENSEMBL" are entered, and
     * several aliases share one singleton.
     */
    private static final Map<String, QualifierRecognizer> GO_DB_TO_QUALIFIER_RECOGNIZER = new HashMap<>();

    static {
        // These getters read the static fields declared above. They are already set only because
        // static initializers run in textual order and this block follows those declarations;
        // moved earlier, the map would be filled with nulls.
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ASAP", getAsapQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("CDD", getConservedDomainQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("Ensembl", getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL", getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL_GeneID", getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL_ProteinID", getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL_TranscriptID", getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("GO", getGoQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("HGNC", getHugoQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("InterPro", getInterProQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("IPR", getInterProQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("PDB", getPdbDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("PMID", getPubMedDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("PubMed", getPubMedDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("RefSeq", getRefSeqQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("dbSNP", getSnpDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("NCBITaxon", getTaxonDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("taxon", getTaxonDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ncbi_taxid", getTaxonDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("UniProt", getUniProtKbAndSwissProtQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("UniProtKB", getUniProtKbAndSwissProtQualifierRecognizer());
    }

    /**
     * Do we have a reference to extract from the feature qualifier?
     *
     * @param featureQualifier
     * @return <code>true</code> if a reference can be extracted from the provided feature qualifier
     */
    public final boolean hasReference(final ClcKeyValue featureQualifier) {
        // True exactly when getReference returns non-null: the key must be accepted by this
        // subclass and the value must be a String that matches one of the rules.
        return getReference(featureQualifier) != null;
    }

    /**
     * Get reference from feature qualifier or <code>null</code> if no reference can be extracted.
     *
     * @param featureQualifier
     * @return Reference from the key-value pair
     */
    public final String getReference(final ClcKeyValue featureQualifier) {

        String reference = null;

        //If it is relevant
        if (isRelevantDbQualifier(featureQualifier.getKey())) {

            Object rawValue = featureQualifier.getValue();

            // Non-String values, including null, yield null rather than being converted with
            // toString.
            if (rawValue == null || !(rawValue instanceof String)) {
                return null;
            }

            reference = getReferenceFromLongQualifier((String) rawValue);
        }

        // Still null when the key is not among getRecognizedKeys, in which case the value is never
        // inspected.
        return reference;
    }

    /**
     * @param longQualifier assumed not <code>null</code>
     * @return the reference, or <code>null</code> if none is recognized
     */
    private final String getReferenceFromLongQualifier(final String longQualifier) {

        String reference = null;

        // Quotes are removed first, so a quoted and an unquoted "dbSNP:123" give the same
        // reference.
        String unquotedLongQualifier = StringTools.removeQuotes(longQualifier);

        Optional<String> dbPrefix = getDbPrefix();
        Optional<String> commonPrefix = getCommonPrefix();

        //Is there a database prefix and does the qualifier start with it?
        if (dbPrefix.isPresent() && unquotedLongQualifier.length() >= dbPrefix.get().length() + 1 && unquotedLongQualifier.startsWith(dbPrefix.get())) {
            // Skips the prefix plus exactly one more character, taken as the separator without
            // checking what it is. For example, "dbSNP:123" with prefix "dbSNP" gives "123". The
            // length test above ensures that character exists, so a value equal to the bare prefix
            // falls through to the next rule.
            reference = unquotedLongQualifier.substring(dbPrefix.get().length() + 1);

        } else if (commonPrefix.isPresent() && unquotedLongQualifier.startsWith(commonPrefix.get())) {
            // The common prefix is part of the identifier and is stripped here, so "rs123" gives
            // "123". getShortQualifierFromLongQualifier puts it back.
            reference = unquotedLongQualifier.substring(commonPrefix.get().length());

        } else if (getShortQualifierValidator().isPresent() && getShortQualifierValidator().get().test(unquotedLongQualifier)) {
            // A bare identifier that passes the subclass validator is returned whole, as with
            // RefSeq or SRA accessions.
            reference = unquotedLongQualifier;

        } else if (this instanceof GoQualifierRecognizer && unquotedLongQualifier.startsWith("-")) {
            // Only for GO: any value starting with "-" collapses to the single placeholder "-",
            // which handleGoQualifierRecognizer shows as text instead of a link.
            reference = "-";
        }

        // The four rules are tried in this order and the first match wins. The result is null when
        // none applies.
        return reference;
    }

    /**
     * Normalizes a long qualifier to identifier form with the common prefix restored; for dbSNP,
     * "dbSNP:123" and "rs123" both become "rs123". The key is not checked here, and the result is
     * null when nothing is recognized.
     */
    public final String getShortQualifierFromLongQualifier(final String longQualifier) {
        String shortQualifier = getReferenceFromLongQualifier(longQualifier);

        if (shortQualifier != null && getCommonPrefix().isPresent()) {
            shortQualifier = getCommonPrefix().get() + shortQualifier;
        }

        return shortQualifier;
    }

    /**
     * Reverses getShortQualifierFromLongQualifier by unquoting and removing the common prefix when
     * present. Unlike the long form, no validation is applied and no value is rejected: for dbSNP,
     * "rs123" gives "123" and "123" stays "123".
     */
    public final String getReferenceFromShortQualifier(final String shortQualifier) {

        String cleared = StringTools.removeQuotes(shortQualifier);

        Optional<String> commonPrefix = getCommonPrefix();

        //Strip the common prefix if present
        if (commonPrefix.isPresent() && cleared.startsWith(commonPrefix.get())) {
            cleared = cleared.substring(commonPrefix.get().length());
        }

        return cleared;
    }


    // =====================================================================
    // DATABASE SPECIFIC METHODS
    // =====================================================================

    /**
     * Returns the URL pointing to the given database reference.
     */
    public abstract String getUrl(final String dbReference);

    /**
     * Display name that getDbXrefKey substitutes for the qualifier key.
     */
    public abstract String getShortName();

    /**
     * isRelevantDbQualifier compares against this list, so a value under any other key is ignored
     * by this recognizer.
     */
    public abstract List<DbQualifierKey> getRecognizedKeys();

    /**
     * Database name that may precede the identifier, followed by one separator character. When
     * empty, the first rule in getReferenceFromLongQualifier is skipped.
     */
    public abstract Optional<String> getDbPrefix();

    /**
     * Prefix that belongs to the identifier itself. It is stripped when reading and restored by
     * getShortQualifierFromLongQualifier; empty by default.
     */
    public Optional<String> getCommonPrefix() {
        return Optional.empty();
    }

    /**
     * Test for a bare identifier with no prefix. It is empty by default, so subclasses without it
     * rely on the prefix rules alone.
     */
    public Optional<Predicate<String>> getShortQualifierValidator() {
        return Optional.empty();
    }

    // =====================================================================
    // GENERAL METHODS
    // =====================================================================
    public static List<QualifierRecognizer> getAllQualifierRecognizers() {
        return ALL_RECOGNIZERS;
    }

    /**
     * Renders a qualifier value as HTML links using the first recognizer that extracts a reference
     * from the whole value. Returns null for a null pair, or when nothing is recognized and the
     * value is not already an HTML link.
     */
    public static HtmlString asHtmlStringWithOutReferenceInKey(final ClcKeyValue clcKeyValue) {
        if (clcKeyValue == null) {
            return null;
        }


        for (QualifierRecognizer recognizer : getAllQualifierRecognizers()) {
        	
            // The unsplit value is tested first, so a comma-separated list is handled only if the
            // whole string already matches, for instance through its leading prefix.
            if (recognizer.getReference(clcKeyValue) != null) {       
            	
            	if (recognizer instanceof GoQualifierRecognizer) {
            		return handleGoQualifierRecognizer(clcKeyValue);
                	
            	} else {
	                // Each comma-separated part is trimmed and re-parsed under the original key,
	                // so "dbSNP:1, dbSNP:2" gives two links joined by ", " inside one <html>
	                // wrapper.
	                String[] references = StringTools.split(clcKeyValue.getValue().toString(), ',');
	                StringBuffer htmlBuffer = null;
	                
	                // if there is "," - split them
	                for (int i = 0; i < references.length; i++) {
	                    String singleRef = recognizer.getReference(new ClcKeyValue(clcKeyValue.getKey(), references[i].trim()));
	                    if (htmlBuffer == null) {
	                        htmlBuffer = new StringBuffer();
	                        htmlBuffer.append("<html>" + HtmlTools.getHyperlink(recognizer.getUrl(singleRef), singleRef));
	            			
	                    } else {
	            			htmlBuffer.append(", ");
	            			htmlBuffer.append(HtmlTools.getHyperlink(recognizer.getUrl(singleRef), singleRef));
	                    }
	                }
	                
	                // Null only when the split produced no parts.
	                if (htmlBuffer == null) {
	                    return null;
	                } else {
	                    htmlBuffer.append("</html>");
	                    return new HtmlString(htmlBuffer.toString());
	                }
            	}
            }
        }

        // No recognizer matched. A value that is already an <html><a ...> link has every <html>
        // and </html> tag removed and a single wrapper put back, so nested wrappers collapse to
        // one.
        final String value = String.valueOf(clcKeyValue.getValue());

        if (value.startsWith("<html><a")) {
            String simpleValue = value.replaceAll("\\<html\\>", "");
            simpleValue = simpleValue.replaceAll("\\<\\/html\\>", "");
            return new HtmlString(String.valueOf("<html>" + simpleValue + "</html>"));
        }
        return null;
    }

    /**
     * Builds one link from a short qualifier: dbSNP "rs123" is stripped to "123" for the link
     * text, while getUrl re-adds "rs" for the target. Neither the key nor the validator is
     * checked, so the caller must choose the recognizer.
     */
    public static final HtmlString asHtmlString(final String shortQualifier, QualifierRecognizer qualifierRecognizer) {

        String reference = qualifierRecognizer.getReferenceFromShortQualifier(shortQualifier);

        String value = "<html>" + HtmlTools.getHyperlink(qualifierRecognizer.getUrl(reference), reference) + "</html>";

        return new HtmlString(value);
    }

    private static HtmlString handleGoQualifierRecognizer(ClcKeyValue clcKeyValue) {
    	// '/' separates groups and ',' separates references within a group, and the output keeps
    	// the same two-level structure.
    	String[] allReferences = StringTools.split(clcKeyValue.getValue().toString(), '/'); // e.g.: GO Cell:170, GO Function:2, GO Process:2
    	List<String> listToAdd = null; 
    	
		QualifierRecognizer goRecognizer = QualifierRecognizer.getGoQualifierRecognizer();

		// listToAdd is created on the first pass, so it stays null only when the split returns no
		// groups.
		for (int o = 0; o < allReferences.length; o++) { // go over the "GO Cell", "GO Function", "GO Process" separately
        	String htmlString = null;
			String[] references = StringTools.split(allReferences[o], ','); // e.g.: GO Function:3 but could be 2 references with the same evidence code - GO Process:2
	        
	        // if there is "," - split them
	        if (listToAdd == null) {
	        	listToAdd = new ArrayList<>();
	        }
	        for (int i = 0; i < references.length; i++) {
	            // Parts the GO recognizer cannot read come back null and are dropped silently.
	            String singleRef = goRecognizer.getReference(new ClcKeyValue(clcKeyValue.getKey(), references[i].trim()));
	            if (singleRef != null) {
		            if (htmlString == null) {
		            	StringBuilder stringbuilder = new StringBuilder();
		            	// The "-" placeholder is added as text with no link, with or without a
		            	// preceding ", ".
		            	if (singleRef.equals("-")) {
		                    stringbuilder.append("-");
		                    htmlString = stringbuilder.toString();
		            	} else {
		            		htmlString = stringbuilder.append(HtmlTools.getHyperlink(goRecognizer.getUrl(singleRef), singleRef)).toString();
		            	}
		            } else {
		            	StringBuilder stringbuilder = new StringBuilder(htmlString);
		            	if (singleRef.equals("-")) {
		                    stringbuilder.append(", -");
		                    htmlString = stringbuilder.toString();
		                    
		            	} else {
		            		htmlString = stringbuilder.append(", " + HtmlTools.getHyperlink(goRecognizer.getUrl(singleRef), singleRef)).toString();
		                }
		            }
	            }
	        }
	        // A group with no readable reference is left out entirely, along with its '/'
	        // separator.
	        if (htmlString != null) {
	        	listToAdd.add(htmlString);
	        }
        }
		if (listToAdd == null) {
        	return null;
        }
		
		// Groups are joined by '/' inside one <html> wrapper, and only the first is trimmed. For
		// example, groups holding links A, B and the placeholder give "<html>A, B/-</html>".
		StringBuilder result = null;
        for (String s : listToAdd) {
            if (result == null) {
                result = new StringBuilder();
                result.append("<html>");
                result.append(s.trim());
            } else {
                result.append("/");
                result.append(s);
            }
        }

        // Null when every group was dropped.
        if (result != null) {
        	result.append("</html>");
        	return new HtmlString(result.toString());
		} else {
			return null;
		}
	}

	/**
	 * Label for display: the matching recognizer's short name, or the raw key text when the
	 * qualifier is not a recognized cross reference.
	 */
	public static String getDbXrefKey(final ClcKeyValue clcKeyValue) {
        final QualifierRecognizer qualifierRecognizer = checkForDbXref(clcKeyValue);

        if (qualifierRecognizer == null) {
            return clcKeyValue.getKey().toString();

        } else {
            return qualifierRecognizer.getShortName();
        }
    }

    /**
     * After a quick check that the key maps to some DbQualifierKey at all, returns the first
     * recognizer in list order that extracts a reference, or null.
     */
    public static QualifierRecognizer checkForDbXref(final ClcKeyValue clcKeyValue) {

        if (!(DbQualifierKey.fromAnnotationKey(clcKeyValue.getKey().toString()).isPresent())) {
            return null;
        }

        for (QualifierRecognizer qualifierRecognizer : getAllQualifierRecognizers()) {
            if (qualifierRecognizer.getReference(clcKeyValue) != null) {
                return qualifierRecognizer;
            }
        }
        return null;
    }

    public static boolean isDbXref(ClcKeyValue clcKeyValue) {
        return checkForDbXref(clcKeyValue) != null;
    }

    // =====================================================================
    // GETTERS FOR DATABASE SPECIFIC RECOGNIZERS
    // =====================================================================
    public static QualifierRecognizer getCdsProteinRefQualifierRecognizer() {
        return CDS_PROTEIN_REF_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getConservedDomainQualifierRecognizer() {
        return CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getEnsemblDbQualifierRecognizer() {
        return ENSEMBLE_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getEntrezGeneDbQualifierRecognizer() {
        return ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getEstDbQualifierRecognizer() {
        return EST_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getInterProQualifierRecognizer() {
        return INTER_PRO_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getMimDbQualifierRecognizer() {
        return MIM_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getPdbDbQualifierRecognizer() {
        return PDB_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getProbeDbQualifierRecognizer() {
        return PROBE_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getSnpDbQualifierRecognizer() {
        return SNP_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getStsDbQualifierRecognizer() {
        return STS_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getTaxonDbQualifierRecognizer() {
        return TAXON_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getUniProtKbAndSwissProtQualifierRecognizer() {
        return UNI_PROT_KB_AND_SWISS_PROT_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getUniProtKbAndTremblQualifierRecognizer() {
        return UNI_PROT_KB_AND_TREMBL_QUALIFIER_RECOGNIZER;
    }
    
    public static QualifierRecognizer getGiQualifierRecognizer() {
        return GI_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getGeneCardsQualifierRecognizer() {
        return GENE_GARDS_QUALIFIER_RECOGNIZER;
    }
    
    public static QualifierRecognizer getGoQualifierRecognizer() {
        return GO_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getHugoQualifierRecognizer() {
        return HUGO_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getCcdsQualifierRecognizer() {
        return CCDS_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getCosmicDbQualifierRecognizer() {
        return COSMIC_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getAsapQualifierRecognizer() {
        return ASAP_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getImgtQualifierRecognizer() {
        return IMGT_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getPubMedDbQualifierRecognizer() {
        return PUB_MED_DB_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getSraQualifierRecognizer() {
        return SRA_QUALIFIER_RECOGNIZER;
    }

    public static QualifierRecognizer getRefSeqQualifierRecognizer() {
        return REF_SEQ_QUALIFIER_RECOGNIZER;
    }

    /**
     * This method takes as input the database prefix of a go qualifier.
     * e.g.: ASAP:ABC_0057 -- we would give ASAP as input
     *
     * @param dbPrefix - e.g.: ASAP
     * @return - true if it is recognized
     */
    public static boolean isRecognizedGoCrossReferenceDatabase(final String dbPrefix) {
        // Exact, case-sensitive lookup, so "ensembl" is not recognized while "Ensembl" and
        // "ENSEMBL" are.
        return GO_DB_TO_QUALIFIER_RECOGNIZER.containsKey(dbPrefix);
    }

    /**
     * This method take as input the db prefix and the reference part. e.g.:
     *
     * "Ensembl" and "OCIL000604", it then returns the url (if the db is recognized)
     *
     * @param dbPrefix
     * @param reference
     * @return the url, or <code>null</code> if the db is not recognized
     */
    public static String getGoCrossReferenceUrl(final String dbPrefix, final String reference) {
        // The reference goes to getUrl unchanged, so it must already be in that recognizer's form;
        // ("dbSNP", "123") gives the dbSNP page for rs123.
        if (isRecognizedGoCrossReferenceDatabase(dbPrefix)) {
            return GO_DB_TO_QUALIFIER_RECOGNIZER.get(dbPrefix).getUrl(reference);
        } else {
            return null;
        }
    }

    /**
     * A key is relevant when DbQualifierKey.fromAnnotationKey resolves it and the result is in
     * getRecognizedKeys. Subclasses may override this to change which keys count.
     */
    protected boolean isRelevantDbQualifier(final Object key) {
        final Optional<DbQualifierKey> dbQualifierKeyOpt = DbQualifierKey.fromAnnotationKey(key);
        return (dbQualifierKeyOpt.isPresent() && getRecognizedKeys().contains(dbQualifierKeyOpt.get()));
    }
}
