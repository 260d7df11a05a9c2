/*
 * Builds a short status text for an activity, showing the progress, the current-activity name, or
 * both when each one carries information.
 */
package com.zalvevio.api.base.process;

/**
 * Helpers to use with the {@link Activity} interface      
 */
public final class ActivityHelper {
    
	private ActivityHelper(){}


	/**
	 * Gets desciption of the activity's current status
	 */
	public static String getStatusDescription(Activity activity) {
	    double tmpProgress=activity.getProgress();
	    String s=activity.getCurrentActivity();
	          
	
	    if (s==null) {
	        return getProgressAsString(tmpProgress);
	    }else{
	        // A name with zero progress shows only the name: 0.0 and "Sorting" gives "Sorting",
	        // while 0.25 gives "25% (Sorting)".
	        if(tmpProgress>0){
	            return getProgressAsString(tmpProgress)+" ("+s+")";
	        }else{
	            return s;
	        }
	    }

	}

    private static String getProgressAsString(double tmpProgress) {
        if (tmpProgress==0) {
		    return "";
		} else {
		    // The cast truncates rather than rounds, so 0.999 gives "99%".
		    int xKom= (int) (tmpProgress*100.0);
		    return xKom+"%";
		}
    }
	

	
}
