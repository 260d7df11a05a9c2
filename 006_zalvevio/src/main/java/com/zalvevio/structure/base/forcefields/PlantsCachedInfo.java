/*
 * Precomputes ligand data read by Plants.calcScore: a PLANTS atom type and a Tripos atom type per
 * ligand atom, torsion parameters for every dihedral around flexible bonds, and heavy-atom pairs
 * with squared clash cutoffs. createLigandInfo must run before the getters are used and rebuilds
 * every list it fills. Its order matters: PLANTS types come first because clash classification
 * reads them, and Tripos types precede torsion info, which looks them up by atom index. Getters
 * hand out the internal lists directly, so callers share them with this object.
 */
package com.zalvevio.structure.base.forcefields;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;
import com.zalvevio.api.structure.base.forcefields.ForceFieldCachedInfo;
import com.zalvevio.api.structure.base.utils.LigandUtils;
import com.zalvevio.api.structure.base.utils.TorsionAtomIndices;
import com.zalvevio.structure.base.forcefields.AbstractPlants.ClashClass;
import com.zalvevio.structure.base.forcefields.AbstractPlants.ClashInfo;
import com.zalvevio.structure.base.forcefields.AbstractPlants.ClashNodeInfo;
import com.zalvevio.structure.base.forcefields.AbstractPlants.PlantsAtomType;
import com.zalvevio.structure.base.forcefields.AbstractPlants.TriposTorsionInfo;
import com.zalvevio.structure.base.forcefields.TriposTorsionParameters.TorsionParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Contains information about a ligand that is expensive to calculate, but
 * constant between dockings.
 */
public final class PlantsCachedInfo extends ForceFieldCachedInfo
{    

  /**
   * Stays -1 unless createLigandInfo runs with useOriginalPlantsSetup set.
   */
  private int ligandCenterIndex = -1;
  /**
   * Indexed by ligand atom index, parallel to ligand.getAtoms().
   */
  private List<PlantsAtomType> ligandAtomTypes = new ArrayList<PlantsAtomType>();
  private List<TriposAtomType> ligandTriposAtomTypes = new ArrayList<TriposAtomType>();
  private List<TriposTorsionInfo> triposTorsionInfo = new ArrayList<TriposTorsionInfo>();
  private List<ClashInfo> clashInfo = new ArrayList<ClashInfo>();
  /**
   * False, so dihedral quadruples may include hydrogen atoms.
   */
  private final boolean excludeHydrogensInTorsionTerm = false;
  private boolean useOriginalPlantsSetup = false;
        
  /* Constructs cached ligand information. */
  public PlantsCachedInfo()
  {
    
  }

  /** 
   * @return The plants atom types; the datastructure should not be modified outside this class
   */
  public List<PlantsAtomType> getLigandAtomTypes()
  {
    return ligandAtomTypes;
  }
  
  /** 
   * @return The tripos types; the datastructure should not be modified outside this class
   */
  public List<TriposAtomType> getTriposAtomTypes()
  {
    return ligandTriposAtomTypes;
  }
    
  /**
   * @return The atom index of the ligand topological center.
   */
  public int getLigandCenterIndex()
  {
    return ligandCenterIndex;
  }

  /**
   * Package-private; read by Plants when computing the torsion term.
   */
  List<TriposTorsionInfo> getTriposTorsionInfo()
  {
    return triposTorsionInfo;
  }
  
  /**
   * Package-private; read by Plants when computing the clash term.
   */
  List<ClashInfo> getClashInfo()
  {
    return clashInfo;
  }    

  /** 
   * Create the information about the ligand. 
   */
  @Override
  public void createLigandInfo( Ligand ligand )
  {    
    // Prepare ligand atom types and their tripos types
    assignAtomTypes( ligand ); 
    
    // Get molecular topological center.
    if( useOriginalPlantsSetup )
    {
      // Only the original setup needs the center, used for the binding site penalty in Plants.
      ligandCenterIndex = LigandUtils.getTopologicalCenterIndex( ligand );           
    }
        
    // Set up data structures needed for computing torsional term
    // Set up tripos torsion info
    ligandTriposAtomTypes = TriposAtomType.assignTriposAtomTypes( ligand );
    // Reads ligandTriposAtomTypes, so it must follow the Tripos type assignment.
    assignTriposTorsionInfo( ligand );
    
    // Immediate repulsion parameters for torsion clashes
    assignClashInfo( ligand );
    
  }
    
