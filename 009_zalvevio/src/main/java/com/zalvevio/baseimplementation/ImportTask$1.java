/*
 * Listener that pushes an in-progress estimate to the owning ImportTask's progressTracker each
 * time an action event fires.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.MeasureableInputStream;
import com.zalvevio.api.base.process.ProgressMeasurer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportTask$1
        implements ActionListener
{
	@Override
	public void actionPerformed(ActionEvent event) {
   	 int i = ImportTask.branchFlag;
     if (i == 0) 
     {
       // While branchFlag is 0 and default measuring is on, the estimate is the count of bytes
       // read so far from the stream, and the method returns early.
       if (useDefaultProgressMeasuring) {
         outer.progressTracker.setEstimate(measureableInputStream.getBytesReadCount());
         if (i == 0)
           return;
       }
     }
     // Otherwise the estimate is a fraction of the file length. For example, progress 0.25 with
     // fileLength 4000 gives 1000, which ProgressTracker.setEstimate then scales by 0.7 to 700.
     outer.progressTracker.setEstimate((long)(measure.getProgress() * fileLength));
		
	}

    final boolean useDefaultProgressMeasuring;
    final MeasureableInputStream measureableInputStream;
    final ProgressMeasurer measure;
    final long fileLength;
    final ImportTask outer;

    ImportTask$1(ImportTask importtask, boolean flag, MeasureableInputStream measureableinputstream, ProgressMeasurer progressmeasurer, long l)
    {
    	this.useDefaultProgressMeasuring = flag;
        this.measureableInputStream = measureableinputstream;
        this.measure = progressmeasurer;
        this.fileLength = l;
        this.outer = importtask;
    }
}
