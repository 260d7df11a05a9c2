/*
 * Runs every registered copy-or-move add-on against one persistence transaction. Each add-on gets
 * its own operation object over the same transaction and context, and a child activity with an
 * equal share of the parent's progress.
 */
package com.zalvevio.persistence.operation;

import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOn;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnException;
import com.zalvevio.api.clc.persistence.operation.PersistenceOperationAddOnRegistry;
import com.zalvevio.datatypes.bioinformatics.gis.track.TrackListCopyOrMoveAddOn;
import com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataCopyOrMoveAddOn;

import java.util.Collection;

public class PersistenceCopyOrMoveHandler {

    public static Collection<PersistenceOperationAddOn> getAddOns() {
        return PersistenceOperationAddOnRegistry.getAddOns();
    }

    public static void fireCopyOrMove(PersistenceTransactionImpl transaction, ApplicationContext applicationContext, Activity activity)
            throws PersistenceOperationAddOnException {
        Collection<PersistenceOperationAddOn> addOns = getAddOns();
        for (PersistenceOperationAddOn addOn : addOns) {
            // Every add-on gets the same fraction of the parent activity, so with two add-ons each
            // child covers 0.5. With no add-ons the loop body never runs.
            Activity childActivity = activity.getChildActivity(1.0 / addOns.size());
            PersistenceCopyOrMoveOperationImpl operation = new PersistenceCopyOrMoveOperationImpl(transaction, applicationContext, childActivity);
            addOn.onCopyOrMove(operation);
            // The child is marked complete only after the add-on returns. If onCopyOrMove throws,
            // the exception propagates and the remaining add-ons are skipped.
            childActivity.setProgress(1);
        }
    }

    static {
        // This block runs when the class initializes, which happens before either static method
        // can execute, so both add-ons are in the registry by the first call.
        PersistenceOperationAddOnRegistry.register("com.zalvevio.datatypes.bioinformatics.metadata.bridge.MetadataCopyOrMoveAddOn", MetadataCopyOrMoveAddOn.INSTANCE);
        PersistenceOperationAddOnRegistry.register("com.zalvevio.datatypes.bioinformatics.gis.track.TrackListCopyOrMoveAddOn",
                TrackListCopyOrMoveAddOn.INSTANCE);
    }
}
