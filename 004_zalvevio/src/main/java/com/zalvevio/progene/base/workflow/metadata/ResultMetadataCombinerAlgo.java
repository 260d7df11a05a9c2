/*
 * Merges the metadata tables of all input objects and posts the merged table as output. Every
 * input is added to one combiner first, then processResults runs, then the built table is posted.
 * Associations are added only after posting.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

/**
 * Algo that combines the metadata tables of the input objects into one table and posts it as output.
 */
public class ResultMetadataCombinerAlgo extends Algo {

    public static final String DISPLAY_NAME = "Combine sub-result metadata tables";
    public static final String CLASS_KEY = "workflow_result_metadata_combiner";
    public static final double VERSION = 1.0;
    public static long serialId = 0L;
	
	public ResultMetadataCombinerAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}
	
	@Override
	public String getName() {
		return DISPLAY_NAME;
	}

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		ApplicationContext context = getApplicationContext();
        WorkflowResultMetadataCombinerImpl metadata = new WorkflowResultMetadataCombinerImpl();
		KnownEndIterator iterator = getInputObjectsIterator();
		while (iterator.hasNext()) {
			// The cast requires every input to be a MetadataTableObject; any other input throws
			// ClassCastException and stops the run.
			MetadataTableObject tableObject = (MetadataTableObject) iterator.next();
			metadata.addSourceMetadataTable(tableObject);
		}
		// Runs only after every input table has been added, so it sees the full set.
		metadata.processResults();
		
        // Post the combined table
        handler.postOutputObjects( metadata.buildTable(), this );
        // Runs after the combined table has been posted through the handler.
        metadata.addAssociations();
	}

}
