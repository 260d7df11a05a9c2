/*
 * Searches the NCBI structure database and downloads the matching PDB entries, building on the
 * search flow inherited from GenbankTools. generateSummaryList turns a range of search hits into
 * StructureSummary rows through a single esummary XML request. getSeqs then downloads each chosen
 * id from RCSB and imports it into its own Project. The inherited stop flag is checked during
 * downloads so a long fetch can end early, and the projects field holds the results of the most
 * recent call.
 */
package com.zalvevio.search;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.ncbi.GenbankTools;
import com.zalvevio.api.clc.search.ncbi.NcbiDatabase;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;
import com.zalvevio.api.clc.search.ncbi.NcbiTool;
import com.zalvevio.api.clc.search.ncbi.StructureSummary;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PdbStructureTools extends GenbankTools 
{
	private List<Project> projects;
	
	public PdbStructureTools(ApplicationContext context)
	{
		super(context);
	}
	
	@Override
	protected List<? extends SeqDbSummary> generateSummaryList(String db, String webEnv, String queryKey, int offset, int num) throws FactoryConfigurationError, IOException, ParserConfigurationException, SAXException, NcbiQueryException 
	{
		// A zero or negative count returns an empty list without sending any request.
		if (num <= 0) return new ArrayList<StructureSummary>();
		return fetchSummaries(db, webEnv, queryKey, offset, num);
	}
		
	@Override
	public List getSeqs(String url,
			String[] ids) throws MalformedURLException,
			IOException, ParseException, PersistenceException 
	{
		// This list is replaced on every call, so results from an earlier call are dropped even if
		// this call stops early.
		projects = new ArrayList<Project>();
		for(int i = 0;i<ids.length;i++)
		{		
			String id = ids[i];
			String reswebAdr = "http://www.rcsb.org/pdb/downloadFile.do?fileFormat=pdb&compression=NO&structureId=" + id;
			URL resEntrez = new URL(reswebAdr);
			
			// When stop is set, the method returns null rather than the projects gathered so far,
			// so callers must handle a null result.
			if (stop) return null;
			// The stream is kept in the inherited downloadStream field, so other code can reach
			// the open download while it is in progress.
			downloadStream = resEntrez.openStream();
			
			Project project = new Project();
			PdbImporter importer = new PdbImporter(project);
			importer.readFromStream(downloadStream,id);
			
			
			project.startNoUndoBlock();		
			importer.setNameDescriptionAndHistory(project, id, ctx);
			project.endNoUndoBlock();
			
			projects.add(project);
			
			downloadStream.close();
			// A second check after each download lets a stop request made during that download end
			// the loop before the next id is fetched.
			if (stop) return null;
		}		
		
		return projects;
	}
		
	private List<StructureSummary> fetchSummaries(String db, String webEnv, String queryKey, int offset, int num) throws javax.xml.parsers.FactoryConfigurationError, IOException, ParserConfigurationException, org.xml.sax.SAXException, NcbiQueryException
	{
		List<StructureSummary> summaries = new ArrayList<StructureSummary>();
		// The whole range goes into one esummary request, so every summary comes back in one document.
		NcbiQueryBuilder query = new NcbiQueryBuilder(NcbiTool.ESUMMARY, NcbiDatabase.STRUCTURE)
				.param("WebEnv", webEnv)
				.param("query_key", queryKey)
				.param("retstart", offset)
				.param("retmax", num);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or external DTDs of the downloaded document
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputStream input = query.finish();
		Document doc = builder.parse(input);		
		
		// Each DocSum element becomes one summary, in document order.
		NodeList summaryList = doc.getElementsByTagName("DocSum");
		
		for(int i = 0;i<summaryList.getLength();i++)
		{
			Node summary = summaryList.item(i);

			NodeList children = summary.getChildNodes();
			// Simple fields below are looked up by key in this map, so a key missing from the
			// response leaves the matching field null.
			Map<String,String> result = getAttributes(children);
			
			StructureSummary sum = new StructureSummary();
			sum.accession = result.get("PdbAcc");
			sum.definition = result.get("PdbDescr");
			sum.updateDate = result.get("PdbReleaseDate");
			sum.depositDate = result.get("PdbDepositDate");
			
			//Get the organism via cumbersome DOM traversation - it is more than one deep because we want to add all organisms into one string
			//Use a set to avoid adding the same organism name twice
			Set<String> addedOrganisms = new HashSet<String>();
			// Organism names sit one level deeper, as Item children of the child whose Name
			// attribute is OrganismList, so they are collected separately from the map.
			for(int j = 0;j<children.getLength();j++)
			{
				Node child = children.item(j);						
				NamedNodeMap attr = child.getAttributes();			
				if (attr==null) continue;	
				if(attr.getNamedItem("Name")==null) continue;					
				String name = attr.getNamedItem("Name").getNodeValue();				
				
				if(name.equals("OrganismList"))
				{
					NodeList items = child.getChildNodes();
					for (int k = 0;k<items.getLength();k++)
					{
						Node item = items.item(k);
						String nodeName = item.getNodeName();
						if(nodeName.equals("Item"))
						{
							String value = item.getTextContent();
							if(!addedOrganisms.contains(value))
							{
								// Distinct names are joined with " | ", so the items A, B, A
								// produce "A | B". This relies on organism starting as a non-null
								// string.
								if(!sum.organism.isEmpty()) sum.organism += " | ";
								sum.organism += value;
								addedOrganisms.add(value);
							}
						}
					}					
				}				
			}
			
			
			
			
			sum.eC = result.get("EC");
			sum.resolution = result.get("Resolution");
			sum.expMethod = result.get("ExpMethod");
			sum.pdbClass = result.get("PdbClass");
			sum.ligCode = result.get("LigCode");
			sum.ligCount = result.get("LigCount");
			
			sum.db = db;
			
			summaries.add(sum);
		}
		
		// The i-th Id element is paired with the i-th summary, so this depends on the response
		// listing one Id per DocSum in the same order; an extra Id would make summaries.get(i)
		// fail.
		NodeList ids2 = doc.getElementsByTagName("Id");
		for(int i = 0;i<ids2.getLength();i++)
		{
			NodeList children = ids2.item(i).getChildNodes();
			// The first child is taken to be the text node that holds the id.
			Node child = children.item(0);
			String id = child.getNodeValue();
			summaries.get(i).id=id;
		}
		
		input.close();
		
		return summaries;
	}
	
	
}
