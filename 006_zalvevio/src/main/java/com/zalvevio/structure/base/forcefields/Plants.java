/*
 * Scores a docked ligand pose against the target by summing piecewise linear pair potentials
 * between ligand and target heavy atoms, binding penalties, an intra-ligand clash term, a
 * half-weighted torsion term and any soft constraint energies. At construction, initialize fills
 * the inherited parallel lists targetAtoms and targetAtomTypes from the protein chains, nucleic
 * acids, waters and cofactors of the docking setup. calcScore then pairs these lists with a
 * PlantsCachedInfo built for the ligand, whose atom type list is indexed like the ligand's atoms.
 * When the caller passes a term list, named partial scores are appended to it as a side effect.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.ProteinChain;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.forcefields.ForceFieldTermDescriptor;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The PLANTS implementation, using the PLP scoring. In the original PLANTS setup,
 * a binding site penalty relative to the ligand center and an outside grid penalty
 * are used. Otherwise the binding penalty of the binding site setup is used.
 */
public final class Plants extends AbstractPlants
{

  /**
   * Becomes true only at the end of initialize; calcScore asserts it, which is checked only when
   * assertions are enabled.
   */
  private boolean initialized = false;
  private final boolean outputDebug = false;  
  /**
   * Defaults to an empty list so the constraint loop in calcScore adds nothing; the second
   * constructor replaces it with the caller's list by reference, which must not be null.
   */
  private List<SoftConstraint> constraints = new ArrayList<SoftConstraint>();
 
  /** Create Plants force field implementation
   * @param activity Progress listener and interrupter
   * @param dockingSetup The docking setup to use
   */  
  public Plants(Activity activity, BindingSiteSetup dockingSetup)
  { 
    super( activity, dockingSetup );
    // Must run after super so that activity, dockingSetup and the target lists from the base class
    // are available.
    initialize();    
  }

  /** Create Plants force field implementation
   * @param activity Progress listener and interrupter
   * @param dockingSetup The docking setup to use
   * @param constraints The soft constraints to add to the score
   */  
  public Plants(Activity activity, BindingSiteSetup dockingSetup, List<SoftConstraint> constraints)
  { 
    super( activity, dockingSetup );
    initialize();  
    // initialize does not read constraints, so assigning them afterwards has no effect on the
    // collected target atoms.
    this.constraints = constraints;
  }

  /** Register the headers to be hidden. */
  public static void registerHiddenHeaders()
  {
    MoleculeData.addHiddenHeaders( FORCE_FIELD_TERMS ); 
  }

  /** Get the terms in the force field */
  @Override
  public List<String> getNamesOfForceFieldTerms()
  {
    return FORCE_FIELD_TERMS;
  }
   
  /** Calculate the score for this ligand */
  @Override
  public double calcScore( ForceFieldCachedInfo info, Ligand ligand )
  {   
    // Passing null means no term descriptors are collected.
    return calcScore( info, ligand, null );
  }
 
  /** Calculate the score for this ligand. If forceFieldTerms is not null,
      the individual score terms are added to it.
  */
  @Override
  public double calcScore( ForceFieldCachedInfo info, Ligand ligand, List<ForceFieldTermDescriptor> forceFieldTerms )
  { 
    assert initialized;
    
    // The cached info must have been created as a PlantsCachedInfo, otherwise the cast throws
    // ClassCastException.
    PlantsCachedInfo plantsInfo = (PlantsCachedInfo) info;
 
    // PLP potential
    double fPlp = calcPiecewiseLinearPotential( plantsInfo, ligand, forceFieldTerms );
   
    // Penalty for not being inside the grid box or binding site
    double bindingPenalty = 0;

    if( useOriginalPlantsSetup )
    {
      // The center index is only computed by the cached info when its own original-setup flag is
      // set; otherwise it stays -1.
      bindingPenalty += calcBindingSitePenalty( ligand, plantsInfo.getLigandCenterIndex() );
      bindingPenalty += calcOutsideGridPenalty( ligand );
    }
    else
    {
      bindingPenalty += calcBindingPenalty( ligand );
    }

    // Intra-ligand clash potential
    double fClash = calcLigandClashPotential( ligand, plantsInfo.getClashInfo() ); 

    // Weighted torsional potential
    final double torsionalWeight = 0.5;
    // The raw torsion energy is halved, so a raw value of 4.0 contributes 2.0.
    double fTors = torsionalWeight * calcLigandTorsionalPotential( ligand, plantsInfo.getTriposTorsionInfo() );

    // Soft constraints
    double constraintEnergy = 0.0;
    for( SoftConstraint c : constraints )
    {
      constraintEnergy += c.getEnergy( ligand );
    }
  
    // Binding penalty and constraint energy enter the total but are never reported as separate
    // term descriptors.
    double energy = fPlp + fClash + fTors + bindingPenalty + constraintEnergy;
     
    if( forceFieldTerms != null )
    {
      // Reported together as one conformation penalty, using the already weighted torsion value.
      forceFieldTerms.add( new ForceFieldTermDescriptor( "Ligand conformation penalty", fTors + fClash ) );
    }
   
    return energy;
  }
  
