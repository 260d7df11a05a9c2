/*
 * Marker base class that lets SizeIndex implementations share a common supertype.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

abstract class AbstractSizeIndex implements SizeIndex {
}
