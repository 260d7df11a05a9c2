package com.zalvevio.api.free.datatypes.bioinformatics.variant;

/**
 * A type modelling a substitution.
 */
public interface Substitution {

}
