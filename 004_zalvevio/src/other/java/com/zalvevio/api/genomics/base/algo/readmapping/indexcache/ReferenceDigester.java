/*
 * Builds a file-name-safe MD5 fingerprint of a set of reference sequences. Symbols are digested as
 * they are read through wrappers from getDigestSymbolSource, and each sequence is closed with
 * marker bytes. finish then adds the index version string, so a different version string gives
 * different names.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ReferenceDigester
{
    private static final byte SEQUENCE_END_SYMBOL = '|';
    private static final byte SEQUENCE_CIRCULAR_SYMBOL = '~';
    private static String allowedCharacters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRTSUVWXYZ_+";
    private final boolean circular;
    private final String indexVersionString;
    private final MessageDigest messageDigest;

    public ReferenceDigester(boolean circular, String indexVersionString)
    {
        this.circular = circular;
        this.indexVersionString = indexVersionString;
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("Unexpected problem with MD5", ex);
        }
    }

    SymbolSource getDigestSymbolSource(SymbolSource ss)
    {
        return new DigestSymbolSource(ss, messageDigest);
    }

    void finishDigestOfSymbolSource(SymbolSource ss)
    {
        // The circular marker goes before the end marker, so the same symbols give different
        // digests as a circular or a linear sequence.
        if(circular) messageDigest.update(SEQUENCE_CIRCULAR_SYMBOL);
        messageDigest.update(SEQUENCE_END_SYMBOL);        
    }

    String finish()
    {
        messageDigest.update(indexVersionString.getBytes());
        return encodeForFilename(messageDigest.digest());
    }

    private static String encodeForFilename(byte[] digest)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
        {
            // Each of the 16 MD5 bytes maps to one of the 64 characters by abs(b % 64); e.g. the
            // bytes 70 and -70 both give index 6, the character 6.
            sb.append(allowedCharacters.charAt(Math.abs(b % allowedCharacters.length())));
        }
        return sb.toString();
    }
    
}
