/*
 * Provides one shared codon frequency table factory, which is created by reflection when the class
 * is initialized and returned by getInstance. Subclasses implement the table lookup by organism
 * name.
 */
package com.zalvevio.api.base.translation;

public abstract class CodonFrequencyTableFactory
{    
    private static final CodonFrequencyTableFactory instance;
    
    static 
    {
        CodonFrequencyTableFactory tmpInstance = null;
        
        try
        {
            // Loads the concrete factory class by name and creates it through its no-argument
            // constructor. Any of the three caught failures prints a stack trace and leaves the
            // instance null.
            Class<?> theClass = Class.forName("");
            tmpInstance = (CodonFrequencyTableFactory) theClass.newInstance();
        }
        catch (InstantiationException ex)
        {
            ex.printStackTrace();
        }
        catch (IllegalAccessException ex)
        {
            ex.printStackTrace();
        }
        catch (ClassNotFoundException ex)
        {
            ex.printStackTrace();
        }
        
        instance = tmpInstance;
    }
               
    /**
     * Returns the same object on every call, or null if creation failed in the static block.
     */
    public static CodonFrequencyTableFactory getInstance()
    {
        return instance;
    }
    
    public abstract CodonFrequencyTable getCodonFrequencyTable(String anOrganismName);
}
