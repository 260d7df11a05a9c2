/*
 * Models one residue of a chain. It holds a list of atoms, a residue type with an optional raw
 * name for unrecognised types, a sequence number and insertion code, and four optional backbone
 * pointers that refer into the atom list. A residue is built from a name, copied against an atom
 * map supplied by the caller, or rebuilt by serialisation: writeReplace hands a ResidueValue to
 * the stream and restoreState copies it back. The parent chain is neither copied nor serialised,
 * so it stays null until setParentChain is called. removeAtoms clears the backbone pointers, while
 * getBackboneAtom and getBackboneAtoms read them in different orders.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.ResidueValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Residue contains Atoms and knowledge of the
 * parent Chain. The Residue also has several distinguished "backbone" atoms;
 * N, C, O, CA - specific pointers to atoms of those names.
 *
 */
public final class Residue implements Replaceable {


    /**
     * Constructor
     */
    public Residue( String residueName, int sequenceId, String insertionCode, Chain parentChain ) {
        super();
        this.parentChain = parentChain;
        // fromString maps the name to a known type or to CUSTOM, and only in the CUSTOM case is
        // the raw name kept, so residueName and getThreeLetterString can still report it.
        type = ResidueType.fromString( residueName );
        if ( type == ResidueType.CUSTOM ) {
            customType = residueName;
        }
        this.sequenceIdentifier = sequenceId;
        this.insertionCode = insertionCode;
    }

    /**
     * Empty constructor for deserialisation
     */
    public Residue() {

    }

    /**
     * Copy constructor for cloning a residue.
     */
    public Residue( Residue template, Map<Atom, Atom> clonedAtoms ) {
        super();

        try {
            // Every atom of the template must have a mapped clone; otherwise the copy is refused
            // before any state is set, rather than filling the list with nulls from Map.get.
            if ( !clonedAtoms.keySet().containsAll( template.atoms ) ) {
                throw new IllegalArgumentException( "The residue did not contain the required atoms." );
            }
        } catch( IllegalArgumentException ex ){ throw unwrap( ex ); }

        // Clones are added in the template's order, so positions in the copy's list match the
        // template's.
        for ( Atom atom : template.atoms ) {
            atoms.add( clonedAtoms.get( atom ) );
        }

        // Backbone pointers are remapped to the clones rather than copied, so they point into this
        // residue's own atom list; parentChain is not copied and stays null until setParentChain
        // is called.
        backboneC = clonedAtoms.get( template.backboneC );
        backboneN = clonedAtoms.get( template.backboneN );
        backboneCA = clonedAtoms.get( template.backboneCA );
        backboneO = clonedAtoms.get( template.backboneO );

        type = template.type;
        customType = template.customType;
        sequenceIdentifier = template.sequenceIdentifier;
        insertionCode = template.insertionCode;

    }

    public ResidueType getResidueType() {
        return type;
    }
    /**
     * Changing the type does not clear customType: after switching away from CUSTOM, residueName
     * still returns the old raw name while getThreeLetterString returns the new type's symbol.
     */
    public void setResidueType(ResidueType type )
    {
        this.type = type;
    }

    /**
     * Returns the parent Chain of this Residue
     */
    public Chain getParentChain() {
        return parentChain;
    }

    public void removeAtoms( List<Atom> atoms ) {

        // Backbone pointers are examined only when the list holds at least one heavy atom; a list
        // with no heavy atoms leaves every pointer as it is and only removes the atoms.
        boolean hasHeavyAtoms = false;
        for ( Atom a : atoms ) {
            if ( a.isHeavy() ) {
                hasHeavyAtoms = true;
            }
        }

        try {
            if ( hasHeavyAtoms ) {
                if ( atoms.contains( backboneC ) ) {
                    backboneC = null;
                }
                if ( atoms.contains( backboneN ) ) {
                    backboneN = null;
                }
                if ( atoms.contains( backboneO ) ) {
                    backboneO = null;
                }
                if ( atoms.contains( backboneCA ) ) {
                    backboneCA = null;
                }

            }
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}

        // The pointer check runs first, while the caller's list is still intact; removeAll then
        // drops every occurrence of each listed atom from this residue.
        this.atoms.removeAll( atoms );
    }

