package com.zalvevio.plugins.blast.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.zalvevio.plugins.blast.jaxb package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.zalvevio.plugins.blast.jaxb
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Parameters }
     * 
     */
    public Parameters createParameters() {
        // Each factory method returns a new, empty instance whose fields hold Java defaults, null
        // or 0, until they are set or unmarshalled.
        return new Parameters();
    }

    /**
     * Create an instance of {@link BlastOutput }
     * 
     */
    public BlastOutput createBlastOutput() {
        return new BlastOutput();
    }

    /**
     * Create an instance of {@link IterationHits }
     * 
     */
    public IterationHits createIterationHits() {
        return new IterationHits();
    }


    /**
     * Create an instance of {@link Hsp }
     * 
     */
    public Hsp createHsp() {
        // A fresh Hsp has null scores and 0 in every int field, the same state an input with all
        // elements absent would produce.
        return new Hsp();
    }

    /**
     * Create an instance of {@link Hit }
     * 
     */
    public Hit createHit() {
        return new Hit();
    }

    /**
     * Create an instance of {@link Iteration }
     * 
     */
    public Iteration createIteration() {
        return new Iteration();
    }

    /**
     * Create an instance of {@link IterationStat }
     * 
     */
    public IterationStat createIterationStat() {
        return new IterationStat();
    }


    /**
     * Create an instance of {@link BlastOutputMbstat }
     * 
     */
    public BlastOutputMbstat createBlastOutputMbstat() {
        return new BlastOutputMbstat();
    }

    /**
     * Create an instance of {@link HitHsps }
     * 
     */
    public HitHsps createHitHsps() {
        return new HitHsps();
    }

    /**
     * Create an instance of {@link BlastOutputIterations }
     * 
     */
    public BlastOutputIterations createBlastOutputIterations() {
        // A JAXBContext built from this package name finds the bound classes through these create
        // methods. A bound class that no other bound class refers to needs a method here to be
        // known.
        return new BlastOutputIterations();
    }

    /**
     * Create an instance of {@link BlastOutputParam }
     * 
     */
    public BlastOutputParam createBlastOutputParam() {
        return new BlastOutputParam();
    }

    /**
     * Create an instance of {@link Statistics }
     * 
     */
    public Statistics createStatistics() {
        return new Statistics();
    }

}
