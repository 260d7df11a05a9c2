/*
 * Turns a throwable into a compact, comparable report: its simple and full class names, one
 * SHA-256 hash per throwable and one trimmed stack trace per throwable. Both lists are filled in
 * the same order: first the throwable and its cause chain, then each suppressed throwable of the
 * top-level one, taken recursively with its own causes and suppressed throwables. So entry i of
 * hash and entry i of trace describe the same throwable. Suppressed throwables attached to causes
 * are not visited. A trimmed trace keeps at most three frames from packages accepted by
 * UsageInformationCollectorImpl's package check and three from whitelisted third-party prefixes.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.framework.usage.UsageInformationCollectorImpl;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.help.BadIDException;

import org.apache.commons.codec.digest.DigestUtils;

public final class ExceptionInformation {
    /**
     * Stands in for one or more consecutive frames left out of a trimmed trace.
     */
    static final String ELLIPSIS_LINE = "\t...";

    /**
     * Header line for the trace of a suppressed throwable and for the trace of each cause in its
     * chain.
     */
    static final String SUPPRESSED_EXCEPTION_TEXT = "Suppressed exception:";

    /**
     * The cap applies separately to frames from packages the collector's check accepts and to
     * whitelisted third-party frames.
     */
    private static final int STACKTRACE_LINES_TO_EXTRACT = 3;

    /**
     * Only these exact classes get their message into the trace. List.contains compares Class
     * objects, so subclasses do not qualify.
     */
    private static final List<Class<?>> EXCEPTION_CLASSES_TO_COLLECT_MESSAGES_FOR = CreateList.of(BadIDException.class);

    /**
     * Matched with startsWith against fully qualified class names. The trailing dot stops java.
     * from matching javafx classes, which are listed separately.
     */
    private static final List<String> WHITE_LISTED_THIRDPARTY_PACKAGE_PREFIXES = CreateList.of(
            "java.", "javax.", "javafx.", "com.sun.", "sun.",

            // external packages
            "ch.qos.logback.",
            "ch.systemsx.",
            "com.github.javaparser.",
            "com.google.gwt.",
            "com.jogamp.opengl.",
            "com.mxgraph.",
            "com.opencsv.",
            "com.toedter.calendar.",
            "com.xformation.lmx.",
            "edu.emory.mathcs.jtransforms.",
            "edu.stanford.ejalbert.",
            "gnu.trove.map.",
            "it.sauronsoftware.ftp4j.",
            "joptsimple.",
            "ncsa.hdf.hdf5lib.",
            "net.coobird.thumbnailator.",
            "net.htmlparser.",
            "net.miginfocom.",
            "net.sf.samtools.",
            "netscape.javascript.",
            "org.apache.",
            "com.fasterxml.jackson.",
            "org.ggf.drmaa.",
            "org.hsqldb.",
            "org.jacoco.",
            "org.jaxen.",
            "org.jfree.",
            "org.jsoup.",
            "org.jvnet.",
            "org.saxpath.",
            "org.slf4j.",
            "org.vectomatic.",
            "org.w3c.",
            "org.yaml.snakeyaml.");

    public final String name;

    @JsonProperty("class")
    public final String clazz;

    public final List<String> hash;

    public final List<String> trace;

    private ExceptionInformation(@JsonProperty("name") final String name, @JsonProperty("class") final String clazz, @JsonProperty("hash") final List<String> hash, @JsonProperty("trace") final List<String> trace) {
        this.name = name;
        this.clazz = clazz;
        this.hash = hash;
        this.trace = trace;
    }

    public static ExceptionInformation create(final Throwable exception) {
        // name is the simple class name and clazz the fully qualified one, both taken from the
        // top-level throwable only.
        return new ExceptionInformation(exception.getClass().getSimpleName(), exception.getClass().getName(), hashExceptionAndCauses(exception), getStackTraceFromExceptionAndCauses(exception));
    }

    /**
     * The argument must be non-null: for null the loop does nothing, but getSuppressed below
     * throws.
     */
    public static List<String> hashExceptionAndCauses(final Throwable throwable) {
        final List<String> hashes = new ArrayList<>();
        Throwable t = throwable;
        while (t != null) {
            hashes.add(hashException(t));
            t = t.getCause();
        }

        // Only the top-level throwable's suppressed array is walked here; each recursive call adds
        // that throwable's causes and its own suppressed ones.
        final Throwable[] suppressedThrowables = throwable.getSuppressed();
        for (int i = 0; i < suppressedThrowables.length; ++i) {
            hashes.addAll(hashExceptionAndCauses(suppressedThrowables[i]));
        }

        return hashes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Null.hashCode(name);
        result = prime * result + Null.hashCode(clazz);
        result = prime * result + Null.hashCode(hash);
        result = prime * result + Null.hashCode(trace);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ExceptionInformation other = (ExceptionInformation)obj;
        if (!Null.equals(name, other.name))
            return false;
        if (!Null.equals(clazz, other.clazz))
            return false;
        if (!Null.equals(hash, other.hash))
            return false;
        if (!Null.equals(trace, other.trace))
            return false;
        return true;
    }

    private static String hashException(final Throwable throwable) {
        // Frame strings are joined with no separator, and only the frames are hashed. The message
        // and the exception class do not affect the hash, so two throwables thrown along the same
        // call path get the same hash.
        final String joinedTrace = Stream.of(throwable.getStackTrace()).map(e -> e.toString()).collect(Collectors.joining());
        return DigestUtils.sha256Hex(joinedTrace);
    }

    public static List<String> getStackTraceFromExceptionAndCauses(final Throwable throwable) {
        // The public entry marks the top-level chain as not suppressed.
        return getStackTraceFromExceptionAndCauses(throwable, false);
    }

    private static List<String> getStackTraceFromExceptionAndCauses(final Throwable throwable, final boolean suppressed) {
        final List<String> stackTraces = new ArrayList<>();
        Throwable t = throwable;
        while (t != null) {
            stackTraces.add(getStackTraceFromException(t, suppressed));
            t = t.getCause();
        }

        final Throwable[] suppressedThrowables = throwable.getSuppressed();
        for (int i = 0; i < suppressedThrowables.length; ++i) {
            // Passing true puts the suppressed header on this throwable and on every cause in its
            // chain.
            stackTraces.addAll(getStackTraceFromExceptionAndCauses(suppressedThrowables[i], true));
        }

        return stackTraces;
    }

    /*package*/
    static String getStackTraceFromException(final Throwable throwable, final boolean suppressed) {
        /*
         * This method extract the first qiagen and thirdparty whitelisted trace
         * lines from the exception stacktrace, as well as the exception name.
         *
         * A number of sequential lines are replaced with an ellipsis character.
         */
        final StringJoiner extractedStackTrace = new StringJoiner("\n");
        if (suppressed) {
            extractedStackTrace.add(SUPPRESSED_EXCEPTION_TEXT);
        }

        final String throwableName = throwable.getClass().getName();
        // Listed classes get their name and message. Other throwables get their name only if their
        // class is in an accepted or whitelisted package, so an exception from any other package
        // produces no name line at all.
        if (EXCEPTION_CLASSES_TO_COLLECT_MESSAGES_FOR.contains(throwable.getClass())) {
            extractedStackTrace.add(throwableName + ": " + throwable.getMessage());
        } else if (UsageInformationCollectorImpl.isQiagenPackage(throwableName) || isWhiteListedThirdpartyPackage(throwableName)) {
            extractedStackTrace.add(throwableName);
        }

        int qiagenLinesExtracted = 0;
        int thirdpartyLinesExtracted = 0;
        boolean lastLineOmitted = false;
        // Example: frames T1 (whitelisted), X (neither), then A1, A2, A3, A4 (accepted) give T1,
        // an ellipsis, A1, A2, A3 and a closing ellipsis that stands for A4.
        for (final StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            // Once three accepted frames have been taken, every later frame is dropped,
            // whitelisted ones included.
            if (qiagenLinesExtracted < STACKTRACE_LINES_TO_EXTRACT) {
                if (isQiagenPackage(stackTraceElement)) {
                    ++qiagenLinesExtracted;
                    // The flag holds the ellipsis back until a kept frame follows, so a run of
                    // dropped frames yields one ellipsis line rather than one per frame.
                    if (lastLineOmitted) {
                        extractedStackTrace.add(ELLIPSIS_LINE);
                        lastLineOmitted = false;
                    }
                    extractedStackTrace.add(createStackTraceLine(stackTraceElement));
                } else if (isWhiteListedThirdpartyPackage(stackTraceElement) && thirdpartyLinesExtracted < STACKTRACE_LINES_TO_EXTRACT) {
                    ++thirdpartyLinesExtracted;
                    if (lastLineOmitted) {
                        extractedStackTrace.add(ELLIPSIS_LINE);
                        lastLineOmitted = false;
                    }
                    extractedStackTrace.add(createStackTraceLine(stackTraceElement));
                } else {
                    lastLineOmitted = true;
                }
            } else {
                lastLineOmitted = true;
            }
        }

        // Dropped frames at the end of the trace get a closing ellipsis.
        if (lastLineOmitted) {
            extractedStackTrace.add(ELLIPSIS_LINE);
        }

        return extractedStackTrace.toString();
    }

    /*package*/
    static String createStackTraceLine(final StackTraceElement stackTraceElement) {
        // Follows the usual printed frame form: a tab, then at, then the frame text.
        return "\tat " + stackTraceElement.toString();
    }

    private static boolean isQiagenPackage(final StackTraceElement stackTraceElement) {
        return UsageInformationCollectorImpl.isQiagenPackage(stackTraceElement.getClassName());
    }

    private static boolean isWhiteListedThirdpartyPackage(final StackTraceElement stackTraceElement) {
        return isWhiteListedThirdpartyPackage(stackTraceElement.getClassName());
    }

    private static boolean isWhiteListedThirdpartyPackage(final String packageName) {
        // Despite the parameter name, callers pass full class names; any matching prefix accepts
        // them.
        return WHITE_LISTED_THIRDPARTY_PACKAGE_PREFIXES.stream().anyMatch(prefix -> packageName.startsWith(prefix));
    }
}
