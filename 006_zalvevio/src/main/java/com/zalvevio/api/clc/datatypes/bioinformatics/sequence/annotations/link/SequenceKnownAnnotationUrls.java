/*
 * Static helpers that each build a link for one identifier, either by appending it to a fixed base
 * address or by delegating to another class's URL builder. The registry uses them as LinkFunction
 * method references or calls them from its nested providers.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

import com.zalvevio.api.clc.base.algo.pfam.PfamDomainUrl;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.CdsProteinRefQualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.PubMedDbQualifierRecognizer;

/**
 * Builds URLs for known annotations.
 */
public class SequenceKnownAnnotationUrls {

    public static String getGoUrl(String identifier) {
        // The identifier is concatenated as is, with no URL encoding, so characters such as spaces
        // or '&' pass through unchanged.
        return "https://amigo.geneontology.org/amigo/term/" + identifier;
    }

    public static String getEcUrl(String identifier) {
        return "https://www.brenda-enzymes.org/enzyme.php?ecno=" + identifier;
    }

    public static String getPfamUrl(String identifier) {
        return PfamDomainUrl.getFamilyUrl(identifier);
    }

    public static String getCogUrl(String identifier) {
        return "https://www.ncbi.nlm.nih.gov/research/cog/cog/" + identifier;
    }

    public static String getKoUrl(String identifier) {
        return "https://www.genome.jp/dbget-bin/www_bget?" + identifier;
    }

    public static String getTigrFamUrl(String identifier) {
        return "https://www.ebi.ac.uk/interpro/entry/tigrfams/" + identifier;
    }

    public static String getVirulenceFactorUrl(String identifier) {
        return "http://www.mgc.ac.cn/cgi-bin/VFs/vfs.cgi?VFID=" + identifier;
    }

    public static String getVirulenceGeneUrl(String identifier) {
        return "http://www.mgc.ac.cn/cgi-bin/VFs/gene.cgi?GeneID=" + identifier;
    }

    public static String getGenBankUrl(String identifier) {
        return CdsProteinRefQualifierRecognizer.getGenbankProteinUrl(identifier);
    }

    public static String getPubMedUrl(String identifier) {
        return PubMedDbQualifierRecognizer.getPubMedUrl(identifier);
    }

    public static String getAroUrl(String identifier) {
        // The base address is already percent-encoded, and the identifier is appended after the
        // ARO_ prefix without any encoding of its own.
        return "https://www.ebi.ac.uk/ols4/ontologies/aro/classes/http%253A%252F%252Fpurl.obolibrary.org%252Fobo%252FARO_" + identifier;
    }

    public static String getVirulenceCategoryUrl(String identifier) {
        // The identifier forms the whole query string rather than the value of a named parameter.
        return "http://www.mgc.ac.cn/cgi-bin/VFs/VFcategory.cgi?" + identifier;
    }
}
