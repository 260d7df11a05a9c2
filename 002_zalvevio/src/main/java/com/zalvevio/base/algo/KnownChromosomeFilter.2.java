package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.Filter;

/**
 * Passes only space names that the callback reports as known chromosomes.
 */
final class KnownChromosomeFilter implements Filter<String> {

    final ChromosomeCallback callback;

    KnownChromosomeFilter(ChromosomeCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean doesInclude(String spaceName) {
        return callback.isKnownChromosome(spaceName);
    }

}
