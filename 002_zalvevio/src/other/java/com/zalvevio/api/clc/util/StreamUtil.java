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
 * Convenience methods for reading and writing resources.
 */
public final class StreamUtil {
	private StreamUtil() {
		
	}
	// avoid instantiations
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "StreamUtil");
	
	/**
	 * Thread that drains a stream line by line, either into a file or to the warning log.
	 */
	private static class StreamPrinter extends Thread {
	    InputStream is;
	    String type;
	    private FileOutputStream fOut;
	    
	    public StreamPrinter(InputStream is, String type) {
	        this.is = is;
	        // An empty type gives no prefix; otherwise "stderr" becomes "stderr>" in front of each
	        // logged line.
	        this.type = type.equals("") ? "" : type + ">";
	    }
	    
	    public StreamPrinter(InputStream is, File f) {
	    	this(is, "");
	    	try {
				// If the file cannot be opened, fOut stays null and run logs the lines instead.
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				LOGGER.error("", e);
			}
	    }
	    
	    @Override
		public void run() {
	        InputStreamReader isr = null;
	        BufferedReader br = null;
	        try {
	        	isr = new InputStreamReader(is);
	        	br = new BufferedReader(isr);
	        	String line;
	        	while ((line = br.readLine()) != null) {
			    	// readLine strips line terminators, and the lines are written to the file
			    	// without them.
			    	if(fOut!=null)
			    		fOut.write(line.getBytes());
			    	else
	        		LOGGER.warn(type + line);
	        	}
	        } catch (IOException e) {
	        	LOGGER.error("", e);
	        } finally {
	        	// Only the file stream is closed here; the input stream is left open.
	        	if(fOut!=null)
	        		try {
						fOut.close();
					} catch (IOException e) {
						LOGGER.error("", e);
					}
	        }
	    }
	}
	
	/**
	 * Writes inputStream to outputFile.
	 * 
	 * @param inputStream the inputStream to write
	 * @param outputFile where to write the inputStream
	 * @return the thread writing the file
	 */
	public static Thread writeStream(InputStream inputStream, File outputFile) {
		// The copy runs on its own thread; join the returned thread before relying on the file
		// being complete.
		StreamPrinter sp = new StreamPrinter(inputStream, outputFile);
        sp.start();
		return sp;
	}
	
	/**
	 * Prints stream from an external process. This method is nice to use in case an external
	 * process can block if its actual output is not printed. Output and error streams should always be printed!
	 * 
	 * @param is the stream to print 
	 * @param type the identifier of the type of stream being printed, e.g., stdout, stderr, etc.
	 * @return  the thread printing the stream
	 */
	public static Thread printStream(InputStream is, String type) {
        // Draining on a separate thread keeps an external process from blocking on a full output
        // pipe.
        StreamPrinter sp = new StreamPrinter(is, type);
        sp.start();
        return sp;
    }
	
	/**
	 * Turns a {@link String} into an {@link InputStream}.
	 * 
	 * @param s the {@link String} to turn into an {@link InputStream}
	 * @return the {@link InputStream}
	 */
	public static InputStream getInputStream(final String s){
		return new InputStream() {
			StringReader sr =new StringReader(s);
			@Override
			public int read() throws IOException {
				// Returns the chars of s one by one, then -1 at the end, as StringReader does.
				return sr.read();
			}
		};
	}
	
	public static String stream2String(InputStream is) throws IOException, InterruptedException {
		 Stream2String sd = new Stream2String(is);
         try {
        	 // join blocks the caller until the stream ends. A read failure in the thread surfaces
        	 // here as a new IOException carrying only its message, after the stream is closed.
        	 sd.start();
		     sd.join();
		     if (sd.ioExceptionMessage.length()>0) {
		    	 is.close();
		    	 throw new IOException(sd.ioExceptionMessage);
		     }
         } catch (IOException e) {
        	 throw e;
         }
         String result = sd.getResult();
         return result;
	}
	
	/**
	 * Reads errorStream and outputStream concurrently and returns the content of one of them.
	 * 
	 * @param errorStream the stream catching the error stream
	 * @param outputStream the stream catching the output stream
	 * @return the content of errorStream if not empty, otherwise the content of outputStream
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static String stream2String(InputStream errorStream, InputStream outputStream) throws IOException, InterruptedException {
		Stream2String ed = new Stream2String(errorStream);
		Stream2String od = new Stream2String(outputStream);
		try {
	        // Both streams are drained at once, so a process filling one pipe while the other is
	        // unread cannot stall.
	        ed.start();
	        od.start();
	        ed.join();
	        od.join();
	        // A failure on the error stream is reported first. A failure on the output stream is
	        // only reported when the error stream was read without one.
	        if (ed.ioExceptionMessage.length()>0) {
				errorStream.close();
				throw new IOException(ed.ioExceptionMessage);
			}
		} catch (IOException e) {
			throw e;
		}
		try {
			if (od.ioExceptionMessage.length()>0) {
				outputStream.close();
				throw new IOException(od.ioExceptionMessage);
			}
		} catch (IOException e) {
			throw e;
		}
		// Return based on non-empty, error first. Each is kept no longer than 1000 chars.
		String errorString = ed.getResult();
		String outputString = od.getResult();
		// A 1500-char result becomes its first 1000 chars plus "  [...]", 1007 chars in all.
		if (errorString.length() > 1000) {
			errorString = errorString.substring(0, 1000) + "  [...]";
		}
		if (outputString.length() > 1000) {
			outputString = outputString.substring(0, 1000) + "  [...]";
		}
		// Error output takes precedence; output is returned only when the error stream gave
		// nothing.
		if (errorString.length() == 0) {
			return outputString;
		} else {
			return errorString;
		}
	}
	
	/**
	 * Reads inputStream as a stream and writes it directly out the outputStream to
	 * minimize memory usage.
	 * 
	 * @param inputStream the inputStream stream to read
	 * @param outputStream the outputStream stream to write
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public static void redirectStream(final InputStream inputStream, OutputStream outputStream) throws IOException, InterruptedException {
		ConcurrentStreamWrite cw = new ConcurrentStreamWrite(inputStream, outputStream);
		try {
			cw.start();
			cw.join();
			// Streams are closed only on failure; after a successful copy both stay open for the
			// caller.
			if (cw.ioExceptionMessage.length()>0) {
				inputStream.close();
				outputStream.close();
				throw new IOException(cw.ioExceptionMessage);
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Reads output and error streams as streams and writes them directly out the outputStreams to
	 * minimize memory usage.
	 * 
	 * @param errorStream the error stream to read
	 * @param outputStream the output stream to read
	 * @param errOutputStream the output stream to write error stream
	 * @param outOutputStream the output stream to write output stream		
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public static void concurrentRedirectStreams(final InputStream errorStream, final InputStream outputStream, final OutputStream errOutputStream, final OutputStream outOutputStream) throws IOException, InterruptedException  {
		ConcurrentStreamWrite ce = new ConcurrentStreamWrite(errorStream, errOutputStream);
		ConcurrentStreamWrite co = new ConcurrentStreamWrite(outputStream, outOutputStream);
		try {
			// Both copies run in parallel for the same pipe-blocking reason as in stream2String.
			ce.start();
			co.start();
			ce.join();
			co.join();
			if (ce.ioExceptionMessage.length()>0) {
				errorStream.close();
				errOutputStream.close();
				throw new IOException(ce.ioExceptionMessage);
			}
		} catch (IOException e) {
			throw e;
		}
		try {
			if (co.ioExceptionMessage.length()>0) {
				outputStream.close();
				outOutputStream.close();
				throw new IOException(co.ioExceptionMessage);
			}
		} catch (IOException e) {
			throw e;
		}
	}

	private static class ConcurrentStreamWrite extends Thread {
	     private InputStream is;
	     private OutputStream writeOut;
	     /**
	      * Empty means no failure. It is set by run, so read it only after join.
	      */
	     public String ioExceptionMessage = "";
	     public ConcurrentStreamWrite(InputStream inStream, OutputStream writeOut)
	     {
	         this.is = inStream;
	         this.writeOut = writeOut;
	     }
	     public void run()
	     {
	         try
	         {
	             // Copies in 1 MiB chunks. Write failures are caught together with read failures
	             // and kept only as their message.
	             byte [] b = new byte[1024*1024];
	             int bytesRead = 0;
	             while ((bytesRead = is.read(b)) != -1) {
	                 try {
						writeOut.write(b,0,bytesRead);
					} catch (IOException e) {
						throw e;
					}
	             }
	         } catch (IOException ioe) {
	    		 ioExceptionMessage = ioe.getMessage();
	         }
		}
	}
	
	private static class Stream2String extends Thread{
		private InputStream is;
		public String ioExceptionMessage = "";
		private StringBuffer result;

		public Stream2String(InputStream is) {
			this.is = is;
			result = new StringBuffer();
		}
		
		public void run()
	     {
			try{
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					// Each line gets the platform separator appended, so a non-empty result always
					// ends with one.
					result.append(line+Platform.getLineSeparator());
				}
		    }
			catch (IOException ioe)
			    {
				 ioExceptionMessage = ioe.getMessage();
			    }
		
	     }
		
		public String getResult(){
			return result.toString();
		}  
	}
}
