/*
 * Pairs a residue name and sequence number from the structure, with its chain and insertion code,
 * against a database name, accession, residue and number, plus a comment, all kept as nine
 * strings. toString and makeText render these as text. Values are stored exactly as passed, so a
 * null field prints as "null" in either output. writeReplace and restoreState move all nine fields
 * to and from a ConflictValue for serialization.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.macromolecule.ConflictValue;

import java.io.ObjectStreamException;

public class Conflict implements Replaceable {
    private static final long serialVersionUID = 2990333517148701188L;
    /**
     * The chain field and the insertion field are written by the constructor and by restoreState.
     * Of these two, only chain has no getter, so it can be read only through the text output or
     * the value object.
     */
    private String
            PDBRes,
            chain,
            PDBSeqNum,
            insertion,
            database,
            accession,
            dbRes,
            dbSeqNum,
            comment;


    /**
     * Constructor
     *
     * @param PDBRes     the PDB residue
     * @param chain      the chain
     * @param PDBSeqNum  the PDB sequence number
     * @param insertion  the insertion code
     * @param database   the database
     * @param accession  the accession
     * @param dbRes      the database residue
     * @param dbSeqNum   the database sequence number
     * @param comment    comment
     */
    public Conflict(String PDBRes,
                    String chain,
                    String PDBSeqNum,
                    String insertion,

                    String database,
                    String accession,
                    String dbRes,
                    String dbSeqNum,

                    String comment) {

        // Unlike Compound, this constructor keeps null arguments as they are.
        this.PDBRes = PDBRes;
        this.chain = chain;
        this.PDBSeqNum = PDBSeqNum;
        this.insertion = insertion;

        this.database = database;
        this.accession = accession;
        this.dbRes = dbRes;
        this.dbSeqNum = dbSeqNum;

        this.comment = comment;
    }


    /**
     * Leaves every field null until restoreState copies values in.
     */
    public Conflict() {
    }

    public String getPDBResidue() {
        return PDBRes;
    }

    public String getPDBInsertion() {
        return insertion;
    }

    public String getPDBSeqNum() {
        return PDBSeqNum;
    }

    public String getDatabase() {
        return database;
    }

    public String getAccession() {
        return accession;
    }

    public String getDatabaseResidue() {
        return dbRes;
    }

    public String getDatabaseSeqNum() {
        return dbSeqNum;
    }

    public String getComment() {
        return comment;
    }


    /**
     * Copies all nine fields into a ConflictValue, which is serialized in place of this object.
     */
    public Object writeReplace() throws ObjectStreamException {
        ConflictValue v = new ConflictValue();

        v.PDBRes = PDBRes;
        v.chain = chain;
        v.PDBSeqNum = PDBSeqNum;
        v.insertion = insertion;
        v.database = database;
        v.accession = accession;
        v.dbRes = dbRes;
        v.dbSeqNum = dbSeqNum;
        v.comment = comment;

        return v;
    }


    /**
     * Reverses writeReplace field by field. An argument of any other type fails with a
     * ClassCastException.
     */
    public void restoreState(Object replacement) throws ObjectStreamException {
        ConflictValue v = (ConflictValue) replacement;

        PDBRes = v.PDBRes;
        chain = v.chain;
        PDBSeqNum = v.PDBSeqNum;
        insertion = v.insertion;
        database = v.database;
        accession = v.accession;
        dbRes = v.dbRes;
        dbSeqNum = v.dbSeqNum;
        comment = v.comment;
    }

    /**
     * By how they are used: 0 before the chain, 1 makeText heading, 2 before the structure
     * residue, 3 before the database residue, 4 before the database name, 5 before the comment, 6
     * at the start of toString.
     */
    private static final String[] labels = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Labels are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // Uses the same XOR scheme as Compound.decode but with its own five keys: indexes 0 and 5
        // both use 104.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    @Override
    public String toString() {
        // Each residue name and its number are joined with no space, so PDBRes "ALA" with
        // PDBSeqNum "12" gives ALA12. The database name and accession are separated by one space,
        // and the insertion code is not printed.
        return labels[6] + PDBRes + PDBSeqNum +
                labels[0] + chain +
                labels[4] + database + " " + accession +
                labels[3] + dbRes + dbSeqNum +
                labels[5] + comment + "";
    }

    /**
     * Has three parts: the heading after one prefix, then the structure side and the database
     * side, each after a doubled prefix and ending in a newline, then the comment with no newline
     * at the end.
     */
    public String makeText(String prefix) {
        StringBuffer s2 = new StringBuffer();

        s2.append(prefix + labels[1]);
        s2.append(prefix + prefix + labels[2] + PDBRes + PDBSeqNum + labels[0] + chain + "\n");
        s2.append(prefix + prefix + database + " " + accession + labels[3] + dbRes + dbSeqNum + "\n");
        s2.append(prefix + prefix + comment);
        return s2.toString();
    }
}
