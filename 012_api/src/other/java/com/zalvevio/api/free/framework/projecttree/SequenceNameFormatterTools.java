package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.base.util.ArrayTools;

/**
 * <p>
 * This is a collection of handy tools for the <code>SequenceNameFormatter</code>.
 * </p>
 * 
 * @see com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter
 */
public final class SequenceNameFormatterTools {
    /* **************************************************************************** Static Methods
     * ****************************************************************************/
    /**
     * The standard name formatter that just prints the name of the sequence.
     * 
     * @return The standard name formatter.
     */
    public static SequenceNameFormatter getNameFormatter() {
        // Each formatter is created on the first call, and later calls return the same instance.
        if (nameFormatter == null) {
            nameFormatter = new SequenceNameFormatter("Name", "@name@");
        }
        return nameFormatter;
    }

    /**
     * The standard name and weight formatter that just prints the name and weight of the sequence.
     * 
     * @return The standard name and weight formatter.
     */
    public static SequenceNameFormatter getNameWeightFormatter() {
        if (nameWeightFormatter == null) {
            // The tokens are adjacent because the weight text carries its own leading space. For
            // example, a sequence named "seq1" with weight 3 gives "seq1 (3)", and "seq1" when
            // there is no weight.
            nameWeightFormatter = new SequenceNameFormatter("Name (weight)", "@name@@weight@");
        }
        return nameWeightFormatter;
    }

    /**
     * The accession formatter that just prints the accession of the sequence.
     * 
     * @return The accession formatter.
     */
    public static SequenceNameFormatter getAccessionFormatter() {
        if (accessionFormatter == null) {
            accessionFormatter = new SequenceNameFormatter("Accession", "@accession@");
        }
        return accessionFormatter;
    }

    /**
     * The species name formatter that just prints the latin name of the sequence.
     * 
     * @return The Latin name formatter.
     */
    public static SequenceNameFormatter getSpeciesFormatter() {
        if (speciesFormatter == null) {
            // The braces drop the <i></i> pair when the token yields no value. The <html> wrapper
            // lets getNameNoHtml strip the markup.
            speciesFormatter = new SequenceNameFormatter("Latin name", "<html>{<i>@latinspecies@</i>}</html>");
        }
        return speciesFormatter;
    }

    /**
     * The species name formatter that just prints the common name of the sequence, or the latin
     * name (in italics), if there is no common species.
     * 
     * @return The Common or Latin name formatter.
     */
    public static SequenceNameFormatter getCommonSpeciesFormatter() {
        if (commonSpeciesFormatter == null) {
            commonSpeciesFormatter = new SequenceNameFormatter("Common name", "<html>{@commonspeciesifpossiblehtml@}</html>");
        }
        return commonSpeciesFormatter;
    }

    /**
     * The species name formatter that prints the latin species and the accession number. (In
     * parentheses, Latin species in italics).
     * 
     * @return The species and accession formatter.
     */
    public static SequenceNameFormatter getSpeciesAndAccessionFormatter() {
        if (speciesAndAccessionFormatter == null) {
            // For example, "Homo sapiens" with accession "X1" gives "<html><i>Homo sapiens</i>
            // (X1)</html>". Each group, including its separator, drops out independently.
            speciesAndAccessionFormatter = new SequenceNameFormatter("Latin name (accession)", "<html>{<i>@latinspecies@</i> }{(@accession@)}</html>");
        }
        return speciesAndAccessionFormatter;
    }

    /**
     * The species name formatter that prints the common species name and the accession number. (In
     * parentheses, Latin name in italics).
     * 
     * @return The common species and accession formatter.
     */
    public static SequenceNameFormatter getCommonSpeciesAndAccessionFormatter() {
        if (commonSpeciesAndAccessionFormatter == null) {
            commonSpeciesAndAccessionFormatter = new SequenceNameFormatter("Common name (accession)", "<html>{@commonspeciesifpossiblehtml@ }{(@accession@)}</html>");
        }
        return commonSpeciesAndAccessionFormatter;
    }

    /**
     * Get the default name formatters.
     * 
     * @return the default formatters.
     */
    public static SequenceNameFormatter[] getDefaultFormatters() {
        if (sequenceFormattersDefault == null) {
            // The same array is returned on every call, so changes a caller makes to it are seen
            // by all later callers. The name-and-weight formatter is left out here.
            sequenceFormattersDefault = new SequenceNameFormatter[] {getNameFormatter(),
                                                                     getAccessionFormatter(),
                                                                     getSpeciesFormatter(),
                                                                     getSpeciesAndAccessionFormatter(),
                                                                     getCommonSpeciesFormatter(),
                                                                     getCommonSpeciesAndAccessionFormatter(), };
        }
        return sequenceFormattersDefault;
    }

    /**
     * Get all the possible name formatters: the default ones plus the name and weight formatter.
     * 
     * @return all the formatters.
     */
    public static SequenceNameFormatter[] getAllFormatters() {
        if (sequenceFormattersAll == null) {
            // This holds seven entries: the six defaults in the same order, then the
            // name-and-weight formatter. The elements are the same cached instances.
            sequenceFormattersAll = (SequenceNameFormatter[]) ArrayTools.concatenate(SequenceNameFormatter.class, new SequenceNameFormatter[][] {getDefaultFormatters(),
                                                                                                                                                new SequenceNameFormatter[] {getNameWeightFormatter(),}});
        }
        return sequenceFormattersAll;
    }

    /* **************************************************************************** Private
     * Constructor
     * ****************************************************************************/
    /**
     * <p>
     * Private constructor. This ensures non-instantiation.
     * </p>
     */
    private SequenceNameFormatterTools() {
    }

    /* **************************************************************************** Static Variables
     * ****************************************************************************/
    private static SequenceNameFormatter nameFormatter = null;
    /**
     * Each field stays null until its getter is first called.
     */
    private static SequenceNameFormatter nameWeightFormatter = null;
    private static SequenceNameFormatter accessionFormatter = null;
    private static SequenceNameFormatter speciesFormatter = null;
    private static SequenceNameFormatter commonSpeciesFormatter = null;
    private static SequenceNameFormatter speciesAndAccessionFormatter = null;
    private static SequenceNameFormatter commonSpeciesAndAccessionFormatter = null;
    private static SequenceNameFormatter[] sequenceFormattersDefault = null;
    private static SequenceNameFormatter[] sequenceFormattersAll = null;
}
