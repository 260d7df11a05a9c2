/*
 * Resolves linker type names against the DefaultLinkerType enum, so stored linkers can be read
 * back and every default type listed.
 */
package com.zalvevio.api.clc.util.multiplexing;

import java.util.List;

public class DefaultMultiPlexingTagContext implements MultiPlexingTagContext {

    public static final MultiPlexingTagContext DEFAULT_INSTANCE = new DefaultMultiPlexingTagContext();

    @Override
    public MultiPlexingByTagLinker.DefaultLinkerType stringToLinkerType(String s) throws IllegalArgumentException {
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // string.
        return MultiPlexingByTagLinker.DefaultLinkerType.valueOf(s);
    }

    @Override
    public List<MultiPlexingByTagLinker.DefaultLinkerType> getLinkerTypes() {
        return MultiPlexingByTagLinker.DefaultLinkerType.getAll();
    }
}
