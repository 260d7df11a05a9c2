/*
 * Loads codon frequency tables from .cftbl files in the subfolders of a settings directory and of
 * the product resource directory. It exposes them as a flat list and as a Swing tree grouped by
 * subfolder name. Construction runs initStdDB, which resets the list and error messages and feeds
 * each directory through extractRessourcesFromDir into a CodonFrequencyTableGroups collector. It
 * then copies the collected groups, in the same order, into the list and into the tree nodes.
 * Table names are unique across all groups because the collector keeps only the first table seen
 * with a given name. Parse and permission problems are gathered for getErrorMessages, while other
 * read failures are only logged.
 */
package com.zalvevio.algorithms.translation;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.translation.CodonFrequencyTable;
import com.zalvevio.api.base.translation.CodonFrequencyTableDB;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.location.LocationManagerFactory;
import com.zalvevio.baseimplementation.importplugins.parsers.CodonFrequencyParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;

public class CodonFrequencyTableDBImpl implements CodonFrequencyTableDB {
  /**
   * the logger to send info to
   */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CodonFrequencyTableDBImpl");

  /**
   * the one and only tree. If you want some other grouping, implement it yourself.
   */
  private JTree                                      tree;
  /**
   * Filled by initStdDB group by group, in the order tables were added. Each entry also gets a
   * leaf node in the tree.
   */
  private List<CodonFrequencyTable> 	 tables;
  /**
   * Collects problems meant for the user, with a blank line between entries. It is replaced on
   * every initStdDB run.
   */
  private StringJoiner errorMessages;
  
  /**
   * Creates a new instance of CodonFrequencyTableDBImpl. This will create a set of codon frequency tables
   * from the default directory at
   * ${product-home-dir}/res/codonfreq
   * and from settings/static/codonfreq
   */
  public CodonFrequencyTableDBImpl()
  {
    
    initStdDB();

  }
  
	/**
	 * A missing tree triggers the full load again, which also replaces tables and errorMessages.
	 */
	public JTree getTree() 
  {
	if (tree == null)
		initStdDB();
    return tree;
  }

  @Override
  public List<CodonFrequencyTable> getAllTables() 
  {
      return tables;
  }
  
  @Override
  public CodonFrequencyTable getTable(String name)
  {
      // Linear scan on the exact name. Because the collector drops duplicate names, at most one
      // table can match.
      for (CodonFrequencyTable codonFrequencyTable : tables) 
      {
          if (codonFrequencyTable.getName().equals(name))
          {              
              return codonFrequencyTable;
          }
      }
      
      // An unknown name ends in an exception rather than a null return, so callers that are unsure
      // should check getAllTables first.
      throw new IllegalArgumentException("The specified table " + name + " does not exist in this factory");

  }

  /**
   * get error messages from reading the tables
   * @return the message
   */
  public String getErrorMessages()
  {
	  return errorMessages.toString();
  }
  
  /**
   * populates the standard tables into the tree from the default dir
   */
  private void initStdDB() 
  {
	CodonFrequencyTableGroups ressources = new CodonFrequencyTableGroups();
	
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Codon frequency tables");
    File clcCodonFreqBaseDir = new File(ProgramInfo.getProductHomeDir()
            + File.separatorChar + "res" + File.separatorChar + "codonfreq"
            + File.separatorChar);
    String settingsPathString = LocationManagerFactory.getInstance().getStaticSettingsLocation();
    
    File settingsCodonFreqBaseDir = new File(settingsPathString + File.separator + "codonfreq");
    
    // if this does not exist: try another path, but in development environment the resources
    // are not in place
    if (!clcCodonFreqBaseDir.exists())
    	clcCodonFreqBaseDir = new File("../clc-workbench/resources/codonfreq/");
    
    tables = new ArrayList<CodonFrequencyTable>();
    errorMessages = new StringJoiner("\n\n");
    
    // The settings directory is read before the product directory. When both hold a table with the
    // same name, the settings version is kept and the product one is skipped.
    if (settingsCodonFreqBaseDir.exists()) {
    	extractRessourcesFromDir(settingsCodonFreqBaseDir, ressources);
    }
    
    // Runs even if the directory is missing, because extractRessourcesFromDir logs the problem and
    // returns when listing fails.
    extractRessourcesFromDir(clcCodonFreqBaseDir, ressources);
    
    // Only groups that received at least one table appear here. This matters because
    // getTableIterator throws for an empty or unknown group.
    final List<String> groupNames = ressources.getGroupNames();
    for (final String groupName : groupNames) {
        final CodonFrequencyTableListNode group = new CodonFrequencyTableListNode(groupName);
        for (final Iterator<CodonFrequencyTable> groupTables = ressources.getTableIterator(groupName); groupTables.hasNext(); ) {
            final CodonFrequencyTable groupTable = groupTables.next();
            group.add(new CodonFrequencyTableNodeImpl(groupTable.getName()));
            tables.add(groupTable);
        }
        root.add(group);
    }
    tree = new JTree(root);
    tree.setCellRenderer(new CodonFrequencyTableTreeRenderer());   
  }
  
