/*
 * Marks a stretch of residues, given by its first and last residue, as helix, sheet, coil or a gap
 * of missing residues. Items are created directly, cloned against a residue map, or serialised
 * through SecondaryStructureItemValue. In serialisation the type travels as its enum name and is
 * turned back with valueOf.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.SecondaryStructureItemValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.Map;

public class SecondaryStructureItem implements Replaceable {

    // Types

    public enum SecondaryStructureType {

        /**
         * Each type pairs a one-letter code with an index from 0 to 3 that follows declaration
         * order; for example, SHEET gives 'E' and 1.
         */
        HELIX( 'H', 0 ),
        SHEET( 'E', 1 ),
        COIL( 'C', 2 ),
        MISSING_RESIDUES( 'X', 3 );

        private final char oneLetter;
        private final int  index;

        SecondaryStructureType( char letter, int index) {
            this.oneLetter = letter;
            this.index = index;
        }

        public char getLetter(){
            return oneLetter;
        }
        public int getIndex() { return index; }
    }


    // Constants

    private static final long serialVersionUID = 1L;

    // Variables

    private Residue                 from;
    private Residue                 to;
    private SecondaryStructureType  type;


    // Object

    public SecondaryStructureItem(){
    }

    /**
     * No checks are made, so from, to and type are stored as given, including null.
     */
    public SecondaryStructureItem( Residue from, Residue to, SecondaryStructureType type ){
        this.from = from;
        this.to = to;
        this.type = type;
    }

    /**
     * Constructor for cloning the SecondaryStructureItem
     */
    public SecondaryStructureItem( SecondaryStructureItem template, Map<Residue,Residue> clonedResidues ) {

        try {
            // Both end residues must be keys of the map; otherwise the clone is refused instead of
            // storing null from Map.get. Only the two endpoints are looked up because they are the
            // only residues the item holds.
            if ( !( clonedResidues.containsKey( template.from ) && clonedResidues.containsKey( template.to ) ) ) {
                throw new IllegalArgumentException( "Could not remap residues in SecondaryStructureItem constructor." );
            }
        }catch( IllegalArgumentException ex ) {throw unwrap( ex );}

        this.from = clonedResidues.get( template.from );
        this.to = clonedResidues.get( template.to );
        this.type = template.type;
    }

    @Override
    public String toString() {
        // Both residues print through Residue.toString, giving name, sequence number and atom
        // count for each end.
        return "SecondaryStructureItem: " + from + " - " + to + " " + type;
    }

    public Residue getFrom() {
        return from;
    }

    public Residue getTo() {
        return to;
    }

    public SecondaryStructureType getType() {
        return type;
    }

    /**
     * Method invoked after deserialization.
     *
     * @param replacement The replacement object.
     */
    @Override
    public void restoreState( Object replacement ) throws ObjectStreamException {
        SecondaryStructureItemValue replacer = (SecondaryStructureItemValue) replacement;

        this.from = (Residue) replacer.from;
        this.to = (Residue) replacer.to;
        // The stored name must match a current constant, or valueOf throws
        // IllegalArgumentException.
        this.type = SecondaryStructureType.valueOf( replacer.type );

    }

    /**
     * Method invoked before writing an object to a serialized stream.
     *
     * @return an object of a class that implements {@link Replaceable}
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        SecondaryStructureItemValue replacer = new SecondaryStructureItemValue();

        replacer.from = this.from;
        replacer.to = this.to;
        replacer.type = this.type.name();

        return replacer;
    }

    /**
     * Returns its argument unchanged, so the catch in the cloning constructor rethrows the
     * original exception.
     */
    private static IllegalArgumentException unwrap( IllegalArgumentException ex ) {
        return ex;
    }
}
