/*
 * Binds one comment element, whose required type attribute tells what kind of comment it is,
 * together with every child element and attribute that any kind of comment may carry. The class
 * does not tie fields to comment types: a field is filled only when its element or attribute
 * appears in the input, and the rest stay null. List fields are created empty by their getters and
 * returned live, and none of them has a setter, while single-valued fields have plain getters and
 * setters. Inner elements that have their own structure are bound by the nested static classes
 * below.
 */
package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Each field without an attribute annotation is a child element, and propOrder must name each one
 * exactly once. Adding such a field without listing it here makes JAXB reject the class when the
 * context is created, and the listed order is the order used when marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "commentType", propOrder = {
    "molecule",
    "absorption",
    "kinetics",
    "phDependence",
    "redoxPotential",
    "temperatureDependence",
    "reaction",
    "physiologicalReaction",
    "cofactor",
    "subcellularLocation",
    "conflict",
    "link",
    "event",
    "isoform",
    "interactant",
    "organismsDiffer",
    "experiments",
    "disease",
    "location",
    "text"
})
public class CommentType {

    protected MoleculeType molecule;
    // Single-valued child elements with their own structure use the nested classes below; each
    // holds at most one element.
    protected CommentType.Absorption absorption;
    protected CommentType.Kinetics kinetics;
    protected CommentType.PhDependence phDependence;
    protected CommentType.RedoxPotential redoxPotential;
    protected CommentType.TemperatureDependence temperatureDependence;
    protected ReactionType reaction;
    // Repeatable child elements are collected into lists in document order and reached through the
    // lazy getters below.
    protected List<PhysiologicalReactionType> physiologicalReaction;
    protected List<CofactorType> cofactor;
    protected List<SubcellularLocationType> subcellularLocation;
    protected CommentType.Conflict conflict;
    protected List<CommentType.Link> link;
    protected List<EventType> event;
    protected List<IsoformType> isoform;
    protected List<InteractantType> interactant;
    // defaultValue describes the XML element, not the Java field. The field has no initializer and
    // isOrganismsDiffer returns it as is, so the result can be null, and unboxing it to boolean
    // without a null check throws NullPointerException.
    @XmlElement(defaultValue = "false")
    protected Boolean organismsDiffer;
    // As an Integer, this stays null when the element is absent, which keeps it distinct from an
    // explicit 0.
    protected Integer experiments;
    protected CommentType.Disease disease;
    protected List<LocationType> location;
    protected List<EvidencedStringType> text;
    // The only attribute in this class that is marked required. The class never checks it, so
    // objects built by hand may still have it null.
    @XmlAttribute(name = "type", required = true)
    protected String type;
    @XmlAttribute(name = "locationType")
    protected String locationType;
    @XmlAttribute(name = "name")
    protected String name;
    // As a Float rather than a float, this is null when the mass attribute is absent, so callers
    // must check it before unboxing.
    @XmlAttribute(name = "mass")
    protected Float mass;
    @XmlAttribute(name = "error")
    protected String error;
    @XmlAttribute(name = "method")
    protected String method;
    // A whitespace-separated attribute list, so evidence="2 7" becomes [2, 7].
    @XmlAttribute(name = "evidence")
    protected List<Integer> evidence;

    public MoleculeType getMolecule() {
        return molecule;
    }

    public void setMolecule(MoleculeType value) {
        this.molecule = value;
    }

    public CommentType.Absorption getAbsorption() {
        return absorption;
    }

    public void setAbsorption(CommentType.Absorption value) {
        this.absorption = value;
    }

    public CommentType.Kinetics getKinetics() {
        return kinetics;
    }

    public void setKinetics(CommentType.Kinetics value) {
        this.kinetics = value;
    }

    public CommentType.PhDependence getPhDependence() {
        return phDependence;
    }

    public void setPhDependence(CommentType.PhDependence value) {
        this.phDependence = value;
    }

    public CommentType.RedoxPotential getRedoxPotential() {
        return redoxPotential;
    }

    public void setRedoxPotential(CommentType.RedoxPotential value) {
        this.redoxPotential = value;
    }

    public CommentType.TemperatureDependence getTemperatureDependence() {
        return temperatureDependence;
    }

