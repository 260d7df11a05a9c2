package com.zalvevio.sql_db_api;

/**
 * A thread that updates the active flag of a SqlPersistenceModel every 3 seconds until the model is stopped
 * 
 */
class ActiveFlagThread extends Thread {

    final SqlPersistenceModel model;

    ActiveFlagThread(SqlPersistenceModel model, String name) {
        super(name);
        this.model = model;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        // Create the a sleep and run loop for the active flag
        while (!model.stopped) {
            model.updateActiveFlag();
            try {
                ActiveFlagThread.sleep(3000);
            } catch (InterruptedException e) {
                break;
            }
        }

    }
}
