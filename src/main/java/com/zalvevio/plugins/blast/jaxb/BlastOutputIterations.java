package com.zalvevio.plugins.blast.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the iterations of BLAST XML output, one per query or search round.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "iteration"
})
@XmlRootElement(name = "BlastOutput_iterations")
public class BlastOutputIterations {

    @XmlElement(name = "Iteration")
    protected List<Iteration> iteration;

    /**
     * @return the live list of &lt;Iteration&gt; elements, created empty on first use
     */
    public List<Iteration> getIteration() {
        if (iteration == null) {
            iteration = new ArrayList<Iteration>();
        }
        return this.iteration;
    }

}
