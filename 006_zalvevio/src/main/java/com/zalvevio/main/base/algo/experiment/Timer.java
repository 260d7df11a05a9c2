package com.zalvevio.main.base.algo.experiment;

/**
 * This class is a utility for getting the time spent running different fractions of an algorithm. 
 * To get time for a specific section of a function, the Timer must be started by calling start(). 
 * When the work is done, the timer is finished and the time will be printed.
 * ex:
 *  //The time spent in the foo-function should be printed.
 *  Timer timer = new Timer(true);
 *  timer.start("foo function");
 *  ..computations..
 *  timer.finishAndPrint();
 *  
 * If the same timer should be used many times, the disablePrint-function can stop printing of 
 * the results during finishAndPrint. The forcePrint function must then be used to print (see example below)
 * ex:
 *  //The time spent in the foo-function and bar-function should be printed separately. 
 *  Timer timer = new Timer(false);
 *  for(int i=0;i<numberOfProblems;i++){
 *  	timer.start("foo");
 *      foo(i);
 *      timer.finish();
 *      timer.forcePrint();
 *      timer.start("bar");
 *      bar();
 *      timer.finish();
 *      timer.forcePrint();
 *  }
 *   
 * A time span in seconds can be specified. If a timed task takes longer than this time span, 
 * "!!!" will be printed in front of the task, marking it as slow. 
 *
 */
public class Timer{
	//The time limit for when timings are printed as warning
	private double longTime = 1;
	//The name (description) of the timer
	private String task;
	//If the output from the timer should be printed
	private boolean enableThisPrint = true;
	
	//The time at which the timer was started (in milliseconds)
	private long time = -1;
	//The time at which the timer was finished (in milliseconds)
	private long finalTime = -1;
	//Set to true if the timer is started and not finished
	private boolean started =false;
	
	/**
	 * The slow-task threshold stays at its default of 1 second.
	 */
	public Timer(boolean thisPrint){
		this.enableThisPrint=thisPrint;
	}
	public Timer(boolean thisPrint,double longTime){
		this.enableThisPrint=thisPrint;
		this.longTime = longTime;
	}
		
	/** Set the start time of the timer and the name of the task */
	public void start(String task){
		// Wall-clock milliseconds. Calling start again without finish simply overwrites the start
		// time and task name.
		this.time= System.currentTimeMillis();
		// Cleared so that a forcePrint between start and finish prints a negative duration rather
		// than the previous task's time.
		this.finalTime = -1;
		this.task = task;
		started=true;
	}
	
	/**
	 * Stops the timer and return the time it ran in milliseconds
	 */
	public long finish(){
		if(!started){
			// Also thrown when finish is called twice, because the first call clears started.
			throw new IllegalArgumentException("The timer for task: <"+task+"> cannot be finished before it has been started. ");
		}
		finalTime = System.currentTimeMillis();
		started=false;
		// Elapsed milliseconds, for example a start at 1000 and a finish at 3500 give 2500.
		return finalTime-time;
	}
		
	/**
	 * Prints the time in seconds between the last start and finish, 
	 * regardless of whether printing is enabled
	 */
	public void forcePrint(){
		// For example, 2500 ms prints as 2.5 seconds. The comparison is strict, so exactly 1.0
		// with the default threshold is not marked.
		double totaltime = ((finalTime-time)/1000.0);
		String markStart = "";
		if(totaltime>longTime){
			markStart = "!!! ";
		}
		System.out.println(markStart+task+" took "+totaltime+" seconds ");
	}
	
	/**
	 * Finishes the timer and prints the time to the console.
	 * Calling this function will call finish, and forcePrint if printing is enabled. 
	 */
	public void finishAndPrint(){
		finish();
		// Finish always runs. The flag only controls whether output is printed.
		if(this.enableThisPrint){
			forcePrint();
		}
	}
		
	/**
	 * Set the max amount of time a task can take before there is a marking in front of 
	 * the printed time. The time given is in seconds
	 * @param time the threshold time in seconds
	 */
	public void setLongTime(double time){
		this.longTime=time;
	}
	
	/**
	 * Set the name (descriptor) of the current task. 
	 * @param task the name of the task
	 */
	public void setTask(String task){
		this.task = task;
	}
	
	/**
	 * Enable the printing of the timing after a task has finished
	 */
	public void enablePrint(){
		this.enableThisPrint = true;
	}
	
	/**
	 * Disables printing when calling finishAndPrint()
	 */
	public void disablePrint(){
		this.enableThisPrint = false;
	}
	
}
