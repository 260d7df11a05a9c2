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
 * Base for the per-database recognizers. Each subclass decides which annotation keys it accepts
 * and how to find a reference in a value. The static part holds one shared instance per database
 * and the lookups that search across all of them.
 */
public abstract class QualifierRecognizer {

    private static final QualifierRecognizer CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER = new ConservedDomainQualifierRecognizer();
    private static final QualifierRecognizer ENSEMBLE_DB_QUALIFIER_RECOGNIZER = new EnsemblDbQualifierRecognizer();
    private static final QualifierRecognizer ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER = new EntrezGeneDbQualifierRecognizer();
    private static final QualifierRecognizer EST_DB_QUALIFIER_RECOGNIZER = new EstDbQualifierRecognizer();
    private static final QualifierRecognizer INTER_PRO_QUALIFIER_RECOGNIZER = new InterProQualifierRecognizer();
    private static final QualifierRecognizer MIM_DB_QUALIFIER_RECOGNIZER = new MimDbQualifierRecognizer();
    private static final QualifierRecognizer PDB_DB_QUALIFIER_RECOGNIZER = new PdbDbQualifierRecognizer();
    private static final QualifierRecognizer SNP_DB_QUALIFIER_RECOGNIZER = new SnpDbQualifierRecognizer();
    private static final QualifierRecognizer COSMIC_DB_QUALIFIER_RECOGNIZER = new CosmicDbQualifierRecognizer();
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
    private static final QualifierRecognizer MIRBASE_QUALIFIER_RECOGNIZER = new MiRBaseQualifierRecognizer();

    /**
     * Order matters here. checkForDbXref and asHtmlStringWithOutReferenceInKey return the first
     * recognizer whose getReference is non-null. When several recognizers could claim a value,
     * moving an entry changes which database it is attributed to.
     */
    private static final List<QualifierRecognizer> ALL_RECOGNIZERS = Collections.unmodifiableList(Arrays.asList(
            CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER,
            ENSEMBLE_DB_QUALIFIER_RECOGNIZER,
            ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER,
            EST_DB_QUALIFIER_RECOGNIZER,
            INTER_PRO_QUALIFIER_RECOGNIZER,
            MIM_DB_QUALIFIER_RECOGNIZER,
            PDB_DB_QUALIFIER_RECOGNIZER,
            SNP_DB_QUALIFIER_RECOGNIZER,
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
            REF_SEQ_QUALIFIER_RECOGNIZER,
            MIRBASE_QUALIFIER_RECOGNIZER));

    /**
     * Maps the database names used in GO cross-references to recognizers. Lookups are exact and
     * case-sensitive, which is why "Ensembl" and "ENSEMBL" are separate keys. The map is filled
     * only in the static block below and is only read afterwards.
     */
    private static final Map<String, QualifierRecognizer> GO_DB_TO_QUALIFIER_RECOGNIZER = new HashMap<>();

