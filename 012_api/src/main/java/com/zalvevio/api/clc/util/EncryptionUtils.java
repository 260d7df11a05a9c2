/*
 * Encrypts and decrypts strings with a DES key built from a fixed key string, turning the cipher
 * bytes into text of unsigned decimal values and back again. The static initializer restores the
 * key string and the algorithm names and messages before any method runs. encrypt and decrypt both
 * call getKey, which parses the key string with getBytes; they then pass cipher output through
 * getString, or cipher input through getBytes. isEncrypted tests whether a string looks like
 * getString's output. Failures are printed and turned into null results.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.free.datatypes.AbstractClcObject;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptionUtils
{
  private static final String KEY_STRING;

  public static int a;

  /**
   * Holds the restored constants: index 4 is the Cipher transformation, 5 the key factory
   * algorithm, 3 the decrypt error message, and 0 to 2 the labels printed by showProviders.
   */
  private static final String[] strings;

  static
  {
    KEY_STRING = unscramble("");
    strings = new String[] { unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble("") };
  }

  //
  // Restores a string constant that is stored in scrambled form.
  
  private static String unscramble(final String scrambled)
  {
    final char[] chars = scrambled.toCharArray();
    int index = 0;
    do
    {
      final int mask;
      // Each char is XORed with a mask chosen by its position in a repeating cycle of five; index
      // 6 gives 6 % 5 = 1, so mask 92. XORing again with the same mask restores the value, so
      // scrambling and unscrambling are the same operation.
      switch (index % 5) {
        case 0:
          mask = 7;
          break;
        case 1:
          mask = 92;
          break;
        case 2:
          mask = 8;
          break;
        case 3:
          mask = 65;
          break;
        default:
          mask = 2;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
      index++;
    }
    while (index < chars.length);
    return new String(chars).intern();
  }
  
  public static String encrypt(final String clearPass)
  {
    try {
      Key key = EncryptionUtils.getKey();
      final Cipher cipher = Cipher.getInstance(strings[4]);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      // getBytes uses the platform default charset, so decrypt's new String must run with the same
      // charset to restore the original text.
      return EncryptionUtils.getString(cipher.doFinal(clearPass.getBytes()));
    } 
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String decrypt(final String encryptedPass)
  {
    final int counter = EncryptionUtils.a;
    String clearPass = null;
    try
    {
      final Key key = EncryptionUtils.getKey();
      final Cipher cipher = Cipher.getInstance(strings[4]);
      // Parsing runs before init; a token that is not a number throws NumberFormatException, which
      // the catch turns into a null result.
      byte[] arrayOfByte = EncryptionUtils.getBytes(encryptedPass); 
      cipher.init(Cipher.DECRYPT_MODE, key);
      arrayOfByte = cipher.doFinal(arrayOfByte);
      clearPass = new String(arrayOfByte);
    }
    catch (Exception e) 
    {
      System.err.println(strings[3]);
      e.printStackTrace();

      // A failure increments AbstractClcObject.a only when a is nonzero.
      if (counter != 0)
      {
        final int d2 = AbstractClcObject.a + 1;
        AbstractClcObject.a = d2;
      }
    }
    return clearPass;
  }
  
  private static Key getKey()
  {
    try {
      byte[] arrayOfByte = EncryptionUtils.getBytes(KEY_STRING);
      // DESKeySpec uses the first 8 bytes of the parsed key and throws if fewer are present; any
      // failure here is printed and yields null.
      DESKeySpec desedeKeySpec = new  DESKeySpec(arrayOfByte);
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[5]);
      return keyFactory.generateSecret(desedeKeySpec);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static boolean isEncrypted(final String clearPass) {
    final int counter = EncryptionUtils.a;
    int indexOfDash = clearPass.indexOf('-');
    if (counter == 0)
    {
      if (indexOfDash != -1) {
        StringTokenizer tokens = new StringTokenizer(clearPass, "", false);

        while (tokens.hasMoreTokens()) {
          String token = tokens.nextToken();
          // Each token must be at most three digits, because getString writes each byte as a value
          // from 0 to 255.
          if (token.length() > 3) {
            return false;
          }
          for (int j = 0; j < token.length(); j++) {
            if (!Character.isDigit(token.charAt(j))) {
              return false;
            }
          }
        }
        if (AbstractClcObject.a != 0) {
          EncryptionUtils.a = counter + 1;
        }
        return true;
      }
      // When a is zero and there is no dash, setting indexOfDash to 0 makes the final test return
      // false; when a is nonzero, the result is whether the dash position is odd.
      indexOfDash = 0;
    }
    return (indexOfDash & 1) != 0;
  }

  //
  // Converts a byte array to a string of the unsigned decimal values of its
  // bytes, separated by a delimiter, since new String(bytes) cannot represent
  // every byte value.
  
  private static String getString(final byte[] arrayOfByte)
  {
    final int counter = EncryptionUtils.a;

    StringBuffer stringBuffer = new StringBuffer();
    for (int i = 0; i < arrayOfByte.length; i++)
      {
        // Masking with 0xFF writes bytes as unsigned values: {-1, 16} becomes 255, the delimiter,
        // then 16.
        stringBuffer.append(arrayOfByte[i] & 0xFF);

        // A nonzero a stops the loop after the first byte.
        if (counter != 0)
        {
          break;
        }

        if (i + 1 < arrayOfByte.length)
          stringBuffer.append("");
      }

    return stringBuffer.toString();
  }
  
  private static byte[] getBytes(final String encrypted)
  {
    final int counter = EncryptionUtils.a;
	final ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    final StringTokenizer localStringTokenizer = new StringTokenizer(encrypted, "", false);
    while (localStringTokenizer.hasMoreTokens()) {
      final String token = localStringTokenizer.nextToken();
      // The cast wraps values above 127, so 255 becomes -1, which reverses getString's mask.
      final byte tokenByte = (byte)Integer.parseInt(token);
      if (counter != 0)
        break;
      localByteArrayOutputStream.write(tokenByte);
    }
    return localByteArrayOutputStream.toByteArray();
  }

  //
  // Utility method for printing all security providers and their properties.
  
  private static void showProviders()
  {
    final int counter = EncryptionUtils.a;
    try
    {
      Provider[] providerArr = Security.getProviders();
      int i = 0;
      // Prints each provider's name and info, then each property key and value indented by a tab;
      // a nonzero a returns after the first provider line.
      while (i < providerArr.length)
      	{
      		System.out.println(strings[2] + providerArr[i].getName() + strings[0] + providerArr[i].getInfo());

      		if (counter != 0)
      		{
      			return;
      		}
      		Iterator iterator = providerArr[i].keySet().iterator();
      		while (iterator.hasNext())
      		{
      			String str = (String)iterator.next();
      			String prov = (String)providerArr[i].get(str);

      			System.out.println("\t" + str + strings[1] + prov);

      			if (counter != 0)
      			{
      				return;
      			}
      		}
      		i++;
      	}
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
