/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

class AlphabetPattern$1 {}