    static {
        // This block runs after the recognizer fields above in textual order, so the getters
        // already return non-null instances. If this block or the map moved above those fields,
        // null values would be stored.
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ASAP", QualifierRecognizer.getAsapQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("CDD", QualifierRecognizer.getConservedDomainQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("Ensembl", QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL", QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL_GeneID", QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL_ProteinID", QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ENSEMBL_TranscriptID",
                QualifierRecognizer.getEnsemblDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("GO", QualifierRecognizer.getGoQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("HGNC", QualifierRecognizer.getHugoQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("InterPro", QualifierRecognizer.getInterProQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("IPR", QualifierRecognizer.getInterProQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("PDB", QualifierRecognizer.getPdbDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("PMID", QualifierRecognizer.getPubMedDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("PubMed", QualifierRecognizer.getPubMedDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("RefSeq", QualifierRecognizer.getRefSeqQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("dbSNP", QualifierRecognizer.getSnpDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("NCBITaxon", QualifierRecognizer.getTaxonDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("taxon", QualifierRecognizer.getTaxonDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("ncbi_taxid", QualifierRecognizer.getTaxonDbQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("UniProt",
                QualifierRecognizer.getUniProtKbAndSwissProtQualifierRecognizer());
        GO_DB_TO_QUALIFIER_RECOGNIZER.put("UniProtKB",
                QualifierRecognizer.getUniProtKbAndSwissProtQualifierRecognizer());
    }

    /**
     * @return the short name of the database that this qualifier recognizes
     */
    public abstract String getShortName();

    /**
     * @return an optional short DB qualifier prefix for this DB. This applies to
     *         e.g. "Pfam:<id>" where "Pfam" is the prefix. If no prefix exists the
     *         method returns an empty optional.
     */
    public abstract Optional<String> getDbPrefix();

    /**
     * @return an optional common prefix that is shared for all references, and can
     *         be removed when stored as short reference qualifier for this
     *         specific DB. This applies e.g. for GO, where the common prefix is
     *         "GO:". Note that GO formats are more detailed, so this is the
     *         exception. The method return an empty optional, if no common prefix
     *         exists.
     */
    public Optional<String> getCommonPrefix() {
        return Optional.empty();
    }

    /**
     * 
     * @return a list of DbQualifierKeys that this class recognizes as relevant for
     *         this specific Db xref qualifier
     */
    public abstract List<DbQualifierKey> getRecognizedKeys();

    /**
     * @return an optional state that returns the Predicate to use to validate that
     *         the value from the right hand side of "short reference qualifier"
     *         matches the pattern for this recognizer. E.g. in case of UniProt /
     *         Swiss-Prot DB, PF13896 is inValid while P63171 is valid. In case of
     *         Pfam (where id's are identical to the RHS of the
     *         DBset:DBQualifierValue), the predicate should always return true.
     */
    public Optional<Predicate<String>> getShortQualifierValidator() {
        return Optional.empty();
    }

    /**
     * Returns the url string to use for the given reference.
     * 
     * @param reference
     * @return the url to use for the given reference.
     */
    public abstract String getUrl(String reference);

    /**
     * Returns true if the given qualifier contains a supported reference to the
     * database corresponding to this qualifier recognizer.
     * 
     * @param qualifier
     * @return true if the qualifier contains a reference to the database.
     */
    public final boolean hasReference(ClcKeyValue qualifier) {
        // Same result as getReference, so the value is parsed here too.
        return getReference(qualifier) != null;
    }

    /**
     * Returns the reference if any, in qualifier.
     * 
     * @param longQualifierKeyValue
     * @return reference from qualifier given, or null if the key is not relevant
     *         or the value is not a string.
     */
    public final String getReference(ClcKeyValue longQualifierKeyValue) {
        // Relevance is decided by the key alone. A null result means either an irrelevant key or a
        // value with no recognizable reference.
        String dbId = null;
        if (isRelevantDbQualifier(longQualifierKeyValue.getKey())) {
            Object rawValue = longQualifierKeyValue.getValue();
            // Non-string values, such as numbers, are never parsed and give null.
            if (rawValue == null || !(rawValue instanceof String)) {
                return null;
            }
            dbId = getReferenceFromLongQualifier((String) rawValue);
        }
        return dbId;
    }

    /**
     * Returns the reference in a string representation of this reference. The DB
     * prefix (followed by a separator character) or the common prefix is
     * stripped, or the whole value is used if it passes the short qualifier
     * validator.
     * 
     * @param s
     * @return the reference in the given value. Returns null if no reference
     *         exists.
     */
    private final String getReferenceFromLongQualifier(String s) {
        // Checks are tried in a fixed order: DB prefix, then common prefix, then whole-value
        // validator, then the GO "-" placeholder. The first match wins. With DB prefix "dbSNP",
        // "dbSNP:12345" gives "12345". With common prefix "rs", "rs12345" also gives "12345".
        String reference = null;
        // Quotes are removed first so the prefix tests see the bare value.
        String value = StringTools.removeQuotes(s);
        Optional<String> maybePrefix = getDbPrefix();
        Optional<String> maybeCommonPrefix = getCommonPrefix();
        // The length check keeps substring in range. A bare "dbSNP" (5 characters, needs 6) falls
        // through to the later checks. "dbSNP:" passes and yields an empty reference, not null.
        if (maybePrefix.isPresent() && value.length() >= maybePrefix.get().length() + 1
                && value.startsWith(maybePrefix.get())) {
            // One character after the prefix is skipped as the separator, without checking what it
            // is.
            reference = value.substring(maybePrefix.get().length() + 1);
        } else if (maybeCommonPrefix.isPresent() && value.startsWith(maybeCommonPrefix.get())) {
            // this shortcut is reached if there is no prefix for the db name, but if
            // there is a common prefix that is also present in the short prefix.
            reference = value.substring(maybeCommonPrefix.get().length());
        } else if (getShortQualifierValidator().isPresent()
                && getShortQualifierValidator().get().test(value)) {
            // this shortcut is reached if there is no prefix for the db name, but if
            // there is a validator for the value, that the value itself is
            // sufficient to retrieve the db reference
            reference = value;
        } else if (this instanceof GoQualifierRecognizer &&
                value.startsWith("-")) {
            reference = "-";
        }
        return reference;
    }

    /**
     * 
     * @param longQualifier
     * @return the short qualifier for this recognized DB: the reference found in
     *         the long qualifier, with the common prefix prepended if one
     *         exists, or null if no reference is found.
     */
    public final String getShortQualifierFromLongQualifier(String longQualifier) {
        // Round-trips through the reference and re-adds the common prefix. For dbSNP,
        // "dbSNP:12345" becomes "rs12345". Without a common prefix, the bare reference is
        // returned.
        final String reference = getReferenceFromLongQualifier(longQualifier);
        if (reference != null && getCommonPrefix().isPresent()) {
            return getCommonPrefix().get() + reference;
        }
        return reference;
    }

    /**
     * Returns the reference given a short reference string, which may be
     * enclosed in quotes.
     * 
     * @param shortReferenceQualifier
     * @return the short reference qualifier with quotes and common prefix removed,
     *         if it exists.
     */
    public final String getReferenceFromShortQualifier(String shortReferenceQualifier) {
        // Inverse of the short form: "rs12345" gives "12345" for dbSNP. A value lacking the common
        // prefix is returned unchanged apart from quote removal.
        final String reference2 = StringTools.removeQuotes(shortReferenceQualifier);
        Optional<String> maybeCommonPrefix = getCommonPrefix();
        if (maybeCommonPrefix.isPresent() && reference2.startsWith(maybeCommonPrefix.get())) {
            return reference2.substring(maybeCommonPrefix.get().length());
        }
        return reference2;
    }

    /**
     * Returns the list of all qualifier recognizers.
     * 
     * @return an unmodifiable list of all qualifier recognizers.
     */
    public static List<QualifierRecognizer> getAllQualifierRecognizers() {
        return ALL_RECOGNIZERS;
    }

    /**
     * Takes an annotation key value and returns and HTML string for the known
     * Database it represents (if applicable).
     * 
     * @param keyValue
     * @return HTMLString for known Database.
     */
    public static HtmlString asHtmlStringWithOutReferenceInKey(ClcKeyValue keyValue) {
        // The first recognizer (in list order) that finds a reference in the whole value decides
        // the output. GO values get their own '/'-and-',' layout. Other values are split on commas
        // into one comma-separated list of links.
        if (keyValue == null) {
            return null;
        }

        for (QualifierRecognizer qr : getAllQualifierRecognizers()) {
            // GO qualifiers are formatted to HTML output by
            // handleGoQualifierRecognizer(keyValue)
            if (qr.getReference(keyValue) != null) {
                if (qr instanceof GoQualifierRecognizer) {
                    return handleGoQualifierRecognizer(keyValue);
                }
                // If more than one reference is entered as a key values
                // we need to split them and create one HTML string
                // For instance PUBMED, ISBN:1-56837-227-16
                String[] split = StringTools.split(keyValue.getValue().toString(), ',');
                StringBuffer sb = null;
                for (int i = 0; i < split.length; i++) {
                    String reference = qr.getReference(new ClcKeyValue(keyValue.getKey(), split[i].trim()));
                    if (sb == null) {
                        sb = new StringBuffer();
                        sb.append("<html>" + HtmlTools.getHyperlink(qr.getUrl(reference), reference));
                    } else {
                        sb.append(", ");
                        sb.append(HtmlTools.getHyperlink(qr.getUrl(reference), reference));
                    }
                }
                // Reached only if the split produced no pieces.
                if (sb == null) {
                    return null;
                }
                sb.append("</html>");

                return new HtmlString(sb.toString());
            }
        }
        // Sometimes the Database Src file already has properly parsed and formatted
        // references. If the keyValue matches the starting characters we leave
        // the keyValue as-is.
        String originalValue = String.valueOf(keyValue.getValue());
        if (originalValue.startsWith("<html><a")) {
            // All html open and close tags are removed and a single pair is added back. Nested or
            // repeated wrappers therefore collapse to one.
            String noHTMLString = originalValue.replaceAll("\\<html\\>", "");
            noHTMLString = noHTMLString.replaceAll("\\<\\/html\\>", "");
            return new HtmlString(String.valueOf("<html>" + noHTMLString + "</html>"));
        }

        return null;
    }

    /**
     * Takes a short reference string and a specific qualifier recognizer and builds
     * a Html string representation.
     * 
     * @param shortReferenceQualifier
     * @param qr
     * @return the HtmlString for the given short reference qualifier.
     */
    public static final HtmlString asHtmlString(String shortReferenceQualifier, QualifierRecognizer qr) {
        // The value is taken as a short reference: quotes and the common prefix are stripped
        // before building the link. No prefix check against the recognizer is made.
        String reference = qr.getReferenceFromShortQualifier(shortReferenceQualifier);
        String htmlString = "<html>" + HtmlTools.getHyperlink(qr.getUrl(reference), reference) + "</html>";
        return new HtmlString(htmlString);
    }

    /**
     * Lays out GO values such as "a,b/c" as "<html>A, B/C</html>", where each capital letter
     * stands for a link. Pieces without a reference are dropped. A category left with no reference
     * is omitted together with its '/'.
     */
    private static HtmlString handleGoQualifierRecognizer(ClcKeyValue keyValue) {
        // The value is split into '/'-separated categories, each holding
        // ','-separated references, and combined into one HTML string
        String[] catagorySplit = StringTools.split(keyValue.getValue().toString(), '/');

        // Stays null only if the split yields no categories. Otherwise it may end up empty, and
        // the empty case is handled below.
        List<String> sbOuter = null;
        QualifierRecognizer qr = QualifierRecognizer.getGoQualifierRecognizer();

        for (int j = 0; j < catagorySplit.length; j++) {
            StringBuilder sb = null;
            String[] individualSplit = StringTools.split(catagorySplit[j], ',');
            if (sbOuter == null) {
                sbOuter = new ArrayList<>();
            }

            for (int i = 0; i < individualSplit.length; i++) {
                String reference = qr.getReference(new ClcKeyValue(keyValue.getKey(), individualSplit[i].trim()));
                if (reference != null) {
                    if (sb == null) {
                        sb = new StringBuilder();
                        // The "-" placeholder is kept as plain text because there is nothing to
                        // link to.
                        if (reference.equals("-")) {
                            sb.append("-");
                        } else {
                            sb.append(HtmlTools.getHyperlink(qr.getUrl(reference), reference));
                        }
                    } else {
                        sb.append(", ");
                        if (reference.equals("-")) {
                            sb.append("-");
                        } else {
                            sb.append(HtmlTools.getHyperlink(qr.getUrl(reference), reference));
                        }
                    }
                }
            }
            if (sb != null) {
                sbOuter.add(sb.toString());
            }
        }
        if (sbOuter == null) {
            return null;
        }

        StringBuilder sbFinal = null;

        for (String s : sbOuter) {
            if (sbFinal == null) {
                sbFinal = new StringBuilder();
                sbFinal.append("<html>");
                // Only the first category is trimmed. Later ones are appended as built from
                // already-trimmed pieces.
                sbFinal.append(s.trim());
            } else {
                sbFinal.append("/");
                sbFinal.append(s);
            }
        }
        // Reached when no category contained any reference.
        if (sbFinal == null) {
            return null;
        }
        sbFinal.append("</html>");
        return new HtmlString(sbFinal.toString());
    }

    /**
     * Returns nice short names for known dbs and the annotation key otherwise.
     * The method is only intended to be used for elements where
     * checkForDbXref(ClcKeyValue) returns non-null.
     * 
     * @param keyValue the ClcKeyValue
     * @return the short name of the recognized db, or the annotation key.
     */
    public static String getDbXrefKey(ClcKeyValue keyValue) {
        QualifierRecognizer qr = checkForDbXref(keyValue);
        // Falls back to the raw annotation key text when no recognizer claims the value.
        return (qr == null) ? keyValue.getKey().toString() : qr.getShortName();
    }

    /**
     * If the given annotation is a DB xref it returns the qualifier recognizer that
     * corresponds to this xref, otherwise null.
     * 
     * @param keyValue the ClcKeyValue
     * @return a qualifier recognizer that recognizes the given annotation, or null.
     */
    public static QualifierRecognizer checkForDbXref(ClcKeyValue keyValue) {
        // The key must not be null here. The cheap key check skips the recognizer loop for keys
        // that are not database qualifiers at all.
        String key = keyValue.getKey().toString();
        if (!DbQualifierKey.fromAnnotationKey(key).isPresent()) {
            return null;
        }
        // Returns the first match in list order, so the order of the recognizer list also decides
        // attribution here.
        for (QualifierRecognizer qr : getAllQualifierRecognizers()) {
            if (qr.getReference(keyValue) != null) {
                return qr;
            }
        }
        return null;
    }

    /**
     * 
     * @param keyValue the given ClcKeyValue
     * @return true if the given ClcKeyValue is xref db link.
     */
    public static boolean isDbXref(ClcKeyValue keyValue) {
        return checkForDbXref(keyValue) != null;
    }

    /**
     * @return the QualifierRecognizer for CDS protein references.
     */
    public static QualifierRecognizer getCdsProteinRefQualifierRecognizer() {
        return CDS_PROTEIN_REF_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the Conserved Domain annotation key.
     */
    public static QualifierRecognizer getConservedDomainQualifierRecognizer() {
        return CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the Ensembl DB annotation key.
     */
    public static QualifierRecognizer getEnsemblDbQualifierRecognizer() {
        return ENSEMBLE_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the Entrez Gene DB annotation key.
     */
    public static QualifierRecognizer getEntrezGeneDbQualifierRecognizer() {
        return ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the EST DB annotation key.
     */
    public static QualifierRecognizer getEstDbQualifierRecognizer() {
        return EST_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the InterPro DB annotation key.
     */
    public static QualifierRecognizer getInterProQualifierRecognizer() {
        return INTER_PRO_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the MIM DB annotation key.
     */
    public static QualifierRecognizer getMimDbQualifierRecognizer() {
        return MIM_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the miRBASE DB annotation key.
     */
    public static QualifierRecognizer getMiRBaseQualifierRecognizer() {
        return MIRBASE_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the PDB DB annotation key.
     */
    public static QualifierRecognizer getPdbDbQualifierRecognizer() {
        return PDB_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the dbSNP DB annotation key.
     */
    public static QualifierRecognizer getSnpDbQualifierRecognizer() {
        return SNP_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the Taxonomy DB annotation key.
     */
    public static QualifierRecognizer getTaxonDbQualifierRecognizer() {
        return TAXON_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the UniProtKb and Swiss-Prot DB.
     */
    public static QualifierRecognizer getUniProtKbAndSwissProtQualifierRecognizer() {
        return UNI_PROT_KB_AND_SWISS_PROT_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the UniProtKb and Trembl DB.
     */
    public static QualifierRecognizer getUniProtKbAndTremblQualifierRecognizer() {
        return UNI_PROT_KB_AND_TREMBL_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the GI DB annotation key.
     */
    public static QualifierRecognizer getGiQualifierRecognizer() {
        return GI_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the GeneCards DB annotation key.
     */
    public static QualifierRecognizer getGeneCardsQualifierRecognizer() {
        return GENE_GARDS_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the GO DB annotation key.
     */
    public static QualifierRecognizer getGoQualifierRecognizer() {
        return GO_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the HUGO DB annotation key.
     */
    public static QualifierRecognizer getHugoQualifierRecognizer() {
        return HUGO_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the CCDS DB annotation key.
     */
    public static QualifierRecognizer getCcdsQualifierRecognizer() {
        return CCDS_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the COSMIC DB annotation key.
     */
    public static QualifierRecognizer getCosmicDbQualifierRecognizer() {
        return COSMIC_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the ASAP DB.
     */
    public static QualifierRecognizer getAsapQualifierRecognizer() {
        return ASAP_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the IMGT DB.
     */
    public static QualifierRecognizer getImgtQualifierRecognizer() {
        return IMGT_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the PubMed DB.
     */
    public static QualifierRecognizer getPubMedDbQualifierRecognizer() {
        return PUB_MED_DB_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the SRA DB.
     */
    public static QualifierRecognizer getSraQualifierRecognizer() {
        return SRA_QUALIFIER_RECOGNIZER;
    }

    /**
     * @return the QualifierRecognizer for the RefSeq DB.
     */
    public static QualifierRecognizer getRefSeqQualifierRecognizer() {
        return REF_SEQ_QUALIFIER_RECOGNIZER;
    }

    // --------------------- GO DB meta data ------------------------- //
    /**
     * Returns true if a URL from a given data base may be obtained (otherwise
     * the method return false).
     * 
     * @param database
     *            GO cross-reference database name
     * @return true if the cross-reference db name is recognized
     */
    public static boolean isRecognizedGoCrossReferenceDatabase(String database) {
        // Exact, case-sensitive match against the names registered in the static block.
        return GO_DB_TO_QUALIFIER_RECOGNIZER.containsKey(database);
    }

    /**
     * Returns the URL for the GO cross-reference with the given data base name and
     * identifier or if the URL cannot be found returns null.
     * 
     * @param database
     *            GO cross-reference database name
     * @param identifier
     *            GO cross-reference identifier
     * @return the URL for the GO cross-reference
     */
    public static String getGoCrossReferenceUrl(String database, String identifier) {
        if (isRecognizedGoCrossReferenceDatabase(database)) {
            // The identifier is passed to getUrl as-is, without any prefix stripping.
            return GO_DB_TO_QUALIFIER_RECOGNIZER.get(database).getUrl(identifier);
        }
        return null;
    }

    /**
     * Returns true if this qualifier recognizer makes sense for the given
     * annotation key, i.e. the key maps to one of the recognized keys. The
     * method does <strong>not</strong> verify that the database identifier is
     * valid.
     * 
     * @param annotationKey, usually a String, but may be null.
     * @return true if the RHS may contain a database (short) reference
     */
    protected boolean isRelevantDbQualifier(Object annotationKey) {
        // The key may be null. The value is not looked at, so a true result does not mean a
        // reference will be found.
        Optional<DbQualifierKey> maybeQualifierKey = DbQualifierKey.fromAnnotationKey(annotationKey);
        return maybeQualifierKey.isPresent()
                && getRecognizedKeys().contains(maybeQualifierKey.get());
    }
}
