/*
 * Turns a known annotation's value into a serializable table cell, for the names its supports
 * method accepts.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations;

import java.io.Serializable;

/**
 Cell provider for known annotations.
 */
public interface SequenceKnownAnnotationTableCellProvider {

  boolean supports(String annotation);

  Serializable getForTable(String annotation, Object value);

}
