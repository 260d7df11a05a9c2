package com.zalvevio.api.clc.util.obfuscation;

/**
 * Annotation that can be given to kits or other classes that should not be
 * obfuscated during packaging.
 */
public @interface ClcObfuscationExclude {
}
