/*
 * Turns strings, byte arrays, longs and file contents into SHA-1 or MD5 digests, most of them
 * returned as lowercase hex strings built by toHexString from the hexChar table. generateKey
 * hashes a license string with the context-aware sha1 overload and keeps ten characters of the
 * 40-character digest. The sha1 and md5 overloads that take an ApplicationContext log a missing
 * algorithm, pass it to the context's registered handler and then end the process. The other
 * overloads throw NoSuchAlgorithmException to the caller instead. getPlatformText maps the current
 * platform to a short lowercase word.
 */
package com.zalvevio.baseimplementation.framework;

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
 * RegistrationUtils contains methods for generating registration keys
 */
public class RegistrationUtils
{
    /**
     * Shared by the catch blocks of the context-aware sha1 and md5 overloads.
     */
    private static Logger logger = Logger.getLogger("com.zalvevio.baseimplementation.framework.RegistrationUtils");

    /**
     * Generated a Key over a license key string
     * @param licenseString  a base string to generate the key from
     */
    public static String generateKey(ApplicationContext appContext, String licenseString)
    {
        // A SHA-1 digest is 20 bytes, which toHexString turns into 40 hex characters, so both
        // substrings below stay in range.
        String keyMac = RegistrationUtils.sha1(appContext, licenseString);
        // grab characters 0-4 and characters 35-39 of the hex digest
        String calcKey = keyMac.substring(0, 5);
        // The key is digest characters 0 to 4 followed by characters 35 to 39, so it is always 10
        // characters long.
        calcKey += keyMac.substring(35,40);
            
        return calcKey;
    }

    public static String sha1(String message) throws NoSuchAlgorithmException
    {
        String mac = "";
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // getBytes() encodes with the platform default charset, so for non-ASCII text the digest
        // depends on that charset.
        mac = toHexString(digest.digest(message.getBytes()));
        return mac;
    }

    public static String sha1(byte[] bytes) throws NoSuchAlgorithmException
    {
        String mac = "";
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        mac = toHexString(digest.digest(bytes));
        return mac;
    }

    /**
     * Unboxing a null Long throws NullPointerException before any hashing.
     */
    public static String sha1(Long l) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[8];
        // The long is written big-endian, most significant byte first; for l = 1, bytes 0 to 6 are
        // 0 and byte 7 is 1.
        bytes[0] = (byte) ((l >> 56) & 0xff);
        bytes[1] = (byte) ((l >> 48) & 0xff);
        bytes[2] = (byte) ((l >> 40) & 0xff);
        bytes[3] = (byte) ((l >> 32) & 0xff);
        bytes[4] = (byte) ((l >> 24) & 0xff);
        bytes[5] = (byte) ((l >> 16) & 0xff);
        bytes[6] = (byte) ((l >> 8) & 0xff);
        bytes[7] = (byte) ((l >> 0) & 0xff);
        String mac = "";
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        mac = toHexString(digest.digest(bytes));
        return mac;

    }
    
    public static String sha1(ApplicationContext appContext, String message)
    {
        String mac = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            mac = toHexString(digest.digest(message.getBytes()));
        }
        catch (NoSuchAlgorithmException e)
        {
            String errorMsg = "Couldn't perform program_registration";
            logger.log(Level.SEVERE, errorMsg, e);
            appContext.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
            // The process exits after the handler runs, so callers do not go on with an empty
            // digest.
            System.exit(0);
        }

        return mac;
    }

    /**
     * An MD5 digest is 16 bytes, so the result is 32 hex characters.
     */
    public static String md5(ApplicationContext appContext, String message)
    {
        String mac = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            mac = toHexString(digest.digest(message.getBytes()));
        }
        catch (NoSuchAlgorithmException e)
        {
            String errorMsg = "Couldn't perform program_registration";
            logger.log(Level.SEVERE, errorMsg, e);
            appContext.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
            System.exit(0);
        }

        return mac;
    }

    /**
     * Generate MD5 Checksum for a file
     * @param f a file
     * @return the checksum
     */
     public static BigInteger md5(File f) throws IOException, NoSuchAlgorithmException  {
        // Unlike the string overloads, this one returns the digest as a BigInteger rather than a
        // hex string.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream is = new FileInputStream(f);
        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            // The file is read in 8 KB chunks and the digest is fed only the bytes actually read;
            // the loop ends when read returns -1 at end of file.
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative even when the first digest byte has its high
            // bit set.
            BigInteger bigInt = new BigInteger(1, md5sum);
            return bigInt;
        }
        finally {
            try {
                // The stream is closed in finally whether hashing succeeds or throws; a failure to
                // close is not reported.
                is.close();
            }
            catch(IOException e) {
                // Ignore this
            }
        }
    }


    /**
     * Lowercase hex digits indexed by nibble value 0 to 15.
     */
    private static char[] hexChar =
            {'0', '1', '2', '3',
                    '4', '5', '6', '7',
                    '8', '9', 'a', 'b',
                    'c', 'd', 'e', 'f'};

    /**
     * Returns "linux", "mac" or "windows", and an empty string for any other platform.
     */
    public static String getPlatformText(){
            String platform = "";
            if (Platform.getCurrentPlatform() == Platform.LINUX){
                platform = "linux";
            } else if (Platform.getCurrentPlatform() == Platform.MAC){
                platform = "mac";
            } else if (Platform.getCurrentPlatform() == Platform.WINDOWS){
                platform = "windows";
            } 
            return platform;
    }

    private static String toHexString(byte[] b)
    {
        // Each byte becomes exactly two characters, so the buffer is sized once.
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
            // The mask drops sign extension before the shift; byte 0xAB gives index 10, 'a', here
            // and index 11, 'b', on the next line.
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }
}
