package com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.RnaSecondaryStructureValue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

import org.slf4j.Logger;

public class RnaSecondaryStructure implements Replaceable
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, RnaSecondaryStructure.class.getSimpleName());
	
	private ArrayList<BasePair> pairs = new ArrayList<BasePair>();
	private int nrOfPairs;
	private boolean pseudoKnots = false; // flag indicating whether the secondary structure contains pseudoknots
	private String sequence = ""; //the primary sequence of this RNA
	private int score = -1; 		 //score from the nussinov algorithm (base pair count);
	private String brackets = ""; //bracket notation for the RNA structure
	private String comments = ""; //comments associated with the structure
	private String noBase = ":"; //characters for no base on the bracket notation string;
	
	
	public void setBrackets(String brackets)
	{
		this.brackets=brackets;
	}
	
	public String getSequence()
	{
		return this.sequence;
	}
	
	public String getBrackets()
	{
		return this.brackets;
	}
	
	public void setComments(String comments)
	{
		this.comments=comments;
	}
	
	public void setScore(int score)
	{
		this.score=score;
	}
	
	public int getScore()
	{
		return this.score;
	}
	
	public int size()
	{
		return(this.pairs.size());
	}
	
	public void setSequence(String seq)
	{
		this.sequence=seq;
	}
	
	public ArrayList<BasePair> getpairs()
	{
		return pairs;
	}
	
	public String toString()
	{
		String res="";
		res+="number of base pairs = "+this.size()+", \n";
		res+="sequence = "+this.sequence+", \n";
		res+="bracket notation = "+this.brackets+"\n";
		res+=", score = "+this.score+"\n";
		return res;
	}
	
	/**
	 * '(' is matched with ')' and '[' with ']' on separate stacks, so a square pair may cross
	 * round pairs. Any square pair sets pseudoKnots. For example, "((..))" gives (0,5),(1,4). Both
	 * positions are read from sequence, so sequence must cover every paired position.
	 */
	private void buildPairs() 
	{
		pairs=new ArrayList<BasePair>();
		Stack<Integer> parst=new Stack<Integer>();       // stack for parentheses
		Stack<Integer> sqbst=new Stack<Integer>();	     //stack for square brackets
		
		// pass through all structure characters
		for(int i=0;i<brackets.length();i++) 
		{
			char current=brackets.charAt(i);
			// add values to stacks
			if (current=='(')
			{
				parst.push(new Integer(i));
			}
			if (current=='[')
			{
				sqbst.push(new Integer(i));
			}
			// push pairs
			if (current==')') 
			{
				// Logging does not stop the pop below; an unmatched closing bracket still throws
				// EmptyStackException.
				if (parst.empty()) 
				{
					LOGGER.error("Error in structure - unbalanced parenthesis in Structure.buildPairs");
			    }
				Integer open=(Integer) parst.pop();							// get top element of stack
				int start=open.intValue();
				// BasePair reorders its arguments, so p1 becomes the opening position.
				pairs.add(new BasePair(i,start,this.sequence.charAt(i),this.sequence.charAt(start))); 	// add new pair to array
			}
			if (current==']') 
			{
				if (sqbst.empty()) 
				{
					LOGGER.error("Error in structure - unbalanced parenthesis in Structure.buildPairs");
			    }
				Integer open=(Integer) sqbst.pop();							// get top element of stack
				int start=open.intValue();									// which is the previous opening bracket
				pairs.add(new BasePair(i,start,this.sequence.charAt(i),this.sequence.charAt(start))); 	// add new pair to array
				this.pseudoKnots=true;
			}
		}
		// Unmatched opening brackets are only logged and yield no pair.
		if (!parst.empty() || !sqbst.empty())	// check to see if all brackets have been matched
		{
			LOGGER.error("Error in structure - stacks not empty in Structure.buildPairs");
		}
		// Only buildPairs and restoreState set nrOfPairs; addPair does not.
		this.nrOfPairs=pairs.size();	// set number of pairs
		
		Collections.sort(pairs); // sort the pairs, so they are sorted in ascending order.
	}
	
	/**
	 * The result has the length of sequence, with ':' for unpaired bases. Square-bracket pairs are
	 * also written as parentheses, so pseudoknot brackets are not reproduced. A pair position
	 * beyond the sequence throws StringIndexOutOfBoundsException.
	 */
	public void buildBrackets() 
	{
		StringBuffer strb=new StringBuffer(sequence);			// initialize
		for (int i=0;i<strb.length();i++)
		{
			strb.setCharAt(i,':');
		}
		
		Collections.sort(pairs);							// sort pairs
		
		Iterator<BasePair> it=pairs.iterator();					// iterate pairs
		while (it.hasNext()) 
		{
			BasePair bp=(BasePair) it.next();					// get pair
			strb.setCharAt(bp.p1,'(');							// set chars 
			strb.setCharAt(bp.p2,')');
		}
		brackets=strb.toString();
	}

	public RnaSecondaryStructure() //construtor without sequence
	{
		this.pairs=new ArrayList<BasePair>();
		this.nrOfPairs=0;
		this.pseudoKnots=false; //flag as not containing pseudoknots until proven true.
		this.sequence="";
		this.score=-1;					// initial value, will be changed later if data is loaded.
        this.brackets="";
        this.comments="";
        this.noBase=":";
	}

	/**
	 * The brackets start as all ':' of the same length, e.g. "acgu" gives "::::".
	 */
	public RnaSecondaryStructure(String seq) //construtor with sequence
	{
		this.sequence=seq;
		this.nrOfPairs=0;
		this.pseudoKnots=false;
		this.score=-1;					// initial value, will be changed later if data is loaded.
        this.comments="";
        this.noBase=":";
        this.pairs=new ArrayList<BasePair>();
		//	build brackets
        buildBrackets();
	}

	public static RnaSecondaryStructure loadStructure(String fileName) 
	{
		// ":" is passed as the initial sequence. It is replaced by the file's sequence unless
		// reading fails.
		return(RnaSecondaryStructure.loadStructure(fileName,":"));
	}

	public static RnaSecondaryStructure loadStructure(String fileName,String sequence) 
	{
		RnaSecondaryStructure s=new RnaSecondaryStructure(sequence);
		
		try 
		{
			BufferedReader bre;
			bre=new BufferedReader(new FileReader(fileName));
			String line="";
			String strb="";		// build up string for structure
			String seqb="";		// build up string for sequence
			String comb="";		// build up String for comments
			for (line=bre.readLine();line!=null;line=bre.readLine()) 
			{
				// Lines are lowercased first, so uppercase bases are recognised, and comments and
				// sequence are stored in lowercase.
				line=line.toLowerCase().trim();
				if (line.startsWith("#")) //comment line
				{
					comb+=line+"\n"; //read comments
				}
				else if (line.startsWith(">"))
				{
					continue;	//header line, disregard.
				}
				else if (line.equals("")) //empty line
				{
					continue;
				}
				else if ((line.indexOf("a")!=-1 || line.indexOf("c")!=-1 || line.indexOf("g")!=-1 || line.indexOf("u")!=-1)) 
				{
					seqb+=line;		//read sequence
				}
				else 
				{
					strb+=line;	// read structure
				}
			}
			bre.close();
			// A length mismatch is only logged; buildPairs still runs.
			if (seqb.length()!=strb.length()) 
			{
				LOGGER.info("bracket information does not match sequence information in Structure.loadStructure('"+fileName+"')!");
				LOGGER.info("sequence = " + seqb);
				LOGGER.info("brackets = " + strb);
			}

			s.setSequence(seqb);		// set sequence
			s.setBrackets(strb);		// set bracket notation
			s.setComments(comb);		// set comments
			
			s.buildPairs(); 		// build list of pairs
		} 
		catch (IOException e) 
		{
			// On failure the result keeps the passed sequence, ':' brackets and no pairs.
			LOGGER.error("IOException in reading PKB file.", e);
		}
		
		return(s);
	}

	public void addPair(BasePair bp) 
	{
		this.pairs.add(bp);
	}

	/**
	 * Neither addPair updates brackets or nrOfPairs; call buildBrackets afterwards.
	 */
	public void addPair(int a,int b) 
	{
		BasePair bp=new BasePair(a,b,sequence.charAt(a),sequence.charAt(b));
		this.pairs.add(bp);
	}

	public RnaSecondaryStructure(ArrayList<BasePair> v) 
	{
		// Other fields keep their initial values, so the sequence is empty.
		this.pairs=v;
	}

	public RnaSecondaryStructure(String sequence,String brackets) 
	{
		this.brackets=brackets;
		this.sequence=sequence;
		// This sets nrOfPairs and pseudoKnots from the brackets; score stays -1.
		this.buildPairs();
	}
	
	/**
	 * The pair list is not written, and restoreState leaves pairs as they are, so size() can
	 * differ from nrOfPairs.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		RnaSecondaryStructureValue objectValue = new RnaSecondaryStructureValue();
		objectValue.nrOfPairs = this.nrOfPairs;
		objectValue.pseudoKnots = this.pseudoKnots;
		objectValue.sequence = this.sequence;
		objectValue.nussinovScore = this.score;
		objectValue.brackets = this.brackets;
		objectValue.comments = this.comments;
		objectValue.noBase = this.noBase;
		return objectValue;
	}
	
	public void restoreState(Object obj)
	{
		RnaSecondaryStructureValue objectValue = (RnaSecondaryStructureValue) obj;
		this.nrOfPairs = objectValue.nrOfPairs;
		this.pseudoKnots = objectValue.pseudoKnots;
		this.sequence = objectValue.sequence;
		this.score = objectValue.nussinovScore;
		this.brackets = objectValue.brackets;
		this.comments = objectValue.comments;
		this.noBase = objectValue.noBase;
	}

}
