/*
 * Wraps one Random and scales nextDouble into min to max; for example, range -15 to 15 with a draw
 * of 0.5 gives 0.
 */
package com.zalvevio.api.structure.base.utils;

import java.util.Random;

public class RandomUtils {
    private Random randomGenerator = new Random();

    public Random getRandomGenerator() {
        return randomGenerator;
    }

    public double getUniformDistributed(double min, double max) {
        return (max - min) * randomGenerator.nextDouble() + min;
    }
}