    public void setTemperatureDependence(CommentType.TemperatureDependence value) {
        this.temperatureDependence = value;
    }

    public ReactionType getReaction() {
        return reaction;
    }

    public void setReaction(ReactionType value) {
        this.reaction = value;
    }

    // Like every list getter in this file, this creates an empty ArrayList on first use and
    // returns the live list, not a copy. Changes made through it are what gets marshalled, and
    // there is no setter to replace it.
    public List<PhysiologicalReactionType> getPhysiologicalReaction() {
        if (physiologicalReaction == null) {
            physiologicalReaction = new ArrayList<PhysiologicalReactionType>();
        }
        return this.physiologicalReaction;
    }

    public List<CofactorType> getCofactor() {
        if (cofactor == null) {
            cofactor = new ArrayList<CofactorType>();
        }
        return this.cofactor;
    }

    public List<SubcellularLocationType> getSubcellularLocation() {
        if (subcellularLocation == null) {
            subcellularLocation = new ArrayList<SubcellularLocationType>();
        }
        return this.subcellularLocation;
    }

    public CommentType.Conflict getConflict() {
        return conflict;
    }

    public void setConflict(CommentType.Conflict value) {
        this.conflict = value;
    }

    public List<CommentType.Link> getLink() {
        if (link == null) {
            link = new ArrayList<CommentType.Link>();
        }
        return this.link;
    }

    public List<EventType> getEvent() {
        if (event == null) {
            event = new ArrayList<EventType>();
        }
        return this.event;
    }

    public List<IsoformType> getIsoform() {
        if (isoform == null) {
            isoform = new ArrayList<IsoformType>();
        }
        return this.isoform;
    }

    public List<InteractantType> getInteractant() {
        if (interactant == null) {
            interactant = new ArrayList<InteractantType>();
        }
        return this.interactant;
    }

    public Boolean isOrganismsDiffer() {
        return organismsDiffer;
    }

    public void setOrganismsDiffer(Boolean value) {
        this.organismsDiffer = value;
    }

    public Integer getExperiments() {
        return experiments;
    }

    public void setExperiments(Integer value) {
        this.experiments = value;
    }

    public CommentType.Disease getDisease() {
        return disease;
    }

    public void setDisease(CommentType.Disease value) {
        this.disease = value;
    }

    public List<LocationType> getLocation() {
        if (location == null) {
            location = new ArrayList<LocationType>();
        }
        return this.location;
    }

