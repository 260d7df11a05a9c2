/*
 * Static helpers for the .cas binary layout: little-endian fixed-width ints and longs, a one-,
 * three- or five-byte flex number, length-prefixed strings in the JVM's sun.jnu.encoding, and enum
 * sets packed one bit per constant. Each reader turns a premature end of stream into an
 * IOException through throwUnexpectedEndOfFile. The string and enum-set helpers build on the
 * number and readFully primitives, so readers and writers must be paired in the same order.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Some tools to access .cas files.
 */
public final class CasIoTools
{
  private CasIoTools()
  {
  }

  public static final int EOF = -1;

  /**
   * The versions table holds four 4-byte entries whose last byte counts 0 to 3.
   */
  public static final byte[] MAGIC_NUMBER = { 0x43, 0x4c, 0x43, (byte) 0x80 };
  public static final byte[][] MAGIC_NUMBER_VERSIONS = { { 0x00, 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00, 0x01 }, { 0x00, 0x00, 0x00, 0x02 }, { 0x00, 0x00, 0x00, 0x03 } };

  /**
   * Each mask is double the one before, giving 1, 2, 4 and 8, the bits for CasMatchFlags ordinals
   * 0 to 3.
   */
  public static final int CAS_MATCH_FLAGS_MASK_MATCHED = 1;
  public static final int CAS_MATCH_FLAGS_MASK_MULTI_MATCH = CAS_MATCH_FLAGS_MASK_MATCHED << 1;
  public static final int CAS_MATCH_FLAGS_MASK_MULTI_ALIGN = CAS_MATCH_FLAGS_MASK_MULTI_MATCH << 1;
  public static final int CAS_MATCH_FLAGS_MASK_PART_OF_PAIR = CAS_MATCH_FLAGS_MASK_MULTI_ALIGN << 1;

  /**
   * Alignment masks run 1, 2, 4, 8 and 16, the bits for CasAlignmentFlags ordinals 0 to 4.
   */
  public static final int CAS_ALIGNMENT_FLAGS_MASK_REVERSED = 1;
  public static final int CAS_ALIGNMENT_FLAGS_MASK_HAS_QUALITY = CAS_ALIGNMENT_FLAGS_MASK_REVERSED << 1;
  public static final int CAS_ALIGNMENT_FLAGS_MASK_WRAPPED = CAS_ALIGNMENT_FLAGS_MASK_HAS_QUALITY << 1;
  public static final int CAS_ALIGNMENT_FLAGS_MASK_READ_CONVERSION = CAS_ALIGNMENT_FLAGS_MASK_WRAPPED << 1;
  public static final int CAS_ALIGNMENT_FLAGS_MASK_REFERENCE_CONVERSION = CAS_ALIGNMENT_FLAGS_MASK_READ_CONVERSION << 1;

  /**
   * Enumeration of legacy CAS match flags.
   */
  enum CasMatchFlags
  {
    MATCHED,
    MULTI_MATCH,
    MULTI_ALIGN,
    PART_OF_PAIR,
    MULTI_READ,
    UNUSED_5,
    UNUSED_6,
    MORE_FLAGS
  }

  /**
   * Enumeration of alignment flags.
   */
  enum CasAlignmentFlags
  {
    REVERSED,
    HAS_QUALITY,
    WRAPPED,
    READ_CONVERSION,
    REFERENCE_CONVERSION,
    UNUSED_5,
    UNUSED_6,
    UNUSED_7
  }

  /**
   * Reads byteCount bytes least significant first: bytes 0x34 then 0x12 with count 2 give 0x1234,
   * which is 4660. With count 4, a top byte of 0x80 or more makes the result negative.
   */
  public static int readNumber(InputStream is, int byteCount) throws IOException
  {
    int result = 0;
    for (int b = 0; b < byteCount; ++b)
    {
      int byteToWrite = is.read();
      if (byteToWrite == EOF)
      {
        throwUnexpectedEndOfFile();
      }
      byteToWrite <<= (8 * b);
      result |= byteToWrite;
    }
    return result;
  }

  public static int readByte(InputStream is) throws IOException
  {
    int result = is.read();
    if (result == -1)
    {
      throwUnexpectedEndOfFile();
    }
    return result;
  }

  /**
   * Loops because InputStream.read may fill only part of the buffer per call; an empty buffer ends
   * after one zero-length read.
   */
  public static void readFully(InputStream is, byte[] b) throws IOException
  {
    int bytesRead = 0;

    while (true)
    {
      int byteCountRead = is.read(b, bytesRead, b.length - bytesRead);
      if (byteCountRead == EOF)
      {
        throwUnexpectedEndOfFile();
      }
      else
      {
        bytesRead += byteCountRead;
      }

      if (bytesRead >= b.length)
      {
        break;
      }
    }
  }

  /**
   * Writes the low byteCount bytes, least significant first, and drops higher bits, so 70000
   * (0x11170) with count 2 writes 0x70, 0x11.
   */
  public static void writeNumber(OutputStream os, int number, int byteCount) throws IOException
  {
    int numberToWrite = number;
    for (int b = 0; b < byteCount; ++b)
    {
      os.write(numberToWrite & 255);
      numberToWrite >>>= 8;
    }
  }

