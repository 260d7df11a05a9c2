/*
 * Acts as the progress activity for one pipeline task: each update is stored, then the whole
 * pipeline's combined progress is recomputed and pushed to the algorithm activity. Stop checks are
 * delegated to that algorithm activity when one is present.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

public class TaskProgressMeasurer extends AbstractActivity {

    private PipelineLocalProgressionCounter pipelineLocalMeasurer;

    private Activity algoActivity;

    /**
     * Child measurers get no counter or algorithm activity, so their stop checks fall back to
     * AbstractActivity.
     */
    private TaskProgressMeasurer(TaskProgressMeasurer parent) {
        super(parent);
    }

    public TaskProgressMeasurer(Activity algoActivity, PipelineLocalProgressionCounter pipelineLocalMeasurer) {
        this.pipelineLocalMeasurer = pipelineLocalMeasurer;
        this.algoActivity = algoActivity;
    }

    @Override
    public synchronized void setProgress(double taskProgress) {
        super.setProgress(taskProgress);
        algoActivity.setProgress(pipelineLocalMeasurer.computeProgress());
    }

    protected Activity createChildActivity() {
        return new TaskProgressMeasurer(this);
    }

    @Override
    public boolean shouldStop() {
        if (null != algoActivity) {
            return algoActivity.shouldStop();
        }
        return super.shouldStop();
    }

    @Override
    public void checkStop() throws InterruptedException {
        if (null != algoActivity) {
            algoActivity.checkStop();
        } else {
            super.checkStop();
        }
    }
}
