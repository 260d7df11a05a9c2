/*
 * Assigns hybridization, implicit hydrogen counts, bond types and partial charges to recognised
 * functional groups, editing the Molecule in place. prepareMolecule runs a fixed sequence of
 * passes, one per compiled MoleculePattern, plus a ring scan for nitrogen bonded to aromatic
 * rings. Each pass walks every match and rewrites the matched atoms only when a chain of Checker
 * tests accepts them. One Checker is shared by all passes; it records once whether the input has
 * explicit hydrogen atoms and whether any atom already carries a partial charge. Because the
 * passes run in order, later passes see the hybridizations, hydrogen counts and bond types written
 * by earlier ones.
 */
package com.zalvevio.api.structure.base.preparation;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.matching.MoleculeMatcher;
import com.zalvevio.api.structure.base.matching.MoleculePattern;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.List;

/**
 * Utility class for preparing molecules based on templates
 *
 */
public class TemplatePreparation {

    /**
     * Compiled once and shared by every call. The atom order in each pattern string fixes the
     * index read with getAtomTemplateMatch, so AMIDE_BOND yields N at 0, C at 1 and O at 2.
     * Editing a pattern string means editing the matching index reads in prepareMolecule as well.
     */
    private static final MoleculePattern AMIDE_BOND = MoleculePattern.compile("[N][C]([O^1])");
    private static final MoleculePattern THIOAMIDE_BOND = MoleculePattern.compile("[N][C]([S^1])");
    private static final MoleculePattern CARBOXYL = MoleculePattern.compile("[C^3]([O^1])[O^1]");
    private static final MoleculePattern CARBOXIMIDAMIDE = MoleculePattern.compile("[C^3]([N^1])[N^1]");
    private static final MoleculePattern UREIDOX = MoleculePattern.compile("[O^1][C^3]([N])[N]");
    /**
     * Indices 0 to 3 are P and three oxygens, and index 4 may be any element. For that reason the
     * phosphorus pass checks the element of that last atom itself.
     */
    private static final MoleculePattern PHOSPHO_GROUPS = MoleculePattern.compile("[P^4]([O^1])([O^1])([O])([*])");
    /**
     * Indices 3 and 4 are not restricted to oxygen, so the sulfur pass counts how many of them are
     * oxygen before it chooses which case to apply.
     */
    private static final MoleculePattern SULFATE = MoleculePattern.compile("[S^4]([O^1])([O^1])(*)([*])");
    private static final MoleculePattern NITRO = MoleculePattern.compile("[N^3]([O^1])([O^1])");
    private static final MoleculePattern GUANIDINE = MoleculePattern.compile("[C^3]([N^1])([N^1])([N^1])");
    private static final MoleculePattern AZIDE = MoleculePattern.compile("[N][N^2][N^1]");
    private static final MoleculePattern AMINE = MoleculePattern.compile("[N^1][C]");

    /**
     * No instances are created; the class is used only through its static entry point.
     */
    private TemplatePreparation() {}

