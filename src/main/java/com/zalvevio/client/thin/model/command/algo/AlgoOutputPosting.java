package com.zalvevio.client.thin.model.command.algo;

public class AlgoOutputPosting implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long timestampMilis;
    private com.zalvevio.client.thin.model.command.algo.AlgoReference algoReference;
    private java.lang.String posting;

    public AlgoOutputPosting() {
    }

    public long getTimestampMilis() {
        return timestampMilis;
    }

    public void setAlgoReference(com.zalvevio.client.thin.model.command.algo.AlgoReference arg0) {
        this.algoReference = arg0;
    }

    public void setPosting(java.lang.String arg0) {
        this.posting = arg0;
    }

    public void setTimestampMilis(long arg0) {
        this.timestampMilis = arg0;
    }
}
