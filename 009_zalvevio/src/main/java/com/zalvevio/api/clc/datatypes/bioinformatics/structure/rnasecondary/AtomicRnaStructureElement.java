/*
 * Joins RnaStructureElement, CloneableAnnotation and Replaceable into one element type without
 * adding members.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary;

import com.zalvevio.api.free.datatypes.CloneableAnnotation;
import com.zalvevio.data.Replaceable;

public interface AtomicRnaStructureElement  extends RnaStructureElement, CloneableAnnotation, Replaceable {

}
