package com.zalvevio.api.free.datatypes;

/**
 * Utility class for holding a pair of numbers/objects as
 * first and second components.
 */
public final class ClcPair {
    /**
     * The first object in the pair.
     */
    public Object first = null;
    /**
     * The second object in the pair.
     */
    public Object second = null;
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

    private static final String[] strings;

    // Decodes the string constants used by this class
    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        decoded[0] = new String(chars).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars2[i] = (char) (chars2[i] ^ key);
        }
        decoded[1] = new String(chars2).intern();
        strings = decoded;
    }

    /**
     * Instantiates a new clc pair.
     *
     * @param o1 item one
     * @param o2 item two
     */
    public ClcPair(Object o1, Object o2) {
        first = o1;
        second = o2;
        if ((o1 instanceof Integer) && (o2 instanceof Integer)) {
            firstInt = (Integer) o1;
            secondInt = (Integer) o2;
            firstDouble = firstInt;
            secondDouble = secondInt;
        } else if ((o1 instanceof Double) && (o2 instanceof Double)) {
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
    public ClcPair(int n1, int n2) {
        firstInt = n1;
        secondInt = n2;
        firstDouble = n1;
        secondDouble = n2;
        first = n1;
        second = n2;
    }

    /**
     * Instantiates a new clc pair.
     *
     * @param n1 number one
     * @param n2 number 2
     */
    public ClcPair(double n1, double n2) {
        firstDouble = n1;
        secondDouble = n2;
        firstInt = (int) n1;
        secondInt = (int) n2;
        first = n1;
        second = n2;
    }

    /**
     * To string.
     *
     * @return the two items as a string
     */
    @Override
    public String toString() {
        return strings[1] + first + strings[0] + second + "";
    }

}
