/*
 * Encodes ints and shorts, single or in arrays, as big-endian bytes, and narrows int or short
 * arrays element by element. The array encoders call the single-value encoders and copy their
 * bytes into consecutive slots.
 */
package com.zalvevio.api.base.tools.scfexport;

/**
 * Helper class to transform primitive types into byte arrays.
 * All transformations are big endian.
 */
public class ByteTools {
   

   public static byte[] getBytes(int value) {
      // Each shift moves one byte to the low position, most significant first; 0x01020304 yields
      // {1, 2, 3, 4}.
      return new byte[] {
            (byte) ((value >>> 24) & 0xFF),
            (byte) ((value >>> 16) & 0xFF),
            (byte) ((value >>> 8) & 0xFF),
            (byte) ((value >>> 0) & 0xFF)
      };
   }
   
   public static byte[] getBytes(short value) {
      return new byte[] {
            (byte) (value >>> 8 & 0xFF),
            (byte) (value >>> 0 & 0xFF)
      };
   }
   
   public static byte[] getBytes(int[] values) {
      byte[] bytes;
      
      // Four bytes per element, so an empty input yields an empty array.
      bytes = new byte[4 * values.length];
      // k is the write offset and always equals 4 * i.
      for (int i = 0, k = 0; i < values.length; i++, k += 4) {
         byte[] tmp;
         
         tmp = getBytes(values[i]);
         bytes[k + 0] = tmp[0];
         bytes[k + 1] = tmp[1];
         bytes[k + 2] = tmp[2];
         bytes[k + 3] = tmp[3];
      }
      
      return bytes;
   }
   
   public static byte[] getBytes(short[] values) {
      byte[] bytes;
      
      bytes = new byte[2 * values.length];
      for (int i = 0, k = 0; i < values.length; i++, k += 2) {
         byte[] tmp;
         
         tmp = getBytes(values[i]);
         bytes[k + 0] = tmp[0];
         bytes[k + 1] = tmp[1];
      }
      
      return bytes;
   }
   
   public static short[] castToShorts(int[] values) {
      short[] shorts = new short[values.length];
      for (int i = 0; i < values.length; i++) {
         // Keeps only the low 16 bits, so 70000 becomes 4464.
         shorts[i] = (short) values[i];
      }
      return shorts;
   }
   
   public static byte[] castToBytes(short[] values) {
      byte[] bytes = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         bytes[i] = (byte) values[i];
      }
      return bytes;
   }
   
   public static byte[] castToBytes(int[] values) {
      byte[] bytes = new byte[values.length];
      for (int i = 0; i < values.length; i++) {
         // Keeps only the low 8 bits, so 300 becomes 44.
         bytes[i] = (byte) values[i];
      }
      return bytes;
   }
}
