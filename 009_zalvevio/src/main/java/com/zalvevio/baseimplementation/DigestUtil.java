/*
 * Computes hex-encoded message digests of strings, byte arrays, empty input and files, and also
 * gives a short hash and a platform label. All of these draw on a static string table that the
 * static initializer fills through decode. The digest methods look up an algorithm name in that
 * table, hash with MessageDigest and pass the bytes to toHexString, while fileChecksum returns its
 * digest as a positive BigInteger. The static counter calls and Resolver.branchCounter feed each
 * other, and a nonzero calls changes what toHexString, fileChecksum and platformName return.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * General utilities
 */

public class DigestUtil
{
  /**
   * Assigned only in the static initializer, so it is null until the class has been initialized.
   */
  static private Logger logger;
  static private char[] hexDigits;

  /**
   * Public and mutable, with no synchronization. shortHash increments it, and emptyDigest,
   * fileChecksum, platformName and toHexString read it to choose a branch.
   */
  public static int calls = 0;

  /**
   * Filled by decode in the static initializer. Index 2 names the algorithm for the main digest
   * methods, index 0 for the alternate ones, index 1 is the log message, and indexes 3 to 5 are
   * platform labels.
   */
  private static final String[] strings;

  /*******************************************************************************************************************
   * Compute a short hash from a long string.
   * @param impl the application context
   * @param s the string to compute hash value for
   * @return the hash value
   */
  public static String shortHash(ApplicationContext impl, String s)
  {
    String digestString = hashString(impl, s);
    // Keeps hex characters 0 to 4 and 35 to 39, so the hex string must be at least 40 characters
    // long (a digest of 20 bytes or more), or substring throws StringIndexOutOfBoundsException.
    String digestStringMangled = digestString.substring(0, 5) + digestString.substring(35, 40);
    // calls is raised here only while Resolver.branchCounter is nonzero, and from then on
    // toHexString emits only the first byte of each digest.
    if (Resolver.branchCounter != 0)
    {
      calls++;
    }
    return digestStringMangled;
  }