  private void assignAtomTypes( Ligand ligand )
  {        
    // Cleared so a repeated call for another ligand does not append to stale types.
    ligandAtomTypes.clear();
  
    // Ligand
    for( Atom a : ligand.getAtoms() )
    {
      ligandAtomTypes.add( AbstractPlants.getPlantsAtomType( ligand, a ) );
    }
  }

  // ------------------------------------------------------------------------------------------------
  
  private void assignClashInfo( Ligand ligand )
  {        
    clashInfo.clear();
       
    // Clash classification indexes ligandAtomTypes by atom index, so assignAtomTypes must already
    // have run on this ligand.
    assert ligandAtomTypes.size() == ligand.getAtoms().size();
 
    // No clashInfo if no flexible torsions
    if( ligand.getTorsionTree().getTorsionCount() == 0 )
    {
      // A ligand without flexible torsions cannot change internal distances, so no clash pairs are
      // stored.
      return;
    }
    
    // Set limits
    double class1Class1Cutoff14 = 2.5 * 2.5;
    double class2Class3Cutoff14 = 2.5 * 2.5; 
    // Cutoffs are kept squared to compare against squared distances: 2.5 gives 6.25, 2.75 gives
    // 7.5625.
    double otherCutoff14 = 2.75 * 2.75;
    
    double class1Class1Cutoff5 = 2.5 * 2.5;
    double class2Class3Cutoff5 = 2.75 * 2.75;
    // Pairs further than four atoms apart use 6.25, 7.5625 or 9.0 depending on their classes.
    double otherCutoff5 = 3.0 * 3.0;
    
    // Each heavy atom in turn is the origin of a breadth-first search over heavy-atom bonds.
    for( int i = 0; i < ligand.getAtoms().size(); i++ )
    {
      if( ligand.getAtoms().get( i ).getElement().isH() )
      {        
        continue;
      }
      
      // Set up a stack and visitation data structure
      List<Boolean> visited = new ArrayList<Boolean>( Collections.nCopies( ligand.getAtoms().size(), false ) );
      // pending collects the next layer of the search.
      Stack<ClashNodeInfo> pending = new Stack<ClashNodeInfo>();      

      int fromAtomIndex = i;
      
      // The origin starts with zero flexible bonds and no previous atom; -1 is never used as an
      // index because pairs are only recorded after three layers.
      pending.add( new ClashNodeInfo( fromAtomIndex, 0, -1 ) );
      int steps = 0;

      while( !pending.isEmpty() )
      {
        // The current iteration
        Stack<ClashNodeInfo> currentIteration = (Stack<ClashNodeInfo>) pending.clone();
        // Cleared after copying so that neighbors found while processing this layer form the next
        // layer.
        pending.clear();
                   
        // steps counts layers: the origin is step 1, so step 4 holds atoms three bonds away (1-4
        // pairs) and higher steps hold more distant atoms.
        steps++;
                        
        while( !currentIteration.isEmpty() )
        {
          ClashNodeInfo currentNode = currentIteration.pop();
          int currentAtomIndex = currentNode.atomIndex;
          int flexibleTorsionsCount = currentNode.flexibleTorsions;
          int prevAtomIndex = currentNode.prevAtomIndex;  

          // Exclude pairs that could share an angle
          if( steps > 3 && !visited.get( currentAtomIndex ) && flexibleTorsionsCount > 0 && fromAtomIndex < currentAtomIndex )
          {
            // Subtract the flexible bond of the current edge if the torsion is flexible!
            int torsions = flexibleTorsionsCount;
            // Reached only for atoms beyond the 1-3 range, not yet visited, with at least one
            // flexible bond on the path, and with a higher index than the origin so each pair is
            // stored once; an atom reached twice in one layer through a ring is recorded only
            // once.
            Bond b = ligand.getBondBetween( ligand.getAtoms().get( prevAtomIndex ), ligand.getAtoms().get( currentAtomIndex ) );

            // Rotating about the bond into the current atom cannot change its distance to the
            // origin, since it lies on that axis, so that bond is removed from the count.
            if( ligand.isBondFlexible( b.getIndex() ) )
            {
              torsions--;
            }
            
            if( torsions > 0 )
            {
              Atom a1 = (Atom) ligand.getAtoms().get( fromAtomIndex );
              Atom a2 = (Atom) ligand.getAtoms().get( currentAtomIndex );  
              PlantsAtomType a1Type = ligandAtomTypes.get( fromAtomIndex );
              PlantsAtomType a2Type = ligandAtomTypes.get( currentAtomIndex );     

              // Class 3 or less
              ClashClass classA1 = ClashClass.CLASS3;
      
              // Check class 1, or 2
              if( a1.getElement().isF() || a1.getElement().isCl() || a1.getElement().isBr() || 
                ( ( a1.getElement().isO() || a1.getElement().isN() ) && 
                  ( a1Type == PlantsAtomType.DONOR || a1Type == PlantsAtomType.ACCEPTOR || 
                  a1Type == PlantsAtomType.BOTH ) ) )
              {
                // Class 1 covers F, Cl, Br, and O or N atoms typed donor, acceptor or BOTH.
                classA1 = ClashClass.CLASS1;
              }

              // Class 2 covers F, Cl, Br and O or N acceptors; an atom that is also class 1
              // becomes CLASS12, e.g. an acceptor oxygen, while a donor nitrogen stays CLASS1 and
              // a carbon stays CLASS3.
              if( a1.getElement().isF() || a1.getElement().isCl() || a1.getElement().isBr() || 
                ( ( a1.getElement().isO() || a1.getElement().isN() ) && 
                  a1Type == PlantsAtomType.ACCEPTOR ) ) 
              {
                // Check to see if both class1 and 2
                if( classA1 == ClashClass.CLASS1 )
                {
                  classA1 = ClashClass.CLASS12;
                }
                else
                {
                  classA1 = ClashClass.CLASS2;
                }               
              }

              // Class 3 or less
              ClashClass classA2 = ClashClass.CLASS3;

              // Check class 1, or 2
              if( a2.getElement().isF() || a2.getElement().isCl() || a2.getElement().isBr() || 
                ( ( a2.getElement().isO() || a2.getElement().isN() ) && 
                  ( a2Type == PlantsAtomType.DONOR || a2Type == PlantsAtomType.ACCEPTOR || 
                  a2Type == PlantsAtomType.BOTH ) ) )
              {
                // Same class 1 test as for the origin atom, applied to the current atom.
                classA2 = ClashClass.CLASS1;
              }

              // Same class 2 test as for the origin atom.
              if( a2.getElement().isF() || a2.getElement().isCl() || a2.getElement().isBr() || 
                ( ( a2.getElement().isO() || a2.getElement().isN() ) && 
                  a2Type == PlantsAtomType.ACCEPTOR ) ) 
              {
                // Check to see if both class1 and 2
                if( classA2 == ClashClass.CLASS1 )
                {
                  classA2 = ClashClass.CLASS12;
                }
                else
                {
                  classA2 = ClashClass.CLASS2;
                }               
              }

              double rClashSquared = 0.0;

              // Step 4 means a 1-4 pair, which gets the tighter cutoffs.
              if( steps == 4 )
              {                
                // Example at 1-4: two acceptor oxygens (both CLASS12) get 6.25, an acceptor oxygen
                // with a carbon gets 6.25, two carbons get 7.5625; a CLASS1 atom with a CLASS2
                // atom falls through to the last branch.
                if( ( classA1 == ClashClass.CLASS1 || classA1 == ClashClass.CLASS12 ) && ( classA2 == ClashClass.CLASS1 || classA2 == ClashClass.CLASS12 ) )
                {
                  rClashSquared = class1Class1Cutoff14;
                }
                else if( ( ( classA1 == ClashClass.CLASS2 || classA1 == ClashClass.CLASS12 ) && classA2 == ClashClass.CLASS3 ) ||
                         ( classA1 == ClashClass.CLASS3 && ( classA2 == ClashClass.CLASS2 || classA2 == ClashClass.CLASS12 ) ) )
                {
                  rClashSquared = class2Class3Cutoff14;
                }
                else 
                {
                  rClashSquared = otherCutoff14;
                }
              }
              else
              {
                // Beyond 1-4 the same class test selects 6.25, 7.5625 or 9.0, e.g. two carbons
                // five atoms apart get 9.0.
                if( ( classA1 == ClashClass.CLASS1 || classA1 == ClashClass.CLASS12 ) && ( classA2 == ClashClass.CLASS1 || classA2 == ClashClass.CLASS12 ) )
                {
                  rClashSquared = class1Class1Cutoff5;
                }
                else if( ( ( classA1 == ClashClass.CLASS2 || classA1 == ClashClass.CLASS12 ) && classA2 == ClashClass.CLASS3 ) ||
                         ( classA1 == ClashClass.CLASS3 && ( classA2 == ClashClass.CLASS2 || classA2 == ClashClass.CLASS12 ) ) )
                {
                  rClashSquared = class2Class3Cutoff5;
                }
                else 
                {
                  rClashSquared = otherCutoff5;
                }
              }

              // Stored pair order is origin first, then the higher-indexed atom.
              clashInfo.add( new ClashInfo( fromAtomIndex, currentAtomIndex, rClashSquared ) );              
            }
        
          }

          // Marked after processing so later layers neither revisit nor re-record this atom.
          visited.set( currentAtomIndex, true );

          List<Bond> bonds = ligand.getBondsCached( ligand.getAtoms().get( currentAtomIndex ) );

          for( Bond b : bonds )
          {
            Atom otherAtom = b.bondedWith( ligand.getAtoms().get( currentAtomIndex ) );
            int otherAtomIndex = otherAtom.getIndex();

            // Hydrogens are never traversed, so paths and recorded pairs involve heavy atoms only.
            if( visited.get( otherAtomIndex ) || otherAtom.getElement().isH() )
            {
              continue;
            }

            int flexibleTorsions = flexibleTorsionsCount;
            
            // Bonds leaving the origin are not counted, since rotation about them does not move
            // other atoms relative to the origin.
            if( currentAtomIndex != i && ligand.isBondFlexible( b.getIndex() ) )
            {
              flexibleTorsions += 1;
            }

            // The current atom becomes the previous atom of each neighbor, which the flexible-bond
            // check above needs.
            pending.add( new ClashNodeInfo( otherAtomIndex, flexibleTorsions, currentAtomIndex ) );
          }
        }         
               
      }     

      
    }
    
  }


    
  // ------------------------------------------------------------------------------------------------
    
