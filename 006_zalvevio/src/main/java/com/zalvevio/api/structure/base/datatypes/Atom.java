package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.AtomValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.api.structure.base.utils.propertyformatting.Section;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * Class that describes one atomic site in a <code>Molecule</code>.
 * <p>
 * An <code>Atom</code> contains the position and chemical properties that are needed for chemical calculations.
 * The basic chemical properties are:
 * <ul>
 *     <li>Chemical element</li>
 *     <li>Hybridization state ( sp1/sp2/sp3 )</li>
 *     <li>Aromaticity</li>
 *     <li>Formal charge</li>
 *     <li>Hydrogen bond potential</li>
 * </ul>
 * These basic chemical properties are stored together in the class <code>BasicAtomType</code> in the member
 * <code>Atom.basicType</code>. <code>BasicAtomType</code> objects are cached and reused, so each
 * <code>Atom</code> object has its own position, but can point to the same <code>BasicAtomType</code> object.
 * </p><p>
 * The implicit valence of the atom -- ie. the number of associated hydrogens -- is stored in the member
 * <code>Atom.hydrogenCount</code>.
 * </p><p>
 * The partial charge of the atom is stored in <code>Atom.partialCharge</code>.
 * </p><p>
 * The index of the atom within its molecule is kept in the transient member <code>Atom.index</code>.
 * </p>
 */
public final class Atom implements Replaceable{
    private static final long serialVersionUID = 1L;

    // Properties
    private Vector3 position;
    private BasicAtomType basicType;
    private double partialCharge;
    /**
     * Stays -1 until an implicit hydrogen count is set; the copy constructor, writeReplace and
     * restoreState carry the stored value over unchanged.
     */
    private int hydrogenCount = -1;
    private SourceType sourceType;

    /**
     * Position of this atom in its molecule, set only through the package-private setIndex.
     * writeReplace does not store it, and the copy constructor leaves it at -1.
     */
    private transient int index = -1;

    public String toString(){
        String s = String.format("%s %s ID:%d %s Charge:%.1f", getAtomName(), position != null ? position.toString() : "No pos", index, basicType != null ? basicType.toString() : "No BasicType", partialCharge ) + " " + ( sourceType != null ? sourceType.toString() : "" );
        return s;
    }

    /**
     * Default constructor constructs and initializes an atom to default values.
     */
    public Atom(){
    }

    public Atom(Vector3 position){
        this.position = position;
    }

    /**
     * Copy constructor.
     */
    public Atom( Atom a ) {
        this.position = a.position;
        this.basicType = a.basicType;
        this.partialCharge = a.partialCharge;
        this.sourceType = a.sourceType;
        this.hydrogenCount = a.hydrogenCount;
    }

    /**
     * Creates a Hydrogen atom
     */
    public static Atom createHydrogenAtom() {
        Atom a = new Atom();
        // Uses the shared cached type with formal charge 0. The position stays null until
        // setPosition is called; toString prints "No pos" for that case.
        a.basicType = BasicAtomType.getInstance( Element.H, BasicAtomType.HybridizationType.UNDEFINED, BasicAtomType.Aromaticity.UNDEFINED,
                0,
                BasicAtomType.HydrogenBondType.UNDEFINED );
        return a;
    }

    /**
     * Returns an element type for the <code>Atom</code>.
     * @return one instance of the <code>Element</code> descriptor type.
     * @see com.zalvevio.api.structure.base.datatypes.Element
     */
    public Element getElement(){
        // Requires a basic type. The default and position constructors leave basicType null, and
        // the element-based accessors below dereference it.
        return basicType.element;
    }

    public BasicAtomType.HydrogenBondType getHydrogenBondType(){
        return basicType.hydrogenBondType;
    }

    public BasicAtomType.HybridizationType getHybridization(){
        return basicType.hybridization;
    }

    /**
     * Value comparison of coordinates, basic type, source type class with occupancy and
     * temperature, hydrogen count and partial charge; index is ignored. Double.compare treats NaN
     * as equal to NaN and 0.0 as different from -0.0. This is not equals(), so hashing and list
     * lookups still use identity.
     */
    public boolean equalTo( Object o ){
        if (o == this) return true;
        if (o == null || o.getClass() != this.getClass()) return false;

        Atom other = (Atom) o;

        return Double.compare( other.position.getX(), position.getX() ) == 0 &&
                Double.compare( other.position.getY(), position.getY() ) == 0 &&
                Double.compare( other.position.getZ(), position.getZ() ) == 0 &&
                (basicType == null ? other.basicType == null : basicType.equals( other.basicType )) &&
                (sourceType == null ? other.sourceType == null : other.sourceType != null && sourceType.getClass().equals( other.sourceType.getClass() ) &&
                        Double.compare( sourceType.getOccupancy(), other.sourceType.getOccupancy() ) == 0 &&
                        Double.compare( sourceType.getTemperature(), other.sourceType.getTemperature() ) == 0 )  &&
                hydrogenCount == other.hydrogenCount &&
                Double.compare(partialCharge, other.partialCharge) == 0;

    }

    public Vector3 getPosition(){
        return position;
    }

