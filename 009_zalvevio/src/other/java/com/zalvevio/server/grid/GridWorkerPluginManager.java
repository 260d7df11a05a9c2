/*
 * Brings a grid worker's installed plugins in line with two plugin lists and keeps per-plugin lock
 * files current. managePlugins installs the CPA file, where set, of each plugin found only in
 * localPlugins, passes those found only in remotePlugins to cleanupPlugins, then starts this
 * thread, so it may run only once because Thread.start throws on a second call. run then rewrites
 * a timestamp into each local plugin's lock file every five minutes, and a stamp under ten minutes
 * old marks a directory as in use. The static GridPluginSyncException.stopRequested flag is
 * checked between steps to abandon the work.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.server.plugin.ServerTaskMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GridWorkerPluginManager extends Thread {


	PluginManager pluginManager;
	List<ThinPluginDescriptor> remotePlugins;
	List<ThinPluginDescriptor> localPlugins;

	// Strings are stored XOR-encoded and decoded on class initialization
	private static final String[] STRINGS;

	static {
		STRINGS = new String[] { decode(""), decode(""), decode(""), decode("") };
	}

	/**
	 * XOR is its own inverse, so running the same per-index key over an encoded string restores
	 * it; intern() lets equal results share one pooled instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ keyAt(i));
		}
		return new String(chars).intern();
	}

	/**
	 * The key depends only on the index modulo five, so index 7 gets the same key as index 2.
	 */
	private static int keyAt(int index) {
		switch (index % 5) {
			case 0:
				return 17;
			case 1:
				return 46;
			case 2:
				return 60;
			case 3:
				return 6;
			default:
				return 77;
		}
	}

	/**
	 * The lists are stored by reference, so the caller's later changes to them are seen here.
	 */
	public GridWorkerPluginManager(PluginManager pluginManager,List<ThinPluginDescriptor> localPlugins,List<ThinPluginDescriptor> remotePlugins) {
		this.pluginManager=pluginManager;
		this.remotePlugins=remotePlugins;
		this.localPlugins=localPlugins;
	}

	public void managePlugins() {
	    
		try {
			// Both differences come from removeAll and so rely on ThinPluginDescriptor.equals:
			// local {A,B} and remote {B,C} give toLoad {A} and toUnload {C}.
			List<ThinPluginDescriptor> toLoad = new ArrayList<ThinPluginDescriptor>(localPlugins); 
 			List<ThinPluginDescriptor> toUnload = new ArrayList<ThinPluginDescriptor>(remotePlugins);

 			toUnload.removeAll(localPlugins);
 			toLoad.removeAll(remotePlugins);

    		for (ThinPluginDescriptor plugin : toLoad) {
    			// Returning here also skips cleanup and the start of the lock-refresh thread.
    			if (GridPluginSyncException.stopRequested) {
    				return;
    			}
    			if (plugin.getCpaFile()!=null) {
        			// The file is looked up in a directory built from a system property plus a
        			// fixed subdirectory; plugins without a CPA file are not installed.
        			File f = new File(System.getProperty(STRINGS[3])+File.separator+STRINGS[2]+File.separator,plugin.getCpaFile());
        			pluginManager.installPluginFromFileRetainOld(f, new ServerTaskMonitor() { });
    			}
    		}
    		cleanupPlugins(toUnload); 
    		// Reached only when every install and the cleanup finished without an exception;
    		// otherwise the exception is printed and no refresh thread runs.
    		start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Never exits: an interrupt is printed and the loop goes on, refreshing every five minutes.
	 */
	public void run() {
	      while (true) {
	    	  		refreshPluginLocks();
	    	  		try {
	    	  			Thread.sleep(TimeUnit.MINUTES.toMillis(5));
    	  			} catch (InterruptedException e) {
    	  				e.printStackTrace();
    	  			}
	      }
	    }
	/**
	 * For each local plugin with a root path, takes an exclusive lock on its lock file, retrying
	 * tryLock every 500 ms while the lock is held elsewhere, and writes the current time in the
	 * short date-time format that isLockFresh parses back.
	 */
	private void refreshPluginLocks() {

 	  	DateFormat dateFormat= DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);

   	  	for (ThinPluginDescriptor plugin : localPlugins) {
			String path=pluginManager.getPluginRootPath(plugin.getId());
    		if (path!=null) {
    	  	  	File f = new File (path);
        	  	File lock = new File(f,STRINGS[0]);
    			RandomAccessFile file=null;
        	  	FileLock lk=null;
    			try {
    	    	  	file = new RandomAccessFile(lock,STRINGS[1]);
    	    	  	FileChannel ch = file.getChannel();
    	    	  	while (lk==null) {
        	    	  	lk = ch.tryLock();
        	    	   	if ((lk==null) && (!GridPluginSyncException.stopRequested)) {
            	    	   	try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// keep trying to obtain the lock
							}
        	    	   	}
        	    	}
        	    	// The text goes to the start of the file, since a new RandomAccessFile begins
        	    	// at position zero.
        	    	file.writeBytes(dateFormat.format(new Date()));
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} finally {
    				// The lock is released before the file is closed, and each step has its own
    				// catch so a failed release still lets the file close.
    				try {
						if (lk!=null) {
							lk.release();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
    				if (file!=null) {
    					try {
    						file.close();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
        	    }
    		}
    	    // Checked after each plugin so a stop request ends the pass early.
    	    if (GridPluginSyncException.stopRequested) {
    	    		return;
    	    }
   	    }
    }

	/**
	 * Reports whether the lock file in the given directory was stamped within the last ten
	 * minutes: a stamp of 12:00 is fresh at 12:09 but stale at 12:11. A missing file is never
	 * fresh, and while a stop is requested only existence counts.
	 */
	private boolean isLockFresh(File pluginRootPath) {
     	File lockFile=new File(pluginRootPath,STRINGS[0]);
     	boolean exists=lockFile.exists();
     	if (GridPluginSyncException.stopRequested) {
     		return exists;
     	}
  	  	if (!exists) {
  	  		return false;
  	  	} else {
  	  		BufferedReader reader=null;
  	  		try {
  	  			reader = new BufferedReader(new FileReader(lockFile));
  				String trsdate = reader.readLine();
  				DateFormat dateFormat= DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
  				Date d = dateFormat.parse(trsdate);
  				Calendar trs = Calendar.getInstance();
  				trs.setTime(d);
  				trs.add(Calendar.MINUTE, 10);
  				Calendar now = Calendar.getInstance();

  				return (!trs.before(now) );
    	  	} catch (FileNotFoundException e) {
  				e.printStackTrace();
    	  	} catch (IOException e) {
  				e.printStackTrace();
    		} catch (ParseException e) {
  				e.printStackTrace();
    	  	} finally {
    	  		if (reader!=null) {
    	  			try {
    	  				reader.close();
    	  			} catch (IOException e) {
    	  				e.printStackTrace();
    	  			}
    	  		}
    	  	}
  	  		// Read or parse failures end here, so an unreadable stamp counts as fresh and the
  	  		// directory is kept.
  	  		return true;
  	  	}

	}

	/**
	 * This method checks which of the plugins in the list might be in use on the machine
	 * and returns the ones that are not
	 */
	public List<ThinPluginDescriptor> getUnusedPlugins(List<ThinPluginDescriptor> plugins) {
		List<ThinPluginDescriptor> toUnload=new ArrayList<ThinPluginDescriptor>();
		for (ThinPluginDescriptor plugin : plugins) {
			// A stop request ends the scan and returns whatever was collected so far.
			boolean inUse=isLockFresh(new File(pluginManager.getPluginRootPath(plugin.getId())));
  	    	if ((!GridPluginSyncException.stopRequested)&&(!inUse)) {
  	    		toUnload.add(plugin);
    		}
			if ((GridPluginSyncException.stopRequested)) {
      		break;
			}
		}
		return toUnload;
	}

	/**
	 * Remove plugins from local worker, where some files *might* exist
	 */
	public void cleanupPlugins(List<ThinPluginDescriptor> plugins) {

  	    /*
  	     * The directory of the installed version of a plugin is kept.
  	     * Any other plugin directory is deleted once its lock file is no longer fresh.
  	     */

		for (ThinPluginDescriptor plugin : getUnusedPlugins(plugins)) {
			// Uninstalls only those plugins whose lock is stale or missing.
			pluginManager.uninstallPlugin(plugin.getId(), new ServerTaskMonitor() { });
			if (GridPluginSyncException.stopRequested) {
				break;
			}
		}

     	/*
     	 * Go through local plugin directories, by examining the lock-files
     	 */
		for (File dir : new File(PluginManager.PLUGINDIR).listFiles()) {
    		if ((!GridPluginSyncException.stopRequested)) {
         	    // The plugin id is the directory name before its last underscore, e.g. abc_x_2
         	    // gives abc_x.
         	    int i=dir.getName().lastIndexOf('_');
		     	String pluginid=dir.getName().substring(0,i);
		     	String rootPath=pluginManager.getPluginRootPath(pluginid);
        	    File f= rootPath==null ? null : new File(rootPath);
        	    boolean shouldremove;

        	    // With no installed root for that id, only lock freshness decides removal.
        	    if (f==null) {

            	    	shouldremove=!isLockFresh(dir);
            	    
        	    } else {

            	    shouldremove=(!f.equals(dir)) && (!isLockFresh(dir));
        	    }
        	    if (shouldremove) {
            	   FileUtil.deleteDirectory(dir);
        	    }
    		}
    	    if (GridPluginSyncException.stopRequested) {
        	    break;
    		}
		}
		// With a non-zero Resolver.mode the shared stop flag is inverted at the end of cleanup,
		// which alters each later check of it.
		if (Resolver.mode != 0) {
    		GridPluginSyncException.stopRequested=(!GridPluginSyncException.stopRequested);
		}
		
		return;
	}

}
