/*
 * Runs each task on a new thread and caps how many tasks of one category may be running at the
 * same time. A synchronized map holds the current count for each category. runTask reserves a slot
 * with push before it starts the thread, and the thread gives the slot back with pop when its task
 * ends. A category's map entry is removed once its count falls to zero.
 */
package com.zalvevio.api.clientserver.tools.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a TaskRunner that runs each task in its own thread and limits the number of tasks running in
 * parallel per category. Starting a task beyond the category limit throws {@link TaskCategoryLimitExceeded}.
 */
public class LimitedThreadRunnerImpl extends LimitedThreadRunner {
    private Map<String, Integer/* current task number */> limitationMap;

    public LimitedThreadRunnerImpl(Integer threadLimit) {
        super(threadLimit);
        limitationMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    }

    @Override
    public void runTask(final Runnable task, final String taskCategory) throws TaskCategoryLimitExceeded {
        // push runs in the calling thread before any thread exists, so when the category is full
        // the exception reaches the caller and the task never starts.
        push(taskCategory);
        new Thread(taskCategory) {
            @Override
            public void run() {
                try {
                    super.run();
                    task.run();
                } finally {
                    // pop sits in the finally block so the slot is released even when the task
                    // throws. Without it the category would stay counted forever.
                    pop(taskCategory);
                }
            }
        }.start();
    }

    private synchronized void push(final String taskCategory) throws TaskCategoryLimitExceeded {
        if (!limitationMap.containsKey(taskCategory)) {
            limitationMap.put(taskCategory, 0);
        }
        Integer previousCount = limitationMap.get(taskCategory);
        Integer newCount = previousCount + 1;
        if (newCount > categoryThreadLimit) {
            throw new TaskCategoryLimitExceeded("Task Category " + taskCategory + " exceeded limit of "
                    + categoryThreadLimit);
        } else {
            limitationMap.put(taskCategory, newCount);
        }
    }

    private synchronized void pop(final String taskCategory) {
        Integer previousCount = limitationMap.get(taskCategory);
        if (previousCount != null) {
            Integer newCount = previousCount - 1;
            // Removing the entry at zero keeps idle categories out of the map. A later push finds
            // no key, creates the entry again at 0, and raises it to 1.
            if (newCount == 0) {
                limitationMap.remove(taskCategory);
            } else {
                limitationMap.put(taskCategory, newCount);
            }
        }

    }
}