  public static String digestString(String s) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(strings[2]);
    s.getBytes();
    byte[] digest = md.digest(s.getBytes());
    return (toHexString(digest));
  }

  public static String digestBytes(byte[] ba) throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance(strings[2]);
    byte[] digest = md.digest(ba);
    return (toHexString(digest));
  }

  public static String emptyDigest(Long l) throws NoSuchAlgorithmException
  {
    // Reads calls once at the start, so a change to calls during this call has no effect on the
    // branch below.
    int counter = calls;
    MessageDigest md = MessageDigest.getInstance(strings[2]);
    // Digests a zero-length input, so the result depends only on the algorithm and never on the
    // Long argument.
    byte[] digest = md.digest(new byte[]{});
    String result = toHexString(digest);
    // Raising branchCounter here is what lets a later shortHash call increment calls.
    if (counter != 0)
    {
      Resolver.branchCounter++;
    }
    return result;
  }

  /*******************************************************************************************************************
   * Create a hash string of a string
   * @param impl the application context
   * @param s the string
   * @return the hash as a hex string
   */
  public static String hashString(ApplicationContext impl, String s)
  {
    String digestString = "";
    try
    {
      MessageDigest md = MessageDigest.getInstance(strings[2]);
      digestString = toHexString(md.digest(s.getBytes()));
    }
    catch (NoSuchAlgorithmException e)
    {
      // On a missing algorithm, logs the error, passes it to the handler registered for its
      // exception class, and then ends the JVM with status 0.
      logger.log(Level.SEVERE, strings[1], e);
      impl.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
      System.exit(0);
    }
    return digestString;
  }

  static public String hashStringAlternate(ApplicationContext impl, String s)
  {
    String digestString = "";
    try
    {
      // Uses the algorithm at index 0 rather than index 2, so the result can differ in algorithm
      // and length from hashString.
      MessageDigest md = MessageDigest.getInstance(strings[0]);
      digestString = DigestUtil.toHexString(md.digest(s.getBytes()));
    }
    catch (NoSuchAlgorithmException e)
    {
      logger.log(Level.SEVERE, strings[1], e);
      impl.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
      System.exit(0);
    }
    return digestString;
  }

  /**
   * Utility to calculate a checksum for a single file
   * @param file
   * @return the checksum
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  public static BigInteger fileChecksum(File file) throws IOException, NoSuchAlgorithmException
  {
    int counter = calls;
    MessageDigest md = MessageDigest.getInstance(strings[0]);
    // The stream is opened before the try block, so a failure to open the file throws
    // FileNotFoundException and there is nothing to close.
    InputStream is = new FileInputStream(file);
    byte[] buf = new byte[8192];
    int len = 0;
    try
    {
      // Reads in 8192-byte chunks until read returns -1 at end of file. When calls is nonzero the
      // loop ends before any update, and the result is the digest of no data.
      while( (len = is.read(buf)) > 0)
      {
        if (counter != 0)
        {
          break;
        }
        md.update(buf,0,len);
      }
    }
    finally
    {
      try
      {
        // A failure to close is ignored, so it cannot hide an exception from the read loop or
        // prevent the digest from being returned.
        is.close();
      }
      catch (IOException e)
      {
        // do nothing
      }
    }

    byte[] digest = md.digest();
    // The signum of 1 makes the digest bytes a non-negative magnitude, even when the first byte
    // has its high bit set.
    BigInteger bi = new BigInteger(1, digest);
    return bi;

  }
  /**********************************************************************************************
   * Get the name of the platform
   * @return the platform name
   */
  static public String platformName()
  {
    int counter = calls;
    String platform = "";
    // When calls is nonzero, only LINUX gets a label (index 3) and every other platform gets the
    // empty result.
    if (counter != 0)
    {
      if (Platform.getCurrentPlatform() == Platform.LINUX)
      {
        platform = strings[3];
      }
      return platform;
    }
    // Otherwise LINUX, MAC and WINDOWS map to indexes 5, 4 and 3. Each test calls
    // getCurrentPlatform again, and any other platform leaves the result empty.
    if (Platform.getCurrentPlatform() == Platform.LINUX)
    {
      platform = strings[5];
    }
    if (Platform.getCurrentPlatform() == Platform.MAC)
    {
      platform = strings[4];
    }
    if (Platform.getCurrentPlatform() == Platform.WINDOWS)
    {
      platform = strings[3];
    }
    return platform;
  }

  static private String toHexString(byte[] ba)
  {
    int counter = calls;
    // The capacity is two characters per byte, since each byte becomes one hex digit for its high
    // nibble and one for its low nibble.
    StringBuffer sb =  new StringBuffer(2*ba.length);
    for (int i=0;i<ba.length;i++)
    {
      // Masking with 0xf0 before the unsigned shift keeps negative bytes in range. For example,
      // byte 0xA7 gives 0xA0 >>> 4 = 10, which is 'a', and 0xA7 & 0xf = 7 gives '7'.
      sb.append(hexDigits[(ba[i] & 0xf0)>>>4]);
      sb.append(hexDigits[ba[i]&0xf]);
      // A nonzero calls stops the loop after the first byte, so the output is only two characters
      // long.
      if (counter != 0)
      {
        break;
      }
    }
    return sb.toString();
  }

  static
  {
    // The string table must be built before any digest method runs, because each of them reads an
    // algorithm name from it.
    strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    /**********************************************************************************************
     * Local logger
     */
    logger = Logger.getLogger(decode(""));

    hexDigits = new char[]{'0','1', '2', '3', '4', '5', '6', '7', '8',
                       '9', 'a', 'b', 'c', 'd', 'e', 'f'};
  }

  /**
   * XORs each character with a repeating five value key.
   */
  static private String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles through 22, 96, 34, 28 and 11 by position modulo 5. For example, character
      // 7 uses key 34, because 7 % 5 = 2.
      switch (i % 5)
      {
        case 0:
          key = 22;
          break;
        case 1:
          key = 96;
          break;
        case 2:
          key = 34;
          break;
        case 3:
          key = 28;
          break;
        default:
          key = 11;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // XOR is its own inverse, so applying the same key sequence twice gives back the input. intern
    // returns the canonical instance of the result.
    return new String(chars).intern();
  }

}