    /**
     * Compares the exact class, type, customType, the atom list in order, the sequence number and
     * the insertion code; parentChain and the backbone pointers are not compared.
     */
    public boolean equalTo( Object obj ) {

        try {
            if ( obj == this ) {
                return true;
            }
            if ( obj == null || obj.getClass() != this.getClass() ) {
                return false;
            }
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}

        Residue other = (Residue) obj;

        try {
            if ( type != other.type ) {
                return false;
            }
            if ( customType == null ) {
                if ( other.customType != null ) {
                    return false;
                }
            } else if ( !customType.equals( other.customType ) ) {
                return false;
            }
            if ( atoms == null ) {
                if ( other.atoms != null ) {
                    return false;
                }
            } else if ( !atoms.equals( other.atoms ) ) {
                return false;
            }
            if ( sequenceIdentifier != other.sequenceIdentifier ) {
                return false;
            }
            if ( !insertionCode.equals( other.insertionCode ) ) {
                return false;
            }

        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}
        return true;
    }

    /**
     * Returns the sequence number of this Residue.
     */
    public int getSequenceIdentifier() {
        return sequenceIdentifier;
    }

    /**
     * Returns the atom list for this residue.
     */
    public List<Atom> getAtoms() {
        return atoms;
    }

    /**
     * Adds an Atom to the Residue.
     */
    public void addAtom( Atom atom ) {
        atoms.add( atom );
    }

    /**
     * Returns the residue name e.g. SER
     */
    public String residueName() {
        return ( customType != null ) ? customType : type.toString();
    }

    /**
     * Returns the C backbone atom. May return null.
     */
    public Atom getBackboneC() {
        return backboneC;
    }

    /**
     * Returns the N backbone atom. May return null.
     */
    public Atom getBackboneN() {
        return backboneN;
    }

    /**
     * Returns the CA backbone atom. May return null.
     */
    public Atom getBackboneCA() {
        return backboneCA;
    }

    /**
     * Returns one of the backbone atoms. May return null.
     * Prioritizes backbone atoms in the following order: CA, C, N, O
     */
    public Atom getBackboneAtom() {
        // For example, after removeAtoms clears CA the C atom is returned, and with all four
        // pointers null the result is null.
        try {
            if ( backboneCA != null )
                return backboneCA;
        }
        catch( IllegalArgumentException ex ) { throw unwrap( ex ); }
        try {
            if ( backboneC != null )
                return backboneC;
        }
        catch( IllegalArgumentException ex ) { throw unwrap( ex ); }
        try {
            if ( backboneN != null )
                return backboneN;
        }
        catch( IllegalArgumentException ex ) { throw unwrap( ex ); }
        try {
            if ( backboneO != null )
                return backboneO;
        }
        catch( IllegalArgumentException ex ) { throw unwrap( ex ); }
        return null;
    }

    /**
     * Returns the O backbone atom. May return null.
     */
    public Atom getBackboneO() {
        return backboneO;
    }

    /**
     * Set the C backbone atom
     */
    public void setBackboneC( Atom a ) {
        this.backboneC = a;
    }

    /**
     * Set the N backbone atom
     */
    public void setBackboneN( Atom a ) {
        this.backboneN = a;
    }

    /**
     * Set the O backbone Atom
     */
    public void setBackboneO( Atom a ) {
        this.backboneO = a;
    }

    /**
     * Set the CA backbone Atom
     */
    public void setBackboneCA( Atom backboneCA ) {
        this.backboneCA = backboneCA;
    }

    @Override
    public String toString() {
        return "Residue: " + residueName() + " " + getSequenceIdentifier() + "(atoms: " + atoms.size() + ")";
    }

    /**
     * Returns the custom type of this Residue
     */
    public String getCustomType() {
        return customType;
    }

    /**
     * Returns true if the ResidueType is custom.
     */
    public boolean isCustomType() {
        try {
            return type == ResidueType.CUSTOM;
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}
    }

    /**
     * @return Returns the predefined or custom three letter representation of the residue.
     */
    public String getThreeLetterString()
    {
        try {
            // The raw name is used only while the type is still CUSTOM, so a stale customType left
            // behind by setResidueType is ignored here.
            if ( customType != null && isCustomType()) {
                return customType;
            }
        }
        catch( IllegalArgumentException ex ) {throw unwrap( ex );}
        return type.getChar3Symbol();
    }

    public String oneLetterSymbol() {
        try{
            // CUSTOM residues have no one-letter code of their own and always report X.
            if( type == ResidueType.CUSTOM )
                return "X";
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}

        return type.getChar1Symbol();
    }

    /**
     * @return Whether this residue matches the given name and sequence identifier;
     */
    public boolean matches( String threeLetterName, int sequenceIdentifier ) {
        // Only this residue's name is upper-cased and the argument is compared as given, so
        // callers must pass it in upper case: "ser" never matches a residue named SER.
        String nameUpper = getThreeLetterString().toUpperCase( Locale.ENGLISH );
        try {
            if ( !threeLetterName.equals( nameUpper ) )
                return false;
            if ( sequenceIdentifier != this.sequenceIdentifier )
                return false;
            return true;
        }catch( IllegalArgumentException ex ){ throw unwrap( ex ); }
    }

