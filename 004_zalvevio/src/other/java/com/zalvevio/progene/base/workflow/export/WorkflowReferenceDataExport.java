/*
 * Describes one piece of reference data exported with a workflow: its workflow element and object
 * key, the objects to ship, their type, and a data mode set later. Identity depends only on the
 * element and key, so two exports for the same element and key compare equal whatever objects they
 * carry.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.export.WorkflowInstallationExportable;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflow.util.WorkflowReferenceDataMode;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

@ClcObfuscationExclude
public class WorkflowReferenceDataExport implements WorkflowInstallationExportable {

    public enum ObjectsType {
        DOWNLOADED_REFERENCES, OTHER;
    };

	private final WorkflowElement element;

	private final ClcObjectKey key;

	private WorkflowReferenceDataMode dataMode;

	private final WorkflowReferenceData referenceData;

	private final List<ClcObject> clcObjects;

	private final ObjectsType objectsType;

	public WorkflowReferenceDataExport(WorkflowElement element,
			ClcObjectKey key, WorkflowReferenceData workflowRefData,
			List<ClcObject> clcObjects, ObjectsType objectsType) {
		this.element = element;
		this.key = key;
		this.referenceData = workflowRefData;
		this.clcObjects = clcObjects;
		this.objectsType = objectsType;
		// Writes the key and element ids into the passed reference data object itself, so the
		// caller's object changes. Element, key and reference data must therefore be non-null
		// here.
		referenceData.setKeyId(key.getUniqueKey());
		referenceData.setElementId(element.getUniqueId());
	}

	public void setDataMode(WorkflowReferenceDataMode dataMode) {
		this.dataMode = dataMode;
	}

	@Override
	public WorkflowReferenceDataMode getDataMode() {
		// Null until setDataMode has been called.
		return dataMode;
	}

	@Override
	public List<ClcObject> getClcObjects() {
		return clcObjects;
	}

	public WorkflowElement getElement() {
		return element;
	}

	public ClcObjectKey getKey() {
		return key;
	}

	public WorkflowReferenceDataExport.ObjectsType getObjectsType() {
		return objectsType;
	}

	@Override
	public WorkflowReferenceData getWorkflowReferenceData() {
		// Each call returns a new object built from the stored data, which carries the ids set in
		// the constructor.
		return new WorkflowReferenceData(referenceData);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the element's unique id and the key's unique key. With both null, the result is
		// 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((element == null) ? 0 : element.getUniqueId().hashCode());
		result = prime * result + ((key == null) ? 0 : key.getUniqueKey().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WorkflowReferenceDataExport other = (WorkflowReferenceDataExport) obj;
		if (element == null) {
			if (other.element != null)
				return false;
		} else if (!element.equals(other.element))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
}
