package com.zalvevio.api.clc.datatypes.bioinformatics.feature;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Static methods for recognizing qualifiers and its values
 */
public abstract class QualifierRecognizer {

    /**
     * One shared instance per recognizer. The getters below return these same objects, and
     * ALL_RECOGNIZERS holds them too.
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
    private static final QualifierRecognizer ECO_GENE_QUALIFIER_RECOGNIZER = new EcoGeneQualifierRecognizer();
    private static final QualifierRecognizer ASAP_QUALIFIER_RECOGNIZER = new AsapQualifierRecognizer();
    private static final QualifierRecognizer IMGT_QUALIFIER_RECOGNIZER = new ImgtQualifierRecognizer();
    private static final QualifierRecognizer PUB_MED_DB_QUALIFIER_RECOGNIZER = new PubMedDbQualifierRecognizer();
    private static final QualifierRecognizer SRA_QUALIFIER_RECOGNIZER = new SraRunQualifierRecognizer();


    /**
     * Order matters. asHtmlString, asHtmlStringWithOutReferenceInKey and checkForDbXref stop at
     * the first entry whose getReference is non-null, so earlier entries win when two recognizers
     * accept the same value. A new recognizer field must also be listed here, or those lookups
     * never consult it.
     */
    private static final QualifierRecognizer[] ALL_RECOGNIZERS = {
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
        ECO_GENE_QUALIFIER_RECOGNIZER,
        ASAP_QUALIFIER_RECOGNIZER,
        IMGT_QUALIFIER_RECOGNIZER,
        GO_QUALIFIER_RECOGNIZER,
        GENE_GARDS_QUALIFIER_RECOGNIZER,
        PUB_MED_DB_QUALIFIER_RECOGNIZER,
        SRA_QUALIFIER_RECOGNIZER
    };


    /**
     * Gets the reference if this qualifier applies to the key-value pair
     * @param keyValue the ClcKeyValue to check
     * @return the reference if applies to keyValue, else null
     */
    public abstract String getReference(ClcKeyValue keyValue);


    /**
     * Checks if this qualifier can give a reference to this key value pair
     * @param keyValue the key value pair to check
     * @return true if this qualifier applies
     */
    public final boolean hasReference(ClcKeyValue keyValue) {
        // Does the full getReference work, so it costs as much as asking for the reference
        // directly.
        String ref = getReference(keyValue);
        boolean result = (ref != null);
        return result;
    }


    /**
     * Provides a url for this reference
     * @param reference the reference in the external database
     * @return the url
     */
    public abstract String getUrl(String reference);


    /**
     * Provides the short name of the external
     * database. Could be used as a key.
     * @return short name
     */
    public abstract String getShortName();


    /**
     * Provides an array containing all the qualifier recognizers
     * @return an array containing all the qualifier recognizers
     */
    public static QualifierRecognizer[] getAllQualifierRecognizers() {
        // Returns a copy so callers cannot reorder or replace entries in the shared lookup array.
        // The recognizer objects themselves are still the shared instances.
        return ALL_RECOGNIZERS.clone();
    }



    /**
     * Provides an HTML String ready to display the key-value which is also a database 
     * reference
     * @param keyValue the key and the value
     * @return an HTML String, or null if there is no reference for the key value pair
     */
    public static HtmlString asHtmlString(ClcKeyValue keyValue) {
        if (keyValue == null) {
            return null;
        }
        // String.valueOf turns a null value into the text "null" instead of failing here. Quotes
        // are removed only from the displayed text; recognizers still receive the original
        // key-value.
        String value = String.valueOf(keyValue.getValue());
        value = StringTools.removeQuotes(value);
        for (QualifierRecognizer recognizer : ALL_RECOGNIZERS) {
            String reference = recognizer.getReference(keyValue);
            if (reference != null) {
                String url = recognizer.getUrl(reference);
                // The link text is the whole value, while the URL uses only the extracted
                // reference. For example, "taxon:9606" is shown in full but links with "9606".
                String hyperlink = HtmlTools.getHyperlink(url, value);
                String result = "<html>" + hyperlink + "</html>";
                HtmlString htmlString = new HtmlString(result);
                return htmlString;
            }
        }
        return null;
    }