  /**
   * extracts all ressources from findings in a directory. The directory
   * should be broken down in subfolders
   * @param codonFrequencyBaseDir the folder to extract ressources from
   */
  private void extractRessourcesFromDir(File codonFrequencyBaseDir, CodonFrequencyTableGroups ressources) {
      // These three checks only log. What stops processing is listFiles returning null.
      if (!codonFrequencyBaseDir.exists()) {
    	  LOGGER.error("'" + codonFrequencyBaseDir.getPath() + "' does not exist");
      }
      if (!codonFrequencyBaseDir.isDirectory()) {
    	  LOGGER.error("'" + codonFrequencyBaseDir.getPath() + "' is not a directory");
      }
      if (!codonFrequencyBaseDir.canRead()) {
    	  LOGGER.error("Directory '" + codonFrequencyBaseDir.getPath() + "' is not readable");
      }

      File[] files = codonFrequencyBaseDir.listFiles();
      // unreadable or missing directory: already logged above
      if (files == null) {
    	  return;
      }

      for (File file : files) 
      {
		  // Plain files directly in the base directory are ignored. Each subfolder name becomes a
		  // group, so a subfolder with the same name under both base directories feeds one shared
		  // group.
		  if (file.isDirectory()) {
		      final CodonFrequencyTableGroups.TableAdder tableAdder = ressources.addGroup(file.getName());
		      File[] secList = file.listFiles(new FileFilter() {

		        @Override
		        public boolean accept(File file) {
		          // Accepts only readable regular files ending in .cftbl. An unreadable match is
		          // logged and recorded for the user, then left out.
		          if (file.isFile() && file.getName().endsWith(".cftbl")) {
		            if (file.canRead()) {
		              return true;
		            }
		
		            String errMsg = "Could not read cftbl file '" + file.getPath() + "' due to missing permissions";
		            LOGGER.error(errMsg);
		            errorMessages.add(errMsg);
		          }
		
		          return false;
		        }
		      });
		
		      for (File resource : secList)
		      {
		        InputStream fi = null;
		        try 
		        {
		          fi = new FileInputStream(resource);
		          CodonFrequencyTable table = null;
	
		          table = CodonFrequencyParser.parse(fi, null);
		          // A table whose name was already collected, in this group or any other, is
		          // silently dropped here.
		          tableAdder.add(table);
		        } catch (IOException | PersistenceException e) {
					// ups... try next
		        	LOGGER.error("", e) ;
		        } catch (ParseException e) {
					// Only parse errors reach errorMessages. The IO and persistence failures above
					// are logged, and the loop goes on to the next file without telling the user.
					LOGGER.error("", e) ;
					// The parse exception's error offset is shown to the user as the line number.
					errorMessages.add("Problem found in file <" + resource.getName()+ "> at line "
							+ e.getErrorOffset() + ":\n\"" + e.getMessage() + "\"\nfile ignored");
				} finally {
		        	// The stream is closed whether parsing succeeded or failed, and a failure
		        	// while closing is ignored.
		        	if (fi != null)
		        		try {
		        			fi.close();
						} catch (IOException e) {
							// don't expect that
						}
		        }
		      }
		  }
      }
  }

  /** tree node without presentation */
  public class CodonFrequencyTableListNode extends javax.swing.tree.DefaultMutableTreeNode
  {

	  /** serial */
	  private static final long serialVersionUID = 2661593637557777550L;

	/**
	 * Group nodes carry the group name as user object and hold table leaves.
	 */
	private CodonFrequencyTableListNode(String name) {
	    super(name);
	    this.setAllowsChildren(true);
	  }
  }

  /** tree node for codon table */
  private class CodonFrequencyTableNodeImpl
  extends javax.swing.tree.DefaultMutableTreeNode
  implements com.zalvevio.api.base.translation.CodonFrequencyTableDB.CodonFrequencyTableNode 
  {
    /**
     * serial
     */
    private static final long serialVersionUID = 6844287110766414164L;

    /**
     * Leaf node holding only the table name. The table itself has to be fetched through getTable.
     */
    private CodonFrequencyTableNodeImpl(String name) {
      super(name);
      this.setAllowsChildren(false);
    }
  }
  
  
  
