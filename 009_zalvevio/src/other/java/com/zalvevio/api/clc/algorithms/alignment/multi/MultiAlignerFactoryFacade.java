/*
 * Supplies one lazily created factory for DNA multi-aligners. getInstance loads a class whose name
 * is fixed once in the static initializer, creates it by reflection and caches it. When
 * instanceCheckFlag is nonzero nothing is created and the cached value, possibly null, is
 * returned. A failure to load or create the class prints a stack trace and leaves the instance
 * null, so the next call tries again.
 */
package com.zalvevio.api.clc.algorithms.alignment.multi;

public abstract class MultiAlignerFactoryFacade {
  private final static String implementationClassName;
  public static int instanceCheckFlag;
  



  static{

    // Decodes the implementation class name
	    char[] c = "".toCharArray();
    
    
    	for (int i = 0; i < c.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0:
    				key = 110;
    				break;
    			case 1:
    				key = 17;
    				break;
    			case 2:
    				key = 8;
    				break;
    			case 3:
    				key = 84;
    				break;
    			default:
    				key = 108;
    				break;
    		}
    		c[i] ^= key;
    	}
    implementationClassName = new  String(  c ).intern();  
  }

    private static MultiAlignerFactoryFacade instance = null;


    public static MultiAlignerFactoryFacade getInstance() {

        if (instanceCheckFlag == 0) {
            if (instance == null) {
                try {
                    // The named class needs an accessible no-argument constructor and must extend
                    // this facade, otherwise newInstance or the cast fails.
                    instance = (MultiAlignerFactoryFacade) Class.forName(implementationClassName).newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }


    public abstract MultiAlignerInterface createDNAMultiAligner(int iterations, int initialOperation, int clustalGapPenalty, boolean noTerminalGaps);

}
