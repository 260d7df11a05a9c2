package com.zalvevio.api.base.process;

import java.util.Collection;
import java.util.List;

/**
 * ClcProcess calls fireCurrentStateChanged from doStop, doSuspend, doResume and doAbort, so
 * listeners hear of every flag change made through those methods. getProcess matches on the
 * description, which is also a ClcProcess's default toString. Processes sort by the time given to
 * setStartTime, latest first.
 */
public interface ProcessManager
{
    /**
     * @return true if some process is running
     */
    public boolean isThereAnyRunningProcess();
    
    /**
     * This is used for backward compatibility with old implementation.
     * 
     * @return A list of all local processes currently running.
     */
    public List<ClcProcess> getLocalRunningProcesses();

    /**
     * Add a new process.
     *
     * @param p the process to add
     */
    public void addProcess(ClcProcess p);
    
    /**
     * Remove a process.
     *
     * @param p the process to remove
     */
    public void removeProcess(ClcProcess p);

    /**
     * Remove all finished processes
     */
    public void removeAllFinished();

    /**
     * Get all processes.
     *
     * @return a collection of all processes submitted to the system. Returns an empty collection
     * if no processes are present.
     */
    public Collection<ClcProcess> getProcesses();
    
    /**
     * Get a process with a certain description.
     *
     * @param descr The description of the process.
     * @return a process matching the given description. Returns null if no such process exists.
     */
    public ClcProcess getProcess(String descr);
    
    /**
     * Notifies all process listeners that the number of running processes has possibly changed.
     */
    public void fireCurrentStateChanged(ClcProcess p);

    /**
     * Add a process listener.
     *
     * @param listener the listener to add
     */
    public void addProcessListener(ProcessListener listener);
    
    /**
     * Remove a process listener.
     *
     * @param listener the listener to remove
     */
    public void removeProcessListener(ProcessListener listener);
    
    /**
     * @param observer the observer that should be added. It will be notified about observed changes
     */
    public void observeFrontMostProcess(FrontMostProcessObserver observer);

    /**
     * @param observer the observer to remove from the list of observers
     */
    public void removeFrontMostProcessObserver(FrontMostProcessObserver observer);

}
