/*
 * Selects which edges of a symbol getSpecialShape returns.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants.symbols;

public enum ShapeTypes {Full, OpenLeft, OpenRight, OpenLeftRight}