    /**
     * Like asHtmlString, but the link text is the extracted reference, and each comma-separated
     * part of the value gets its own link. If no recognizer matches, a value that already starts
     * with an HTML anchor is passed through. Otherwise it returns null.
     */
    public static HtmlString asHtmlStringWithOutReferenceInKey(ClcKeyValue keyValue) {
        if (keyValue == null) {
            return null;
        }
        
        for (QualifierRecognizer recognizer : ALL_RECOGNIZERS) {
            String reference = recognizer.getReference(keyValue);
            
            if (reference != null) {
                // GO values are split on both '/' and ',' and can hold "-" placeholders, so they
                // are handled separately.
                if (recognizer instanceof GoQualifierRecognizer) {
                    return handleGoQualifierRecognizer(keyValue);
                }
                StringBuffer buffer = null;
                
                // Each part is trimmed and recognized again on its own under the same key. For
                // example, "taxon:1, taxon:2" gives two links joined by ", ".
                String[] values = StringTools.split(keyValue.getValue().toString(), ',');
                for (int i = 0; i < values.length; i++) {
                    String value = values[i];

                    String ref = recognizer.getReference(new ClcKeyValue(keyValue.getKey(), value.trim()));
                    String url = recognizer.getUrl(ref);
                    if (buffer == null) {
                        buffer = new StringBuffer();
                        buffer.append("<html>" +HtmlTools.getHyperlink(url, ref));
                    }
                    else {
                        buffer.append(", ");
                        buffer.append(HtmlTools.getHyperlink(url, ref));
                    }
                }
                // The buffer stays null only when the split yields no parts.
                if (buffer == null) {
                    return null;
                }

                buffer.append("</html>");

                return new HtmlString(buffer.toString());
            }
        }
        // This is reached only when no recognizer accepted the pair. Existing html tags are
        // stripped and one pair is put back, so the result is wrapped exactly once.
        String result = String.valueOf(keyValue.getValue());
        if (result.startsWith("<html><a")) {
            result = result.replaceAll("\\<html\\>", "");
            result = result.replaceAll("\\<\\/html\\>", "");
            return new HtmlString("<html>" + result + "</html>");
        }
        
        return null;
    }

    /**
     * Splits the value into '/'-separated groups and each group into ','-separated parts.
     * Unrecognized parts are dropped, "-" is kept as plain text, and groups with nothing
     * recognized are left out. For example, "A, B/C" becomes "linkA, linkB/linkC".
     */
    private static HtmlString handleGoQualifierRecognizer(ClcKeyValue keyValue) {
        String[] values = StringTools.split(keyValue.getValue().toString(), '/');
        List<String> htmlBuffers = null;
        QualifierRecognizer goRecognizer = getGoQualifierRecognizer();
        for (int i = 0; i < values.length; i++) {
            StringBuilder builder = null;
            String val = values[i];
            String[] subValues = StringTools.split(val, ',');
            // Becomes non-null as soon as there is one group. So the null check after the loop
            // catches only zero groups, and a list with no kept groups is caught by the later
            // builder check.
            if (htmlBuffers == null) {
                htmlBuffers = new ArrayList<String>();
            }
            for (int j = 0; j < subValues.length; j++) {
                String value = subValues[j];
                String reference = goRecognizer.getReference(new ClcKeyValue(keyValue.getKey(), value.trim()));
                if (reference != null) {
                    if (builder == null) {
                        builder = new StringBuilder();
                        // A "-" reference is a placeholder and is shown without a link.
                        if (reference.equals("-")) {
                            builder.append("-");                    	
                        }
                        else {
                            builder.append(HtmlTools.getHyperlink(goRecognizer.getUrl(reference), reference));
                        }
                    }
                    else {
                        builder.append(", ");
                        if (reference.equals("-")) {
                            builder.append("-");                    	
                        }
                        else {
                            builder.append(HtmlTools.getHyperlink(goRecognizer.getUrl(reference), reference));
                        }
                    }
                }
            }

            if (builder != null) {
                htmlBuffers.add(builder.toString());
            }
        }

        if (htmlBuffers == null) {
            return null;
        }

        StringBuilder builder = null;
        for (String buffer : htmlBuffers) {
            if (builder == null) {
                builder = new StringBuilder();
                builder.append("<html>");
                // Only the first group is trimmed; later groups are appended as built.
                builder.append(buffer.trim());
            }
            else {
                builder.append("/");
                builder.append(buffer);
            }
        }

        if (builder == null) {
            return null;
        }

        builder.append("</html>");

        return new HtmlString(builder.toString());
    }

