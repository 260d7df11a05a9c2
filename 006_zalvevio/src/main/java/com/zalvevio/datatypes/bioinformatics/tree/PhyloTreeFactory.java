/*
 * Builds phylogenetic trees, either by reading Newick trees one after another from a character
 * stream or as an empty tree that already carries its node and branch annotations.
 */
package com.zalvevio.datatypes.bioinformatics.tree;

import com.zalvevio.api.free.datatypes.bioinformatics.annotation.ArrayAnnotationData;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeFactoryFacade;
import com.zalvevio.baseimplementation.importplugins.parsers.NewickParser;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PhyloTreeFactory extends PhyloTreeFactoryFacade
{
	protected List<PhyloTree> parse(Reader sr) throws ParseException, IOException
	{
		NewickParser np=new NewickParser(sr, null);
		
		List<PhyloTree> l=new ArrayList<PhyloTree>();
		// Trees are read and collected until parse returns null.
		PhyloTree t=np.parse();
		while (t!=null)
		{
			l.add(t);
			t=np.parse();
		}
		
		return l;
	}

	@Override
	public PhyloTree createEmptyPhyloTree()
	{
		PhyloTree t=new PhyloTreeImpl();
		
		// The two annotations are added with undo off so they are not recorded as edits, and the
		// dirty flag is cleared afterwards so a new tree does not count as modified.
		t.startNoUndoBlock();
		t.addAnnotation("node", new ArrayAnnotationData(t,0));
		t.addAnnotation("branch", new ArrayAnnotationData(t, 0));
		t.endNoUndoBlock();
		t.setDirty(false);
		
		return t;
	}
}
