/*
 * Runs background threads that drain input streams, typically process output, and either log each
 * line, write it to a file, collect it as a String, or copy raw bytes to an OutputStream. The
 * blocking helpers start these threads, join them, and then rethrow a read failure caught by a
 * thread as an IOException after closing the affected streams. writeStream and printStream instead
 * return the started thread for the caller to join.
 */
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

public final class StreamUtil {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "StreamUtil");

	private StreamUtil() {
    
  }
    
  /**
   * Reads the stream line by line and logs each line at warn level with the prefix, or writes it
   * to the file when a file stream is open.
   */
  private static class StreamPrinter extends Thread {
    
    InputStream is;
    String type;
    private FileOutputStream fOut;
        
    public StreamPrinter(InputStream is, String type) {
      this.is = is;
      // A non-empty type becomes a prefix such as "err>"; an empty type adds no prefix.
      this.type = type.equals("") ? "" : type+">";
    }
    /**
     * Writes the stream to file instead for printing.
     */
    public StreamPrinter(InputStream is, File file){
    	this(is, "");
    	// If the file cannot be opened, the error is logged and fOut stays null, so run falls back
    	// to logging the lines.
    	try {
				fOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				LOGGER.error("", e);
			}
    }
        
    public void run() {
    	try {
      	InputStreamReader isr = new InputStreamReader(is);
      	BufferedReader br = new BufferedReader(isr);
      	String line = null;
      	while ((line = br.readLine()) != null){
          if(fOut == null){
          	LOGGER.warn(type+line);
          }else{
          	fOut.write((line + Platform.getLineSeparator()).getBytes()); //The line does not contain the line separator.
          }
      	}
      } catch (IOException ioe) {
        LOGGER.error("", ioe);
      }
      finally{
      	// The file is closed when reading ends, whether normally or on error; the input stream
      	// itself is not closed here.
      	if(fOut != null){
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
   * Writes the stream to file instead of printing by the logger.
   * You have to join the Thread to ensure the write has completed.
   */
  public static Thread writeStream(InputStream stream, File file){
  	StreamPrinter sp = new StreamPrinter(stream, file);
  	sp.start();
  	return sp;
  }
    
  /**
   * Starts logging the stream in the background and returns the thread without waiting for it.
   */
  public static Thread printStream(InputStream stream, String linePrefix) {
    StreamPrinter sp = new StreamPrinter(stream, linePrefix);
    sp.start();
    return sp;
  }
    
  public static InputStream getInputStream(final String s) {
    // Each read returns the next char of the string, or -1 once the string is exhausted.
    InputStream is = new InputStream() {
      StringReader sr = new StringReader(s);
      public int read() throws IOException {
        return sr.read();
      }
    };
    return is;
  }
    
  /**
   * Collects every line ended by the platform line separator, so the original separators are
   * replaced; a read failure is stored as a message instead of being thrown.
   */
  private static class Stream2String extends Thread {
    
    private InputStream is;
    private StringBuffer result;
    
    public String ioExceptionMessage = "";

    public Stream2String(InputStream is) {
      this.is = is;
      this.result = new StringBuffer();
    }
        
    public void run() {
      try {
      	InputStreamReader isr = new InputStreamReader(is);
      	BufferedReader br = new BufferedReader(isr);
      	String line = null;
      	while ((line = br.readLine()) != null){
      		this.result.append(line + Platform.getLineSeparator()); //The line does not contain the line separator.
      	}
      } catch (IOException ioe) {
      	ioExceptionMessage = ioe.getMessage();
      }
    }
        
    public String getResult() {
    	return this.result.toString();
    }
        
  }

  /**
   * reads a process stream and returns the content.
   * assumes that the stream is not too big.
   */
  public static String stream2String(InputStream stream)
    throws IOException, InterruptedException 
  {
    Stream2String s2s = new Stream2String(stream);
    s2s.start();
    // Joining before reading the result makes the call block until the stream ends; a non-empty
    // message means the reader thread failed.
    s2s.join();
    if (s2s.ioExceptionMessage.length() > 0) {
      stream.close();
      throw new IOException(s2s.ioExceptionMessage);
    }
    return s2s.getResult();
  }
    
  /**
   * reads two process streams concurrently and returns the content of the first,
   * or of the second if the first is empty, truncated to a maximum length.
   */
  public static String stream2String(InputStream stream, InputStream stream2)
    throws IOException, InterruptedException 
  {
    Stream2String s2s = new Stream2String(stream);
    Stream2String s2s2 = new Stream2String(stream2);
    s2s.start();
    // Both readers are started before either is joined, so neither stream waits while the other is
    // being drained.
    s2s2.start();
    s2s.join();
    s2s2.join();
    if (s2s.ioExceptionMessage.length() > 0) {
      stream.close();
      throw new IOException(s2s.ioExceptionMessage);
    }
    if (s2s2.ioExceptionMessage.length() > 0) {
      stream2.close();
      throw new IOException(s2s2.ioExceptionMessage);
    }
    // A 1500-character result keeps its first 1000 characters plus the label, giving 1007
    // characters.
    final int maxLength=1000;
    final String etcLabel="  [...]";
    String res=s2s.getResult();
    String res2=s2s2.getResult();
    if(res.length()>maxLength)
      res=res.substring(0, maxLength) + etcLabel;
    if(res2.length()>maxLength)
      res2=res2.substring(0, maxLength) + etcLabel;
    // if res is empty, return res2 instead
    if (res.length()==0)
      return res2;
    // The first result wins whenever it has any text; the second is returned only when the first
    // is empty.
    return res;
  }
    
  /**
   * Copies raw bytes in 1 MB chunks until end of stream; it neither flushes nor closes the output.
   */
  private static class ConcurrentStreamWrite extends Thread {
    
    private InputStream is;
    private OutputStream writeOut;
    
    public String ioExceptionMessage = "";
        
    public ConcurrentStreamWrite(InputStream is, OutputStream writeToStream) {
      this.is = is;
      this.writeOut = writeToStream;
    }
        
    public void run() {
      try {
        byte[] buffer = new byte[1048576]; // 1MB buffer
        int len;
        while ((len = is.read(buffer)) != -1)
          writeOut.write(buffer, 0, len);
      } catch (IOException ioe) {
        ioExceptionMessage = ioe.getMessage();
      }
    }
  }
    
  public static void redirectStream(final InputStream readFrom, 
      final OutputStream writeTo) throws IOException, InterruptedException 
  {
    ConcurrentStreamWrite csw1=new ConcurrentStreamWrite(readFrom, writeTo);
    csw1.start();
    // Joining right after start makes this a blocking copy; on failure both streams are closed
    // before the IOException is thrown.
    csw1.join();
    if (csw1.ioExceptionMessage.length() > 0) {
      readFrom.close();
      writeTo.close();
      throw new IOException(csw1.ioExceptionMessage);
    }
  }
  
  public static void concurrentRedirectStreams(
      final InputStream is1,
      final InputStream is2,
      final OutputStream writeTo1,
      final OutputStream writeTo2) 
    throws IOException, InterruptedException 
  {
    ConcurrentStreamWrite csw1=new ConcurrentStreamWrite(is1, writeTo1);
    ConcurrentStreamWrite csw2=new ConcurrentStreamWrite(is2, writeTo2);
    csw1.start();
    csw2.start();
    csw1.join();
    csw2.join();
    // If both copies fail, only the first pair of streams is closed and only its message is
    // thrown.
    if (csw1.ioExceptionMessage.length() > 0) {
      is1.close();
      writeTo1.close();
      throw new IOException(csw1.ioExceptionMessage);
    }
    if (csw2.ioExceptionMessage.length() > 0) {
      is2.close();
      writeTo2.close();
      throw new IOException(csw2.ioExceptionMessage);
    }
  }
}
