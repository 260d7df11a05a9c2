/*
 * Handles the save and finish steps of a result metadata builder callback. A subclass stores the
 * new metadata table first. The base then marks the table as in use and attaches a permission
 * controller that denies and reserves every permission while the workflow runs.
 * finishedMetadataTable undoes both steps in the reverse order. Calls are expected to come in
 * save/finish pairs for the same table, because the one shared controller instance is what gets
 * added and later removed.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

/**
 * Base for callbacks passed to WorkflowResultMetadataBuilder.
 *
 * Handles tasks that are the same for all implementations.
 *
 */
public abstract class WorkbenchResultMetadataBuilderCallbackBase implements WorkflowResultMetadataBuilder.Callback {

    /**
     * One controller instance is shared by all tables this callback handles, and removal works by
     * passing back the same instance that was added.
     */
    private final PermissionController permissionController = new ResultMetadataPermissionController();

    protected abstract void doSaveNewMetadataTable(MetadataTableObject metadataTableObject) throws Exception;

    @Override
    public void saveNewMetadataTable(MetadataTableObject metadataTableObject) throws Exception {
        // The table is stored before the usage count and permission lock are applied, so if the
        // subclass throws, the table gets neither.
        doSaveNewMetadataTable(metadataTableObject);

        metadataTableObject.increaseUsage();
        metadataTableObject.addPermissionController(permissionController);
    }

    @Override
    public void finishedMetadataTable(MetadataTableObject metadataTableObject) {
        // The controller is removed before the usage count drops, which reverses the order used in
        // saveNewMetadataTable.
        metadataTableObject.removePermissionController(permissionController);
        metadataTableObject.decreaseUsage();
    }

    /**
     * Reports ALL_PERMISSIONS as denied and reserved and NO_PERMISSIONS for notify and warn, with
     * a fixed reason string, for as long as it is attached.
     */
    private static class ResultMetadataPermissionController implements PermissionController {

        @Override
        public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
            return Permissions.ALL_PERMISSIONS;
        }

        @Override
        public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
            return Permissions.NO_PERMISSIONS;
        }

        @Override
        public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
            return Permissions.NO_PERMISSIONS;
        }

        @Override
        public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
            return Permissions.ALL_PERMISSIONS;
        }

        @Override
        public String getReason() {
            return "Workflow execution in progress";
        }
    }
}
