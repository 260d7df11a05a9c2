/*
 * Tracks a server process's progress and status through an Activity measurer and passes stop,
 * suspend and resume requests on to it. Each stop or suspend call first records a control message,
 * and resume clears it to empty text. getStatusDescription shows that message ahead of the plain
 * status and the measurer's current activity. The overloads that take a session append the
 * requesting user's name to a fixed prefix. The description and status fall back to values read
 * from the measurer when they are unset or empty.
 */
package com.zalvevio.server.model;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ActivityHelper;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.server.model.command.UserContextProcess;

public class ClcMonitorProcess extends ClcProcess implements UserContextProcess {
   private String description;
   
   private String statusDescription;
   
   /**
    * Starts as a fresh ProgressMeasurer; calling setProgressMeasurer redirects all later progress,
    * status, description and control calls to the new Activity.
    */
   private Activity progressMeasurer = new ProgressMeasurer();

	private String controlDescription;
   
	public static int processCount = 0;

   public ClcMonitorProcess( ApplicationContext context ) {
      super( context );
   }

   public void setProgressMeasurer(Activity progressMeasurer) {
	      this.progressMeasurer = progressMeasurer;
   }
   public Activity getProgressMeasurer() {
      return progressMeasurer;
   }
   public void doResume() {
		setControlDescription("");
		resumeMeasurer();
   }
   public void doStop() {
		// The variants without a session use entries 3 and 2 as whole messages, while the session
		// variants below use entries 0 and 1 as prefixes followed by the user name.
		setControlDescription(decodedStrings[3]);
		stopMeasurer();
	}
	public void doSuspend() {
		setControlDescription(decodedStrings[2]);
		suspendMeasurer();
	}

   public void doResume(CLCServerApplicationSession session){
		setControlDescription("");
		resumeMeasurer();
   }
   public void doStop(CLCServerApplicationSession session) {
		setControlDescription(decodedStrings[0] + session.getUsername());
		stopMeasurer();
	}
	public void doSuspend(CLCServerApplicationSession session) {
		setControlDescription(decodedStrings[1] + session.getUsername());
		suspendMeasurer();
	}

   private void suspendMeasurer() {
	      progressMeasurer.setSuspended(true);
	   }
	   private void resumeMeasurer() {
	      progressMeasurer.setSuspended(false);
	   }
	   private void stopMeasurer() {
	      progressMeasurer.stopProcess();
	      
	   }
	   /**
	    * Stops the process itself through the base class, bypassing the progress measurer.
	    */
	   protected void stopMonitorProcess() {
		   super.doStop();
	   }
   
   public String getDescToolTip() {
	   return null;
   }
   
   @Override
public int getProgress() {
	   // A NaN fraction maps to -1; any other fraction is multiplied by 100 and truncated, so
	   // 0.756 gives 75.
	   boolean couldBeNaN = Double.isNaN(progressMeasurer.getProgress());
	   int progress = couldBeNaN?-1:(int)(progressMeasurer.getProgress()*100);
	   
	   return progress;
   }
   public boolean isStoppable() {
	   return true;
   }
   
   public boolean isSuspendable() {
      return false;
   }
   
   public void cleanup() {
   }
    
	public String getStatusDescription() {
		// Checked in order: a non-empty control message wins, then an explicit status, then the
		// measurer's current activity; empty text is returned instead of null when none of these
		// is set.
		if (controlDescription != null && controlDescription.length() > 0) {
			return controlDescription;
		}
		if (statusDescription != null && !statusDescription.equals("")) {
			return statusDescription;
		}
		if (progressMeasurer.getCurrentActivity() == null) {
			return "";
		}
		return progressMeasurer.getCurrentActivity();
	}
	
   public String getDescription() {
		if (description != null && !description.equals("")) {
			return description;
		}
		// Falls back to the text ActivityHelper derives from the measurer and turns a null result
		// into empty text.
		if (ActivityHelper.getStatusDescription(progressMeasurer) == null) {
			return "";
		}
		return ActivityHelper.getStatusDescription(progressMeasurer);
   }
   public void setDescription( String description ) {
      this.description = description;
   }
   
   public void setStatusDescription( String statusDescription ) {
      this.statusDescription = statusDescription;
   }
	   
	   /**
	    * Filled once by the static initializer below and read by the control methods by fixed
	    * index.
	    */
	   private static final String[] decodedStrings;

	   static {
		   String[] strings = new String[4];
		   strings[0] = decode("");
		   strings[1] = decode("");
		   strings[2] = decode("");
		   strings[3] = decode("");
		   decodedStrings = strings;
	   }

	   // XOR-decodes a string with a repeating five-value key
	   private static String decode(String encoded) {
		   char[] chars = encoded.toCharArray();
		   for (int charIndex = 0; charIndex < chars.length; charIndex++) {
			   // The key entry is chosen by the character's index modulo 5, so index 5 reuses the
			   // entry for index 0.
			   switch (charIndex % 5) {
			   case 0: chars[charIndex] = (char)(chars[charIndex] ^ 0x1b); break;
			   case 1: chars[charIndex] = (char)(chars[charIndex] ^ 0x11); break;
			   case 2: chars[charIndex] = (char)(chars[charIndex] ^ 0x6e); break;
			   case 3: chars[charIndex] = (char)(chars[charIndex] ^ 0xb); break;
			   default: chars[charIndex] = (char)(chars[charIndex] ^ 0x5a);
			   }
		   }
		   // Interning lets equal texts share a single String instance.
		   return new String(chars).intern();
	   }

public void setControlDescription( String controlDescription ) {
		this.controlDescription = controlDescription;
	}   
	
	public String getControlDescription() {
	   return controlDescription;
	}

	}
