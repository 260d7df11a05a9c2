/*
 * Keeps a shared list of link providers and finds the provider for an annotation name. The static
 * block fills the list with the built-in providers when the class loads. Because register inserts
 * at the front, the most recently registered provider that supports a name is the one hasProvider
 * and getProvider find. Two nested providers cover gene identifiers, which are recognised by their
 * format, and ARO names, where one provider serves several annotation names.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.EnsemblDbQualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.HugoQualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationNames;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationPatterns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Organization of {@link SequenceKnownAnnotationLinkProvider}s.
 */
public class SequenceKnownAnnotationLinkProviders {

    /**
     * Static, mutable list searched front to back by hasProvider and getProvider; its order
     * decides which provider wins when more than one supports the same name.
     */
    private static final List<SequenceKnownAnnotationLinkProvider> REGISTERED = new ArrayList<>();

    static {

        // StringUtils.split treats the separator as a set of characters and drops empty pieces, so
        // ", " splits on either a comma or a space: "a, b" gives ["a", "b"], and "a b" gives the
        // same.
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.GO_TERMS, " ", SequenceKnownAnnotationUrls::getGoUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.EC_NUMBERS, ";", SequenceKnownAnnotationUrls::getEcUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.PFAM_DOMAINS, ";", SequenceKnownAnnotationUrls::getPfamUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.COG_TERMS, " ", SequenceKnownAnnotationUrls::getCogUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.KO_TERMS, ";", SequenceKnownAnnotationUrls::getKoUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.TIGRFAM_TERMS, ";", SequenceKnownAnnotationUrls::getTigrFamUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.VIRULENCE_FACTOR_LINK, ", ", SequenceKnownAnnotationUrls::getVirulenceFactorUrl));
        register(new GeneIdLinkProvider());
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.GENBANK_ID_LINK, ", ", SequenceKnownAnnotationUrls::getGenBankUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.PUBMED_IDS, ", ", SequenceKnownAnnotationUrls::getPubMedUrl));
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.EC_NUMBERS, ";", SequenceKnownAnnotationUrls::getEcUrl));
        register(new AroLinkProvider());
        register(new DefaultAnnotationMultiLinkProvider(SequenceKnownAnnotationNames.VIRULENCE_CATEGORY_LINK, ", ", SequenceKnownAnnotationUrls::getVirulenceCategoryUrl));
    }

    public static void register(SequenceKnownAnnotationLinkProvider provider) {
        // Inserting at index 0 lets a provider registered later, including from outside this
        // class, shadow any earlier one for the same name; for example, the EC_NUMBERS entry
        // registered second above is the one getProvider returns.
        REGISTERED.add(0, provider);
    }

    public static void deregister(SequenceKnownAnnotationLinkProvider provider) {
        // Removes the first element equal to the argument; for the providers shown here, which
        // don't override equals, that means the same instance, and nothing happens if it isn't
        // registered.
        REGISTERED.remove(provider);
    }

    public static boolean hasProvider(String annotationName) {
        for (SequenceKnownAnnotationLinkProvider provider : REGISTERED) {
            if (provider.supports(annotationName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first supporting provider in list order, or null when none supports the name, so
     * callers must handle null or check hasProvider first.
     */
    public static SequenceKnownAnnotationLinkProvider getProvider(String annotationName) {
        for (SequenceKnownAnnotationLinkProvider provider : REGISTERED) {
            if (provider.supports(annotationName)) {
                return provider;
            }
        }

        return null;
    }

    private static class GeneIdLinkProvider extends AbstractAnnotationMultiLinkProvider {
        /**
         * Recognizers are tried in this order, so a value accepted by both gets the Ensembl URL.
         */
        private static final Collection<QualifierRecognizer> GENE_QUALIFIER_RECOGNIZER = Arrays.asList(
                new EnsemblDbQualifierRecognizer(),
                new HugoQualifierRecognizer()
        );

        @Override
        public boolean supports(String annotationName) {
            return SequenceKnownAnnotationNames.GENE_ID.equals(annotationName);
        }

        @Override
        public String getSeparator(String annotationName) {
            return ", ";
        }

        @Override
        public boolean supportsUrlForValue(String annotationName, Object annotationValue) {
            // Every piece is checked up front, so a caller that tests this before getLinks never
            // reaches the exception in getUrl; an empty value yields no pieces and returns true.
            final String fullStringValue = annotationValue.toString();
            final String[] stringValues = StringUtils.split(fullStringValue, getSeparator(annotationName));

            for (String stringValue : stringValues) {
                final String url = tryGetUrl(stringValue);

                if (url == null) {
                    return false;
                }
            }

            return true;
        }

        @Override
        protected String getUrl(String annotationName, String stringValue) throws IllegalArgumentException {
            // A null here means no scheme matched, and it is turned into an exception so that no
            // link is built with a null URL.
            final String url = tryGetUrl(stringValue);
            if (url == null) {
                throw new IllegalArgumentException("Failed to translate into url: " + stringValue);
            }
            return url;
        }

        private String tryGetUrl(String stringValue) {
            // A null result from checkValidVirulenceGene counts as a match, and virulence-gene
            // links take precedence over the recognizers below.
            if (SequenceKnownAnnotationPatterns.checkValidVirulenceGene(stringValue) == null) {
                return SequenceKnownAnnotationUrls.getVirulenceGeneUrl(stringValue);
            }

            for (QualifierRecognizer geneQualifierRecognizer : GENE_QUALIFIER_RECOGNIZER) {
                // Recognizers without a short-form validator are skipped, not treated as matches.
                Optional<Predicate<String>> optionalValidator = geneQualifierRecognizer.getShortQualifierValidator();
                if (optionalValidator.isPresent()) {
                    final Predicate<String> validator = optionalValidator.get();
                    if (validator.test(stringValue)) {
                        return geneQualifierRecognizer.getUrl(stringValue);
                    }
                }
            }

            // Null signals that no scheme matched; supportsUrlForValue turns it into false and
            // getUrl into an exception.
            return null;
        }
    }

    private static class AroLinkProvider extends AbstractAnnotationMultiLinkProvider {
        @Override
        public boolean supports(String annotationName) {
            // Matches any name in ARO_NAMES, so a single instance serves several annotation names.
            return SequenceKnownAnnotationNames.ARO_NAMES.contains(annotationName);
        }

        @Override
        protected String getUrl(String annotationName, String stringValue) {
            return SequenceKnownAnnotationUrls.getAroUrl(stringValue);
        }

        @Override
        public String getSeparator(String annotationName) {
            return ", ";
        }
    }
}
