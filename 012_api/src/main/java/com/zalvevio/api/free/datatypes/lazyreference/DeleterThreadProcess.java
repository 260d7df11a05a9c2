/*
 * Tracks progress for a stoppable, non-suspendable background process that deletes outdated cache
 * files. The owner sets the total once and then adds the number of files deleted in each batch.
 * The description and the progress percentage are both derived from these two counters.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;

public class DeleterThreadProcess extends ClcProcess{

    int filesDeleted = 0;
    int totalFiles = 0;

    public void setTotalNumberOfFilesToBeDeleted(int i){
    	totalFiles = i;
    }
    public void filesDeleted(int j){
    	filesDeleted += j;
    }
    // Constructor
    public DeleterThreadProcess(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
	public String getDescToolTip() {
		return "Deleting cache files created by old instance of Workbench";
	}
    @Override
    public String getDescription() {
        return "Deleting outdated cache files " + "(" + filesDeleted + "/" + totalFiles + ")";
    }

    @Override
    public int getProgress() {
    	// When no total has been set, progress reads as complete instead of dividing by zero.
    	if(totalFiles==0){
    		return 100;
    	} 
        // Multiplying before dividing keeps integer precision; for example, 3 of 8 files gives
        // 300/8 = 37.
        return 100*filesDeleted/totalFiles;
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    @Override
    public boolean isStoppable() {
        return true;
    }
    @Override
    public void cleanup() {
        // Nothing
    }   

}
