package com.zalvevio.baseimplementation.importplugins.parsers.uniprotkbxml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private final static QName _Copyright_QNAME = new QName("http://uniprot.org/uniprot", "copyright");

    
    public ObjectFactory() {
    }

    /**
     * Top-level classes are built with their no-argument constructors and nothing is set here, so
     * every field keeps its initial default.
     */
    public SourceDataType createSourceDataType() {
        return new SourceDataType();
    }

    public IsoformType createIsoformType() {
        return new IsoformType();
    }

    public CommentType createCommentType() {
        return new CommentType();
    }

    /**
     * The expression new CommentType.Conflict() needs no outer instance, so Conflict must be a
     * static nested class; the same holds for every nested type created here.
     */
    public CommentType.Conflict createCommentTypeConflict() {
        return new CommentType.Conflict();
    }

    public OrganismType createOrganismType() {
        return new OrganismType();
    }

    public ProteinType createProteinType() {
        return new ProteinType();
    }

    public Entry createEntry() {
        return new Entry();
    }

    /**
     * GeneType's name list is created only on its first getName call, not here.
     */
    public GeneType createGeneType() {
        return new GeneType();
    }

    public GeneLocationType createGeneLocationType() {
        return new GeneLocationType();
    }

    public ReferenceType createReferenceType() {
        return new ReferenceType();
    }

    public DbReferenceType createDbReferenceType() {
        return new DbReferenceType();
    }

    public ProteinExistenceType createProteinExistenceType() {
        return new ProteinExistenceType();
    }

    public KeywordType createKeywordType() {
        return new KeywordType();
    }

    public FeatureType createFeatureType() {
        return new FeatureType();
    }

    public EvidenceType createEvidenceType() {
        return new EvidenceType();
    }

    public SequenceType createSequenceType() {
        return new SequenceType();
    }

    public Uniprot createUniprot() {
        return new Uniprot();
    }

    /**
     * A new StatusType reports status "known" until a status is set, because its field starts
     * null.
     */
    public StatusType createStatusType() {
        return new StatusType();
    }

    public PositionType createPositionType() {
        return new PositionType();
    }

    public ConsortiumType createConsortiumType() {
        return new ConsortiumType();
    }

    public GeneNameType createGeneNameType() {
        return new GeneNameType();
    }

    public LocationType createLocationType() {
        return new LocationType();
    }

    public CitationType createCitationType() {
        return new CitationType();
    }

    public PropertyType createPropertyType() {
        return new PropertyType();
    }

    public PhysiologicalReactionType createPhysiologicalReactionType() {
        return new PhysiologicalReactionType();
    }

    public CofactorType createCofactorType() {
        return new CofactorType();
    }

    public EvidencedStringType createEvidencedStringType() {
        return new EvidencedStringType();
    }

    public PersonType createPersonType() {
        return new PersonType();
    }

    /**
     * ImportedFromType starts with a null dbReference until setDbReference or unmarshalling
     * assigns one.
     */
    public ImportedFromType createImportedFromType() {
        return new ImportedFromType();
    }

    public EventType createEventType() {
        return new EventType();
    }

    public InteractantType createInteractantType() {
        return new InteractantType();
    }

    public NameListType createNameListType() {
        return new NameListType();
    }

    /**
     * ReactionType keeps its text and both lists null until they are set or its getters first run.
     */
    public ReactionType createReactionType() {
        return new ReactionType();
    }

    /**
     * SourceType's ref stays null here, so it reads as an absent attribute.
     */
    public SourceType createSourceType() {
        return new SourceType();
    }

    public MoleculeType createMoleculeType() {
        return new MoleculeType();
    }

    public OrganismNameType createOrganismNameType() {
        return new OrganismNameType();
    }

    public SubcellularLocationType createSubcellularLocationType() {
        return new SubcellularLocationType();
    }

    /**
     * The four SourceDataType nested types follow, each with its own factory method.
     */
    public SourceDataType.Strain createSourceDataTypeStrain() {
        return new SourceDataType.Strain();
    }

    public SourceDataType.Plasmid createSourceDataTypePlasmid() {
        return new SourceDataType.Plasmid();
    }

    public SourceDataType.Transposon createSourceDataTypeTransposon() {
        return new SourceDataType.Transposon();
    }

    public SourceDataType.Tissue createSourceDataTypeTissue() {
        return new SourceDataType.Tissue();
    }

    /**
     * IsoformType's nested Name and Sequence are created by this method and the next.
     */
    public IsoformType.Name createIsoformTypeName() {
        return new IsoformType.Name();
    }

    public IsoformType.Sequence createIsoformTypeSequence() {
        return new IsoformType.Sequence();
    }

    /**
     * Several nested CommentType classes follow. Conflict, created earlier, has its own nested
     * Sequence, which is created below.
     */
    public CommentType.Absorption createCommentTypeAbsorption() {
        return new CommentType.Absorption();
    }

    public CommentType.Kinetics createCommentTypeKinetics() {
        return new CommentType.Kinetics();
    }

    public CommentType.PhDependence createCommentTypePhDependence() {
        return new CommentType.PhDependence();
    }

    public CommentType.RedoxPotential createCommentTypeRedoxPotential() {
        return new CommentType.RedoxPotential();
    }

    public CommentType.TemperatureDependence createCommentTypeTemperatureDependence() {
        return new CommentType.TemperatureDependence();
    }

    public CommentType.Link createCommentTypeLink() {
        return new CommentType.Link();
    }

    public CommentType.Disease createCommentTypeDisease() {
        return new CommentType.Disease();
    }

    /**
     * Two levels of nesting: Sequence sits inside Conflict inside CommentType, and the method name
     * joins all three.
     */
    public CommentType.Conflict.Sequence createCommentTypeConflictSequence() {
        return new CommentType.Conflict.Sequence();
    }

    public OrganismType.Lineage createOrganismTypeLineage() {
        return new OrganismType.Lineage();
    }

    /**
     * ProteinType's nested name and part types follow; each call yields a new object, so nothing
     * is shared between results.
     */
    public ProteinType.RecommendedName createProteinTypeRecommendedName() {
        return new ProteinType.RecommendedName();
    }

    public ProteinType.AlternativeName createProteinTypeAlternativeName() {
        return new ProteinType.AlternativeName();
    }

    public ProteinType.SubmittedName createProteinTypeSubmittedName() {
        return new ProteinType.SubmittedName();
    }

    public ProteinType.Domain createProteinTypeDomain() {
        return new ProteinType.Domain();
    }

    public ProteinType.Component createProteinTypeComponent() {
        return new ProteinType.Component();
    }

    @XmlElementDecl(namespace = "http://uniprot.org/uniprot", name = "copyright")
    public JAXBElement<String> createCopyright(String value) {
        // A null scope makes JAXBElement treat the element as global; the declared type String
        // tells JAXB how to write the value.
        return new JAXBElement<String>(_Copyright_QNAME, String.class, null, value);
    }

}
