/*
 * JAXB binding for a protein's naming block. Its slots, written in this order, are one optional
 * RecommendedName, lists of AlternativeName and SubmittedName, single allergen and biotech names,
 * lists of CD antigen and INN names, and then nested Domain and Component lists. Domain and
 * Component repeat the seven name slots but have no domain or component lists of their own, so the
 * tree is at most one level deep. Single-valued slots have setters, while list slots have only
 * getters that create the lists on demand and return them live. Every leaf name is an
 * EvidencedStringType, so its text and evidence list travel together.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "proteinType", propOrder = {
    "recommendedName",
    "alternativeName",
    "submittedName",
    "allergenName",
    "biotechName",
    "cdAntigenName",
    "innName",
    "domain",
    "component"
})
public class ProteinType {

    // Null when absent; unlike the lists, no default object is created on read.
    protected ProteinType.RecommendedName recommendedName;
    protected List<ProteinType.AlternativeName> alternativeName;
    protected List<ProteinType.SubmittedName> submittedName;
    // A single slot with a setter; it stays null if the element is absent.
    protected EvidencedStringType allergenName;
    protected EvidencedStringType biotechName;
    protected List<EvidencedStringType> cdAntigenName;
    protected List<EvidencedStringType> innName;
    // Each domain repeats the top-level name slots, and entries keep document order.
    protected List<ProteinType.Domain> domain;
    // Components have the same shape as domains but are kept in a separate field and element name,
    // so the two lists never mix.
    protected List<ProteinType.Component> component;

    public ProteinType.RecommendedName getRecommendedName() {
        return recommendedName;
    }

    public void setRecommendedName(ProteinType.RecommendedName value) {
        this.recommendedName = value;
    }

    // Creates the list on the first call, and callers append to it. The entries are marshalled
    // after recommendedName because of propOrder.
    public List<ProteinType.AlternativeName> getAlternativeName() {
        if (alternativeName == null) {
            alternativeName = new ArrayList<ProteinType.AlternativeName>();
        }
        return this.alternativeName;
    }

    public List<ProteinType.SubmittedName> getSubmittedName() {
        if (submittedName == null) {
            submittedName = new ArrayList<ProteinType.SubmittedName>();
        }
        return this.submittedName;
    }

    public EvidencedStringType getAllergenName() {
        return allergenName;
    }

    public void setAllergenName(EvidencedStringType value) {
        this.allergenName = value;
    }

    public EvidencedStringType getBiotechName() {
        return biotechName;
    }

    public void setBiotechName(EvidencedStringType value) {
        this.biotechName = value;
    }

    public List<EvidencedStringType> getCdAntigenName() {
        if (cdAntigenName == null) {
            cdAntigenName = new ArrayList<EvidencedStringType>();
        }
        return this.cdAntigenName;
    }

    public List<EvidencedStringType> getInnName() {
        if (innName == null) {
            innName = new ArrayList<EvidencedStringType>();
        }
        return this.innName;
    }

    // A live list. A Domain added here is placed after all the name elements when marshalling,
    // since domain follows innName in propOrder.
    public List<ProteinType.Domain> getDomain() {
        if (domain == null) {
            domain = new ArrayList<ProteinType.Domain>();
        }
        return this.domain;
    }

    public List<ProteinType.Component> getComponent() {
        if (component == null) {
            component = new ArrayList<ProteinType.Component>();
        }
        return this.component;
    }

    // AlternativeName has the same three slots as RecommendedName, but its fullName carries no
    // required flag, unlike the one in RecommendedName.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "fullName",
        "shortName",
        "ecNumber"
    })
    public static class AlternativeName {

        protected EvidencedStringType fullName;
        protected List<EvidencedStringType> shortName;
        protected List<EvidencedStringType> ecNumber;

        public EvidencedStringType getFullName() {
            return fullName;
        }

        public void setFullName(EvidencedStringType value) {
            this.fullName = value;
        }

        // Creates the list on demand and returns it live; it may be empty but is never null.
        public List<EvidencedStringType> getShortName() {
            if (shortName == null) {
                shortName = new ArrayList<EvidencedStringType>();
            }
            return this.shortName;
        }

        public List<EvidencedStringType> getEcNumber() {
            if (ecNumber == null) {
                ecNumber = new ArrayList<EvidencedStringType>();
            }
            return this.ecNumber;
        }

    }

    // Component reuses the RecommendedName, AlternativeName and SubmittedName types of the outer
    // class, so code that reads the top-level names can read a component's names the same way. It
    // has no domain or component lists of its own.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "recommendedName",
        "alternativeName",
        "submittedName",
        "allergenName",
        "biotechName",
        "cdAntigenName",
        "innName"
    })
    public static class Component {

        protected ProteinType.RecommendedName recommendedName;
        protected List<ProteinType.AlternativeName> alternativeName;
        protected List<ProteinType.SubmittedName> submittedName;
        protected EvidencedStringType allergenName;
        protected EvidencedStringType biotechName;
        protected List<EvidencedStringType> cdAntigenName;
        protected List<EvidencedStringType> innName;

        public ProteinType.RecommendedName getRecommendedName() {
            return recommendedName;
        }

        public void setRecommendedName(ProteinType.RecommendedName value) {
            this.recommendedName = value;
        }

        // Follows the same on-demand, live list pattern as the outer getter. Each list belongs to
        // its Component instance and is not shared with the parent.
        public List<ProteinType.AlternativeName> getAlternativeName() {
            if (alternativeName == null) {
                alternativeName = new ArrayList<ProteinType.AlternativeName>();
            }
            return this.alternativeName;
        }

        public List<ProteinType.SubmittedName> getSubmittedName() {
            if (submittedName == null) {
                submittedName = new ArrayList<ProteinType.SubmittedName>();
            }
            return this.submittedName;
        }

        public EvidencedStringType getAllergenName() {
            return allergenName;
        }

        public void setAllergenName(EvidencedStringType value) {
            this.allergenName = value;
        }

        public EvidencedStringType getBiotechName() {
            return biotechName;
        }

        public void setBiotechName(EvidencedStringType value) {
            this.biotechName = value;
        }

        public List<EvidencedStringType> getCdAntigenName() {
            if (cdAntigenName == null) {
                cdAntigenName = new ArrayList<EvidencedStringType>();
            }
            return this.cdAntigenName;
        }

        public List<EvidencedStringType> getInnName() {
            if (innName == null) {
                innName = new ArrayList<EvidencedStringType>();
            }
            return this.innName;
        }

    }

    // Domain has the same fields and propOrder as Component; the only difference is the outer list
    // it sits in.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "recommendedName",
        "alternativeName",
        "submittedName",
        "allergenName",
        "biotechName",
        "cdAntigenName",
        "innName"
    })
    public static class Domain {

        protected ProteinType.RecommendedName recommendedName;
        protected List<ProteinType.AlternativeName> alternativeName;
        protected List<ProteinType.SubmittedName> submittedName;
        protected EvidencedStringType allergenName;
        protected EvidencedStringType biotechName;
        protected List<EvidencedStringType> cdAntigenName;
        protected List<EvidencedStringType> innName;

        public ProteinType.RecommendedName getRecommendedName() {
            return recommendedName;
        }

        public void setRecommendedName(ProteinType.RecommendedName value) {
            this.recommendedName = value;
        }

        // Creates the list on demand and returns it live; the list belongs to this Domain.
        public List<ProteinType.AlternativeName> getAlternativeName() {
            if (alternativeName == null) {
                alternativeName = new ArrayList<ProteinType.AlternativeName>();
            }
            return this.alternativeName;
        }

        public List<ProteinType.SubmittedName> getSubmittedName() {
            if (submittedName == null) {
                submittedName = new ArrayList<ProteinType.SubmittedName>();
            }
            return this.submittedName;
        }

        public EvidencedStringType getAllergenName() {
            return allergenName;
        }

        public void setAllergenName(EvidencedStringType value) {
            this.allergenName = value;
        }

        public EvidencedStringType getBiotechName() {
            return biotechName;
        }

        public void setBiotechName(EvidencedStringType value) {
            this.biotechName = value;
        }

        public List<EvidencedStringType> getCdAntigenName() {
            if (cdAntigenName == null) {
                cdAntigenName = new ArrayList<EvidencedStringType>();
            }
            return this.cdAntigenName;
        }

        public List<EvidencedStringType> getInnName() {
            if (innName == null) {
                innName = new ArrayList<EvidencedStringType>();
            }
            return this.innName;
        }

    }

    // RecommendedName has one full name, marked required, and any number of short names and EC
    // numbers. Each is an EvidencedStringType, so every string keeps its own evidence list.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "fullName",
        "shortName",
        "ecNumber"
    })
    public static class RecommendedName {

        // Despite the required flag, the field stays null on a newly built object until
        // setFullName is called.
        @XmlElement(required = true)
        protected EvidencedStringType fullName;
        protected List<EvidencedStringType> shortName;
        protected List<EvidencedStringType> ecNumber;

        public EvidencedStringType getFullName() {
            return fullName;
        }

        public void setFullName(EvidencedStringType value) {
            this.fullName = value;
        }

        public List<EvidencedStringType> getShortName() {
            if (shortName == null) {
                shortName = new ArrayList<EvidencedStringType>();
            }
            return this.shortName;
        }

        // Never returns null. EC numbers are kept as text and are not parsed.
        public List<EvidencedStringType> getEcNumber() {
            if (ecNumber == null) {
                ecNumber = new ArrayList<EvidencedStringType>();
            }
            return this.ecNumber;
        }

    }

    // SubmittedName has a required full name and EC numbers but no short names, so it has no
    // getShortName accessor, unlike the other two name types.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "fullName",
        "ecNumber"
    })
    public static class SubmittedName {

        @XmlElement(required = true)
        protected EvidencedStringType fullName;
        protected List<EvidencedStringType> ecNumber;

        public EvidencedStringType getFullName() {
            return fullName;
        }

        public void setFullName(EvidencedStringType value) {
            this.fullName = value;
        }

        // Creates the list on demand and returns it live; it is never null.
        public List<EvidencedStringType> getEcNumber() {
            if (ecNumber == null) {
                ecNumber = new ArrayList<EvidencedStringType>();
            }
            return this.ecNumber;
        }

    }

}