    /**
     * @param sequenceIdentifier the sequenceIdentifier to set
     */
    public void setSequenceIdentifier( int sequenceIdentifier ) {
        this.sequenceIdentifier = sequenceIdentifier;
    }
    public String getInsertionCode(){ return insertionCode; }

    public String getDisplayName(){
        // With the default empty insertion code this gives e.g. "SER 12"; with code A it gives
        // "SER 12A".
        return residueName() + " " + this.sequenceIdentifier + insertionCode;
    }

    public void setParentChain( Chain chain ) {
        this.parentChain = chain;
    }


    /**
     * Only the C backbone atom is tested, and without it the residue is never inside. Squared
     * values are compared to avoid a square root, and the test is strict: with dist 2 the limit is
     * 4, so a squared distance of exactly 4 gives false.
     */
    public boolean inside(Vector3 pos, double dist ) {
        if( backboneC == null )
            return false;
        return Vector3.sqrLength( pos, backboneC.getPosition() ) < (dist*dist);

    }

    public List<Atom> getBackboneAtoms() {

        // Order is C, N, CA, O, unlike the CA-first priority of getBackboneAtom; null pointers are
        // skipped, so the list holds zero to four atoms.
        List<Atom> backbone = new ArrayList<>(4);
        try {
            if (backboneC != null)
                backbone.add(backboneC);
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}
        try {
            if (backboneN != null)
                backbone.add(backboneN);
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}
        try {
            if (backboneCA != null)
                backbone.add(backboneCA);
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}
        try{
            if (backboneO != null)
                backbone.add(backboneO);
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}
        return backbone;
    }

    public List<Atom> getHeavySideChainAtoms() {
        // Works on a copy so the residue's own list is untouched; hydrogens are dropped via isH,
        // then every atom that is a current backbone pointer.
        List<Atom> sc = new ArrayList<>( atoms );
        sc.removeIf( Atom::isH );
        sc.removeAll(getBackboneAtoms());
        return sc;
    }


    // Variables

    private static final long serialVersionUID = 1L;
    /**
     * The live list is returned by getAtoms and handed by reference to the serialised value, so
     * changes made through either reach this residue.
     */
    private List<Atom> atoms = new ArrayList<>();
    private ResidueType type;
    private String customType;
    private int sequenceIdentifier;
    /**
     * Starts empty, so a residue made with the no-argument constructor shows no code in
     * getDisplayName.
     */
    private String insertionCode = "";

    private Atom backboneC;
    private Atom backboneN;
    private Atom backboneCA;
    private Atom backboneO;

    /**
     * Transient and left out of writeReplace, so a restored residue has no parent until
     * setParentChain is called.
     */
    private transient Chain parentChain;

    /**
     * Method invoked before serialization.
     *
     * @return an object of a class that implements {@link Replaceable}.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        ResidueValue replacer = new ResidueValue();

        // The atom list is handed over by reference, not copied.
        replacer.atoms = atoms;
        // The type is written as its enum name, and restoreState turns it back with valueOf, so
        // the name must still match a ResidueType constant when the value is read.
        replacer.type = this.type.name();
        replacer.customType = this.customType;
        replacer.sequenceIdentifier =  this.sequenceIdentifier;
        replacer.insertionCode = this.insertionCode;
        replacer.backboneC = this.backboneC;
        replacer.backboneN = this.backboneN;
        replacer.backboneCA = this.backboneCA;
        replacer.backboneO = this.backboneO;

        return replacer;
    }

    /**
     * Method invoked after deserialization.
     *
     * @param replacement The replacement object which was deserialized.
     */
    @Override
    public void restoreState( Object replacement ) throws ObjectStreamException {
        ResidueValue replacer = (ResidueValue) replacement;

        // The cast requires the serialised list to be an ArrayList; any other List type fails here
        // with ClassCastException.
        this.atoms = (ArrayList<Atom>) replacer.atoms;
        this.type = ResidueType.valueOf( replacer.type );
        this.customType = replacer.customType;
        this.sequenceIdentifier = replacer.sequenceIdentifier;
        this.insertionCode = replacer.insertionCode;
        this.backboneC = (Atom) replacer.backboneC;
        this.backboneN = (Atom) replacer.backboneN;
        this.backboneCA = (Atom) replacer.backboneCA;
        this.backboneO = (Atom) replacer.backboneO;

    }

    /**
     * Returns its argument unchanged, so each catch block that throws unwrap(ex) rethrows the
     * original exception.
     */
    private static IllegalArgumentException unwrap( IllegalArgumentException ex ) {
        return ex;
    }

}
