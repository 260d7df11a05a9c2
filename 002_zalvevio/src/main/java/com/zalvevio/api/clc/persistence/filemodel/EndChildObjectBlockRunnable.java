/*
 * Wraps one ClcObject as a Runnable, so ending its event block can be passed wherever a Runnable
 * is expected; run calls endEventBlock on the object given at construction.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.free.datatypes.ClcObject;

class EndChildObjectBlockRunnable extends Object implements Runnable {
		final ClcObject childObject;
		final AbstractFileSystemPersistenceContainer owner;

		EndChildObjectBlockRunnable(
		AbstractFileSystemPersistenceContainer container, 
		ClcObject object)  {
			owner = container; 
			childObject = object; 
		}
		public void run()  {
			childObject.endEventBlock(); 
			}// run
		}
