package com.zalvevio.api.protein.workbench;

import com.zalvevio.api.protein.algorithms.ProteinAlgorithmFactory;

/**
 * Lets the protein specific application plug in its algorithms through a
 * globally set instance.
 */
public abstract class ProteinFactoryManager
{
    /**
     * Null until setInstance runs, so getInstance may return null.
     */
    private static ProteinFactoryManager instance=null;
    /**
     * Public flags start false; this class never sets them.
     */
    public static boolean active;
    public static boolean ready;

    public static ProteinFactoryManager getInstance() { return instance;    }

    public static void setInstance(ProteinFactoryManager instance)  { ProteinFactoryManager.instance = instance;  }


    public abstract ProteinAlgorithmFactory getAlgorithmFactory();
}