  public static long readLong(InputStream is) throws IOException
  {
    long result = 0;
    for (int b = 0; b < 8; ++b)
    {
      // Held as long so a shift of up to 56 bits keeps every byte.
      long byteToWrite = is.read();
      if (byteToWrite == (long) EOF)
      {
        throwUnexpectedEndOfFile();
      }
      byteToWrite <<= (8 * b);
      result |= byteToWrite;
    }
    return result;
  }

  public static void writeLong(OutputStream os, long number) throws IOException
  {
    long numberToWrite = number;
    for (int b = 0; b < 8; ++b)
    {
      os.write((int) (numberToWrite & 0xFF));
      numberToWrite >>>= 8;
    }
  }

  private static final int UNDER_TWO_BYTES = 254;
  private static final int UNDER_FOUR_BYTES = 255;

  /**
   * A first byte below 254 is the value itself; 254 announces a 2-byte number and 255 a 4-byte
   * one.
   */
  public static int readFlexNumber(InputStream is) throws IOException
  {
    int firstRead = is.read();
    if (firstRead == -1)
    {
      throwUnexpectedEndOfFile();
    }
    if (firstRead < UNDER_TWO_BYTES)
    {
      return firstRead;
    }

    if (firstRead == UNDER_TWO_BYTES)
    {
      return readNumber(is, 2);
    }
    else
    {
      return readNumber(is, 4);
    }
  }

  /**
   * 300 becomes 254, 0x2C, 0x01, and 70000 becomes 255 followed by four bytes. Negative numbers
   * take the first branch, where write keeps only the low eight bits.
   */
  public static void writeFlexNumber(OutputStream os, int number) throws IOException
  {
    if (number < UNDER_TWO_BYTES)
    {
      os.write(number);
    }
    else if (number < 65536)
    {
      writeNumber(os, UNDER_TWO_BYTES, 1);
      writeNumber(os, number, 2);
    }
    else
    {
      writeNumber(os, UNDER_FOUR_BYTES, 1);
      writeNumber(os, number, 4);
    }
  }

  /**
   * A zero length reads back as null, and writeString writes zero for both null and empty strings,
   * so an empty string round-trips to null. Both sides use sun.jnu.encoding, so writer and reader
   * need the same value of that property.
   */
  public static String readString(InputStream is) throws IOException
  {
    int length = readFlexNumber(is);
    if (length == 0)
    {
      return null;
    }

    String fileEncoding = System.getProperty("sun.jnu.encoding");
    byte[] buffer = new byte[length];

    readFully(is, buffer);

    try {
      return new String(buffer, fileEncoding);
    }
    catch (UnsupportedEncodingException ex) {
      throw new AssertionError("String encoding problem.");
    }
  }

  public static void writeString(OutputStream os, String string) throws IOException
  {
    if (string == null || string.length() == 0)
    {
      writeFlexNumber(os, 0);
    }
    else
    {
      String fileEncoding = System.getProperty("sun.jnu.encoding");
      byte[] data = string.getBytes(fileEncoding);

      writeFlexNumber(os, data.length);
      os.write(data);
    }
  }

  /**
   * Counts the bytes needed for values 0 to number - 1: 256 gives 1, 257 gives 2, and 1 or less
   * gives 0.
   */
  public static int getByteCount(int number)
  {
    int result = 0;
    int numberToReduce = number - 1;
    while (numberToReduce > 0)
    {
      ++result;
      numberToReduce >>>= 8;
    }
    return result;
  }

  /**
   * Writes ceil(n/8) bytes, setting bit i & 7 of byte i >> 3 for the constant with ordinal i; for
   * MatchFlags, {REVERSED, WRAPPED} is the single byte 0x11.
   */
  public static <E extends Enum<E>> void writeEnumSet(OutputStream os, Class<E> enumClass, Set<E> enumSet) throws IOException
  {
    E[] constants = enumClass.getEnumConstants();
    byte[] bytes = new byte[(constants.length >> 3) + ((constants.length & 7) == 0 ? 0 : 1)];
    for (int i = 0; i < constants.length; ++i)
    {
      if (enumSet.contains(constants[i]))
      {
        bytes[i >> 3] |= (1 << (i & 7));
      }
    }
    os.write(bytes);
  }

  /**
   * Reads the same number of bytes writeEnumSet writes; padding bits past the last constant are
   * ignored.
   */
  public static <E extends Enum<E>> Set<E> readEnumSet(InputStream is, Class<E> enumClass) throws IOException
  {
    EnumSet<E> result = EnumSet.noneOf(enumClass);
    E[] constants = enumClass.getEnumConstants();
    byte[] bytes = new byte[(constants.length >> 3) + ((constants.length & 7) == 0 ? 0 : 1)];

    readFully(is, bytes);

    for (int i = 0; i < constants.length; ++i)
    {
      if ((bytes[i >> 3] & (1 << (i & 7))) != 0)
      {
        result.add(constants[i]);
      }
    }
    return result;
  }

  public static void throwUnexpectedEndOfFile() throws IOException
  {
    throw new IOException("Read error: premature end of .cas file");
  }
}
