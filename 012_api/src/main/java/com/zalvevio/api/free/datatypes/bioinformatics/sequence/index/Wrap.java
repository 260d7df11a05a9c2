/*
 * Defines an enum with exactly three constants: NO, TAIL and HEAD.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

public enum Wrap {
    NO, TAIL, HEAD;
}
