/*
 * Adds the print, preview and PDF export actions to HistoryPrinter by delegating them to an
 * anonymous AbstractPrinterGraphical helper. The helper's render methods set up the page on the
 * helper's model, take the pipe from createDOM and run it through the "print/history2FO.xsl"
 * stylesheet. For PDF export they report each stage through the TextObservable.
 */
package com.zalvevio.api.clc.print.fo;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.print.fo.viewer.PreviewDialog;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.dialog.TextObservable;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;

public class HistoryPrinterGraphical extends HistoryPrinter
{

    private AbstractPrinterGraphical abstractPrinterUIHelper;
  
	public HistoryPrinterGraphical(ClcObject object, PrintableHistoryEntry[] entries,
			WorkbenchManager manager) {
		super(manager.getUserContext(), object, entries);
		
		// The overrides use HistoryPrinterGraphical.this to reach the outer printer's createDOM
		// and setupPage from inside the helper.
		abstractPrinterUIHelper = new AbstractPrinterGraphical(object, manager){

			@Override
			public PreviewDialog renderPreview() {
			      // Page setup runs before the XML is produced, so the helper's model is
			      // configured before any document content exists.
			      prepareModel();
			      PipedInputStream pipedFO = createFO("print/history2FO.xsl", HistoryPrinterGraphical.this.createDOM());
			      PreviewDialog dialog = createPreview(pipedFO);
			      return dialog;
			}

			@Override
			public void renderPDF(final OutputStream out, TextObservable observable, final Activity activity){

		        prepareModel();
		        // shouldStop is checked between stages; on a stop the method returns without
		        // writing anything to out, although earlier stages (such as the started
		        // serialization thread) have already run.
		        if(activity.shouldStop())
		        	return;
		        observable.setText("Creating XML...");
		        PipedInputStream pipedXML = HistoryPrinterGraphical.this.createDOM();
		        if(activity.shouldStop())
		        	return;
		        observable.setText("Applying formatting...");
		        PipedInputStream pipedFO = createFO("print/history2FO.xsl", pipedXML);
		        if(activity.shouldStop())
		        	return;
		        observable.setText("Creating PDF...");
		        createPDF(pipedFO, out);
			}

			private void prepareModel(){
				HistoryPrinterGraphical.this.setupPage(this.model);
			}
		};
	}
	
	@Override
	public void handleOutOfMemory(OutOfMemoryError err){
		// Out-of-memory handling goes to the graphical helper instead of the base class behaviour.
		abstractPrinterUIHelper.handleOutOfMemory(err);
	}
  
  /**
   * print, preview and toPdf are pass-throughs, so all rendering logic lives in the anonymous
   * helper.
   */
  public void print() {
	  abstractPrinterUIHelper.print();
  }
  
  public void preview() {
	  abstractPrinterUIHelper.preview();
  }
  
  public void toPdf(BufferedOutputStream bos, TextObservable to, Activity activity) throws IOException {
	  abstractPrinterUIHelper.toPdf(bos, to, activity);
  }

}
