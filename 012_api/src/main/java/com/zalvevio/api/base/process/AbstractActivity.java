package com.zalvevio.api.base.process;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Abstract superclass for implementing the Activity-interface. Follows the
 * Composite Pattern, so child-activities can be obtained using the {@link #getChildActivity(double)} method. 
 *
 */
public abstract class AbstractActivity implements Activity {

	/**
	 * The maximum factor the fractions can deviate from 1.0
	 */
	private static final double TOLERATED_FRACTION_DEVIATION = 1.005;
	/**
	 * The number of times we will log information about exceeding progress
	 * values to check more carefully for bugs in the progress reporting
	 */
	private static final int MAX_INVALID_PROGRESS_LOGS = 100;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, AbstractActivity.class);
	
	/**
	 * Own progress in 0..1. getProgress adds the children's weighted progress to it and caps the
	 * sum at 1.
	 */
	private double progress = 0.0;
	private volatile boolean stopNow = false;
	private volatile boolean isSuspended = false;
	private final Activity parent;
	private List<Activity> children = null;
	private List<Double> childFractions = null;
	private double childFractionsSum=0.0;
	/**
	 * The same list as childFractions while their sum is at most 1, otherwise a rescaled copy that
	 * sums to 1.
	 */
	private List<Double> normalizedChildFractions=null;
	
	static final String UNAVAILABLE = "";
	
	/**
	 * Per instance, so each activity logs at most MAX_INVALID_PROGRESS_LOGS invalid values.
	 */
	private int invalidProgressLogCount = 0;
	
	/**
	 * Volatile because status text is written by the worker and read by other threads.
	 */
	private volatile String currentActivity;

	/**
	 * Creates an instance representing a child of the specified parent.
	 */
	protected AbstractActivity(Activity parent) {
		this.parent=parent;
	}

	/**
	 * Creates an instance with no parent.
	 */
	public AbstractActivity() {
		this(null);
	}
	
	@Override
	public synchronized double getProgress() {
		// With no children, only the stored value counts.
		if (children==null || normalizedChildFractions==null) {
			return progress;
		}
		double childProgress = 0.0;
		for (int i=0; i< children.size(); i++) {
			Activity ca = children.get(i);
			// Fractions 0.3 and 0.5 with children at 1.0 and 0.5 give 0.3 + 0.25 = 0.55, added to
			// own progress.
			childProgress += normalizedChildFractions.get(i) * ca.getProgress();
		}
		return getNormalizesProgress(childProgress);
	}

	@Override
	public synchronized void setProgress(double progress) {
		// 0 and 1 themselves are accepted as given.
		if(!(progress < 0) && !(progress > 1)) {
			this.progress = progress;
		} else {
			// values outside 0..1 are stored as 1
			if(ApplicationContext.DEBUGMODE && invalidProgressLogCount < MAX_INVALID_PROGRESS_LOGS && progress > TOLERATED_FRACTION_DEVIATION) {
				// Only values above 1.005 are logged; slight overshoots and negatives are clamped
				// to 1 silently.
				logInvalidProgressValue("Attempt to set an invalid value of progress: " + progress);
			}					
			this.progress = 1;
		}
		
		// release child references to avoid memory leaks
		children = null;
		// Setting progress directly drops all children, so later reads return this value alone
		// until a new child is created.
		childFractions = null;
		// The -1 is not read: getChildActivity resets the sum to 0 when it recreates the fraction
		// list.
		childFractionsSum = -1;
		normalizedChildFractions = null;
		
	}

	/**
	 * Creates a child instance.
	 */
	protected abstract Activity createChildActivity();

	@Override
	public synchronized Activity getChildActivity(double fraction) {
		Activity child = createChildActivity();
		
		//Register child
		if (children==null) {
			children = new ArrayList<>();
		}
		children.add(child);
		
		//Register child fraction
		if (childFractions==null) {
			childFractions = new ArrayList<>();
			childFractionsSum =0.0;
		}
		// Each fraction is clamped to 0..1 before it enters the sum.
		double truncatedFraction = truncateFraction(fraction);
		childFractions.add(truncatedFraction);
		childFractionsSum+=truncatedFraction;
		// Recomputed on every new child so the weights always line up with the children by index.
		updateNormalizedFractions();

		return child;
	}

	/**
	 * Normalizes the fractions, if their sum gets over 1.
	 */
	private void updateNormalizedFractions() {
		normalizedChildFractions = new ArrayList<>();
		if (childFractionsSum>1.0) {
			// catch invalid progress values
			if(ApplicationContext.DEBUGMODE && invalidProgressLogCount < MAX_INVALID_PROGRESS_LOGS && childFractionsSum > TOLERATED_FRACTION_DEVIATION) {
				logInvalidProgressValue("Fractions added to Activity exceeds 1.0 (100%). FractionSum: " + childFractionsSum);
			}
			// normalize them to make the sum of means 1.0
			for (Double f:childFractions) {
				// Fractions 0.6 and 0.6 sum to 1.2, so each becomes 0.5.
				normalizedChildFractions.add(f/childFractionsSum);
			}
		} else {
			// fractions are accepted as is, sum below 1.0
			normalizedChildFractions=childFractions;
		}
	}

	/**
	 * Maximally returns 1.
	 */
	private double getNormalizesProgress(double childProgress) {
		double result = progress + childProgress;
		// Own progress plus child progress can exceed 1, for example 0.5 set directly plus 0.8
		// from children.
		if (result > 1.0) {
			return 1.0;
		} else {
			return result;
		}
	}

	/**
	 * Truncates the specified fraction to the range 0..1.
	 */
	double truncateFraction(double fraction) {
		double gFraction;
		if (fraction>1) {
			if (ApplicationContext.DEBUGMODE && invalidProgressLogCount < MAX_INVALID_PROGRESS_LOGS) {
				logInvalidProgressValue("Attempt to set an invalid value of fraction: " + fraction);
			}	
			gFraction = 1.0;
		} else if (fraction<0) {
			if (ApplicationContext.DEBUGMODE && invalidProgressLogCount < MAX_INVALID_PROGRESS_LOGS) {
				logInvalidProgressValue("Attempt to set an invalid value of fraction: " + fraction);
			}	
			gFraction = 0.0;
		} else {
			gFraction = fraction;
		}
		return gFraction;
	}

	/**
	 * Logs an string about the error at level Info (currently logging as info)
	 */
	private void logInvalidProgressValue(String logMessage) {
		LOGGER.info(logMessage);
		invalidProgressLogCount++;
		// Logged exactly once, when the counter reaches the limit; callers stop logging after that
		// because they check the count.
		if(invalidProgressLogCount == MAX_INVALID_PROGRESS_LOGS) {
			LOGGER.info("Limit on number of loggings of invalid progress values reached.");
		}
	}
	
	@Override
	public void stopProcess() {
		// Only the root holds the stop flag, so stopping any descendant stops the whole tree.
		if (parent!=null) {
			parent.stopProcess();
		} else {
			stopNow=true;
		}
	}

	@Override
	public boolean isSuspended() {
		// A stop request overrides suspension, so the wait loop in shouldStop exits.
		return stopNow ? false : isSuspended;
	}

	@Override
	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	@Override
	public boolean shouldStop() {
		if (parent!=null) {
			return parent.shouldStop();
		} else {
			// Blocks the calling worker, polling every 100 ms, until resumed or stopped.
			while (isSuspended()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns the current stop state without
					// waiting further.
					Thread.currentThread().interrupt();
					break;
				}
			}

			return stopNow;
		}
	}

	@Override
	public void checkStop() throws InterruptedException {
		if (shouldStop()) {
			throw new InterruptedException();
		}
	}

	@Override
	public void setCurrentActivity(String activity) {
		currentActivity = activity;
		// Status text propagates to every ancestor, so the root always shows the deepest current
		// step.
		if (parent!=null) {
			parent.setCurrentActivity(activity);
		}
	}

	@Override
	public String getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * Returns the parent of this activity, or <code>null</code> if there is none.
	 */
	protected final Activity getParent() {
		return parent;
	}
	
	@Override
	public void setProgress(int currentIteration, int maxIteration) {
		// Divided as doubles, so 3 of 4 gives 0.75 rather than integer 0; a positive count over 0
		// gives infinity, stored as 1.
		setProgress(Integer.valueOf(currentIteration).doubleValue()/Integer.valueOf(maxIteration).doubleValue());
	}
	
	@Override
	public void setProgress(long currentIteration, long maxIteration) {
		setProgress(Long.valueOf(currentIteration).doubleValue()/Long.valueOf(maxIteration).doubleValue());
	}
	
}
