/*
 * Assigns helix and sheet secondary structure to each chain of a protein from backbone hydrogen
 * bonds, and records gaps where the backbone is broken. For each chain, predict first finds bonds
 * by an electrostatic energy between every donor N-H and acceptor C=O. It then marks 3-, 4- and
 * 5-residue turns and paired sheet residues in per-residue label lists, and turns runs of labels
 * into items added to the protein. The bond list and index map are fields rebuilt per chain, so
 * getHBonds afterwards returns the last chain's bonds.
 */
package com.zalvevio.api.structure.base.algorithms.secondarystructure;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DSSPPredictor
{
	/**
	 * BEGIN and END mark the acceptor and donor ends of a turn bond, MIDDLE the residues between,
	 * and BEGIN_AND_END a residue that ends one turn and starts another; PARALLEL and
	 * ANTI_PARALLEL appear only in the sheet list.
	 */
	private enum HType
	{
		BEGIN,
		MIDDLE,
		END,
		NONE,
		BEGIN_AND_END,
		PARALLEL,
		ANTI_PARALLEL,
		BREAK // when backbone coords are missing due to disordered residues
	};

	private Protein protein;
	private List<HBond> hbonds;
	/**
	 * Maps a residue index to each bond in which that residue is acceptor or donor; filled by
	 * extractSheets and read by hBond.
	 */
	private Map<Integer,List<HBond>> map = new HashMap<Integer, List<HBond>>();

	public DSSPPredictor( Protein protein )
	{
		this.protein = protein;
	}

	/**
	 * One character per residue for the dev log, with MIDDLE shown as the given symbol.
	 */
	private String dumpList( List<HType> list , String symbol )
	{
		StringBuilder sb = new StringBuilder();
		for ( HType ht : list )
		{
			switch ( ht )
			{
				case BEGIN :
					sb.append(">");
					break;
				case END :
					sb.append("<");
					break;
				case MIDDLE :
					sb.append( symbol );
					break;
				case NONE :
					sb.append("-");
					break;
				case BEGIN_AND_END :
					sb.append("X");
					break;
				case PARALLEL :
					sb.append("P");
					break;
				case ANTI_PARALLEL :
					sb.append("A");
					break;
				case BREAK :
					sb.append("|");
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * The from residue becomes BEGIN_AND_END if already END, and the to residue if already BEGIN,
	 * so consecutive turns stay linked; inner residues change only from NONE. A bond from 10 to 14
	 * gives BEGIN at 10, MIDDLE at 11 to 13 and END at 14.
	 */
	private void setHBond( List<HType> list, int from, int to )
	{
		if ( list.get( from ) == HType.END )
		{
			list.set( from, HType.BEGIN_AND_END );
		}
		else
		{
			list.set( from, HType.BEGIN );
		}
		for ( int i = from + 1 ; i < to ; i ++ )
		{
			if ( list.get( i ) == HType.NONE )
			{
				list.set( i, HType.MIDDLE );
			}
		}
		if ( list.get( to ) == HType.BEGIN )
		{
			list.set( to, HType.BEGIN_AND_END );
		}
		else
		{
			list.set( to, HType.END );
		}
	}

	public void predict()
	{
		Logger.time();
		// Old items are removed first so repeated calls do not add duplicates.
		protein.getSecondaryStructure().clear();
		for ( Chain c : protein.getChains() )
		{
			Logger.time();
			findHydrogenBonds(c);
			Logger.time( "findHBonds" );
			int size = c.getResidues().size();

			List<HType> turn3 = new ArrayList<HType> ( Collections.nCopies(size, HType.NONE) );
			List<HType> turn4 = new ArrayList<HType> ( Collections.nCopies(size, HType.NONE) );
			List<HType> turn5 = new ArrayList<HType> ( Collections.nCopies(size, HType.NONE) );
			List<HType> sheets = new ArrayList<HType> ( Collections.nCopies(size, HType.NONE) );
			// Indices are residue positions in this chain; only a donor 3, 4 or 5 residues after
			// its acceptor marks a turn.
			for ( HBond hb : hbonds )
			{
				int from = hb.getAcceptor().getIndex();
				int to = hb.getDonor().getIndex();

				if ( to - from == 3 )
				{
					setHBond( turn3, from, to );
				}
				else if ( to - from == 4 )
				{
					setHBond( turn4, from, to );
				}
				else if ( to - from == 5 )
				{
					setHBond( turn5, from, to );
				}
			}
			List<HType> helices = new ArrayList<HType> (Collections.nCopies(size, HType.NONE)) ;
			// Needs the bonds just found for this chain, and builds the map that hBond reads.
			extractSheets( sheets );

			// Breaks are set after sheet extraction so they overwrite sheet labels; the last
			// residue is never marked, which keeps i + 1 valid for the MISSING_RESIDUES item
			// below.
			for ( int i = 0 ; i < c.getResidues().size() - 1 ; i ++ )
			{
				if ( c.isBackboneBrokenFor( i )  )
				{
					turn3.set( i, HType.BREAK );
					turn4.set( i, HType.BREAK );
					turn5.set( i, HType.BREAK );
					sheets.set( i, HType.BREAK );
				}
			}



			extractTurns(size, helices, turn3, 3);
			extractTurns(size, helices, turn4 ,4);
			extractTurns(size, helices, turn5, 5);
			Logger.dev("5-turns : " + dumpList(turn5 , "5" ));
			Logger.dev("4-turns : " + dumpList(turn4,"4" ));
			Logger.dev("3-turns : " + dumpList(turn3,"3" ));
			Logger.dev("Helix   : " + dumpList(helices,"H" ));
			Logger.dev("Sheet   : " + dumpList(sheets,"S"  ));
			Logger.dev("Sequence: " + c.getSequenceString() );

			// Each run of non-NONE helix labels becomes one HELIX item from its first to its last
			// residue.
			for ( int i = 0 ; i < helices.size() ; i ++ )
			{
				if ( helices.get( i ) != HType.NONE && helices.get( i ) != HType.BREAK )
				{
					int start = i;
					while ( helices.get( i ) != HType.NONE && helices.get( i ) != HType.BREAK &&  i < helices.size() )
					{
						i ++;
					}
					// Steps back onto the run's last residue so the outer i++ resumes right after
					// it.
					if ( helices.size() != i )
					{
						i--;
					}

					protein.addSecondaryStructureItem( new SecondaryStructureItem( c.getResidues().get ( start ), c.getResidues().get( i ), SecondaryStructureItem.SecondaryStructureType.HELIX ) );
				}
			}
			for ( int i = 0 ; i < sheets.size() ; i++ )
			{
				if ( sheets.get( i ) == HType.BREAK )
				{
					protein.addSecondaryStructureItem( new SecondaryStructureItem( c.getResidues().get ( i ), c.getResidues().get( i + 1 ), SecondaryStructureItem.SecondaryStructureType.MISSING_RESIDUES ) );
				}
				else if ( sheets.get( i ) != HType.NONE )
				{
					int start = i;
					while ( sheets.get( i ) != HType.NONE && sheets.get( i ) != HType.BREAK && i < sheets.size()  )
					{
						i ++;
					}
					if ( sheets.size() != i )
					{
						i--;
					}
					// A single-residue sheet run is dropped; helix runs have no such length check.
					if ( start != i )
					{
						protein.addSecondaryStructureItem( new SecondaryStructureItem( c.getResidues().get ( start ), c.getResidues().get( i ), SecondaryStructureItem.SecondaryStructureType.SHEET ) );
					}
				}
			}
		}
		Logger.time( "Predicted DSSP for: " + protein.getName() );
	}
	
	
	

	/**
	 * True when a bond has acceptor i and donor j, so hBond(i, j) and hBond(j, i) test opposite
	 * bonds.
	 */
	private boolean hBond( int i, int j )
	{
		if ( map.containsKey( i ) )
		{
			List<HBond> list = map.get( i );
			for ( HBond hb : list )
			{
				if ( hb.getAcceptor().getIndex() == i && hb.getDonor().getIndex() == j )
				{
					return true;
				}
			}
		}
		return false;
	}

	private void extractSheets(List<HType> sheets)
	{
		map.clear();
		for ( HBond hb : hbonds )
		{
			Integer acceptorIndex = hb.getAcceptor().getIndex();
			Integer donorIndex = hb.getDonor().getIndex();
			if ( ! map.containsKey( acceptorIndex ) )
			{
				map.put( acceptorIndex, new ArrayList<HBond>() );
			}
			if ( ! map.containsKey( donorIndex ) )
			{
				map.put( donorIndex, new ArrayList<HBond>() );
			}
			
			map.get( acceptorIndex ).add(hb);
			map.get( donorIndex ).add(hb);
		}

		Logger.time();
		// Compares every pair of inner residues, so i-1, i+1, j-1 and j+1 stay in range; work
		// grows with the square of chain length.
		for ( int i = 1 ; i < sheets.size() - 1 ; i ++  )
		{
			for ( int j = 1 ; j < sheets.size() - 1 ; j ++  )
			{
				// Parallel bridge: bonds i-1 to j and j to i+1, or j-1 to i and i to j+1, each
				// written acceptor to donor.
				if ( hBond( i - 1 , j ) && hBond( j , i + 1) || hBond( j - 1 , i ) && hBond( i , j + 1 ) )
				{
					sheets.set( i, HType.PARALLEL );
					sheets.set( j, HType.PARALLEL );
				}
				// Antiparallel bridge: i and j bonded both ways, or i-1 to j+1 and j-1 to i+1;
				// tested after the parallel case, so it wins for the same pair.
				if ( hBond( i, j) && hBond( j,i) || hBond( i - 1, j + 1) && hBond(j - 1, i + 1))
				{
					sheets.set( i, HType.ANTI_PARALLEL );
					sheets.set( j, HType.ANTI_PARALLEL );
				}
			}
		}
		Logger.time( "DSSPPredictor: Extracted sheets." );
	}

	/**
	 * Walks each run from a label that is neither NONE nor BREAK until a BREAK, or the first
	 * non-END label once an END has been seen; runs longer than minimum mark their inner residues
	 * MIDDLE in helices. With minimum 4, bonds 10 to 14 and 11 to 15 give BEGIN, BEGIN, MIDDLE,
	 * MIDDLE, END, END at 10 to 15; the scan stops at 16, steps back to 15, and since 15 - 10 = 5
	 * exceeds 4, residues 11 to 14 become helix.
	 */
	private void extractTurns(int size, List<HType> helices, List<HType> list, int minimum)
	{
		for ( int i = 0 ; i < size ; i ++ )
		{
			if ( list.get( i ) != HType.NONE && list.get( i ) != HType.BREAK )
			{
				boolean endMet = false;
				int first = i;
				while ( i < size )
				{
					if ( list.get( i ) == HType.BREAK || ( endMet && ( list.get( i ) != HType.END || i == size - 1 ) ))
					{
						if ( i != size - 1 )
						{
							i--;
						}
						if ( i - first > minimum )
						{
							for ( int j = first + 1 ; j < i ; j ++ )
							{
								helices.set( j, HType.MIDDLE );
							}
						}
						break;
					}
					if ( list.get( i ) == HType.END || list.get( i ) == HType.BREAK )
					{
						endMet = true;
					}
					i++;
				}
			}
		}
	}

	public List<HBond> getHBonds()
	{
		return hbonds;
	}

	/**
	 * Acceptors are residues with backbone C and O; donors need a backbone N with an H among its
	 * cached neighbours, the last one found being kept. Every donor is then scored against every
	 * acceptor.
	 */
	private List<HBond> findHydrogenBonds( Chain chain )
	{
		List<HBondConnector> donors = new ArrayList<HBondConnector>();
		List<HBondConnector> acceptors = new ArrayList<HBondConnector>();
		for ( int index = 0 ; index < chain.getResidues().size() ; index ++ )
		{
			Residue r = chain.getResidues().get( index );
			Atom c = r.getBackboneC();
			Atom o = r.getBackboneO();
			if ( c != null && o != null )
			{
				acceptors.add( new HBondConnector( c, o, index, false ) );
			}
			Atom n = r.getBackboneN();
			if ( n != null )
			{
				List<Atom> nN = protein.getNeighboursCached( n);
				if ( nN != null )
				{
					Atom h = null;
					for ( Atom a : nN )
					{
						if ( a.getElement() == Element.H )
						{
							h = a;
						}
					}

					if ( h != null )
					{
						donors.add(new HBondConnector( n, h, index, true ) );
					}
				}
			}
		}
		hbonds = new ArrayList<HBond> ();
		for ( HBondConnector donor : donors )
		{
			for ( HBondConnector acceptor : acceptors )
			{
				// Skips a residue paired with itself or a direct neighbour.
				if ( Math.abs( ( donor.index - acceptor.index ) ) < 2 )
				{
					continue;
				}
				final double q1 = 0.42;
				final double q2 = 0.20;
				double rON = Vector3.length( acceptor.getO().getPosition(), donor.getN().getPosition() );
				double rCH = Vector3.length( acceptor.getC().getPosition(), donor.getH().getPosition() );
				double rOH = Vector3.length( acceptor.getO().getPosition(), donor.getH().getPosition() );
				double rCN = Vector3.length( acceptor.getC().getPosition(), donor.getN().getPosition() );
				// The constant is 332 * 0.42 * 0.20 = 27.888; distances rON 2.9, rCH 3.2, rOH 1.9
				// and rCN 4.0 give 27.888 * (0.345 + 0.313 - 0.526 - 0.250) ≈ -3.3, below -0.5, so
				// the bond is kept.
				double e = 332 * q1 * q2  * ( ( 1.0 / rON) + ( 1.0 / rCH ) - ( 1.0 / rOH ) - ( 1.0 / rCN ) );
				if ( e < -0.5 )
				{
					hbonds.add( new HBond( donor, acceptor ) );
				}
			}
		}
		return hbonds;
	}


	/**
	 * One end of a possible bond: C and O for an acceptor, N and H for a donor, plus the residue
	 * index; the donor flag is checked only by assertions.
	 */
	public static final class HBondConnector
	{
		private Atom atom1;
		private Atom atom2;
		private int index;
		private boolean donor;

		private HBondConnector( Atom atom1, Atom atom2, int index, boolean donor )
		{
			this.atom1 = atom1;
			this.atom2 = atom2;
			this.index = index;
			this.donor = donor;
		}

		public Atom getC()
		{
			assert  !donor;
			return atom1;
		}

		public Atom getO()
		{
			assert  !donor;
			return atom2;
		}

		public Atom getN()
		{
			assert donor;
			return atom1;
		}

		public Atom getH()
		{
			assert donor;
			return atom2;
		}

		/**
		 * Returns the H atom, as getH does; getAcceptorAtom likewise returns the O.
		 */
		public Atom getDonorAtom()
		{
			assert donor;
			return atom2;
		}

		public Atom getAcceptorAtom()
		{
			assert  !donor;
			return atom2;
		}

		public int getIndex()
		{
			return index;
		}
	}

	public static final class HBond
	{
		private HBondConnector donor, acceptor;

		private HBond( HBondConnector donor, HBondConnector acceptor )
		{
			this.donor = donor;
			this.acceptor = acceptor;
		}

		public HBondConnector getDonor()
		{
			return donor;
		}

		public HBondConnector getAcceptor()
		{
			return acceptor;
		}

		@Override
		public String toString()
		{
			return "HBond[acc=" + acceptor.getIndex() + " donor="+donor.getIndex()+"]";
		}
	}


}