  // Calculates the piecewise linear potential score 
  private double calcPiecewiseLinearPotential( PlantsCachedInfo ligandInfo, Ligand ligand, List<ForceFieldTermDescriptor> forceFieldTerms )
  {
    double energy =  0;    
  
    double eRepulsive = 0.0;
    double eMetal = 0.0;
    double eNonpolar = 0.0;
    double eBuried = 0.0;
    double eHbond = 0.0;
   
    // Every target atom is paired with every ligand atom, so cost grows with the product of both
    // counts; index i must match the order of the cached ligand atom types.
    for( int k = 0; k < targetAtoms.size(); k++ )
    {
      for( int i = 0; i < ligand.getAtoms().size(); i++ )
      {
        Atom ligandAtom = ligand.getAtoms().get( i );

        // Ligand hydrogens are skipped here; target hydrogens were already excluded during
        // initialize.
        if( ligandAtom.isH() )
        {
          continue;
        }
        
        // Squared distances go straight to the potential functions, avoiding a square root per
        // pair.
        double distanceSquared = ligandAtom.getPosition().subtractBy( targetAtoms.get( k ).getPosition() ).sqrLength();
        PlantsAtomType ligandAtomType = ligandInfo.getLigandAtomTypes().get( i ); 
        PlantsAtomType targetAtomType = targetAtomTypes.get( k );
        
        double ePair = 0.0;
        
        // Like-charged pairs repel, e.g. a ligand donor near a target donor or a ligand donor near
        // a metal.
        if( ( ligandAtomType == PlantsAtomType.DONOR && targetAtomType == PlantsAtomType.DONOR ) ||
            ( ligandAtomType == PlantsAtomType.ACCEPTOR && targetAtomType == PlantsAtomType.ACCEPTOR ) ||
            ( ligandAtomType == PlantsAtomType.DONOR && targetAtomType == PlantsAtomType.METAL ) )
        {
          // Repulsive potential
          ePair = repulsivePLP( distanceSquared );
          energy += ePair; 
          eRepulsive += ePair;
        }
        else if( ( ligandAtomType == PlantsAtomType.ACCEPTOR && targetAtomType == PlantsAtomType.METAL ) ||
                 ( ligandAtomType == PlantsAtomType.BOTH && targetAtomType == PlantsAtomType.METAL ) )
        {
          // Metal potential
          ePair = metalPLP( distanceSquared );
          energy += ePair; 
          eMetal += ePair;
        }
        else if( ligandAtomType == PlantsAtomType.NON_POLAR && targetAtomType == PlantsAtomType.NON_POLAR )
        {
          // Non polar contacts
          ePair = nonpolarPLP( distanceSquared );
          energy += ePair; 
          eNonpolar += ePair;
        }               
        else if( ( ligandAtomType == PlantsAtomType.NON_POLAR && targetAtomType == PlantsAtomType.DONOR ) ||
                 ( ligandAtomType == PlantsAtomType.NON_POLAR && targetAtomType == PlantsAtomType.ACCEPTOR ) ||
                 ( ligandAtomType == PlantsAtomType.NON_POLAR && targetAtomType == PlantsAtomType.BOTH )   ||
                 ( ligandAtomType == PlantsAtomType.NON_POLAR && targetAtomType == PlantsAtomType.METAL )  ||
                 ( ligandAtomType == PlantsAtomType.DONOR && targetAtomType == PlantsAtomType.NON_POLAR )  ||
                 ( ligandAtomType == PlantsAtomType.ACCEPTOR && targetAtomType == PlantsAtomType.NON_POLAR ) ||
                 ( ligandAtomType == PlantsAtomType.BOTH && targetAtomType == PlantsAtomType.NON_POLAR ) )
        {
          // Buried polar potential
          ePair = buriedPLP( distanceSquared );
          energy += ePair; 
          eBuried += ePair;
        }
        else if( ( ( ligandAtomType == PlantsAtomType.ACCEPTOR && targetAtomType == PlantsAtomType.DONOR ) ||
                   ( ligandAtomType == PlantsAtomType.BOTH && targetAtomType == PlantsAtomType.DONOR ) ||
                   ( ligandAtomType == PlantsAtomType.DONOR && targetAtomType == PlantsAtomType.ACCEPTOR ) ||
                   ( ligandAtomType == PlantsAtomType.BOTH && targetAtomType == PlantsAtomType.ACCEPTOR ) ||
                   ( ligandAtomType == PlantsAtomType.DONOR && targetAtomType == PlantsAtomType.BOTH ) ||
                   ( ligandAtomType == PlantsAtomType.ACCEPTOR && targetAtomType == PlantsAtomType.BOTH ) ||
                   ( ligandAtomType == PlantsAtomType.BOTH && targetAtomType == PlantsAtomType.BOTH ) ) )
        {
          // HBond potential
          ePair = hbondPLP( distanceSquared );
          energy += ePair; 
          eHbond += ePair;
        }            
        else
        {
          // A pair matching no branch above, for instance a ligand atom typed METAL, adds nothing
          // to any energy and logs two warnings for each such pair.
          Logger.warn( "Plants.calcPiecewiseLinearPotential: Incorrect interaction type found!" );
          Logger.warn( "Ligand atom: " + ligandAtom.getDisplayString() + " targetAtom: " + targetAtoms.get( k ).getDisplayString() );
        }
        
      }
    }
 
    if( forceFieldTerms != null )
    {
      forceFieldTerms.add( new ForceFieldTermDescriptor( "Hydrogen bond score", eHbond ) );        
      forceFieldTerms.add( new ForceFieldTermDescriptor( "Metal interaction score", eMetal ) );        
      // Steric score lumps repulsive, non-polar and buried contributions; their sum with the two
      // terms above equals the returned energy.
      forceFieldTerms.add( new ForceFieldTermDescriptor( "Steric interaction score", eRepulsive + eNonpolar + eBuried ) );        
    }  
      
    return energy;
  }  
    
