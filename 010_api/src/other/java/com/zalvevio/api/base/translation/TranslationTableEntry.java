/*
 * Holds one translation table in public fields: its number, names, start codons, amino and start
 * characters, and its translator.
 */
package com.zalvevio.api.base.translation;

import java.util.List;

public class TranslationTableEntry 
{
    public int number;                        
    public List<byte[]> startCodons;
    public String[] names;                                                
    public char[] aminos;
    public char[] starts;
    public Translator translator;
    
    @Override
    public String toString() 
    {
        // Needs a non-empty names array, or this throws.
        return number + " " + names[0];
    }
}
