package com.zalvevio.genomics.base.algo.variantstatistics;

enum FilteredTrackValidity {

    /**
     * Only NO carries a message.
     */
    NO("The provided filtered variants track contains variants not present in the input track."),
    YES(),
    EMPTY();

    String message;

    /**
     *
     * @param message the message.
     */
    FilteredTrackValidity(String message) {
        this.message = message;
    }


    /**
     * Instantiates an object with no message.
     */
    FilteredTrackValidity() {
        // YES and EMPTY get an empty message.
        this("");
    }

    /**
     * Returns the validity message associated with this object.
     * @return the validity message associated with this object.
     */
    public String getMessage() {
        return message;
    }
}
