/*
 * Runs each task on its own new thread and caps how many tasks of one category may run at once.
 * runTask reserves a slot through push on the caller's thread. The started thread frees that slot
 * through pop when the task ends, whether it returns normally or throws. push and pop share one
 * per-category count map and are both guarded by this instance's lock.
 */
package com.zalvevio.api.clientserver.tools.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple Threaded Task runner with a limitation on number of threads allowed for each category.
 */
public class LimitedThreadRunnerImpl extends LimitedThreadRunner {

    /**
     * Holds the count of running tasks per category. An entry is present only while its count is
     * above zero, because pop removes it when the count reaches zero.
     */
    private Map<String, Integer> limitationMap = Collections.synchronizedMap(new HashMap<String, Integer>());

    public LimitedThreadRunnerImpl(Integer categoryThreadLimit) {
        super(categoryThreadLimit);
    }

    // assume the runnable is trimmed for category information
    @Override
    public void runTask(final Runnable r, final String taskCategory) throws TaskCategoryLimitExceeded {
        final LimitedThreadRunnerImpl lt = this;
        // The slot is reserved before the thread is created, so a rejected task throws to the
        // caller and no thread is started.
        push(taskCategory);
        // TODO Why is not an executorservice used?
        Thread t = new Thread(taskCategory) {
            @Override
            public void run() {
                try {
                    super.run();
                    r.run();
                } finally {
                    // This sits in finally so that a task that throws still frees its slot.
                    // Without it the category would stay counted.
                    lt.pop(taskCategory);
                }
            }
        };
        t.start();
    }

    private synchronized void push(String taskCategory) throws TaskCategoryLimitExceeded {

        if (!limitationMap.containsKey(taskCategory)) {
            limitationMap.put(taskCategory, 0);
        }
        Integer catCount = limitationMap.get(taskCategory);
        catCount++;

        // The count is stored only after this check, so a rejected call leaves the map unchanged.
        // With a limit of 2 and two tasks running, a third call gets 3 > 2 and throws, and the
        // stored count stays 2.
        if (catCount > categoryThreadLimit) {
            throw new TaskCategoryLimitExceeded("Task Category " + taskCategory + " exceeded limit of " + categoryThreadLimit);
        }
        limitationMap.put(taskCategory, catCount);
    }

    private synchronized void pop(String taskCategory) {
        Integer catCount = limitationMap.get(taskCategory);
        if (catCount != null) {
            catCount--;
            if (catCount == 0) {
                limitationMap.remove(taskCategory);
            } else {
                limitationMap.put(taskCategory, catCount);
            }

        }
    }

}
