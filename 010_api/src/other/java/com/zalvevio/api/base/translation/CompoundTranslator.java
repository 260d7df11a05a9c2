/*
 * Chains two translators: input bytes go one at a time through the first translator, and the
 * collected results go through the second. The source alphabet comes from the first translator and
 * the target alphabet from the second, and the input length numSymbols demands is the product of
 * both symbol counts.
 */
package com.zalvevio.api.base.translation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class CompoundTranslator extends AbstractTranslator
{
    private Translator translator1;
    private Translator translator2;
    private static final String[] messages = {
        "".intern(),
        "".intern(),
    };
    
    public CompoundTranslator(final Translator aTranslator1, final Translator aTranslator2)
    {
        this.alphabetFrom = aTranslator1.getAlphabetFrom();                                
        this.alphabetTo = aTranslator2.getAlphabetTo();                                        
        this.translator1 = aTranslator1;
        this.translator2 = aTranslator2;
    }
    
    @Override
    public int numSymbols()
    {
        return translator1.numSymbols() * translator2.numSymbols();
    }
    
    @Override
    public byte[] translate(final byte[] seq) 
    {
        final int translator1NumSymbols = translator1.numSymbols();
        final int translator2NumSymbols = translator2.numSymbols();
        // This is an identity check, so only the exact object returned by getProteinAlphabet
        // selects the per-byte path below.
        final boolean isProtein = (translator1.getAlphabetFrom() == AlphabetTools.getProteinAlphabet() ? true : false);
        
        // With 3 and 4 symbols, for example, the input must be exactly 12 bytes; any other length
        // throws before translating.
        if (seq.length != translator1NumSymbols * translator2NumSymbols) 
        {
            throw new IllegalArgumentException(messages[0]
				+ (translator1NumSymbols * translator2NumSymbols)
				+ messages[1]
				+ seq.length);                
        }
        
        byte[] seq2 = new byte[translator2NumSymbols];
        byte [] temp1 = new byte[translator1NumSymbols];
        
        // Each inner pass reads seq[0] to seq[translator2NumSymbols - 1] one byte at a time, and
        // the outer loop repeats it translator1NumSymbols times.
        for (int i1 = 0; i1 < translator1NumSymbols; i1++) 
        {
            for (int i2 = 0; i2 < translator2NumSymbols; i2++) 
            {
                temp1[0] = seq[i2];
                byte [] temp2 = translator1.translate(temp1);
                // the translated result is reused as input buffer
                temp1 = temp2;

                // For a protein source, seq2 becomes the whole array from the first translator;
                // otherwise only its first byte is stored at position i2.
                if (isProtein)
                {
                    seq2 = temp1;
                }
                else 
                {
                    seq2[i2] = temp1[0];
                }
            }
        }
        
        // Protein results go through the second translator byte by byte, each written back in
        // place; other results take one call.
        if (isProtein)
        {
            for (int i2=0; i2<seq2.length; i2++)
            {
                byte [] temp = new byte[1];
                temp[0] = seq2[i2];
                byte[] res = translator2.translate(temp);
                seq2[i2] = res[0];
            }
            return seq2;
        }
        
        return translator2.translate(seq2);
    }    
}
