/*
 * Builds a tree of import results in which folder nodes hold child nodes and leaf nodes hold lists
 * of ClcObjects. The constructor chosen fixes the kind: the name-only one makes a folder, the
 * others make leaves. The add methods check the kind and throw a plain Exception when a child is
 * added to a leaf or an object to a folder. toString renders the whole subtree as indented text
 * through the recursive print.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ImporterClcObjectTreeNode {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ImporterClcObjectTreeNode.class.getSimpleName());
	private boolean isFolder;
	private List<ImporterClcObjectTreeNode> children;
	private String name;
	private List<ClcObject> objectData;

	public ImporterClcObjectTreeNode(String name) {
		children = new LinkedList<ImporterClcObjectTreeNode>();
		objectData = new LinkedList<ClcObject>();
		setFolder(true);
		setName(name);
	}

	/**
	 * The node is a leaf before addObject runs, so the folder check passes; any other exception is
	 * logged rather than thrown.
	 */
	public ImporterClcObjectTreeNode(ClcObject object, String name) {
		children = new LinkedList<ImporterClcObjectTreeNode>();
		objectData = new LinkedList<ClcObject>();
		setFolder(false);
		setName(name);
		try {
			addObject(object);
		} catch (Exception e) {
			LOGGER.error("", e);
		}

	}
	

	/**
	 * Copies the given objects into the node's own list, so later changes to the argument list are
	 * not seen.
	 */
	public ImporterClcObjectTreeNode(List<ClcObject> objects, String name) {
		children = new LinkedList<ImporterClcObjectTreeNode>();
		objectData = new LinkedList<ClcObject>();
		setFolder(false);
		setName(name);
		objectData.addAll(objects);

	}

	/**
	 * Returns the new leaf so the caller can add more objects to it.
	 */
	public ImporterClcObjectTreeNode addChild(ClcObject object, String name) throws Exception {
		if (this.isFolder) {
			ImporterClcObjectTreeNode leaf = new ImporterClcObjectTreeNode(object, name);
			children.add(leaf);
			return leaf;
		} else
			throw new Exception("Node must be a folder");
	}
	
	public List<ImporterClcObjectTreeNode> getChildren() {
		return children;
	}

	public ImporterClcObjectTreeNode addFolder(String name) throws Exception {
		if (this.isFolder) {
			ImporterClcObjectTreeNode leaf = new ImporterClcObjectTreeNode(name);
			children.add(leaf);
			return leaf;
		} else
			throw new Exception("Node must be a folder");
	}

	public void addChild(ImporterClcObjectTreeNode node) throws Exception {
		if (this.isFolder) {
			children.add(node);
		} else
			throw new Exception("Node must be a folder");
	}

	public void addObject(ClcObject object) throws Exception {
		if (!this.isFolder) {
			objectData.add(object);
		} else
			throw new Exception("Node must not be a folder");
	}

	public List<ClcObject> getObjectData() {
		return objectData;
	}

	/**
	 * Replaces the list without the folder check that addObject applies.
	 */
	public void setObjectData(List<ClcObject> objectData) {
		this.objectData = objectData;
	}

	public String getName() {
		return name;
	}

	public void setName(String folderName) {
		this.name = folderName;
	}

	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * Changing this after construction changes which add methods succeed on existing content.
	 */
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

	@Override
	public String toString() {
		return print(this, "", true);
	}

	/**
	 * A folder that is not last adds " |" to the indent its children get, continuing the bar.
	 * Example: folder root with leaf a (one object) then leaf b (two objects) prints " + root : 2
	 * child(ren)", " |- a : 1 object(s)", one class-name line for a, then " '- b : 2 object(s)"
	 * and two class-name lines for b.
	 */
	private String print(ImporterClcObjectTreeNode node, String indentIn, boolean last) {
		String indent=indentIn;
		StringBuilder result = new StringBuilder();
		if (node.isFolder()) {
			if (!last)
				indent += " |";
			result.append(indent + " + " + node.getName() + " : "
					+ node.getChildren().size() + " child(ren)\n");
			for (int i = 0; i < node.getChildren().size(); i++) {
				ImporterClcObjectTreeNode object = node.getChildren().get(i);
				if (i < node.getChildren().size() - 1)
					result.append(print(object, indent,false));
				else
					result.append(print(object, indent,true));
			}
		} else {
			result.append(indent + (last ? " '" : " |") + "- " + node.getName()
					+ " : " + node.getObjectData().size()
					+ " object(s)\n");
			for (ClcObject object : node.getObjectData()) {
				result.append(indent+ (last ? "  " : " |") +  "  "
						+ object.getClass().getSimpleName() + "\n");
			}
		}

		return result.toString();
	}

}