    public void setPosition( Vector3 position ){
        // An invalid position is replaced by the origin and logged. The log text still shows the
        // previous position, because the field is assigned before logging but toString reads it
        // only in the message.
        if( !position.isValid() ) {
            this.position = Vector3.ZERO;
            Logger.clcError( "Found NaN in atom position, setting to zero: " + this );
        } else {
            this.position = position;
        }
    }

    public BasicAtomType getBasicType(){
        return basicType;
    }

    public void setBasicType( BasicAtomType basicType ){
        this.basicType = basicType;
    }

    public void setImplicitHydrogenCount(int hydrogenCount) {
        this.hydrogenCount = hydrogenCount;
    }

    public int getImplicitHydrogenCount() {
        return hydrogenCount;
    }

    public double getPartialCharge(){
        return partialCharge;
    }

    public void setPartialCharge( double partialCharge ){
        this.partialCharge = partialCharge;
    }

    public SourceType getSourceType(){
        return sourceType;
    }

    public void setSourceType( SourceType sourceType ){
        this.sourceType = sourceType;
    }

    public String toPropertyHTML( Molecule m ){
        PropertyFormatter pf = new PropertyFormatter();
        // The molecule is optional; without it the location section is left out.
        if( m != null ){
            m.getLocationPropertyHTML( pf, this );
        }
        pf.add( "Name", (sourceType != null ? sourceType.getDisplayString() : "") + " (" + basicType.element.getName() + ")" );
        pf.add( "Hybridization", getBasicType().hybridization.getPropertyString() );
        pf.add( "Charge", String.format( "%.2f", partialCharge ) );

        if( sourceType != null ) {
            pf.add(new Section("Source: " + sourceType.getDisplaySourceType() ) );
            sourceType.addAdditionalProperties( pf );
        }
        return pf.getHtml();
    }


    public String getDisplayString() {
        if (sourceType != null) {
            return sourceType.getDisplayString();
        } else {
            return getElement().getSymbol();
        }
    }

    void setIndex( int i ){
        this.index = i;
    }

    public int getIndex(){
        return index;
    }

    /**
     * Checks if this is similar to the specified other atom. For two atoms to be similar, they must have
     * the same basic types and same partial charge.
     */
    public boolean isSimilarTo( Atom other ) {
        // Ignores position, source type and hydrogen count.
        if( !this.basicType.equals( other.basicType ) ) {
            return false;
        }
        if( Double.compare( partialCharge, other.partialCharge ) != 0 ) {
            return false;
        }
        return true;
    }

    /**
     * BasicAtomType instances are immutable and shared. Changing one property swaps in the
     * matching cached instance, so other atoms pointing at the old instance keep their type.
     */
    public void setHybridization( BasicAtomType.HybridizationType h ){
        BasicAtomType before = getBasicType();
        setBasicType( BasicAtomType.getInstance( before.element, h, before.aromaticity, before.formalCharge, before.hydrogenBondType ) );
    }

    public void setHydrogenBondType( BasicAtomType.HydrogenBondType type ){
        // An unchanged value returns early without touching the cache.
        if( this.basicType.hydrogenBondType == type ){
            return;
        }
        BasicAtomType before = getBasicType();
        setBasicType( BasicAtomType.getInstance( before.element, before.hybridization, before.aromaticity, before.formalCharge, type ) );        
    }

    public void setAromaticity( BasicAtomType.Aromaticity aromaticity ){
        BasicAtomType before = getBasicType();
        setBasicType( BasicAtomType.getInstance( before.element, before.hybridization, aromaticity, before.formalCharge, before.hydrogenBondType ) );
    }

    public boolean isH(){
        return basicType.element.isH();
    }

    public boolean isHeavy(){
        return ! basicType.element.isH();
    }

    public boolean isCNO(){
        // Atomic numbers 6 to 8 are C, N and O.
        int n = basicType.element.getAtomNumber();
        return n >= 6 && n <= 8;
    }

    public boolean isC(){ return basicType.element.isC(); }
    public boolean isN(){ return basicType.element.isN(); }
    public boolean isO(){ return basicType.element.isO(); }
    public boolean isS(){ return basicType.element.isS(); }

    public String getAtomName(){
        if (getSourceType() == null) {
            return getElement().getSymbol();
        }
        else{
            return getSourceType().getAtomName();
        }

    }

    public double getTemperature() {
        if (getSourceType() == null) {
            // NaN marks "no temperature" when there is no source type.
            return Double.NaN;
        }
        else{
            return getSourceType().getTemperature();
        }
    }


    @Override
    public void restoreState( Object obj ) throws ObjectStreamException{
        AtomValue a = (AtomValue) obj;
        // A fresh Vector3 is built from the flat coordinates. index is not part of the stored
        // value.
        this.position = new Vector3( a.x, a.y, a.z );
        this.partialCharge = a.partialCharge;
        this.hydrogenCount = a.hydrogenCount;
        this.basicType = (BasicAtomType) a.basicAtomType;
        this.sourceType = (SourceType) a.sourceType;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException{
        AtomValue a = new AtomValue();
        // The position is flattened to x, y, z. basicType is stored as an object and is serialized
        // through its own writeReplace.
        a.x = this.position.getX();
        a.y = this.position.getY();
        a.z = this.position.getZ();
        a.partialCharge = this.partialCharge;
        a.hydrogenCount = this.hydrogenCount;
        a.basicAtomType = this.basicType;
        a.sourceType = this.sourceType;
        return a;
    }
}
