package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

import org.slf4j.Logger;

/**
 * Consists of static methods Helps programmers with streams
 * 
 * 
 */
public final class StreamUtil {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "StreamUtil");

    private StreamUtil() {

    }

    /**
     * Prints a stream to LOGGER.warn, starts in its own thread and returns Thread object.
     */
    private static class StreamPrinter extends Thread {

        InputStream is;

        String type;

        private FileOutputStream fOut;

        /**
         * 
         * @param is The stream being handled by the stream printer
         * @param type A labelling String indicating the source. Souch a "out" or "err"
         */
        public StreamPrinter(InputStream is, String type) {
            this.is = is;
            // An empty type gives no prefix; "err", for example, makes each logged line start with
            // "err>".
            this.type = type.equals("") ? "" : type + ">";
        }

        /**
         * Writes a stream to a file, starts in its own thread and returns Thread object.
         * 
         * 
         * @param streamIn The stream being redirected
         * @param fileToPrintTo The file to which the stream is written
         */
        public StreamPrinter(InputStream streamIn, File fileToPrintTo) {
            this(streamIn, "");
            // If the file cannot be opened, fOut stays null and run logs the lines instead of
            // writing them.
            try {
                fOut = new FileOutputStream(fileToPrintTo);
            } catch (FileNotFoundException e) {
                LOGGER.error("", e);
            }

        }

        @SuppressWarnings("deprecation")
        public void run() {

            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ( (line = br.readLine()) != null ) {
                    // fOut picks the target for every line: null means log, otherwise the line's
                    // bytes go to the file.
                    if ( fOut == null ) {
                        LOGGER.warn(type + line);
                    } else {
                        fOut.write(line.getBytes());
                    }
                }

            } catch (IOException ex) {
                LOGGER.error("", ex);
            } finally {
                // The file is closed whether reading ended normally or failed; the input stream is
                // not closed here.
                if ( fOut != null ) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        LOGGER.error("", e);
                    }
                }
            }

        }

    }

    /**
     * Reads input stream to file, starts in its own thread and returns Thread object.
     * 
     * @param isIn The stream being redirected
     * @param fileToPrintTo The file to which the stream is written
     */
    public static Thread writeStream(InputStream isIn, File fileToPrintTo) {
        // The caller can join the returned thread to wait until the whole stream is written.
        StreamPrinter sp = new StreamPrinter(isIn, fileToPrintTo);
        sp.start();
        return sp;
    }

    /**
     * Prints a stream to LOGGER.warn, starts in its own thread and returns Thread object.
     * 
     * @param is The stream being handled by the stream printer
     * @param type A labelling String indicating the source. Souch a "out" or "err"
     */
    public static Thread printStream(InputStream is, String type) {
        StreamPrinter sp = new StreamPrinter(is, type);
        sp.start();
        return sp;
    }

    /**
     * @param string The String to be turned into an {@link InputStream}
     * @return The {@link InputStream}
     */
    public static InputStream getInputStream(final String string) {
        // Each read returns the next char of the string, or -1 once it is used up.
        InputStream is = new InputStream() {
            StringReader sr = new StringReader(string);

            public int read() throws IOException {
                return sr.read();
            }
        };

        return is;
    }

    /**
     * Private class to stream a stream into a string
     * 
     * 
     */
    private static class Stream2String extends Thread {

        private InputStream is;

        private StringBuffer result;

        /**
         * Empty means no error; run stores the exception message here for the caller to rethrow
         * after join.
         */
        public String ioExceptionMessage = "";

        public Stream2String(InputStream is) {
            this.is = is;
            result = new StringBuffer();
        }

        public void run() {

            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ( (line = br.readLine()) != null ) {
                    // Each line gets the platform separator appended, so the result ends with one
                    // even when the input did not.
                    result.append(line + Platform.getLineSeparator());
                }

            } catch (IOException ex) {
                ioExceptionMessage = ex.getMessage();
            }
        }

        public String getResult() {
            return result.toString();
        }
    }

    /**
     * Takes a stream and outputs the content of the stream to a String. Can handle monster streams (GB etc)
     * 
     * @param stream The InputStream to be turned into a String
     * @return The String equivalent to the stream
     * @throws IOException if stream cannot be read
     */
    public static String stream2String(InputStream stream) throws IOException, InterruptedException {

        Stream2String s2s = new Stream2String(stream);
        s2s.start();
        // The read runs on another thread, but join makes this call block until the stream ends.
        s2s.join();

        if ( s2s.ioExceptionMessage.length() > 0 ) {
            // The stream is closed only on failure; after a successful read it stays open for the
            // caller.
            stream.close();
            throw new IOException(s2s.ioExceptionMessage);
        }

        return s2s.getResult();
    }

    /**
     * This is the same as stream2string but it gives priority to the output stream, that is, if the output is not empty, return the output.
     * Otherwise the error output is returned. Results longer than 1000 characters are cut off.
     */
    public static String stream2String(InputStream streamOut, InputStream streamErr) throws IOException, InterruptedException {

        Stream2String s2sOut = new Stream2String(streamOut);
        Stream2String s2sErr = new Stream2String(streamErr);

        // Both readers run at the same time, so neither stream has to reach its end before the
        // other is read.
        s2sOut.start();
        s2sErr.start();

        s2sOut.join();
        s2sErr.join();

        // out is checked first, so its error is thrown even when err failed too.
        if ( s2sOut.ioExceptionMessage.length() > 0 ) {
            streamOut.close();
            throw new IOException(s2sOut.ioExceptionMessage);
        }

        if ( s2sErr.ioExceptionMessage.length() > 0 ) {
            streamErr.close();
            throw new IOException(s2sErr.ioExceptionMessage);
        }

        String result;
        String resultOut = s2sOut.getResult();
        String resultErr = s2sErr.getResult();
        /**
         * If log-strings are very long, ony return parts
         */
        int sizeLimit = 1000;
        // Long text is cut to 1000 chars plus a marker; e.g. 1500 chars become 1000 followed by "
        // [...]", 1007 in all.
        if(resultOut.length() > sizeLimit) {
            resultOut = resultOut.substring(0, sizeLimit) + "  [...]";
        }

        if(resultErr.length() > sizeLimit) {
            resultErr = resultErr.substring(0, sizeLimit) + "  [...]";
        }
        
        // Error text is returned only when the output is empty; if both are empty the result is an
        // empty string.
        if ( resultOut.length() == 0 ) {
            result = resultErr;
        } else {
            result = resultOut;
        }
        return result;

    }

    /**
     * Private thread class for reading and writing streams concurrently. Reads the input stream in chunks of up to 1 MB
     * and writes them to the output stream.
     */
    private static class ConcurrentStreamWrite extends Thread {
        private InputStream is;

        private OutputStream writeOut;

        public String ioExceptionMessage = "";

        public ConcurrentStreamWrite(InputStream is, OutputStream writeOut) {
            this.is = is;
            this.writeOut = writeOut;
        }

        @SuppressWarnings("checkstyle:MagicNumber")
        public void run() {
            try {

                // 1 MB buffer; each write passes only the countRead bytes actually read.
                byte[] b = new byte[1024 * 1024];
                int countRead = 0;
                while ( (countRead = is.read(b)) != -1 ) {
                    // On success neither stream is flushed or closed here; that is left to the
                    // caller.
                    writeOut.write(b, 0, countRead);
                }

            } catch (IOException ex) {
                ioExceptionMessage = ex.getMessage();
            }
        }
    }

    /**
     * Writes content of stream to stream, can handle monster streams (GB etc)
     * 
     * @throws IOException if stream cannot be read
     */
    public static void redirectStream(InputStream streamIn, OutputStream streamOut) throws IOException, InterruptedException {
        ConcurrentStreamWrite csw = new ConcurrentStreamWrite(streamIn, streamOut);

        csw.start();
        csw.join();
        // On failure both streams are closed before the message is rethrown as a new IOException.
        if ( csw.ioExceptionMessage.length() > 0 ) {
            streamIn.close();
            streamOut.close();
            throw new IOException(csw.ioExceptionMessage);
        }

    }

    /**
     * Takes two input streams and redirects them to two output streams.
     * 
     * @param streamOut1 Input stream 1
     * @param streamOut2 Input stream 2
     * @param streamIn1 Output stream for input stream 1
     * @param streamIn2 Output stream for input stream 2
     * @throws IOException Error in the process
     * @throws InterruptedException if interrupted while waiting for the copying threads
     */
    public static void concurrentRedirectStreams(InputStream streamOut1,
        InputStream streamOut2,
        OutputStream streamIn1,
        OutputStream streamIn2) throws IOException, InterruptedException {
        ConcurrentStreamWrite csw1 = new ConcurrentStreamWrite(streamOut1, streamIn1);
        ConcurrentStreamWrite csw2 = new ConcurrentStreamWrite(streamOut2, streamIn2);

        // Both copies run at once; both joins finish before any error is reported, and the first
        // pair's error takes precedence.
        csw1.start();
        csw2.start();
        csw1.join();
        csw2.join();
        if ( csw1.ioExceptionMessage.length() > 0 ) {
            streamOut1.close();
            streamIn1.close();
            throw new IOException(csw1.ioExceptionMessage);
        }
        if ( csw2.ioExceptionMessage.length() > 0 ) {
            streamOut2.close();
            streamIn2.close();
            throw new IOException(csw2.ioExceptionMessage);
        }
    }

}
