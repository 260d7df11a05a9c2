package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.link;

import java.util.List;

/**
 * Maps an annotation name and its value to clickable links. One provider may serve several names.
 */
public interface SequenceKnownAnnotationLinkProvider {

    /**
     * This method is used to identify which links this provider supports. This
     * is invoked before the other methods are invoked. The other methods might assume
     * that this method returns true for the name.
     *
     * @param annotationName the name of the annotation that is to be linked.
     * @return true if this provider can provide links for the given annotation,
     * false otherwise.
     */
    boolean supports(String annotationName);

    /**
     * This is used to mark cases where the annotation name is supported,
     * but the value doesn't allow links.
     * For example we may legitimately have a case where the PubMed annotation
     * is present, but an unexpected value showed up in it.
     *
     * @param annotationName  the name of the annotation.
     * @param annotationValue the value of the annotation.
     * @return true if the above annotation has some links available.
     */
    default boolean supportsUrlForValue(String annotationName, Object annotationValue) {
        // Every value is accepted by default, so getLinks must handle any value of a supported
        // name or throw IllegalArgumentException. Override this to let callers reject a value
        // before getLinks is called.
        return true;
    }


    /**
     * Get the links for the given name/value combination.
     * The value can have multiple links separated by
     * {@linkplain #getSeparator(String) separator for the given name}.
     *
     * @param annotationName  the annotation name.
     * @param annotationValue the annotation value.
     * @return the list of links for the given names/value combination.
     * @throws IllegalArgumentException in case no links are found for the given names/value combination.
     */
    List<? extends SequenceKnownAnnotationLink> getLinks(String annotationName, Object annotationValue) throws IllegalArgumentException;

    /**
     * Get the separator for the given annotation name.
     *
     * @param annotationName the annotation name.
     * @return the separator string that separates different values.
     * @throws UnsupportedOperationException in case the method is not applicable (e.g. if
     *                                       this link provider only supports a single value).
     */
    String getSeparator(String annotationName) throws UnsupportedOperationException;
}
