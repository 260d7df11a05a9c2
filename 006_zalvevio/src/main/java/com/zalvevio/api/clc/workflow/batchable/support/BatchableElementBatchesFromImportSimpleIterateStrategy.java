/*
 * Turns batch members into batches by reusing an import grouping strategy. Each member is wrapped
 * as a FileToImport with the member's name, and the strategy groups the wrapped files using the
 * element's algorithm parameters. Each group becomes a DefaultBatchableElementBatch with its
 * members unwrapped in group order. Files left ungrouped form one final batch named "Ungrouped".
 * Strategy failures are rethrown as BatchableElementException.
 */
package com.zalvevio.api.clc.workflow.batchable.support;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.base.workflow.control.importer.FileToImport;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGroup;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateGrouping;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportIterateStrategyException;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategy;
import com.zalvevio.api.clc.base.workflow.control.importer.ImportSimpleIterateStrategyInput;
import com.zalvevio.api.clc.workflow.batchable.BatchableElementBatch;
import com.zalvevio.api.clc.workflow.batchable.BatchableElementBatchMember;
import com.zalvevio.api.clc.workflow.batchable.BatchableElementException;
import com.zalvevio.api.clc.workflow.batchable.BatchableElementInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BatchableElementBatchesFromImportSimpleIterateStrategy {

    /**
     * Name given to the trailing batch that holds members the strategy did not group.
     */
    public static final String UNGROUPED_NAME = "Ungrouped";

    public static <T extends BatchableElementBatchMember> List<? extends BatchableElementBatch> createBatches(ImportSimpleIterateStrategy strategy, List<T> members, BatchableElementInput batchableElementInput) throws BatchableElementException {
        List<BatchableElementBatchMemberAsFileToImport<T>> files = new ArrayList<>(members.size());
        for (T member : members) {
            files.add(new BatchableElementBatchMemberAsFileToImport<>(member));
        }

        // The adapter exposes the wrapped files and the element's algorithm parameters, which the
        // strategy uses to group them.
        ImportSimpleIterateStrategyInput<BatchableElementBatchMemberAsFileToImport<T>> importStrategyInput = new BatchableElementImportSimpleIterateStrategyInput<>(files, batchableElementInput);

        ImportIterateGrouping<BatchableElementBatchMemberAsFileToImport<T>> grouping;
        try {
            grouping = strategy.groupFiles(importStrategyInput);
        } catch (ImportIterateStrategyException e) {
            // Keeps the strategy's message and uses it as the cause, so callers only need to
            // handle BatchableElementException.
            throw new BatchableElementException(e.getMessage(), e);
        }

        List<? extends ImportIterateGroup<BatchableElementBatchMemberAsFileToImport<T>>> groups = grouping.getGroups();

        // Sized for the groups; one more batch may still be added for ungrouped members.
        List<BatchableElementBatch> result = new ArrayList<>(groups.size());
        for (ImportIterateGroup<BatchableElementBatchMemberAsFileToImport<T>> group : groups) {
            String name = group.getName();

            List<BatchableElementBatchMemberAsFileToImport<T>> filesInGroup = group.getFiles();
            List<T> membersInGroup = new ArrayList<>(filesInGroup.size());
            for (BatchableElementBatchMemberAsFileToImport<T> fileInGroup : filesInGroup) {
                // Unwrapping gives callers back their own member objects of type T, not the
                // adapters.
                membersInGroup.add(fileInGroup.getMember());
            }

            result.add(new DefaultBatchableElementBatch(name, membersInGroup));
        }

        Collection<BatchableElementBatchMemberAsFileToImport<T>> ungroupedFiles = grouping.getUngroupedFiles();
        // The ungrouped batch is added only when it is non-empty and always comes last. For
        // example, with 5 members where the strategy puts 3 into group "A" and leaves 2, the
        // result is [A with 3, Ungrouped with 2].
        if (ungroupedFiles.size() > 0) {
            List<T> ungroupedMembers = new ArrayList<>(ungroupedFiles.size());
            for (BatchableElementBatchMemberAsFileToImport<T> ungroupedFile : ungroupedFiles) {
                ungroupedMembers.add(ungroupedFile.getMember());
            }

            result.add(new UngroupedBatchableElementBatch(ungroupedMembers));
        }

        return result;
    }

    /**
     * Adapter that lets a member pass through the import strategy while keeping a reference to the
     * original member.
     */
    private static class BatchableElementBatchMemberAsFileToImport<T extends BatchableElementBatchMember> implements FileToImport {

        private final T member;

        public BatchableElementBatchMemberAsFileToImport(T member) {
            this.member = member;
        }

        @Override
        public String getName() {
            return member.getName();
        }

        public T getMember() {
            return member;
        }

    }

    /**
     * Strategy input backed by the given list and by the parameters of the element being batched.
     */
    private static class BatchableElementImportSimpleIterateStrategyInput<T extends BatchableElementBatchMember> implements ImportSimpleIterateStrategyInput<BatchableElementBatchMemberAsFileToImport<T>> {

        private final List<BatchableElementBatchMemberAsFileToImport<T>> files;
        private final BatchableElementInput batchableElementInput;

        public BatchableElementImportSimpleIterateStrategyInput(List<BatchableElementBatchMemberAsFileToImport<T>> files, BatchableElementInput batchableElementInput) {
            this.files = files;
            this.batchableElementInput = batchableElementInput;
        }

        @Override
        public List<BatchableElementBatchMemberAsFileToImport<T>> getFiles() {
            return files;
        }

        @Override
        public AlgoParameters getInputAlgoParameters() {
            return batchableElementInput.getAlgoParameters();
        }

    }

    /**
     * Separate subclass, so callers can tell the leftover batch apart with instanceof instead of
     * comparing names.
     */
    public static class UngroupedBatchableElementBatch extends DefaultBatchableElementBatch {
        public UngroupedBatchableElementBatch(List<? extends BatchableElementBatchMember> members) {
            super(UNGROUPED_NAME, members);
        }
    }

}
