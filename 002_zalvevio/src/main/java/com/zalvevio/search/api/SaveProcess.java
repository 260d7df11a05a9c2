/*
 * Fetch process behind Open, Save and double click. After the data source returns the objects, it
 * either inserts them into the chosen container or, when there is no container, schedules
 * OpenObjectsTask to open them on the event thread.
 */
package com.zalvevio.search.api;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.util.List;

class SaveProcess extends DataSourceSearchEditor.FetchProcess {

    final PersistenceContainer saveLocation;
    final DataSourceSearchEditor editor;

    SaveProcess(DataSourceSearchEditor datasourcesearcheditor, ApplicationContext applicationcontext, Activity activity, List list, PersistenceContainer persistencecontainer) {
        // The super call is qualified because FetchProcess is an inner class of the editor and
        // needs an enclosing editor instance.
        datasourcesearcheditor.super(applicationcontext, activity, list);
        editor = datasourcesearcheditor;
        saveLocation = persistencecontainer;
    }

    @Override
    protected void onFetched(List list) {
        if (saveLocation != null) {
            try {
                for (ClcObject object : (List<ClcObject>) list) {
                    saveLocation.insertBefore(object, null, null);
                }
            } catch (PersistenceException persistenceexception) {
                // A persistence failure ends the loop, so objects before the failing one stay
                // inserted and later ones are not inserted.
                ClcMessages.showError(editor.getManager().getCurrentMainFrame(), "Save error", (new StringBuilder()).append("Saving to folder ").append(saveLocation.getName()).append(" failed.").toString(), persistenceexception, BugSubmission.CLC_URL);
            }
        } else {
            Edt.execute(new OpenObjectsTask(this, list));
        }
    }
}
