/*
 * Produces hex-encoded SHA-1 and MD5 digests of strings, byte arrays and longs, an MD5 of a file's
 * contents as a number, and a lowercase name for the current platform. Every string digest goes
 * through toHex, which writes two lowercase hex characters per byte. The WithLogging variants
 * handle a missing algorithm by logging it, passing the exception to the context's registered
 * handler and exiting the process, while the sha1Hex and md5File methods throw it to the caller.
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

public class Hashes {
  private static Logger logger = Logger.getLogger("com.zalvevio.baseimplementation.j");
  private static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
      'e', 'f' };

  public static String shortSha1(final ApplicationContext context, final String code) {
    final String sha1WithLogging = sha1WithLogging(context, code);
    // Keeps the first five and the last five of the 40 hex characters, giving a 10-character
    // string.
    return sha1WithLogging.substring(0, 5) + sha1WithLogging.substring(35, 40);
  }

  public static String sha1Hex(final String s) throws NoSuchAlgorithmException {
    String ret = "";
    final MessageDigest program_registration = MessageDigest.getInstance("SHA-1");
    // getBytes uses the platform default charset, so the same non-ASCII text can give different
    // digests on different platforms.
    final byte[] digest = program_registration.digest(s.getBytes());
    ret = toHex(digest);
    return ret;
  }

  /* Return a SHA1 for the bytes */
  public static String sha1Hex(final byte[] s) throws NoSuchAlgorithmException {
    String ret = "";
    final MessageDigest program_registration = MessageDigest.getInstance("SHA-1");
    final byte[] digest = program_registration.digest(s);
    ret = toHex(digest);
    return ret;
  }

  public static String sha1Hex(final Long l) throws NoSuchAlgorithmException {
    // Splits the long into eight bytes, most significant first; for example 1L becomes seven zero
    // bytes followed by 0x01.
    final byte[] byteints = new byte[] { (byte) ((l >> 56) & 0xFF), (byte) ((l >> 48) & 0xFF),
        (byte) ((l >> 40) & 0xFF), (byte) ((l >> 32) & 0xFF), (byte) ((l >> 24) & 0xFF), (byte) ((l >> 16) & 0xFF),
        (byte) ((l >> 8) & 0xFF), (byte) ((l >> 0) & 0xFF), };
    String ret = "";
    final MessageDigest program_registration = MessageDigest.getInstance("SHA-1");
    final byte[] digest = program_registration.digest(byteints);
    ret = toHex(digest);
    return ret;
  }

  public static String sha1WithLogging(final ApplicationContext context, final String code) {
    String ret = "";
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      byte[] digest = sha1.digest(code.getBytes());
      ret = toHex(digest);
    } catch (NoSuchAlgorithmException e) {
      logger.log(Level.SEVERE, "Couldn't perform program_registration", e);
      context.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
      // The process exits with status 0 after the handler has run.
      System.exit(0);
    }
    return ret;
  }

  public static String md5WithLogging(ApplicationContext context, final String code) {
    String ret = "";
    try {
      final MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] digest = md5.digest(code.getBytes());
      ret = toHex(digest);
    } catch (NoSuchAlgorithmException e) {
      logger.log(Level.SEVERE, "Couldn't perform program_registration", e);
      context.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
      System.exit(0);
    }
    return ret;
  }

  public static BigInteger md5File(File f) throws IOException, NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    InputStream is = new FileInputStream(f);
    byte[] buffer = new byte[8192];
    final int read = 0;
    try {
      int read1;
      // Reads in 8192-byte chunks and feeds each chunk to the digest until read reports end of
      // stream.
      while ((read1 = is.read(buffer)) > 0) {
        messageDigest.update(buffer, 0, read1);
      }
      byte[] digest = messageDigest.digest();
      // Signum 1 makes the digest a non-negative number; leading zero bytes vanish, so its hex
      // form can be shorter than 32 digits.
      return new BigInteger(1, digest);
    } finally {
      try {
        is.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Returns an empty string when the platform is none of Linux, Mac or Windows.
   */
  public static String getPlatformName() {
    String os = "";
    if (Platform.getCurrentPlatform() == Platform.LINUX) {
      os = "linux";
    } else if (Platform.getCurrentPlatform() == Platform.MAC) {
      os = "mac";
    } else if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
      os = "windows";
    }
    return os;
  }

  private static String toHex(final byte[] buf) {
    StringBuffer sb = new StringBuffer(buf.length * 2);
    for (int i = 0; i < buf.length; i++) {
      // High nibble first, then low nibble, so byte 0x3C yields 3c.
      sb.append(HEX_DIGITS[(buf[i] & 0xf0) >>> 4]);
      sb.append(HEX_DIGITS[buf[i] & 0x0f]);
    }
    return sb.toString();
  }
}
