package com.zalvevio.api.base.test;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Testable instances, used to collect a group of tests.
 */
public class TestableList {

    /**
     * Keeps insertion order and accepts duplicates and null entries.
     */
    private List<Testable> tests;

    /**
     * Creates an empty list of tests.
     */
    public TestableList() {
        this.tests = new ArrayList<Testable>();
    }

    /**
     * Constructs a new list, already containing the
     * specified test.
     * @param t the test to add
     */
    public TestableList(Testable t) {
        // Delegating to this() creates the backing list before anything is added.
        this();
        addTest(t);
    }

    /**
     * Constructs a new list of tests, initializing it to contain
     * the specified tests.
     * @param tests any number of tests to add to the new list,
     * as either an array or a comma separated list.
     */
    public TestableList(Testable... tests) {
        this();
        addTest(tests);
    }

    /**
     * Add one or more tests to the list.
     * @param tests specifies the tests to add.
     */
    public void addTest(Testable... tests) {
        // A null array, rather than a null element, throws NullPointerException.
        for(Testable t : tests) {
            this.tests.add(t);
        }
    }

    /**
     * A call with one argument picks this overload over the varargs one. A null test is added as a
     * null entry.
     */
    public void addTest(Testable test) {
        this.tests.add(test);
    }

    /**
     * Gets the list of tests.
     * @return a List<Testable> of tests previously added to this object.
     */
    public List<Testable> getTests() {
        // Returns the live internal list, not a copy. Changes made through it change this
        // TestableList.
        return this.tests;
    }

    /**
     * Creates a new list containing the given tests.
     * @param tests cases to add to the list
     * @return a list of tests
     */
    public static TestableList create(Testable... tests) {
        // Gives the same result as the varargs constructor.
        TestableList result = new TestableList();
        for(Testable t : tests) result.addTest(t);
        return result;
    }
}
