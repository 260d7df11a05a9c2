package com.zalvevio.api.clc.util.multiplexing;

import java.util.List;

/**
 * Can be used to deserialize linkers and such.
 */
public interface MultiPlexingTagContext {

    /**
     * @throws IllegalArgumentException if string does not match a LinkerType
     */
    MultiPlexingByTagLinker.LinkerType stringToLinkerType(String s) throws IllegalArgumentException;

    /**
     * The linker types offered for selection in this context.
     */
    List<? extends MultiPlexingByTagLinker.LinkerType> getLinkerTypes();

    /**
     * @return the help set name
     */
    default String getHelpSetName() {
        // null means no help set is provided.
        return null;
    }

    /**
     * @return the help id
     */
    default String getHelpId() {
        return null;
    };

}
