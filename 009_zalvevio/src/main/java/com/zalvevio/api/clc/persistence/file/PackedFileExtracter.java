/*
 * Inspects a packed data file from the command line: main passes a path from the string table to
 * listEntries, which opens it through PackedFileImpl and prints the class of each stored object,
 * then the entries collection itself. Two more helpers, which main does not call, scan a file for
 * long runs of zero bytes and copy a byte range that starts on a 16-byte block boundary into
 * another file.
 */
package com.zalvevio.api.clc.persistence.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

class PackedFileExtracter {
  
  /**
   * Filled once by the static initializer; slots 0 and 1 make up the zero-run report text and slot
   * 2 is the path that main opens.
   */
  private static final String[] stringTable;
  
  // Decodes the XOR-masked string table
  static {
    String[] strings =  stringTable = new String[3];
    int pos = 0;
    int xor = -1;
    String[] table = strings;
    String strBuffer = "";
    decode:
    while (true) {
      char[] chars = strBuffer.toCharArray();
      int charpos = chars.length;
      int start = 0;
      boolean more = ! (charpos <= 1);
      for (int i = start; ; i = start) {
        if (! more) {
          int key;
          // Each character is XORed with one of five keys chosen by its position modulo 5, so
          // position 7 uses the case 2 key.
          switch (start % 5) {
          case 0: key = 0x4D; break;
          case 1: key = 0x51; break;
          case 2: key = 0x66; break;
          case 3: key = 0x7C; break;
          default: key = 0x52; break;
          }
          chars[i] = (char) (chars[i] ^ key);
          start ++;
          more = true;
          continue;
        }
        if (charpos > start) {
          more = false;
          continue;
        }
        String result = new String(chars).intern();
        // The xor state steps through -1, 0 and 1, storing the decoded strings into slots 0, 1 and
        // 2 in that order before the loop exits.
        switch (xor) {
        case 0: table[pos] = result;
          table = strings;
          pos = 2;
          strBuffer = "";
          xor = 1;
          continue decode;
        case 1: table[pos] = result;
          break decode;
        default: table[pos] = result;
          table = strings;
          pos = 1;
          strBuffer = "";
          xor = 0;
          continue decode;
        }
      }
    }
  }
 
  public static void main (String[] args) throws Exception {
    listEntries (stringTable [2]);
  }

  private static void listEntries(String path) throws Exception {
    File file = new File (path);
    PackedFileImpl packedFile = PackedFileImpl.getPackedFileForReading(file);
    for (int key : packedFile.entries.keySet()) {
      Object entry = packedFile.readObject (key);
      System.out.println (entry.getClass().getName());
    }
    System.out.println (packedFile.entries);
  }

  @SuppressWarnings("unused")
  private static void scanForZeroBlocks(String path) throws Exception {
    InputStream inputStream =
      new BufferedInputStream (new FileInputStream (path));
    long index = 0;
    int zeroCount = 0;
    try {
      while (true) {
        int input = inputStream.read ();
        // At end of input, index equals the file length, so a run of zeros at the end of the file
        // is still reported.
        if (input < 0) {
          printZeroCount (index, zeroCount);
          return;
        }
        if (input == 0) {
          zeroCount ++;
        }
        else if (zeroCount > 0) {
          printZeroCount (index, zeroCount);
          zeroCount = 0;
        }
        index ++;
      }
    }
    finally {
     inputStream.close ();
    }
  }

  private static void printZeroCount(long index, int zeroCount) {
    // Only runs longer than 1000 bytes print, and index is the offset just past the run, so zeros
    // at offsets 0 to 1499 report a count of 1500 at index 1500.
    if (zeroCount > 1000) System.out.println (stringTable [1] + zeroCount + stringTable [0] + index);
  }

  @SuppressWarnings("unused")
  private static void extract(String fromPath, String toPath, long block, int length) throws Exception {
    RandomAccessFile inputFile = new RandomAccessFile (fromPath, "");
    OutputStream outputStream =
      new BufferedOutputStream (new FileOutputStream (toPath));
    try {
      // Block numbers count 16-byte units, so block 3 starts at byte 48, and readFully throws if
      // fewer than length bytes remain after that offset.
      inputFile.seek (block << 4);
      byte[] buffer = new byte [length];
      inputFile.readFully (buffer);
      outputStream.write (buffer);
      outputStream.close ();
    }
    finally {
      inputFile.close ();
    }
  }
}