    public List<EvidencedStringType> getText() {
        if (text == null) {
            text = new ArrayList<EvidencedStringType>();
        }
        return this.text;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String value) {
        this.locationType = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Float getMass() {
        return mass;
    }

    public void setMass(Float value) {
        this.mass = value;
    }

    public String getError() {
        return error;
    }

    public void setError(String value) {
        this.error = value;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        this.method = value;
    }

    public List<Integer> getEvidence() {
        if (evidence == null) {
            evidence = new ArrayList<Integer>();
        }
        return this.evidence;
    }

    // Binds the content of the absorption child. The empty type name makes this an anonymous type
    // nested inside commentType.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "max",
        "text"
    })
    public static class Absorption {

        protected EvidencedStringType max;
        protected List<EvidencedStringType> text;

        public EvidencedStringType getMax() {
            return max;
        }

        public void setMax(EvidencedStringType value) {
            this.max = value;
        }

        // Created lazily and returned live, so an absorption with no text children gives an empty
        // list, not null.
        public List<EvidencedStringType> getText() {
            if (text == null) {
                text = new ArrayList<EvidencedStringType>();
            }
            return this.text;
        }

    }

    // Binds the conflict child: the type attribute is marked required, ref is optional, and the
    // optional sequence child is described by the nested Sequence class.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "sequence"
    })
    public static class Conflict {

        protected CommentType.Conflict.Sequence sequence;
        @XmlAttribute(name = "type", required = true)
        protected String type;
        @XmlAttribute(name = "ref")
        protected String ref;

        public CommentType.Conflict.Sequence getSequence() {
            return sequence;
        }

        public void setSequence(CommentType.Conflict.Sequence value) {
            this.sequence = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String value) {
            this.type = value;
        }

        public String getRef() {
            return ref;
        }

        public void setRef(String value) {
            this.ref = value;
        }

        // There is no propOrder because this element carries attributes only; resource and id are
        // marked required and version is optional.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Sequence {

            @XmlAttribute(name = "resource", required = true)
            protected String resource;
            @XmlAttribute(name = "id", required = true)
            protected String id;
            /**
             * An Integer, so a missing version attribute leaves null instead of 0.
             */
            @XmlAttribute(name = "version")
            protected Integer version;

            public String getResource() {
                return resource;
            }

            public void setResource(String value) {
                this.resource = value;
            }

            public String getId() {
                return id;
            }

            public void setId(String value) {
                this.id = value;
            }

            public Integer getVersion() {
                return version;
            }

            public void setVersion(Integer value) {
                this.version = value;
            }

        }

    }

    // Binds the disease child, where all four child elements and the id attribute are marked
    // required.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "name",
        "acronym",
        "description",
        "dbReference"
    })
    public static class Disease {

        @XmlElement(required = true)
        protected String name;
        @XmlElement(required = true)
        protected String acronym;
        @XmlElement(required = true)
        protected String description;
        @XmlElement(required = true)
        protected DbReferenceType dbReference;
        @XmlAttribute(name = "id", required = true)
        protected String id;

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getAcronym() {
            return acronym;
        }

        public void setAcronym(String value) {
            this.acronym = value;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        public DbReferenceType getDbReference() {
            return dbReference;
        }

        public void setDbReference(DbReferenceType value) {
            this.dbReference = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
        }

    }

    // Binds the kinetics child: KM and Vmax elements may repeat and are collected into lists,
    // while text holds at most one element.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "km",
        "vmax",
        "text"
    })
    public static class Kinetics {

        // The name attribute maps the Java field km to the element spelled KM. Without it, JAXB
        // would expect a lowercase km element, and the KM elements in the input would not be
        // bound.
        @XmlElement(name = "KM")
        protected List<EvidencedStringType> km;
        // Maps the field vmax to the element spelled Vmax, for the same reason as km.
        @XmlElement(name = "Vmax")
        protected List<EvidencedStringType> vmax;
        protected EvidencedStringType text;

        public List<EvidencedStringType> getKm() {
            if (km == null) {
                km = new ArrayList<EvidencedStringType>();
            }
            return this.km;
        }

        public List<EvidencedStringType> getVmax() {
            if (vmax == null) {
                vmax = new ArrayList<EvidencedStringType>();
            }
            return this.vmax;
        }

        public EvidencedStringType getText() {
            return text;
        }

        public void setText(EvidencedStringType value) {
            this.text = value;
        }

    }

    // Binds a link element that has a single required uri attribute.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Link {

        /**
         * The value is kept as the raw attribute string, with no conversion to java.net.URI.
         */
        @XmlAttribute(name = "uri", required = true)
        @XmlSchemaType(name = "anyURI")
        protected String uri;

        public String getUri() {
            return uri;
        }

        public void setUri(String value) {
            this.uri = value;
        }

    }

    // PhDependence, RedoxPotential and TemperatureDependence have the same shape: a required,
    // repeatable text element held in a lazily created list.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "text"
    })
    public static class PhDependence {

        // Marking a List required means at least one text element is expected, yet the getter
        // still returns an empty list when none was read.
        @XmlElement(required = true)
        protected List<EvidencedStringType> text;

        public List<EvidencedStringType> getText() {
            if (text == null) {
                text = new ArrayList<EvidencedStringType>();
            }
            return this.text;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "text"
    })
    public static class RedoxPotential {

        @XmlElement(required = true)
        protected List<EvidencedStringType> text;

        public List<EvidencedStringType> getText() {
            if (text == null) {
                text = new ArrayList<EvidencedStringType>();
            }
            return this.text;
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "text"
    })
    public static class TemperatureDependence {

        @XmlElement(required = true)
        protected List<EvidencedStringType> text;

        public List<EvidencedStringType> getText() {
            if (text == null) {
                text = new ArrayList<EvidencedStringType>();
            }
            return this.text;
        }

    }

}