    /**
     * Gets the short name of the database this key-value pair refers to
     * @param keyValue the key and the value
     * @return the short name of the recognized database, or the key if none is recognized
     */
    public static String getDbXrefKey(ClcKeyValue keyValue) {
        // Keys that are not recognized as database references fall back to their own key text.
        QualifierRecognizer recognizer = checkForDbXref(keyValue);
        if (recognizer == null) {
            return keyValue.getKey().toString();
        }
        else {
            return recognizer.getShortName();
        }
    }

    
    /**
     * Recognizers are consulted only for these six keys; any other key returns null. Among the
     * recognizers, the first match in ALL_RECOGNIZERS order wins.
     */
    public static QualifierRecognizer checkForDbXref(ClcKeyValue keyValue)
    {
        String key = keyValue.getKey().toString();
        if (key.equals("db_xref") || 
            key.equals("protein_id") ||
            key.equals("GO-terms") ||
            key.equals("gene_id") ||
            key.equals("exon_id") ||
            key.equals("transcript_id")) {
            for (int i = 0; i < ALL_RECOGNIZERS.length; i++) {
                QualifierRecognizer recognizer = ALL_RECOGNIZERS[i];
                recognizer.getReference(keyValue);
                if (recognizer.getReference(keyValue) != null) {
                    return recognizer;
                }
            }
        }
        return null;
    }
    
    /**
     * Checks if this key-value pair is a recognized database reference
     * @param keyValue the key and the value
     * @return true if a recognizer applies, and false otherwise
     */
    public static boolean isDbXref(ClcKeyValue keyValue) {
        QualifierRecognizer recognizer = checkForDbXref(keyValue);
        return recognizer != null;
    }


