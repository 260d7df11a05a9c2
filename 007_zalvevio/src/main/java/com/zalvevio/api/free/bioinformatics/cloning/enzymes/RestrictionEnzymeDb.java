package com.zalvevio.api.free.bioinformatics.cloning.enzymes;

import com.zalvevio.api.base.bioinformatics.cloning.enzymes.RestrictionEnzyme;

import java.util.List;

/**
 * The class that defines the restriction enzyme database. The concrete
 * implementation is loaded by its class name.
 */
public abstract class RestrictionEnzymeDb {
    
    // Loads the concrete implementation by class name
    static {
        String classStr = "";
        try {
            instance = (RestrictionEnzymeDb) Class.forName(classStr)
                    .newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * The singleton instance
     */
    private static RestrictionEnzymeDb instance;
    
    /**
     * Gets the instance of the single instance of the database.
     * @return the instance
     */
    public static RestrictionEnzymeDb getInstance() {
        return instance;
    }
    
    /**
     * Returns a <code>List</code> of the
     * <code>RestrictionEnzyme</code>s defined<br>
     * for this database.
     * @return a list of RestrictionEnzyme
     */
    public abstract  List <RestrictionEnzyme> getDefaultList();
    
    /** Helper flag */
    public static boolean flag = false;
}
