/*
 * Lists the two ways small RNA counts can be grouped, each carrying a display label, a
 * description, an output-name pattern and whether miRBase annotation is needed. The label also
 * serves as the string form.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna;

/**
 * Describes the two types of grouping available
 * 
 */
public enum Grouping {

	REFERENCE("Precursor/Reference",
        "Group by miRBase precursors/other source reference. The counts of all small RNAs that have been annotated with " +
        "the same miRBase precursor/other resource are summed.",
        "{0} grouped", false),

    MATURE("Mature",
        "Group by miRBase mature sequences. The counts of all small RNAs that have been annotated with miRBase " +
        "precursors which have the same mature sequence are summed. Counts of small RNAs annotated with the same " +
        "'other resource' sequence are summed.",
        "{0} grouped on mature", true);

	public final String name;
	public final String description;
    public final String outputNamePattern;
    /**
     * Only MATURE sets this, since it groups by miRBase mature sequences.
     */
    public final boolean requiresMirBase;

	public static final Grouping DEFAULT = REFERENCE;

	private Grouping(String name, String description, String outputNamePattern, boolean requiresMirBase) {
        this.name = name;
        this.description = description;
        this.outputNamePattern = outputNamePattern;
        this.requiresMirBase = requiresMirBase;
    }

    @Override
    public String toString() {
        // Gives the label, e.g. "Mature"; the constant identifier is still available from name().
        return name;
    }
}
