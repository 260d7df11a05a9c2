/*
 * Starts each task on a new thread named after its category and keeps a per-category count of
 * running tasks. push reserves a slot before the thread starts, and pop releases it when the task
 * ends, even if the task throws. A category with no running tasks has no map entry.
 */
package com.zalvevio.api.clientserver.tools.tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LimitedThreadRunnerImpl extends LimitedThreadRunner {
	private Map<String, Integer> limitationMap = Collections.synchronizedMap(new HashMap<String, Integer>());;

	public LimitedThreadRunnerImpl(Integer integer) {
		super(integer);
	}

	@Override
	public void runTask(Runnable task, final String taskCategory) throws TaskCategoryLimitExceeded {
		push(taskCategory);
		Thread thread = new Thread(taskCategory) {
			@Override
			public void run() {
				try {
					super.run();
					task.run();
				} finally {
					pop(taskCategory);
				}
			}
		};
		thread.start();
	}

	private synchronized void push(String category) throws TaskCategoryLimitExceeded {
		if (!limitationMap.containsKey(category)){
			limitationMap.put(category, 0);
		}
		Integer count = limitationMap.get(category);
		count++;
		// Example: with a limit of 2 and two tasks running, count becomes 3 and the task is
		// rejected without storing the new count.
		if (count > categoryThreadLimit){
			throw new TaskCategoryLimitExceeded("Task Category " + category + " exceeded limit of " + categoryThreadLimit);
		}
		limitationMap.put(category, count);		
		
	}

	private synchronized void pop(String category) {
		Integer count = limitationMap.get(category);
		if (count != null){
			count--;
			if (count == 0){
				limitationMap.remove(category);
			} else {
				limitationMap.put(category, count);		
			}
		}
	}

}
