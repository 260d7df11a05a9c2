/*
 * Opens every result object of a process in the workspace. The item applies to an OutputReference
 * with at least one output reference. execute asks for confirmation at 20 or more results and
 * fetches each id through the PersistenceModelManager. It reports unexpected failures in one error
 * dialog and opens whatever was fetched through OpenObjectsTask under a busy window.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.List;

class ShowResultsAction extends ProcessActionMenuItem {

   
	private static final long serialVersionUID = -8035148240133463470L;
	final ProcessRow row;

    ShowResultsAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process) {
        return process instanceof OutputReference && ((OutputReference)process).getOutputReferences(getManager()).size() > 0;
    }

    @Override
    protected void execute(ClcProcess process) {

        OutputReference out = (OutputReference) process;
        List output = out.getOutputReferences(getManager());
        // The threshold includes 20: 19 results open without asking, while 20 trigger the
        // confirmation.
        if (output.size() >= 20) {
            int choice = ClcMessages.showConfirm(getManager().getCurrentMainFrame(), "You are about to open " + output.size() + " elements. Are you sure you want to do this?", "Warning", 0);
            // any answer other than 3 cancels the opening
            if (choice != 3) {
                return;
            }
        }

        // An empty list never reaches the confirmation, because 0 is below the threshold, and ends
        // here.
        if (output.size() == 0) {
            ClcMessages.showInformation(getManager().getCurrentMainFrame(),
                    "No result elements were produced!",
                    "No results found");
            return;
        }

        List<ClcObject> elements = new ArrayList<ClcObject>(output.size());
        // Set by any fetch failure other than PersistenceException. Such failures are logged and
        // then reported in a single dialog after the loop, not once per id.
        boolean errorMessages = false;

        // The output references are treated as id strings.
        for (String id : (List<String>) output) {
            try {
            	
                ClcObject obj = PersistenceModelManager.getInstance().fetch(id).getObject();
                ProcessRow.logger.info("ID=" + id + "  Name=" + obj.getName());
                elements.add(obj);
            } catch (PersistenceException ex) {
                // elements that cannot be fetched are skipped
            }  catch (Exception ex) {
                ProcessRow.logger.error("", ex);
                errorMessages = true;
            }
        } 
        if (errorMessages) {
            ClcMessages.showError(getManager().getCurrentMainFrame(), "Not found", "Some of the result elements could not be found");
        }
       // Opening goes ahead even when some fetches failed, using only the objects collected. If
       // every fetch failed, the task gets an empty list and opens nothing.
       com.zalvevio.api.free.gui.dialog.BusyWindow.showBusyMessage ("Loading...", getManager().getCurrentMainFrame(),new OpenObjectsTask(this,elements));
    }
}
