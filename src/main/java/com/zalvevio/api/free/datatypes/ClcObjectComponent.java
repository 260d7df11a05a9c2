package com.zalvevio.api.free.datatypes;

/**
 * A part of a ClcObject's data that can be held in a lazy container: a ClcObject itself, a
 * container of ClcObjects, or a compact stand-in for one.
 */
public interface ClcObjectComponent {
}
