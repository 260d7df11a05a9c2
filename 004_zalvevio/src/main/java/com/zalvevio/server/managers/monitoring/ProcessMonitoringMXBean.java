package com.zalvevio.server.managers.monitoring;

/**
 * An MBean containing process monitoring information.
 */
public interface ProcessMonitoringMXBean {
    /**
     * Counts only processes inside the window reported by getTimeFrameInMilliseconds.
     */
    public int getNumberOfFailedProcessesWithinTimeFrame();

    public int getNumberOfProcessesWithinTimeFrame();

    public double getFractionOfFailedProcessesWithinTimeFrame();

    /**
     * Exposed through JMX as a writable attribute, because it has both a getter and a setter.
     */
    public long getTimeFrameInMilliseconds();

    public void setTimeFrameInMilliseconds(long durationInMilliseconds);

    /**
     * Covers the processes kept in the history, which is bounded by getMaxSizeOfHistory.
     */
    public int getNumberOfFailedProcessesInHistory();

    public double getFractionOfFailedProcessesInHistory();

    /**
     * The number of processes being shown as history.
     * 
     * @return number of processes included in history.
     */
    public int getNumberOfProcessesInHistory();

    /**
     * Sets the maximum number of processes to remember in the execution history.
     * 
     * @param maxSize the size of the history.
     */
    public void setMaxSizeOfHistory(int maxSize);

    /**
     * The maximum number of processes that can be remembered in the execution history.
     * 
     * @return the maximum size of the history.
     */
    public int getMaxSizeOfHistory();

}
