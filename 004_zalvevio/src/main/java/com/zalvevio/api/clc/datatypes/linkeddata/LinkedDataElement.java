package com.zalvevio.api.clc.datatypes.linkeddata;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Element in the AbstractLinkedDataClcObject
 */
public interface LinkedDataElement extends ClcObject {
}
