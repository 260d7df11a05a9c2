/*
 * Builds export entries for the object-valued parameter keys of a workflow element. Each key that
 * is a ClcObjectKey is resolved against the application context; if it yields objects, the
 * persistence facade is first asked for reference data, and only when that returns nothing are the
 * objects bundled through a local mapping instead. Either way one export is added for that key,
 * tagged DOWNLOADED_REFERENCES or OTHER so later steps can tell the two forms apart.
 */
package com.zalvevio.progene.base.workflow.reference;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.export.WorkflowReferenceDataExport;

import java.util.Collection;
import java.util.List;

public final class WorkflowReferenceDataHandler {
    
    private final WorkflowReferencePersistenceFacade workflowReferencePersistenceFacade;
    
    public WorkflowReferenceDataHandler(WorkflowReferencePersistenceFacade workflowReferencePersistenceFacade) {
        this.workflowReferencePersistenceFacade = workflowReferencePersistenceFacade;
    }

    /**
     * Maps an object to a reference using only the object itself: its name is used as both
     * location and name, and its id becomes the path.
     */
    private static final Mapper<ClcObject, WorkflowReferenceObject> AS_REFERENCE_OBJECT = new Mapper<ClcObject, WorkflowReferenceObject>() {

        @Override
        public WorkflowReferenceObject getMappingOf(ClcObject source) {
            WorkflowReferenceObject workflowReferenceObject = new WorkflowReferenceObject();
            workflowReferenceObject.setLocation(source.getName());
            workflowReferenceObject.setName(source.getName());
            workflowReferenceObject.setPath(source.getId());
            return workflowReferenceObject;
        }
    };

    /** Alternative if it can not be referenced data, just bundle it
     */
    private void addBundledData(
            EditableWorkflowElement element,
            Collection<WorkflowReferenceDataExport> result,
            ClcObjectKey objectKey,
            List<ClcObject> clcObjects) {
        List<WorkflowReferenceObject> mappedList = IterableTools.getMappedList(clcObjects, AS_REFERENCE_OBJECT);
        WorkflowReferenceData data = new WorkflowReferenceData();
        data.setReferenceObjects(mappedList);
        // The original objects travel with the mapped references, so the export carries both.
        result.add(new WorkflowReferenceDataExport(element, objectKey, data, clcObjects, WorkflowReferenceDataExport.ObjectsType.OTHER));
    }

    private boolean addReferencedData(
            EditableWorkflowElement element,
            Collection<WorkflowReferenceDataExport> result,
            ClcObjectKey objectKey,
            List<ClcObject> clcObjects) {
        // An empty list from the facade is treated as "cannot be referenced", and the caller then
        // falls back to bundling.
        List<WorkflowReferenceObject> referenceData = workflowReferencePersistenceFacade.createReferenceData(clcObjects);
        if (referenceData.size() > 0) {
            WorkflowReferenceData data = new WorkflowReferenceData();
            data.setReferenceObjects(referenceData);
            result.add(new WorkflowReferenceDataExport(element, objectKey, data, clcObjects, WorkflowReferenceDataExport.ObjectsType.DOWNLOADED_REFERENCES));
            return true;
        }
        return false;
    }

    /** Helper method to get the serialized forms of
     * the keys that is references of the workflow.
     */
    public Collection<WorkflowReferenceDataExport> createReferenceDataForKeys(Collection<Key<?>> keys, EditableWorkflowElement element, ApplicationContext context) {
        // Entries are appended in key order; keys that are not ClcObjectKey, or that resolve to no
        // objects, add nothing, so an empty key collection gives an empty result.
        Collection<WorkflowReferenceDataExport> result = CreateList.of();
        for (Key<?> key : keys) {
            if (key instanceof ClcObjectKey) {
                ClcObjectKey objectKey = (ClcObjectKey) key;
                List<ClcObject> clcObjects = objectKey.getClcObjects(context);
                if (clcObjects.size() > 0) {
                    // At most one entry per key: the bundled form is added only when the
                    // referenced form was not.
                    boolean dataExported = addReferencedData(element, result, objectKey, clcObjects);
                    if (!dataExported) {
                        addBundledData(element, result, objectKey, clcObjects);
                    }
                }
            }
        }
        return result;
    }
}
