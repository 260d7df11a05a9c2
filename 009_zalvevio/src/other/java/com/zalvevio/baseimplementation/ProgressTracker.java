package com.zalvevio.baseimplementation;

public class  ProgressTracker
{

    private long total;
    private long done;
    private long estimate;
    private int maxPercent;

    public ProgressTracker(long ptotal)
    {
        this.total = ptotal;
    }

    public synchronized void setEstimate(long estimate)
    {
        // Only 70% of the measured progress is used as estimate
        this.estimate = (long) (estimate * 0.7);
    }

    public synchronized void addProgress(long count)
    {
        this.done += count;
        this.estimate = 0;
    }

    public synchronized int getPercent()
    {
        // ensure the percent never returns a larger value than 100
        int p = (int) Math.min(100.0, Math.max(0.0, ((float) done + estimate) / total * 100.0));
        // if estimation goes to 0, we don't want the percentage to go from eg 90 to 85, so we keep track of the max respons so far
        maxPercent = Math.max(maxPercent, p);
        return maxPercent;
    }

    public void addTotal(long l)
    {
        this.total = this.total + l;
    }
}