  /**
   * Collects tables per group. The map keeps groups in the order their first table arrived, and
   * seenSoFar spans every group to enforce unique names.
   */
  private static final class CodonFrequencyTableGroups
  {
	  /**
	   * A group gets an entry only when its first table is added, so addGroup alone leaves no
	   * trace.
	   */
	  private final Map<String, Set<CodonFrequencyTableWrapper>> ressources = new LinkedHashMap<String, Set<CodonFrequencyTableWrapper>>();
	  private final Set<CodonFrequencyTableWrapper> seenSoFar = new HashSet<CodonFrequencyTableWrapper>();
	  /**
	   * add a group
	   *
	   * @return a table adder, which you can use to add tables to the group.
	   */
	  public TableAdder addGroup(String groupName)
	  {
		  return new TableAdder(groupName);
	  }
	  
	  /**
	   * Unwraps tables lazily while iterating, in insertion order.
	   */
	  public Iterator<CodonFrequencyTable> getTableIterator(String groupName)
	  {
		  Set<CodonFrequencyTableWrapper> set = ressources.get(groupName);
		  if (set != null && !set.isEmpty()) {
			  return IteratorTools.getMappedIterator(set.iterator(),  new Mapper<CodonFrequencyTableWrapper, CodonFrequencyTable>() {
				  
				  @Override
				  public CodonFrequencyTable getMappingOf(CodonFrequencyTableWrapper source) {
					  return source.getCodonFrequencyTable();
				  }
			  });
		  } else {
			  throw new IllegalArgumentException("It is only allowed to ask for a group with tables in it");
		  }
	  }
	  
	  /**
	   * Skips groups with no tables, so every returned name is safe to pass to getTableIterator.
	   */
	  public List<String> getGroupNames() {
	      List<String> result = new ArrayList<String>();
	      for (Map.Entry<String,Set<CodonFrequencyTableWrapper>> currentEntry: ressources.entrySet()) {
	          if (!currentEntry.getValue().isEmpty()) {
	              result.add(currentEntry.getKey());
	          }
	      }
	      return result;
	  }

	  /**
	   * Adds tables to a group
	   */
	  class TableAdder
	  {
		  private final String name;
		  
		  TableAdder(String name) {
			  this.name = name;
		  }
		  
		  /**
		   * For example, if group A adds table X and group B later adds another X, the second add
		   * fails on seenSoFar, and X appears only in A.
		   */
		  void add(CodonFrequencyTable table) {
			  CodonFrequencyTableWrapper wrapper = new CodonFrequencyTableWrapper(table);
			  
			  if (!seenSoFar.add(wrapper)) {
				  // exists already, skip this one
				  return;
			  }

			  Set<CodonFrequencyTableWrapper> set = ressources.get(name);
			  if (set == null) {
				  set = new LinkedHashSet<CodonFrequencyTableWrapper>();
				  ressources.put(name, set);
			  }
			  set.add(wrapper);
		  }
	  }
	  
	  
	  /**
	   * Equality and hash use only the table name, read once at construction, so two tables with
	   * equal names count as one.
	   */
	  private final static class CodonFrequencyTableWrapper 
	  {
		  private final CodonFrequencyTable codonFrequencyTable;
		  private final String name;
		  
		  public CodonFrequencyTableWrapper(CodonFrequencyTable codonFrequencyTable) {
			  this.codonFrequencyTable = codonFrequencyTable;
			  this.name = codonFrequencyTable.getName();
		  }
		  
		  public CodonFrequencyTable getCodonFrequencyTable() {
			  return codonFrequencyTable;
		  }

		  @Override
		  public int hashCode()
		  {
			  final int prime = 31;
			  int result = 1;
			  result = prime * result + ((name == null) ? 0 : name.hashCode());
			  return result;
		  }

		  @Override
		  public final boolean equals(Object obj)
		  {
			  if (this == obj)
				  return true;
			  if (obj == null)
				  return false;
			  if (!(obj instanceof CodonFrequencyTableWrapper))
				  return false;
			  CodonFrequencyTableWrapper other = (CodonFrequencyTableWrapper) obj;
			  if (name == null)
			  {
				  if (other.name != null)
					  return false;
			  } else if (!name.equals(other.name))
				  return false;
			  return true;
		  }
		  
		  
	  }
  }
}
