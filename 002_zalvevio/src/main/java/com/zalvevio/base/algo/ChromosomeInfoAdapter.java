/*
 * Adapts a ChromosomeCallback to GffReader.ChromosomeSource: circularity passes straight through,
 * and a null chromosome length becomes -1.
 */
package com.zalvevio.base.algo;

final class ChromosomeInfoAdapter implements GffReader.ChromosomeSource {

    final ChromosomeCallback callback;

    ChromosomeInfoAdapter(ChromosomeCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getChromosomeLength(String spaceName) {
        Integer length = callback.getChromosomeLength(spaceName);
        return length != null ? length : -1;
    }

    @Override
    public boolean isCircular(String spaceName) {
        return callback.isCircular(spaceName);
    }

}
