package com.zalvevio.api.base.test;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.TestManager;

import org.slf4j.Logger;

/**
 * This class provides a generic interface for tests to be run with the testing framework. Concrete
 * testable classes should be derived from here.
 */
public abstract class Testable {

    static private final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, Testable.class);
    
    /**
     * Flag for not using obfuscation
     */
    public static final int UNOBFUSCATED = 0;
    /**
     * The TestManager singleton. All concrete tests will have access to
     * and shared use of a single TestManager. Please use with caution.
     */
    protected static TestManager tm;

    /**
     * Implicitely set manager instance.
     */
    static {
        // The failure is only logged so that loading this class does not fail. Code using tm must
        // therefore cope with it being null.
        try {
            tm = TestManager.getInstance();
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Returns an identifier of the test.
     */
    public abstract String getIdentifier();

    /**
     * Returns a description of the test, or null if there is none.
     */
    public String getDescription() {
        return null;
    }

    /**
     * Whether the alternative name should be used for this test.
     */
    public boolean useAlternativeName() {
        return false;
    }

    /**
     * Whether the description should be left out of the log.
     */
    public boolean noDescriptionInLog() {
        return false;
    }

    /**
     * Returns the alternative name of this test.
     */
    public String alternativeName() {
        // Returns the empty string unless overridden. It is presumably consulted together with
        // useAlternativeName().
        return "";
    }

    /**
     * Returns an object which is a reference to the component being tested, i.e. the subject of
     * the testing.
     */
    public abstract Object getTestedComponent();

    /**
     * Returns TRUE if this test is slow, i.e. requires more execution time than most other tests. 
     */
    public boolean isSlow() {
        return false;
    }

    /**
     * Returns TRUE if this test requires a GUI component.
     */
    public boolean isGUI() {
        return false;
    }

    /**
     * Every call returns a new TPResultTypeOK instance.
     */
    public static TPResultTypeOK ok() {
        return TPResultTypeOK.instance();
    }

    public static TPResultTypeBad error(String msg) {
        return TPResultTypeBad.instance(msg);
    }

    /**
     * With a literal null argument, the call must cast it to choose between this overload and
     * error(String).
     */
    public static TPResultTypeException error(Exception e) {
        return TPResultTypeException.instance(e);
    }

    /**
     * Sets up anything that should be set up before test execution starts.
     */
    public void init() {
    }

    /**
     * Sets up anything that should be set up before a test is executed.
     */
    public void setUp() {
    }

    /**
     * Cleans up anything that should be removed after a test has been executed.
     */
    public void tearDown() {
    }
}
