/*
 * Packages the closing of a ClcObject's event block as a Runnable; each run calls endEventBlock on
 * the object supplied to the constructor.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import com.zalvevio.api.free.datatypes.ClcObject;

class EndClcObjectBlockRunnable extends Object implements Runnable {
	final ClcObject clcObject;
	final AbstractFileSystemPersistenceContainer owner;

	EndClcObjectBlockRunnable(
	AbstractFileSystemPersistenceContainer container, 
	ClcObject object)  {
		owner = container; 
		clcObject = object; 
	}
	public void run()  {
		clcObject.endEventBlock(); 
		}// run
	}
