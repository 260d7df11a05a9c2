/*
 * Resolves the source folder named by a MoveToOutputRequest under a given top folder in
 * persistence. tryGetSourceFolder turns the request's relative path into segments with
 * toPathRelativeToIntermediateLocation and looks them up through
 * PersistenceUtil.tryGetObjectFromPath. It returns the result only when it is a container. A
 * missing object yields null, and so does a non-container, which is also logged as a warning.
 */
package com.zalvevio.api.clc.base.workflow.control.pendingmove;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;

public final class MoveToOutputTools {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, MoveToOutputTools.class);

    private MoveToOutputTools() {
    }

    /**
     * Callers must handle a null result; lookup failures leave as the original
     * PersistenceException.
     */
    public static PersistenceContainer tryGetSourceFolder(final PersistenceContainer topFolder, final MoveToOutputRequest moveToOutputRequest) throws PersistenceException {
        final Path relativeToTopFolder = moveToOutputRequest.getRelativeToTopFolder();
        final PersistenceStructure sourceFolderAsPersistenceStructure;
        try {
            sourceFolderAsPersistenceStructure = PersistenceUtil.tryGetObjectFromPath(toPathRelativeToIntermediateLocation(topFolder, relativeToTopFolder), topFolder);
        } catch (PersistenceException e) {
            throw passThroughPersistenceException(e);
        }
        final PersistenceContainer sourceFolder;
        if (sourceFolderAsPersistenceStructure == null) {
            return null;
        } else if (!(sourceFolderAsPersistenceStructure instanceof PersistenceContainer)) {
            LOGGER.warn("Expected container in " + relativeToTopFolder + ", got " + sourceFolderAsPersistenceStructure);
            return null;
        }
        sourceFolder = (PersistenceContainer) sourceFolderAsPersistenceStructure;
        return sourceFolder;
    }

    /**
     * Keeps only the path segments after the last segment equal to the top folder's name. Example
     * with a top folder named run: a/run/b/c gives [b, c], and run/x/run/y gives [y]. If no
     * segment matches, every segment is kept, and a path ending in run gives an empty array.
     */
    private static String[] toPathRelativeToIntermediateLocation(final PersistenceContainer topFolder, final Path relativeToTopFolder) {
        final String topFolderName = topFolder.getName();
        final Collection<String> relativePath = new ArrayList<>();
        for (final Path part : relativeToTopFolder) {
            final String partAsString = part.toString();
            relativePath.add(partAsString);
            if (partAsString.equals(topFolderName)) {
                // Skip ahead to top intermediate location
                relativePath.clear();
            }
        }
        return relativePath.toArray(new String[relativePath.size()]);
    }

    /**
     * Returns the exception unchanged so the catch block can rethrow it with a plain throw
     * statement.
     */
    private static PersistenceException passThroughPersistenceException(final PersistenceException e) {
        return e;
    }
}
