package com.zalvevio.plugins.blast.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the high-scoring segment pairs of a hit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "hsp"
})
@XmlRootElement(name = "Hit_hsps")
public class HitHsps {

    @XmlElement(name = "Hsp")
    protected List<Hsp> hsp;

    /**
     * @return the live list of &lt;Hsp&gt; elements, created empty on first use
     */
    public List<Hsp> getHsp() {
        if (hsp == null) {
            hsp = new ArrayList<Hsp>();
        }
        return this.hsp;
    }

}