    /**
     * Prepares a molecule according to a set of templates
     * @param molecule the molecule to prepare
     */
    public static void prepareMolecule(final Molecule molecule) {
        // Created before any pass, so its hydrogen and charge flags describe the input molecule
        // only. Charges written later through it do not change the flag, so within one call either
        // every pass writes charges or none does.
        Checker check = new Checker(molecule);

        MoleculeMatcher matcher = AMIDE_BOND.createMoleculeMatcher(molecule);
        // Each find advances to the next match. The match values are indices into
        // molecule.getAtoms(), which is why every atom is resolved through that list.
        while (matcher.find()) {
            Atom n1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom c2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o3 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // Accepts a match when N and C are both planar with aligned neighbour planes, C is not
            // already SP1, and O does not carry exactly one implicit hydrogen. The chain ends with
            // isTrue, which also clears the failure flag so the next chain starts fresh.
            if (check.areInSamePlane(n1,c2)
                    .notHybridized(c2, BasicAtomType.HybridizationType.SP1)
                    .hasNotHydrogens(o3,1).isTrue()) {
                // When the N–C bond is already aromatic, N and C keep their hybridization and the
                // N–C bond keeps its aromatic type. Only the oxygen, the nitrogen's hydrogen count
                // and the C–O bond are rewritten.
                if (molecule.getBondBetween(n1,c2).getBondType() == Bond.BondType.AROMATIC) {
                    // Do not change hybridization here
                    o3.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o3.setImplicitHydrogenCount(0);
                    // The ring nitrogen gets one implicit hydrogen here whatever its neighbour
                    // count.
                    n1.setImplicitHydrogenCount(1);
                    molecule.getBondBetween(c2,o3).setBondType(Bond.BondType.DELOCALIZED);
                } else {
                    n1.setHybridization(BasicAtomType.HybridizationType.SP2);
                    c2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o3.setHybridization(BasicAtomType.HybridizationType.SP2);
                    // The heavy neighbour count sets the nitrogen's hydrogens. Two neighbours give
                    // 1 hydrogen and one neighbour gives 2. Three or more leave the existing count
                    // unchanged.
                    int n1nbs = molecule.getHeavyNeighboursCountCached(n1);
                    if (n1nbs == 2) {
                        n1.setImplicitHydrogenCount(1);
                    } else if (n1nbs == 1) {
                        n1.setImplicitHydrogenCount(2);
                    }
                    if (Logger.isEnabledDebugData()) {
                        Logger.addDebugData(n1,"PEPTIDE_LINK N1");
                        Logger.addDebugData(c2,"PEPTIDE_LINK C2");
                        Logger.addDebugData(o3,"PEPTIDE_LINK O3");

                    }
                    // Both the N–C and C–O bonds become delocalized, so the amide is treated as
                    // one conjugated unit.
                    molecule.getBondBetween(n1, c2).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(c2, o3).setBondType(Bond.BondType.DELOCALIZED);
                }
            }
        }
        matcher = THIOAMIDE_BOND.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom n1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom c2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom s3 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // Unlike the amide pass, an aromatic N–C bond skips the match entirely, so such a
            // group is left exactly as it was.
            if (molecule.getBondBetween(n1,c2).getBondType() == Bond.BondType.AROMATIC) continue;
            if (check.areInSamePlane(n1,c2)
                    .notHybridized(c2, BasicAtomType.HybridizationType.SP1)
                    .hasNotHydrogens(s3,1).isTrue()) {
                n1.setHybridization(BasicAtomType.HybridizationType.SP2);
                c2.setHybridization(BasicAtomType.HybridizationType.SP2);
                s3.setHybridization(BasicAtomType.HybridizationType.SP2);
                // Only a nitrogen with two heavy neighbours gets a hydrogen count here. A nitrogen
                // with one or three keeps its existing value, which differs from the amide pass.
                int n1nbs = molecule.getHeavyNeighboursCountCached(n1);
                if (n1nbs == 2) {
                    n1.setImplicitHydrogenCount(1);
                }
                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(n1,"THIOAMIDE_LINK N1");
                    Logger.addDebugData(c2,"THIOAMIDE_LINK C2");
                    Logger.addDebugData(s3,"THIOAMIDE_LINK O3");

                }
                molecule.getBondBetween(n1, c2).setBondType(Bond.BondType.DELOCALIZED);
                molecule.getBondBetween(c2, s3).setBondType(Bond.BondType.DELOCALIZED);
            }
        }

        matcher = UREIDOX.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom o1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom c2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom n31 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            Atom n32 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(3));


            // Requires a planar central carbon, and requires both O and C to pass the
            // zero-hydrogen check. The two nitrogens are not checked before they are rewritten.
            if (check.isPotentiallyPlanar(c2)
                    .hasHydrogens(o1, 0)
                    .hasHydrogens(c2, 0).isTrue()) {
                o1.setHybridization(BasicAtomType.HybridizationType.SP2);
                c2.setHybridization(BasicAtomType.HybridizationType.SP2);
                n31.setHybridization(BasicAtomType.HybridizationType.SP2);
                n32.setHybridization(BasicAtomType.HybridizationType.SP2);

                o1.setImplicitHydrogenCount(0);
                c2.setImplicitHydrogenCount(0);

                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(o1,"UREIDO O1");
                    Logger.addDebugData(c2,"UREIDO C2");
                    Logger.addDebugData(n31,"UREIDO N31");
                    Logger.addDebugData(n32,"UREIDO N32");
                }
                int n31nbs = molecule.getHeavyNeighboursCountCached(n31);
                int n32nbs = molecule.getHeavyNeighboursCountCached(n32);
                // Each nitrogen gets 3 minus its heavy neighbour count, clamped at zero. A
                // nitrogen bonded only to the central carbon gets 2, one with two heavy neighbours
                // gets 1, and one with four gets 0 rather than -1.
                n31.setImplicitHydrogenCount(Math.max(0,3-n31nbs));
                n32.setImplicitHydrogenCount(Math.max(0,3-n32nbs));

                // setBondIfSingle keeps any bond that already has another type, such as one made
                // delocalized by the amide pass. Only single or undefined bonds are changed.
                setBondIfSingle(molecule.getBondBetween(o1, c2), Bond.BondType.DELOCALIZED);
                setBondIfSingle(molecule.getBondBetween(n31, c2), Bond.BondType.DELOCALIZED);
                setBondIfSingle(molecule.getBondBetween(n32, c2), Bond.BondType.DELOCALIZED);
            }
        }

        matcher = CARBOXYL.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom c1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o21 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o22 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // Both oxygens must pass the zero-hydrogen check, so a match where one oxygen is known
            // to carry a hydrogen is left untouched.
            if (check.isPotentiallyPlanar(c1)
                    .hasHydrogens(o21, 0)
                    .hasHydrogens(o22, 0)
                    .isTrue()) {
                c1.setHybridization(BasicAtomType.HybridizationType.SP2);
                o21.setHybridization(BasicAtomType.HybridizationType.SP2);
                o22.setHybridization(BasicAtomType.HybridizationType.SP2);
                // The two oxygens share one negative charge at -0.5 each, -1 on the group. Like
                // every charge here, it is written only if the input had no charges.
                check.setPartialCharge(o21, -0.5);
                check.setPartialCharge(o22, -0.5);

                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(c1,"CARBOXYL C1");
                    Logger.addDebugData(o21,"CARBOXYL O21");
                    Logger.addDebugData(o22,"CARBOXYL O22");
                }


                molecule.getBondBetween(c1, o21).setBondType(Bond.BondType.DELOCALIZED);
                molecule.getBondBetween(c1, o22).setBondType(Bond.BondType.DELOCALIZED);
            }
        }

        matcher = CARBOXIMIDAMIDE.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom c1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom n21 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom n22 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // Both nitrogens must pass the two-hydrogen check, and each is then given exactly two
            // implicit hydrogens.
            if (check.isPotentiallyPlanar(c1)
                    .hasHydrogens(n21, 2)
                    .hasHydrogens(n22, 2)
                    .isTrue()) {

                c1.setHybridization(BasicAtomType.HybridizationType.SP2);
                n21.setHybridization(BasicAtomType.HybridizationType.SP2);
                n22.setHybridization(BasicAtomType.HybridizationType.SP2);
                n21.setImplicitHydrogenCount(2);
                n22.setImplicitHydrogenCount(2);

                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(c1,"CARBOXIMIDAMIDE C1");
                    Logger.addDebugData(n21,"CARBOXIMIDAMIDE N21");
                    Logger.addDebugData(n22,"CARBOXIMIDAMIDE N22");
                }

                molecule.getBondBetween(c1, n21).setBondType(Bond.BondType.DELOCALIZED);
                molecule.getBondBetween(c1, n22).setBondType(Bond.BondType.DELOCALIZED);

            }
        }

        matcher = PHOSPHO_GROUPS.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom p1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            Atom o3 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(3));
            Atom w = molecule.getAtoms().get(matcher.getAtomTemplateMatch(4));


            if (Logger.isEnabledDebugData()) {
                Logger.addDebugData(p1,"PHOSPHO_GROUPS P1");
                Logger.addDebugData(o1,"PHOSPHO_GROUPS O1");
                Logger.addDebugData(o2,"PHOSPHO_GROUPS O2");
                Logger.addDebugData(o3,"PHOSPHO_GROUPS O3");
                Logger.addDebugData(w,"PHOSPHO_GROUPS w");
            }
            // The acid case is taken only when the whole atom list, hydrogens included, holds
            // exactly five atoms and w is oxygen. With explicit hydrogens present the list is
            // longer, so the else branch runs instead.
            if (molecule.getAtoms().size() == 5 && w.getElement().isO()) { // Phosphoric acid
                // Here o1 must keep one hydrogen, and it gets SP3 and a single bond. The other
                // three oxygens take -0.66 each, about -2 in total.
                if (check.hasHydrogens(o1, 1)
                        .hasHydrogens(o2, 0)
                        .hasHydrogens(o3, 0)
                        .hasHydrogens(w, 0)
                        .isTrue()) {
                    p1.setHybridization(BasicAtomType.HybridizationType.SP3);
                    o1.setHybridization(BasicAtomType.HybridizationType.SP3);
                    o2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o3.setHybridization(BasicAtomType.HybridizationType.SP2);
                    w.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o1.setImplicitHydrogenCount(1);
                    o2.setImplicitHydrogenCount(0);
                    o3.setImplicitHydrogenCount(0);
                    w.setImplicitHydrogenCount(0);
                    check.setPartialCharge(o2, -0.66);
                    check.setPartialCharge(o3, -0.66);
                    check.setPartialCharge(w, -0.66);
                    molecule.getBondBetween(p1, o1).setBondType(Bond.BondType.SINGLE);
                    molecule.getBondBetween(p1, o2).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(p1, o3).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(p1, w).setBondType(Bond.BondType.DELOCALIZED);
                }
            } else {
                if (check.hasHydrogens(o1, 0)
                        .hasHydrogens(o2, 0)
                        .hasHydrogens(o3, 0)
                        .isTrue()) {
                    // Set when o3 or w has no heavy neighbour besides phosphorus, and it raises o1
                    // and o2 from -0.5 to -0.66. If o3 is bonded to carbon and w is terminal, o1,
                    // o2 and w each get -0.66. If both are bridging, o1 and o2 get -0.5 each, -1
                    // in all.
                    boolean terminalGroup = false;
                    p1.setHybridization(BasicAtomType.HybridizationType.SP3);
                    o1.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o3.setHybridization(BasicAtomType.HybridizationType.SP3);
                    o1.setImplicitHydrogenCount(0);
                    o2.setImplicitHydrogenCount(0);
                    o3.setImplicitHydrogenCount(0);
                    if (molecule.getHeavyNeighboursCountCached(o3) == 1) {
                        check.setPartialCharge(o3, -0.66);
                        terminalGroup = true;
                    }

                    if (molecule.getHeavyNeighboursCountCached(w) == 1) {
                        check.setPartialCharge(w, -0.66);
                        terminalGroup = true;
                    }

                    double charge = -0.5;
                    if (terminalGroup) charge = -0.66;

                    check.setPartialCharge(o1, charge);
                    check.setPartialCharge(o2, charge);

                    // The bonds to o3 and w are first set single, then promoted below only for a
                    // terminal atom. Reordering these writes would change the result.
                    molecule.getBondBetween(p1, o1).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(p1, o2).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(p1, o3).setBondType(Bond.BondType.SINGLE);
                    molecule.getBondBetween(p1, w).setBondType(Bond.BondType.SINGLE);

                    // A terminal o3 or w also overrides the SP3 hybridization written above with
                    // SP2, which matches its delocalized bond.
                    if (molecule.getHeavyNeighboursCountCached(o3) == 1) {
                        molecule.getBondBetween(p1, o3).setBondType(Bond.BondType.DELOCALIZED);
                        o3.setHybridization(BasicAtomType.HybridizationType.SP2);
                    }
                    if (molecule.getHeavyNeighboursCountCached(w) == 1) {
                        molecule.getBondBetween(p1, w).setBondType(Bond.BondType.DELOCALIZED);
                        w.setHybridization(BasicAtomType.HybridizationType.SP2);
                    }
                }

            }
        }

        matcher = NITRO.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom n = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // The nitrogen must be planar, and all three atoms must pass the zero-hydrogen check.
            if (check.isPotentiallyPlanar(n)
                    .hasHydrogens(n, 0)
                    .hasHydrogens(o1, 0)
                    .hasHydrogens(o2, 0)
                    .isTrue()) {


                n.setHybridization(BasicAtomType.HybridizationType.SP2);
                o1.setHybridization(BasicAtomType.HybridizationType.SP2);
                o2.setHybridization(BasicAtomType.HybridizationType.SP2);
                n.setImplicitHydrogenCount(0);
                o1.setImplicitHydrogenCount(0);
                o2.setImplicitHydrogenCount(0);

                // +1 on N and -0.5 on each O leave the group neutral overall.
                check.setPartialCharge(n, 1.0);
                check.setPartialCharge(o1, -0.5);
                check.setPartialCharge(o2, -0.5);

                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(n,"NITRO N1");
                    Logger.addDebugData(o1,"NITRO O1");
                    Logger.addDebugData(o2,"NITRO O2");
                }

                molecule.getBondBetween(n, o1).setBondType(Bond.BondType.DELOCALIZED);
                molecule.getBondBetween(n, o2).setBondType(Bond.BondType.DELOCALIZED);
            }
        }

        matcher = AZIDE.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom n0 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom n1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom n2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            // isSP1Possible is asked only of the middle nitrogen. That atom becomes the linear SP1
            // centre with a double bond on each side. The first atom, n0, is not checked at all.
            if (check.isSP1Possible(n1)
                    .hasHydrogens(n1, 0)
                    .hasHydrogens(n2, 0)
                    .isTrue()
                    ) {

                n0.setHybridization(BasicAtomType.HybridizationType.SP2);
                n1.setHybridization(BasicAtomType.HybridizationType.SP1);
                n2.setHybridization(BasicAtomType.HybridizationType.SP2);
                molecule.getBondBetween(n0, n1).setBondType(Bond.BondType.DOUBLE);
                molecule.getBondBetween(n1, n2).setBondType(Bond.BondType.DOUBLE);
                // With exactly three heavy atoms the molecule is the azide alone. n0 then takes
                // -1, giving -1 + 1 - 1 = -1 overall. Otherwise this pass leaves n0's charge and
                // hydrogens alone, and the other two atoms sum to 0.
                if (molecule.getHeavyAtomsCount() == 3) { // n0 is terminal
                    check.setPartialCharge(n0, -1.0);
                    n0.setImplicitHydrogenCount(0);

                }
                check.setPartialCharge(n1, 1.0);
                check.setPartialCharge(n2, -1.0);
                n1.setImplicitHydrogenCount(0);
                n2.setImplicitHydrogenCount(0);

                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(n0,"AZIDE n0");
                    Logger.addDebugData(n1,"AZIDE n1");
                    Logger.addDebugData(n2,"AZIDE n2");
                }

            }
        }


        // This pass runs only when the molecule has exactly four heavy atoms, so only a bare group
        // of this kind is rewritten. Each nitrogen takes +0.33, about +1 spread over three atoms.
        if (molecule.getHeavyAtomsCount() == 4) {
            matcher = GUANIDINE.createMoleculeMatcher(molecule);
            while (matcher.find()) {
                Atom c = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
                Atom n1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
                Atom n2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
                Atom n3 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(3));
                if (check.hasHydrogens(c, 0)
                        .hasHydrogens(n1, 2)
                        .hasHydrogens(n2, 2)
                        .hasHydrogens(n3, 2)
                        .isTrue()) {

                    c.setHybridization(BasicAtomType.HybridizationType.SP2);
                    n1.setHybridization(BasicAtomType.HybridizationType.SP2);
                    n2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    n3.setHybridization(BasicAtomType.HybridizationType.SP2);
                    c.setImplicitHydrogenCount(0);
                    n1.setImplicitHydrogenCount(2);
                    n2.setImplicitHydrogenCount(2);
                    n3.setImplicitHydrogenCount(2);

                    if (Logger.isEnabledDebugData()) {
                        Logger.addDebugData(c,"GUANIDINE c");
                        Logger.addDebugData(n1,"GUANIDINE n1");
                        Logger.addDebugData(n2,"GUANIDINE n2");
                        Logger.addDebugData(n3,"GUANIDINE n3");
                    }

                    molecule.getBondBetween(c, n1).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(c, n2).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(c, n3).setBondType(Bond.BondType.DELOCALIZED);

                    check.setPartialCharge(n1, 0.33);
                    check.setPartialCharge(n2, 0.33);
                    check.setPartialCharge(n3, 0.33);

                }
            }
        }

        matcher = SULFATE.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom s1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom o1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            Atom o2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(2));
            Atom w1 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(3));
            Atom w2 = molecule.getAtoms().get(matcher.getAtomTemplateMatch(4));
            // o1 and o2 always count as oxygen, and w1 and w2 add one each if they are oxygen. The
            // total ranges from 2 to 4 and selects the case below.
            int oxygens = 2 + (w1.isO()?1:0) + (w2.isO()?1:0);

            if (Logger.isEnabledDebugData()) {
                Logger.addDebugData(s1,"SULFATE S1");
                Logger.addDebugData(o1,"SULFATE O1");
                Logger.addDebugData(o2,"SULFATE O2");
                Logger.addDebugData(w1,"SULFATE w1");
                Logger.addDebugData(w2,"SULFATE w2");
            }


            // Five heavy atoms with four oxygens means the molecule is only this group. All four
            // oxygens take -0.5, -2 in total, and all four S–O bonds become delocalized.
            if (molecule.getHeavyAtomsCount() == 5 && oxygens == 4) { // Sulfuric acid
                if (check.hasHydrogens(o1, 0)
                        .hasHydrogens(o2, 0)
                        .hasHydrogens(w1, 0)
                        .hasHydrogens(w2, 0)
                        .isTrue()) {
                    s1.setHybridization(BasicAtomType.HybridizationType.SP3);
                    o1.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    w1.setHybridization(BasicAtomType.HybridizationType.SP2);
                    w2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o1.setImplicitHydrogenCount(0);
                    o2.setImplicitHydrogenCount(0);
                    w1.setImplicitHydrogenCount(0);
                    w2.setImplicitHydrogenCount(0);
                    molecule.getBondBetween(s1, o1).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(s1, o2).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(s1, w1).setBondType(Bond.BondType.DELOCALIZED);
                    molecule.getBondBetween(s1, w2).setBondType(Bond.BondType.DELOCALIZED);

                    check.setPartialCharge(o1, -0.5);
                    check.setPartialCharge(o2, -0.5);
                    check.setPartialCharge(w1, -0.5);
                    check.setPartialCharge(w2, -0.5);

                }
            } else if (oxygens >= 3) { // Ester or charged case
                // Picks w1 when it is an oxygen with one heavy neighbour, otherwise w2. The next
                // line re-checks the choice, so if neither is a terminal oxygen the match is
                // skipped.
                Atom o3 = w1.isO() && molecule.getHeavyNeighboursCountCached(w1) == 1 ?w1:w2;
                if (o3.isO() && molecule.getHeavyNeighboursCountCached(o3) == 1) {
                    if (check.hasHydrogens(o1, 0)
                            .hasHydrogens(o2, 0)
                            .hasHydrogens(o3, 0)
                            .isTrue()) {
                        s1.setHybridization(BasicAtomType.HybridizationType.SP3);
                        o1.setHybridization(BasicAtomType.HybridizationType.SP2);
                        o2.setHybridization(BasicAtomType.HybridizationType.SP2);
                        o3.setHybridization(BasicAtomType.HybridizationType.SP2);
                        o1.setImplicitHydrogenCount(0);
                        o2.setImplicitHydrogenCount(0);
                        o3.setImplicitHydrogenCount(0);
                        molecule.getBondBetween(s1, o1).setBondType(Bond.BondType.DELOCALIZED);
                        molecule.getBondBetween(s1, o2).setBondType(Bond.BondType.DELOCALIZED);
                        molecule.getBondBetween(s1, o3).setBondType(Bond.BondType.DELOCALIZED);

                        // Three oxygens share about one negative charge at -0.33 each. The bond
                        // from sulfur to the remaining non-terminal atom is left unchanged.
                        check.setPartialCharge(o1, -0.33);
                        check.setPartialCharge(o2, -0.33);
                        check.setPartialCharge(o3, -0.33);

                    }
                }
            } else if (oxygens == 2) {
                // With only two oxygens no charge is written, and both S–O bonds are set to double
                // rather than delocalized.
                if (check.hasHydrogens(o1, 0)
                        .hasHydrogens(o2, 0)
                        .isTrue()) {
                    s1.setHybridization(BasicAtomType.HybridizationType.SP3);
                    o1.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o2.setHybridization(BasicAtomType.HybridizationType.SP2);
                    o1.setImplicitHydrogenCount(0);
                    o2.setImplicitHydrogenCount(0);

                    molecule.getBondBetween(s1, o1).setBondType(Bond.BondType.DOUBLE);
                    molecule.getBondBetween(s1, o2).setBondType(Bond.BondType.DOUBLE);
                }
            }
        }


        // Fix amines attached to aromatics.
        for (Ring r : molecule.getRings()) {
            // Only aromatic rings are scanned, and each ring atom's heavy neighbours are examined,
            // whether or not they lie in the ring.
            if (!r.isAromatic()) continue;
            for (Atom a : r.getAtoms()) {
                List<Atom> hnbs = molecule.getHeavyNeighboursCached(a);
                for (Atom n : hnbs) {
                    // A nitrogen whose only heavy neighbour is the ring atom, and which is planar,
                    // becomes SP2 with two hydrogens and a delocalized bond to the ring. Because
                    // this runs before the AMINE pass, that pass then sees two hydrogens and fails
                    // its three-hydrogen check whenever the molecule has explicit hydrogens.
                    if (molecule.getHeavyNeighboursCountCached(n) == 1 && n.getElement() == Element.N) {
                        if (molecule.isPlanar(n)) {
                            n.setHybridization(BasicAtomType.HybridizationType.SP2);
                            n.setImplicitHydrogenCount(2);
                            molecule.getBondBetween(n,a).setBondType(Bond.BondType.DELOCALIZED);
                        }

                    }
                }
            }

        }

        matcher = AMINE.createMoleculeMatcher(molecule);
        while (matcher.find()) {
            Atom n = molecule.getAtoms().get(matcher.getAtomTemplateMatch(0));
            Atom c = molecule.getAtoms().get(matcher.getAtomTemplateMatch(1));
            // Accepts an N–C pair when no bond of the carbon has order above 1 and the nitrogen
            // passes the three-hydrogen check. The nitrogen is then given SP3, three hydrogens and
            // charge +1.
            if (check.notDelocalized(c)
                    .hasHydrogens(n, 3).isTrue()) {
                n.setHybridization(BasicAtomType.HybridizationType.SP3);
                n.setImplicitHydrogenCount(3);
                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(n,"AMINE N");
                    Logger.addDebugData(c,"AMINE C");
                }

                check.setPartialCharge(n, 1.0);
            }
        }

    }

    /**
     * Writes type only over a SINGLE or UNDEFINED bond; any other existing bond type is left
     * unchanged.
     */
    private static void setBondIfSingle(final Bond bond,final Bond.BondType type) {
        if (bond.getBondType() == Bond.BondType.SINGLE
                || bond.getBondType() == Bond.BondType.UNDEFINED) {
            bond.setBondType(type);
        }
    }

    /**
     * Fluent validator. Each check sets hasFailed when its condition fails and returns this, so
     * checks chain. isTrue reports whether every check in the chain passed and clears the flag. A
     * chain not ended by isTrue would pass its failure on to the next chain.
     */
    private static class Checker {
        /**
         * A sticky failure flag for the current chain: once set, later checks cannot clear it, and
         * only isTrue resets it.
         */
        private boolean hasFailed;
        /**
         * Fixed at construction. When false, the molecule has no explicit hydrogen atoms and every
         * hydrogen-count check passes unconditionally.
         */
        private boolean hasHydrogens;
        private Molecule molecule;
        /**
         * Fixed at construction. When true, at least one input atom has a nonzero charge and
         * setPartialCharge writes nothing for the whole call.
         */
        private boolean hasInitialCharges;

        Checker(final Molecule molecule) {
            this.molecule = molecule;
            // A single scan over all atoms sets both flags; neither flag is ever reset afterwards.
            for (Atom a : molecule.getAtoms()) {
                if (a.isH()) {
                    hasHydrogens = true;
                }
                if (a.getPartialCharge() != 0) {
                    hasInitialCharges = true;
                }
            }
        }

        /**
         * Charges are assigned only to a molecule that arrived with all charges zero, so any
         * charges supplied with the input are kept.
         */
        public void setPartialCharge(final Atom a,final double charge) {
            if (!hasInitialCharges) a.setPartialCharge(charge);
        }

        /**
         * Fails as soon as any bond of c has order above 1. An atom with no bonds passes.
         */
        public Checker notDelocalized(final Atom c) {
            for (Bond b : molecule.getBondsCached(c)) {
                if (b.getBondOrder() > 1) {
                    hasFailed = true;
                    return this;
                }
            }
            return this;
        }



        public Checker isSP1Possible(final Atom a) {
            if (!molecule.isSP1Possible(a)) hasFailed = true;
            return this;
        }

        /**
         * Both atoms must be planar. When either has fewer than two neighbours no plane can be
         * formed, so planarity alone decides.
         */
        public Checker areInSamePlane(final Atom a,final Atom b) {

            if (molecule.isPlanar(a) && molecule.isPlanar(b)) {
                List<Atom> nbsA = molecule.getNeighboursCached(a);
                List<Atom> nbsB = molecule.getNeighboursCached(b);
                if (nbsA.size() > 1 && nbsB.size() > 1) {
                    Vector3 normalToA = getPlaneNormalFor2Or3Atoms(a, nbsA);
                    Vector3 normalToB = getPlaneNormalFor2Or3Atoms(b, nbsB);
                    // Gives cos angle which should be at least 0.94 to ensure twist is less than about 20 degrees (cos-1(0.94)=19.95)
                    if (Math.abs(normalToA.dot(normalToB)) < 0.94) { // allowed 20 degrees twist
                        hasFailed = true;
                    }
                }
            } else {
                hasFailed = true;
            }
            return this;
        }

        /**
         * Two neighbours plus the centre give exactly three points for AtomUtils.getNormal. Three
         * or more neighbours are all passed to AtomUtils.getPlaneNormal with the centre position.
         */
        private Vector3 getPlaneNormalFor2Or3Atoms(final Atom center, final List<Atom> neighbors) {
            Vector3 normal;
            if (neighbors.size() == 2) {
                normal = AtomUtils.getNormal(center, neighbors.get(0), neighbors.get(1));
            } else {
                normal = AtomUtils.getPlaneNormal(center.getPosition(), neighbors);
            }
            return normal;
        }

        /**
         * Delegates to the molecule's planarity test for a single atom; neighbours are not
         * compared.
         */
        public Checker isPotentiallyPlanar(final Atom c1) {
            if (!molecule.isPlanar(c1)) hasFailed = true;
            return this;
        }


        /**
         * Passes when the molecule has no explicit hydrogens, when the implicit count is -1, or
         * when it equals count. For example, count 2 fails with implicit 1 and passes with -1.
         */
        Checker hasHydrogens(final Atom a,final int count) {
            int ih = a.getImplicitHydrogenCount();
            if (!hasHydrogens || ih == -1 || ih == count) {
                // pass
            } else {
                hasFailed = true;
            }
            return this;
        }

        /**
         * Fails only when explicit hydrogens exist and the implicit count equals count exactly. A
         * count of -1 passes, and without explicit hydrogens every call passes.
         */
        Checker hasNotHydrogens(final Atom a,final int count) {
            if (hasHydrogens && a.getImplicitHydrogenCount() == count) {
                hasFailed = true;
            }
            return this;
        }

        /**
         * Passes when the hybridization equals ht or is still UNDEFINED, so unassigned atoms are
         * accepted.
         */
        Checker hasHybridization(final Atom a,final BasicAtomType.HybridizationType ht) {
            if (a.getHybridization() != ht && a.getHybridization() != BasicAtomType.HybridizationType.UNDEFINED) {
                hasFailed = true;
            }
            return this;
        }

        /**
         * Fails only on an exact match with ht. UNDEFINED and every other type pass.
         */
        Checker notHybridized(final Atom a,final BasicAtomType.HybridizationType ht) {
            if (a.getHybridization() == ht) {
                hasFailed = true;
            }
            return this;
        }

        /**
         * Reads the result, then resets hasFailed so the shared Checker can start the next chain
         * clean.
         */
        boolean isTrue() {
            boolean result = hasFailed;
            hasFailed = false;
            return !result;
        }

    }

}