  private void initialize()
  {       
    // Guards against a second call, which would append every target atom again.
    assert initialized == false;

    // Progress is reported as 0.1 before collection and 1.0 afterwards.
    activity.setProgress( 0.1 );  
    
    // Set up target atom interaction types
    // Protein atoms
    for( ProteinChain pc : dockingSetup.getTargetProteinChains() )
    {
      Protein p = pc.getProtein();
      
      for( Atom a : pc.getChain().getAtomsCached() )
      {
        // Only heavy atoms inside the docking volume are kept, so the pair loop never sees
        // hydrogens or far atoms.
        if( !a.getElement().isHeavy() || distantAtom( a ) )
        {
          continue;
        }
        
        targetAtoms.add( a );
        PlantsAtomType atomType = getPlantsAtomType( p, a );     
        // Each type is appended right after its atom so index k in targetAtoms matches index k in
        // targetAtomTypes.
        targetAtomTypes.add( atomType );
      }
    }
         
    // Nucleic acids
    for( Molecule na : dockingSetup.getTargetNucleicAcids() )
    {
      for( Atom a : na.getAtoms() )
      {
        if( !a.getElement().isHeavy() || distantAtom( a ) )
        {
          continue;
        }
        
        targetAtoms.add( a );
        PlantsAtomType atomType = getPlantsAtomType( na, a ); 
        targetAtomTypes.add( atomType );
      }      
     }
    
    // Water, interacts as both
    for( Molecule w : dockingSetup.getTargetWatermolecules() )
    {
      for( Atom a : w.getAtoms() )
      {
        if( !a.getElement().isHeavy() || distantAtom( a ) )
        {
          continue;
        }
        
        targetAtoms.add( a );    
        // Water atoms are typed BOTH regardless of element, so they act as donor and acceptor.
        PlantsAtomType atomType = PlantsAtomType.BOTH;    
        targetAtomTypes.add( atomType );
      }
    } 
  
    // Cofactors
    for( Molecule c : dockingSetup.getTargetCofactors() )
    {
      for( Atom a : c.getAtoms() )
      {
        if( !a.getElement().isHeavy() || distantAtom( a ) )
        {
          continue;
        }
        
        targetAtoms.add( a );
        PlantsAtomType atomType = getPlantsAtomType( c, a );            
        targetAtomTypes.add( atomType );
      }
    }
    
    // Set before the final progress update, once all four target sources have been scanned.
    initialized = true;

    activity.setProgress( 1.0 );    
    
  }

  private boolean distantAtom( Atom atom )
  {
    // Without a docking volume no atom counts as distant, so all heavy target atoms are kept.
    if( dockingSetup.getDockingVolume() == null )
    {
      return false;
    }
    
    // Check if atom in grid
    double gridRadius = dockingSetup.getDockingVolume().getRadius();
    
    // Compares squared distances; with radius 10 the bound is 100, and an atom exactly on the
    // sphere surface counts as distant because the test is strict.
    if( dockingSetup.getDockingVolume().getCenter().subtractBy( atom.getPosition() ).sqrLength() < ( gridRadius *  gridRadius ) )
    {
      return false;
    }
    else
    {
      return true;
    }
    
  }  
 
  @Override
  public String getDisplayName()
  {
    // Name shown for this force field.
    return "PLANTS-PLP";
  }
 
}