  private void assignTriposTorsionInfo( Ligand ligand )
  {              
    // Cleared so repeated calls rebuild the list instead of appending.
    triposTorsionInfo.clear();
      
    // Only flexible bonds from the torsion tree contribute torsion entries.
    List<Bond> flexibleBonds  = ligand.getTorsionTree().getFlexibleBonds( ligand );

    for( Bond b : flexibleBonds )
    {    
      // Get all 1-4 dihedral atom indices for this bond
      List<TorsionAtomIndices> atomIndices = LigandUtils.getTorsionAtomIndices( ligand, b.getIndex(), excludeHydrogensInTorsionTerm );
      
      // Check the tripos types of the torsion atoms
      for( int j = 0; j < atomIndices.size(); j++ )
      {
        // Quadruple indices are looked up in the Tripos type list, which must already match this
        // ligand's atoms.
        TriposAtomType iType = ligandTriposAtomTypes.get( atomIndices.get( j ).getAtomIndex1() );
        TriposAtomType jType = ligandTriposAtomTypes.get( atomIndices.get( j ).getAtomIndex2() );
        TriposAtomType kType = ligandTriposAtomTypes.get( atomIndices.get( j ).getAtomIndex3() );
        TriposAtomType lType = ligandTriposAtomTypes.get( atomIndices.get( j ).getAtomIndex4() );
      
        // Special case: If we are using the original plants settings, we ignore the torsion if any of the 4 atoms
        // is a dummy or an SO2 atom
        if( useOriginalPlantsSetup && ( iType == TriposAtomType.DUMMY || jType == TriposAtomType.DUMMY || kType == TriposAtomType.DUMMY || lType == TriposAtomType.DUMMY ||
                                        iType == TriposAtomType.SO2 || jType == TriposAtomType.SO2 || kType == TriposAtomType.SO2 || lType == TriposAtomType.SO2 ) )
        {
          // In the original setup, any dummy or SO2 atom among the four drops that dihedral from
          // the torsion term.
          continue;
        }
        
        // Parameters are chosen from the four Tripos types of the dihedral.
        TorsionParameter p = TriposTorsionParameters.getTorsionParameter( iType, jType, kType, lType );

        // Each entry keeps the four atom indices with the parameter's k and s values for later
        // energy evaluation.
        triposTorsionInfo.add( new TriposTorsionInfo( atomIndices.get( j ).getAtomIndex1(), atomIndices.get( j ).getAtomIndex2(),
                                              atomIndices.get( j ).getAtomIndex3(), atomIndices.get( j ).getAtomIndex4(),
                                              p.k, p.s ) );
      }
      
    }

  }
         
}
