package com.zalvevio.api.free.datatypes;

import java.io.Serializable;

/**
 * Utility class for holding a pair of numbers/objects as
 * first and second components.
 */
public class ClcPairSerializable implements Serializable {
    private static final long serialVersionUID = -2873994442460396450L;

    /**
     * The first object in the pair.
     */
    public Object first;
    /**
     * The second object in the pair.
     */
    public Object second;
    /**
     * The first number in the pair as an int.
     */
    public int firstInt;
    /**
     * The second number in the pair as an int.
     */
    public int secondInt;
    /**
     * The first number in the pair as a double.
     */
    public double firstDouble;
    /**
     * The second number in the pair as a double.
     */
    public double secondDouble;

    /**
     * Instantiates a new clc pair.
     *
     * @param o1 item one
     * @param o2 item two
     */
    public ClcPairSerializable(Object o1, Object o2) {
        first = null;
        second = null;
        first = o1;
        second = o2;
        boolean isInt = (first.getClass().getName().equals(Integer.class.getName()) &
                second.getClass().getName().equals(Integer.class.getName()));
        if (isInt) {
            firstInt = (Integer) o1;
            secondInt = (Integer) o2;
            firstDouble = firstInt;
            secondDouble = secondInt;
            return;
        }
        boolean isDouble = (first.getClass().getName().equals(Double.class.getName()) &
                second.getClass().getName().equals(Double.class.getName()));
        if (isDouble) {
            firstDouble = (Double) o1;
            secondDouble = (Double) o2;
            firstInt = (int) firstDouble;
            secondInt = (int) secondDouble;
        }

    }

    /**
     * Instantiates a new clc pair.
     *
     * @param n1 number one
     * @param n2 number 2
     */
    public ClcPairSerializable(int n1, int n2) {
        first = null;
        second = null;
        firstInt = n1;
        secondInt = n2;
        firstDouble = n1;
        secondDouble = n2;
        first = new Integer(n1);
        second = new Integer(n2);
    }

    /**
     * Instantiates a new clc pair.
     *
     * @param n1 number one
     * @param n2 number 2
     */
    public ClcPairSerializable(double n1, double n2) {
        first = null;
        second = null;
        firstDouble = n1;
        secondDouble = n2;
        firstInt = (int) n1;
        secondInt = (int) n2;
        first = new Double(n1);
        second = new Double(n2);
    }

}
