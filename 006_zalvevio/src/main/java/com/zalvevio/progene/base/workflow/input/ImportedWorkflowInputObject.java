/*
 * Describes a workflow input taken from an imported file as a file URL plus a files key, with type
 * IMPORTED. getName gives the URL's name and toString the URL's own text, so both need a non-null
 * fileUrl. Two instances are equal only when both fields are equal, with null matching null.
 */
package com.zalvevio.progene.base.workflow.input;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

/**
 * Input to workflow has been imported.
 */
public class ImportedWorkflowInputObject implements WorkflowInputObject {

    private final ClcUrlBean fileUrl;
    private final String filesKey;

    public ImportedWorkflowInputObject(ClcUrlBean fileUrl, String filesKey) {
        this.fileUrl = fileUrl;
        this.filesKey = filesKey;
    }

    @Override
    public WorkflowInputObjectType getType() {
        return WorkflowInputObjectType.IMPORTED;
    }

    @Override
    public String getName() {
        return this.fileUrl.getName();
    }

    public ClcUrlBean getFileUrl() {
        return fileUrl;
    }

    public String getFilesKey() {
        return filesKey;
    }

    @Override
    public String toString() {
        return this.fileUrl.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The two field hashes are combined as 31 * (31 + hash(fileUrl)) + hash(filesKey), using 0
        // for a null field, so the result matches equals, which compares the same two fields.
        result = prime * result + ((fileUrl == null) ? 0 : fileUrl.hashCode());
        result = prime * result + ((filesKey == null) ? 0 : filesKey.hashCode());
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
        ImportedWorkflowInputObject other = (ImportedWorkflowInputObject) obj;
        if (fileUrl == null) {
            if (other.fileUrl != null)
                return false;
        } else if (!fileUrl.equals(other.fileUrl))
            return false;
        if (filesKey == null) {
            if (other.filesKey != null)
                return false;
        } else if (!filesKey.equals(other.filesKey))
            return false;
        return true;
    }
}