    /**
     * Gets the recognizer for cds protein reference
     * @return the recognizer for cds protein reference
     */
    public static QualifierRecognizer getCdsProteinRefQualifierRecognizer() {
        // These getters return the same shared instances that the static lookups use.
        return CDS_PROTEIN_REF_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for conserved domain reference
     * @return the recognizer for conserved domain reference
     */
    public static QualifierRecognizer getConservedDomainQualifierRecognizer() {
        return CONSERVED_DOMAIN_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for ensembl db reference
     * @return the recognizer for ensembl db reference
     */
    public static QualifierRecognizer getEnsemblDbQualifierRecognizer() {
        return ENSEMBLE_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for entrez gene db reference
     * @return the recognizer for entrez gene db reference
     */
    public static QualifierRecognizer getEntrezGeneDbQualifierRecognizer() {
        return ENTREZ_GENE_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for est db reference
     * @return the recognizer for est db reference
     */
    public static QualifierRecognizer getEstDbQualifierRecognizer() {
        return EST_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for inter pro reference
     * @return the recognizer for inter pro reference
     */
    public static QualifierRecognizer getInterProQualifierRecognizer() {
        return INTER_PRO_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for mim db reference
     * @return the recognizer for mim db reference
     */
    public static QualifierRecognizer getMimDbQualifierRecognizer() {
        return MIM_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for pdb db reference
     * @return the recognizer for pdb db reference
     */
    public static QualifierRecognizer getPdbDbQualifierRecognizer() {
        return PDB_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for probe db reference
     * @return the recognizer for probe db reference
     */
    public static QualifierRecognizer getProbeDbQualifierRecognizer() {
        return PROBE_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for snp db reference
     * @return the recognizer for snp db reference
     */
    public static QualifierRecognizer getSnpDbQualifierRecognizer() {
        return SNP_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for sts db reference
     * @return the recognizer for sts db reference
     */
    public static QualifierRecognizer getStsDbQualifierRecognizer() {
        return STS_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for taxon db reference
     * @return the recognizer for taxon db reference
     */
    public static QualifierRecognizer getTaxonDbQualifierRecognizer() {
        return TAXON_DB_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for uni prot kb and swissprot db reference
     * @return the recognizer for uni prot kb and swissprot db reference
     */
    public static QualifierRecognizer getUniProtKbAndSwissProtQualifierRecognizer() {
        return UNI_PROT_KB_AND_SWISS_PROT_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for uni prot kb and trembl db reference
     * @return the recognizer for uni prot kb and trembl db reference
     */
    public static QualifierRecognizer getUniProtKbAndTremblQualifierRecognizer() {
        return UNI_PROT_KB_AND_TREMBL_QUALIFIER_RECOGNIZER;
    }

    /**
     * Gets the recognizer for gi reference
     * @return the recognizer for gi reference
     */
    public static QualifierRecognizer getGiQualifierRecognizer() {
        return GI_QUALIFIER_RECOGNIZER;
    }

    /**
     * Gets the recognizer for GeneCards reference
     * @return the recognizer for GeneCards reference
     */
    public static QualifierRecognizer getGeneCardsQualifierRecognizer() {
        return GENE_GARDS_QUALIFIER_RECOGNIZER;
    }
    
    /**
     * Gets the recognizer for GO reference
     * @return the recognizer for GO reference
     */
    public static QualifierRecognizer getGoQualifierRecognizer() {
        return GO_QUALIFIER_RECOGNIZER;
    }
    
    /**
     * Gets the recognizer for Hugo reference
     * @return the recognizer for Hugo reference
     */
    public static QualifierRecognizer getHugoQualifierRecognizer() {
        return HUGO_QUALIFIER_RECOGNIZER;
    }
    
    
    /**
     * Gets the recognizer for ccds reference
     * @return the recognizer for ccds reference
     */
    public static QualifierRecognizer getCcdsQualifierRecognizer() {
        return CCDS_QUALIFIER_RECOGNIZER;
    }

    /**
     * Gets the recognizer for cosmic db reference
     * @return the recognizer for cosmic db reference
     */
    public static QualifierRecognizer getCosmicDbQualifierRecognizer() {
        return COSMIC_DB_QUALIFIER_RECOGNIZER;
    }
    
    /**
     * Gets the recognizer for ecogene reference
     * @return the recognizer for ecogene reference
     */
    public static QualifierRecognizer getEcoGeneQualifierRecognizer() {
        return ECO_GENE_QUALIFIER_RECOGNIZER;
    }
    
    /**
     * Gets the recognizer for ASAP reference
     * @return the recognizer for ASAP reference
     */
    public static QualifierRecognizer getAsapQualifierRecognizer() {
        return ASAP_QUALIFIER_RECOGNIZER;
    }
    
    
    /**
     * Gets the recognizer for IMGT reference
     * @return the recognizer for IMGT reference
     */
    public static QualifierRecognizer getImgtQualifierRecognizer() {
        return IMGT_QUALIFIER_RECOGNIZER;
    }


    /**
     * Gets the recognizer for PubMedDb reference
     * @return the recognizer for PubMedDb reference
     */
    public static QualifierRecognizer getPubMedDbQualifierRecognizer() {
        return PUB_MED_DB_QUALIFIER_RECOGNIZER;
    }
    
    /**
     * Gets the recognizer for SRA reference
     * @return the recognizer for SRA reference
     */
    public static QualifierRecognizer getSraQualifierRecognizer() {
        return SRA_QUALIFIER_RECOGNIZER;
    }
}
