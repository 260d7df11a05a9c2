package com.zalvevio.api.base.util;

public interface Encryptor {

   /**
    * Detect whether text is encrypted with this encryptor.
    * @param text to detect on
    * @return true if encrypted
    */
   boolean isEncrypted(String text);

   String encrypt(String plainText);

   String decrypt(String encryptedText);

}
