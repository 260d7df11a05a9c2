/*
 * Merges several metadata tables given as input into one table. Each input object is cast to
 * MetadataTableObject and fed to a WorkflowResultMetadataCombinerImpl. Then results are processed,
 * the combined table is built and posted as output, and associations are added only after posting.
 * The constants give the algorithm's name, class key and version.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;

public class WorkflowResultMetadataCombinerAlgo extends Algo {

    /* Constants */

    public static final String CLASS_KEY = "workflow_result_metadata_combiner";
    public static final String NAME = "Combine sub-result metadata tables";
    public static final double VERSION = 1;

    public static long algoVersionUID = 0;

    /* Construction */

    public WorkflowResultMetadataCombinerAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /* Methods */

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    /* Algo implementation */

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        getApplicationContext();
        WorkflowResultMetadataCombinerImpl combiner = new WorkflowResultMetadataCombinerImpl();
        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
        while(iterator.hasNext()) {
            // Every input object must be a metadata table; any other type fails the cast with
            // ClassCastException.
            MetadataTableObject tableObject = (MetadataTableObject)iterator.next();
            combiner.addSourceMetadataTable(tableObject);
        }
        combiner.processResults();
        MetadataTableObject table = combiner.buildTable();
        handler.postOutputObjects(table, this);
        // Associations are added only after the combined table has been posted to the output
        // handler.
        combiner.addAssociations();
    }
}
