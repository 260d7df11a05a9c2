/*
 * Keeps a static list of string encryptors and one default among them. encrypt always goes through
 * the default, while isEncrypted and decrypt walk the list in registration order and act on the
 * first encryptor whose isEncrypted accepts the text. After the static block the list holds
 * Clc1Encryption then Clc2Encryption, with Clc2Encryption as the default. Clc2Encryption runs DES
 * in ECB mode with PKCS5 padding and hands the cipher bytes to ByteArrayEnvelope, which writes
 * them as a "$id$" prefix followed by a base-36 number.
 */
package com.zalvevio.api.base.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.math.BigInteger;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.slf4j.Logger;

public class EncryptionUtils {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, EncryptionUtils.class);
    /**
     * Order matters here, because decrypt and isEncrypted scan this list from front to back and
     * stop at the first match.
     */
    private static List<Encryptor> encryptions = new ArrayList<Encryptor>(); 
    private static Encryptor defaultEncryption;
    static {
        // addEncryption makes Clc1Encryption the default because none is set yet; the next line
        // then replaces that default and appends Clc2Encryption after it.
        addEncryption(new Clc1Encryption());
        setDefaultEncryption(new Clc2Encryption());
    }
    /** Encrypt a string
     * */
    public static String encrypt(String str){
        // Throws NullPointerException if the default has been cleared to null.
        return getDefaultEncryption().encrypt(str);
    }
    /** Returns true if the parameter is encrypted by any registered encryption.*/
    public static boolean isEncrypted(String str) {
        for(Encryptor e : encryptions) {
            if(e.isEncrypted(str)) {
                return true;
            }
        }
        return false;
    }
    /** Decrypts a string. Returns the decrypted string or null if 
     * the string could not be decrypted. */
    public static String decrypt(String str) {
        for(Encryptor e : encryptions) {
            try {
                // An encryptor whose prefix test fails is skipped, and the first match decides. A
                // null from its decrypt is returned at once, and only a thrown exception moves on
                // to the next encryptor.
                if(!e.isEncrypted(str)) {
                    continue;
                }
                return e.decrypt(str);
            }
            catch(Exception e1) {
                LOGGER.error("", e1);
            }
        }
        // Reached when no registered encryptor recognises the text, or when every one that did
        // threw.
        return null;
    }
    public static void addEncryption(Encryptor e) {
        encryptions.add(e);
        // The first encryptor ever registered becomes the default.
        if(getDefaultEncryption() == null) {
            setDefaultEncryption(e);
        }
    }
    public static void removeEncryption(Encryptor e) {
        if(getDefaultEncryption() == e) {
            setDefaultEncryption(encryptions.isEmpty() ? null:encryptions.get(0));
        }
        encryptions.remove(e);
    }
    public static Encryptor getDefaultEncryption() {
        return defaultEncryption;
    }
    public static void setDefaultEncryption(Encryptor defaultEncryption) {
        EncryptionUtils.defaultEncryption = defaultEncryption;
        // Keeps the default inside the list, so decrypt can read whatever encrypt writes.
        if(!encryptions.contains(defaultEncryption)) {
            encryptions.add(defaultEncryption);
        }
    }
    
    
    /**
     * Each instance owns an envelope tagged with its id, "CLC2" by default. encrypt and decrypt
     * rebuild the DES key and cipher on every call and turn any failure into a logged null.
     */
    private static final class Clc2Encryption implements Encryptor{
    	// KEY is the decimal value of this constant XORed with 0xe252a68877bf8805L, as bytes
        private static final byte[] KEY = key(7968617706227749805L);
    	
        private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, Clc2Encryption.class);
        ByteArrayEnvelope envelope;
        
        
        /**
         * The XOR result is printed in decimal and parsed back. toByteArray gives the minimal
         * two's-complement bytes, so the array length follows from the value and is not fixed.
         */
        private static byte[] key(Long k1) {
        	return new BigInteger("" + (k1 ^ 0xe252a68877bf8805L)).toByteArray();
        }
        public Clc2Encryption() {
            this("CLC2");
        }
        Clc2Encryption(String id) {
            envelope = new ByteArrayEnvelope(id);
            // DESKeySpec reads 8 key bytes, and this check requires exactly 8. Since the static
            // block builds one instance, a bad key makes EncryptionUtils itself fail to
            // initialise.
            if(key().length != 8) {
                throw new IllegalArgumentException("KEY not of length 8, but " + key().length);
            }
        }
        private static byte[] key() {
            return KEY;
        }
        @Override
        public String encrypt(String s) {
            try {
                javax.crypto.Cipher cipher;

                java.security.Key key2 = getKey();

                cipher=Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE,key2);
                // UTF-8 matches the decoding in decrypt, so non-ASCII text round-trips.
                byte[] cleartext = s.getBytes("UTF-8");
                byte[] ciphertext = cipher.doFinal(cleartext); //crypted
                return envelope.wrap(ciphertext);
            }
            catch(Exception e) {
                LOGGER.error("", e);
                return null;
            }
        }
        @Override
        public String decrypt(String s) {
            try {
                java.security.Key key2 = getKey();

                Cipher cipher=Cipher.getInstance("DES/ECB/PKCS5Padding");
                // unwrap throws for text without this envelope's prefix, and the catch below turns
                // that into null.
                byte[] ciphertext = envelope.unwrap(s);
                cipher.init(Cipher.DECRYPT_MODE,key2);
                byte[] cleartext = cipher.doFinal(ciphertext);//decrypt

                return new String(cleartext, "UTF-8");
            }
            catch(Exception e) {
                LOGGER.info("The stack trace below describes an error during decryption of the password in the proxy preference. It is harmless but printed out for the sake of completeness.", e);
                return null;
            }
        }
        private static java.security.Key getKey() {
            try {
                byte [] bytes = key();
                // The 8 derived bytes become a DES SecretKey. Any failure is logged and gives
                // null, which then makes cipher.init throw inside the caller's catch.
                DESKeySpec pass = new DESKeySpec(bytes);
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                SecretKey s = skf.generateSecret(pass);
                return s;
            }
            catch(Exception e) {
                LOGGER.error("", e);
                return null;
            }
        }
		@Override
		public boolean isEncrypted(String s) {
			return envelope.isEnvelope(s);
		}
    }
    /**
     * Turns bytes into text and back. For example, with id CLC2 the payload {0x00, 0xFF} gets the
     * header to become {0x01, 0x00, 0xFF} = 65791, which is written as "$CLC2$1erj".
     */
    private static final class ByteArrayEnvelope {
        /** Header for binary data.*/
        private static final int HEADER_BYTE = 1;
        private static final char SEP = '$';

        private final String magic;

        // id is something like "CLC2"

        public ByteArrayEnvelope(String id) {
            magic = SEP + id + SEP;
        }
        public boolean isEnvelope(String text) {
            return text.startsWith(magic);
        }
        public String wrap(byte [] payload) {
            return magic +  toString(payload);
        }
        public byte [] unwrap(String envelope) {
            if(!isEnvelope(envelope)) {
                throw new IllegalArgumentException("not an envelope (starts with " + magic + ")");
            }
            return fromString(envelope.substring(magic.length()));
        }

        public static String toString(byte [] bytes) {
            // The leading HEADER_BYTE keeps the number positive, so a payload that starts with
            // zero bytes loses none of them.
            BigInteger b = new BigInteger(addHeader(bytes));
            String s = b.toString(36);
            return s;
        }
        public static byte [] fromString(String s) {
            BigInteger b = new BigInteger(s,36);
            // Because the first byte is 1, toByteArray gives back the same array with no sign byte
            // added, so stripping the header restores the payload.
            return removeHeader(b.toByteArray());
        }
        /** Add the HEADER_BYTE to the beginning of the byte array */
        static byte [] addHeader(byte [] withoutHeader) {
            byte [] withHeader = new byte[withoutHeader.length+1];
            withHeader[0] = HEADER_BYTE;
            System.arraycopy(withoutHeader, 0, withHeader, 1, withoutHeader.length);
            return withHeader;
        }
        static byte [] removeHeader(byte [] withHeader) {
            // Rejects numbers whose first byte isn't the marker, such as text not produced by
            // toString.
            if(withHeader[0] != HEADER_BYTE) {
                throw new IllegalArgumentException("doesn't start with HEADER_BYTE");
            }
            byte [] withoutHeader = new byte[withHeader.length-1];
            System.arraycopy(withHeader, 1, withoutHeader, 0, withoutHeader.length);
            return withoutHeader;
        }
    }
}
