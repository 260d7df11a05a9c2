package com.zalvevio.api.clc.base.taxonomy;

/**
 * Taxonomy formatter interface.
 * <p>
 * Taxonomy formatting concerns methods for parsing, formatting,
 * and normalizing taxonomy strings.
 */
public interface TaxonomyFormatter {

    /**
     * Parses a taxonomy string.
     *
     * @param taxonomy the taxonomy string
     * @param taxonomyFormat the taxonomy format to use when parsing
     * @return the taxonomy
     * @throws TaxonomyParseException if the taxonomy could not be parsed
     */
    public Taxonomy parse(String taxonomy, TaxonomyFormat taxonomyFormat) throws TaxonomyParseException;

    /**
     * Parses a taxonomy string.
     * The taxonomy format is inferred as best as possible.
     * If the taxonomy format cannot be inferred, an exception is thrown.
     *
     * @param taxonomy the taxonomy string
     * @return the taxonomy
     * @throws TaxonomyParseException if the taxonomy could not be parsed
     */
    public Taxonomy parse(String taxonomy) throws TaxonomyParseException;

    /**
     * Normalizes a taxonomy string to the format {@link TaxonomyFormat#getDefault()}
     * and {@link Taxonomy#NO_TAXONOMY_AT_LEVEL} for missing taxonomy levels.
     *
     * @param taxonomy the taxonomy string
     * @return the normalized taxonomy string
     * @throws TaxonomyParseException if the taxonomy could not be parsed (and therefore not normalized)
     */
    public String normalize(String taxonomy) throws TaxonomyParseException;

    /**
     * Formats a taxonomy as a string, using a specified taxonomy format.
     *
     * @param taxonomy the taxonomy
     * @param taxonomyFormat the taxonomy format
     * @return a taxonomy string
     */
    public String format(Taxonomy taxonomy, TaxonomyFormat taxonomyFormat);

    /**
     * Formats a taxonomy as a string, using the default taxonomy format.
     * See also {@link TaxonomyFormat#getDefault()}.
     *
     * @param taxonomy the taxonomy
     * @return a taxonomy string
     */
    public String format(Taxonomy taxonomy);
}
