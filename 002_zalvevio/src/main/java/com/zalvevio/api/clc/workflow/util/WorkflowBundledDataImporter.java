/*
 * Imports each entry directly inside a directory's "bundled" subfolder into a persistence
 * container, and later points a workflow's bundled references at the imported objects.
 * importBundledData walks that subfolder with an inner FileVisitor. The visitor inserts every
 * entry in its own transaction and, keyed by file name without extension, records the object URL
 * and stored name in two maps shared with the outer instance. setBundledData reads those maps, so
 * it only has an effect after importBundledData has run on the same instance. Subclasses can hook
 * preInsertion and postInsertion around each insertion.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.ExplainedBoolean;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransaction;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.clcurl.ClcObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.datatypes.project.CorruptClcFileObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import org.slf4j.Logger;

public class WorkflowBundledDataImporter {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, "WorkflowBundledDataImporter");
    /**
     * Both maps are filled only after a committed insertion. A repeated key overwrites the earlier
     * entry, and nothing clears the maps between imports.
     */
    private final Map<String, String> name2Id = CreateMap.of();
    private final Map<String, String> name2Name = CreateMap.of();

    /*
     * Is called after the imported element has been handled, also when the insertion failed
     */
    protected void postInsertion(PersistenceContainer bundledDataInsertPoint) {
    }

    /*
     * Is called just before the imported element will be inserted
     */
    protected void preInsertion(PersistenceContainer bundledDataInsertPoint) {
    }

    /**
     * Imports bundled data files into the given container
     *
     * @param directory
     *            directory where data is placed
     * @param activity
     *            activity to be used during insertation of data
     * @param bundledDataInsertPoint
     *            point at which data will be inserted
     *
     * @return the result of the import
     */
    public final ExplainedBoolean importBundledData(File directory, Activity activity,
            PersistenceContainer bundledDataInsertPoint) {
        // With no insertion point there is nothing to import, so the call counts as a success
        // rather than an error.
        if (bundledDataInsertPoint == null) {
            return ExplainedBoolean.TRUE;
        }

        File bundledDir = new File(directory, "bundled");
        if (!bundledDir.isDirectory()) {
            return new ExplainedBoolean(false, "Could not find data directory");
        }
        try {
            BundledDataImportVisitor bundledDataImportVisitor = new BundledDataImportVisitor(bundledDataInsertPoint,
                    activity);
            // A maximum depth of 1 passes every entry of the bundled folder, subfolders included,
            // to visitFile and descends no further. The folder itself gets only the pre- and
            // post-directory callbacks.
            Files.walkFileTree(bundledDir.toPath(), CreateSet.of(FileVisitOption.FOLLOW_LINKS),
                    1, // only scan this directory
                    bundledDataImportVisitor);
            // Only a corrupt insertion changes the visitor's result; IOExceptions thrown out of
            // the walk are handled by the catch below instead.
            return bundledDataImportVisitor.getResult();
        } catch (java.io.IOException e) {
            LOGGER.error("", e);
            return new ExplainedBoolean(false, "Exception occurred: " + e.getMessage());
        }
    }

    public final <PARAMETER, VALUE> boolean setBundledData(InstallableWorkflow workflow,
            ReferencedParameterBending<PARAMETER, VALUE> refparam) {
        if (Null.isEmpty(name2Id)) {
            return false;
        }
        return refparam.updateReferencedDataForWorkflow(workflow,
                new ReferencedParameterBending.WorkflowReferenceUpdater<PARAMETER>() {

                    @Override
                    public boolean updateReference(WorkflowReferenceObject reference) {
                        // A reference matches when its name equals an imported file name without
                        // extension. For a file 'reads.clc', the reference named 'reads' gets the
                        // object URL as path and the stored element name as both location and
                        // name, so afterwards it is known by the stored name rather than by the
                        // key.
                        String name = reference.getName();
                        if (name2Id.containsKey(name)) {
                            reference.setPath(name2Id.get(name));
                            reference.setLocation(name2Name.get(name));
                            reference.setName(name2Name.get(name));
                            return true;
                        }
                        return false;
                    }

                }, WorkflowReferenceDataMode.BUNDLE);
    }

    private final class BundledDataImportVisitor implements FileVisitor<Path> {
        private final PersistenceContainer bundledDataInsertPoint;
        private final Activity activity;
        /**
         * Starts as success and is replaced only when an inserted file turns out to be corrupt.
         */
        private ExplainedBoolean result = ExplainedBoolean.TRUE;

        private BundledDataImportVisitor(PersistenceContainer bundledDataInsertPoint, Activity activity) {
            this.bundledDataInsertPoint = bundledDataInsertPoint;
            this.activity = activity;
        }

        private ExplainedBoolean getResult() {
            return result;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            String name = file.getFileName().toString();
            // Takes everything before the last dot, so the name is expected to carry an extension;
            // 'a.b.clc' gives the key 'a.b'.
            String extless = name.substring(0, name.lastIndexOf('.'));
            activity.setCurrentActivity("Import " + extless);
            // The transaction is opened before the stop check so that the catch below can roll it
            // back when the activity is stopped or the insertion fails.
            PersistenceTransaction transaction = bundledDataInsertPoint.getPersistenceModel().beginTransaction();
            try {
                activity.checkStop();
                preInsertion(bundledDataInsertPoint);
                PersistenceStructure inserted = bundledDataInsertPoint.insertFileBefore(file.toFile(), transaction,
                        bundledDataInsertPoint, activity);
                // A corrupt result marks the whole import as failed, removes the inserted object
                // from the container and stops the walk; postInsertion still runs through the
                // finally block.
                if (inserted instanceof CorruptClcFileObject) {
                    result = new ExplainedBoolean(false, extless + " failed to import");
                    try {
                        bundledDataInsertPoint.remove(inserted, null);
                    } catch (PersistenceException e) {
                        LOGGER.warn("Failed to remove " + inserted.getName(), e);
                    }
                    return FileVisitResult.TERMINATE;
                }
                // URL and name are recorded only after the commit returns, so files that were
                // rolled back or failed leave no entry for setBundledData.
                transaction.commit();
                ClcObjectUrl objectUrl = ClcUrlFactory.getObjectUrl(inserted);
                name2Id.put(extless, objectUrl.asString());
                name2Name.put(extless, inserted.getName());
            } catch (PersistenceException | InterruptedException e) {
                transaction.rollback();
            } finally {
                postInsertion(bundledDataInsertPoint);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // An entry that cannot be read ends the walk after logging, without changing the
            // result.
            ClcLogger.Workflow.error("failed to import bundeled data", exc);
            return FileVisitResult.TERMINATE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            // Runs once, for the bundled folder itself, after all its entries. The folder is
            // deleted if it is empty; a non-empty folder is left in place without error.
            try {
                Files.delete(dir);
            } catch (DirectoryNotEmptyException e) {
                // directories that still contain files are kept
            }
            return FileVisitResult.CONTINUE;
        }
    }
}
