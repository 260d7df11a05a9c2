package com.zalvevio.client.thin.helper;

/**
 *
 * 64 bit encryption and hex encoding helper.
 *
 * Meant as an obfuscation helper only, do not trust this
 * for anything you want securely hidden.
 *
 *
 */
public class EncryptionHelper
{
    private static final String errorMessage;

    static
    {
        // The message is stored scrambled by XOR with a repeating five value key
        int[] key = { 113, 87, 96, 89, 76 };
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char)(chars[i] ^ key[i % 5]);
        }
        errorMessage = new String(chars).intern();
    }

    private static long key1 = 1218182015774886736L; //First secret key
    private static long key2 = 748718484256557088L; //Second secret key
    
    /**
     * Encrypts and hex encodes a string using a two key encryption.
     * @param s String to be encoded
     * @return The hex encoded encrypted string
     */
    public static String encode(String s)
    {
        if (s == null)
        {
            return null;
        }
        int l = s.length();
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < l; i += 8)
        {
            long d1 = encodeBlock(s, i);
            String d = Long.toHexString(d1);
            int P = d.length();
            for (int p1 = 0; p1 < 16 - P; p1++)
            {
                d = "0" + d; //pads each block to 16 hex digits so blocks can be split apart when decoding
            }
            res.append(d);
        }
        return res.toString();
    }

    /**
     * Encrypts a substring of a string using a two key encryption.
     * The substring is of fixed length in this implementation
     * @param s String in which the substring to be encrypted resides.
     * @param a The first index in the substring to be encrypted
     * @return The encrypted substring as a long
     */
    private static long encodeBlock(String s, int a)
    {
        long retval = 0;
        for (int i = 0; i < 8; i++)
        {
            if (i + a < s.length())
            {
                retval <<= 8;
                retval |= s.charAt(a + i) & 0xFF;
            }
        }
        retval ^= key1;
        retval += key2;
        return retval;
    }

    /**
     * Decrypts a long to unencrypted string.
     * Uses a two key decryption.
     * @param l The long to be decoded
     * @return The decoded string
     */
    private static String decodeBlock(long l)
    {
        l -= key2;
        l ^= key1;
        StringBuffer sb = new StringBuffer();
        for (int i = 0, i2; i < 8; i++)
        {
            if ((i2 = (((int)(l >> (8 * (7 - i)))) & 0xFF)) != 0)
            {
                sb.append((char)i2);
            }
        }
        return sb.toString();
    }

    /**
     * Parses a string of up to 16 hex digits into a long by mapping 0-9, a-f and A-F to a four bit value
     * and shifting these upwards until 16 digits are read in or the string is read out.
     * @param s The string to be parsed.
     * @return The long corresponding to the string.
     */
    private static long parseHex(String s)
    {
        long res = 0;
        for(int i = 0; i < 16 && i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c >= '0') && (c <= '9'))
            {
                res = (res << 4) | (c - '0');
                continue;
            }
            if ((c >= 'a') && (c <= 'f'))
            {
                res = (res << 4) | (c - 'a' + 10);
                continue;
            }
            if ((c >= 'A') && (c <= 'F'))
            {
                res = (res << 4) | (c - 'A' + 10);
                continue;
            }
            throw new RuntimeException(errorMessage);
        }
        return res;
    }

    /**
     * Decrypts a hex encoded encrypted string, using two key decryption.
     * @param s The string to be decoded.
     * @return The decoded string
     */
    public static String decode(String s)
    {
        if (s == null)
        {
            return null;
        }
        char[] c = s.toCharArray();
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < s.length(); i += 16)
        {
            String sa = new String(c, i, Math.min(c.length - i, 16));
            long l = parseHex(sa);
            res.append(decodeBlock(l));
        }
        return res.toString();
    }
}
