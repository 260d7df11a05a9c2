/*
 * Builds the reference data a workflow element needs from its parameter keys. For each
 * ClcObjectKey, the objects it selects are first offered to the persistence facade. If the facade
 * returns reference objects, one export tagged DOWNLOADED_REFERENCES is added; otherwise the
 * objects are mapped directly by name and id into an export tagged OTHER. Keys of other types and
 * keys selecting no objects add nothing, and exports keep the order of the keys.
 */
package com.zalvevio.progene.base.workflow.reference;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.export.WorkflowReferenceDataExport;

import java.util.Collection;
import java.util.List;

/**
 * Creates reference data (i.e. which references are needed to run the workflow) for different kinds of workflow parameter elements.
 *
 *
 */
@ClcObfuscationExclude
public final class WorkflowReferenceDataHandler {

    /**
     * Decides which objects count as downloaded references and turns them into reference objects.
     */
    private final WorkflowReferencePersistenceFacade workflowReferencePersistenceFacade;

    @SuppressWarnings("unused")
    public WorkflowReferenceDataHandler(WorkflowReferencePersistenceFacade workflowReferencePersistenceFacade) {
        this.workflowReferencePersistenceFacade = workflowReferencePersistenceFacade;
    }

    /**
     * The object's name fills both location and name, and its id becomes the path; for an object
     * named "genome", the location and the name are both "genome".
     */
    private static final Mapper<ClcObject, WorkflowReferenceObject> AS_REFERENCE_OBJECT = new Mapper<ClcObject, WorkflowReferenceObject>() {
        @Override
        public WorkflowReferenceObject getMappingOf(ClcObject clcObject) {
            WorkflowReferenceObject referenceObject = new WorkflowReferenceObject();
            referenceObject.setLocation(clcObject.getName());
            referenceObject.setName(clcObject.getName());
            referenceObject.setPath(clcObject.getId());
            return referenceObject;
        }
    };

    private void addOtherReferenceData(EditableWorkflowElement workflowElement,
                                       Collection<WorkflowReferenceDataExport> result,
                                       ClcObjectKey key,
                                       List<ClcObject> clcObjects) {
        // Produces one reference object per input object, in the same order.
        List<WorkflowReferenceObject> reference_objects =
                IterableTools.getMappedList(clcObjects, AS_REFERENCE_OBJECT);

        WorkflowReferenceData referenceData = new WorkflowReferenceData();
        referenceData.setReferenceObjects(reference_objects);
        result.add(new WorkflowReferenceDataExport(workflowElement,
                key,
                referenceData,
                clcObjects,
                WorkflowReferenceDataExport.ObjectsType.OTHER));

    }

    private boolean addDownloadedReferenceData(EditableWorkflowElement workflowElement,
                                               Collection<WorkflowReferenceDataExport> result,
                                               ClcObjectKey key,
                                               List<ClcObject> clcObjects) {
        // Any non-empty result from the facade classifies the whole key as downloaded references,
        // and the export still carries the original objects alongside it.
        List<WorkflowReferenceObject> reference_objects =
                workflowReferencePersistenceFacade.createReferenceData(clcObjects);
        if (reference_objects.size() > 0) {
            WorkflowReferenceData referenceData = new WorkflowReferenceData();
            referenceData.setReferenceObjects(reference_objects);
            result.add(new WorkflowReferenceDataExport(workflowElement,
                    key,
                    referenceData,
                    clcObjects,
                    WorkflowReferenceDataExport.ObjectsType.DOWNLOADED_REFERENCES));
            return true;
        }
        // False tells the caller that nothing was added, so it falls back to the plain name-and-id
        // mapping.
        return false;
    }

    /**
     * @param keys             ClcObjectKeys will be examined to find references
     * @param workflowElement  the element the reference data is created for
     * @param applicationContext the context used to look up the objects of each key
     * @return The result of the search for reference
     */
    public Collection<WorkflowReferenceDataExport> createReferenceDataForKeys(Collection<Key<?>> keys,
                                                                              EditableWorkflowElement workflowElement,
                                                                              ApplicationContext applicationContext) {
        // Exports are appended per key, so each key yields at most one export.
        List<WorkflowReferenceDataExport> result = CreateList.of();

        for (Key<?> key : keys) {
            // Other key types carry no objects and are skipped.
            if (!(key instanceof ClcObjectKey))
                continue;

            ClcObjectKey clcObjectKey = (ClcObjectKey) key;
            // Objects are resolved against the given context each time this method runs.
            List<ClcObject> clcObjects = clcObjectKey.getClcObjects(applicationContext);
            // The order of the short-circuit matters: the facade is consulted only for non-empty
            // lists, and addOtherReferenceData runs only when the facade produced nothing, so a
            // key never yields both kinds of export.
            if (clcObjects.size() > 0 &&
                    !addDownloadedReferenceData(workflowElement,
                            result,
                            clcObjectKey,
                            clcObjects)) {
                addOtherReferenceData(workflowElement,
                        result,
                        clcObjectKey,
                        clcObjects);
            }
        }

        return result;
    }

}
