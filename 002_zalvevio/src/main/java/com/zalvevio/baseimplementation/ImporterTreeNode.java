/*
 * Builds an in-memory tree of import results, in which folder nodes hold child nodes and leaf
 * nodes hold imported objects. The folder flag set by the constructor decides which adders work:
 * the child adders throw on a leaf, and addObject throws on a folder. toString walks the tree
 * recursively and renders it as indented text with branch connectors.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ImporterTreeNode {
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ImporterClcObjectTreeNode");
  /**
   * getChildren returns this live list rather than a copy, so changes made by callers alter the
   * tree directly.
   */
  private List<ImporterTreeNode> children = new LinkedList<ImporterTreeNode>();
  private List<ClcObject> objects = new LinkedList<ClcObject>();
  private String name;
  private boolean folder;

  public ImporterTreeNode(String name) {
    super();
    setFolder(true);
    setName(name);
  }

  public ImporterTreeNode(ClcObject object, String name) {
    super();
    setFolder(false);
    setName(name);
    try {
      // The folder flag is already false here, so the leaf check in addObject passes.
      addObject(object);
    } catch (Exception e) {
      logger.error("", e);
    }
  }

  public ImporterTreeNode(List<ClcObject> clcObjects, String name) {
    super();
    setFolder(false);
    setName(name);
    // The elements are copied into this node's own list, so later changes to clcObjects do not
    // reach the node.
    objects.addAll(clcObjects);
  }

  public ImporterTreeNode addObjectNode(ClcObject object, String name) throws Exception {
    if (folder) {
      ImporterTreeNode imc = new ImporterTreeNode(object, name);
      children.add(imc);
      return imc;
    } else {
      throw new Exception("Node must be a folder");
    }
  }

  public List<ImporterTreeNode> getChildren() {
    return children;
  }

  public ImporterTreeNode addFolderNode(String name) throws Exception {
    if (folder) {
      ImporterTreeNode imc = new ImporterTreeNode(name);
      children.add(imc);
      return imc;
    } else {
      throw new Exception("Node must be a folder");
    }
  }

  public void addChildNode(ImporterTreeNode itn) throws Exception {
    try {
      if (folder) {
        children.add(itn);
      } else {
        throw new Exception("Node must be a folder");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public void addObject(ClcObject object) throws Exception {
    try {
      if (!folder) {
        this.objects.add(object);
      } else {
        throw new Exception("Node must not be a folder");
      }
    } catch (Exception e) {
      throw e;
    }
  }

  public List<ClcObject> getObjects() {
    return objects;
  }

  /**
   * Replaces the list reference, so from then on the node shares the caller's list.
   */
  public void setObjects(List<ClcObject> objects) {
    this.objects = objects;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isFolder() {
    return folder;
  }

  public void setFolder(boolean folder) {
    this.folder = folder;
  }

  @Override
  public String toString() {
    return describeNode(this, "", true);
  }

  private String describeNode(ImporterTreeNode node, String prefix, boolean last) {
    String ret = "";
    int i = 0;
    if (node.isFolder()) {
      if (!last) {
        // A folder that is not last adds a vertical bar to the prefix used by its own line and
        // inherited by its children, so deeper lines show the branch continuing.
        prefix += " |";
      }
      ret += prefix + " + " + node.getName() + " : " + node.getChildren().size() + " child(ren)\n";
      for (ImporterTreeNode k : node.getChildren()) {
        // Only the final child is drawn as last, which switches its connector from a bar to an
        // apostrophe.
        if (i < node.getChildren().size() - 1) {
          ret += describeNode(k, prefix, false);
        } else {
          ret += describeNode(k, prefix, true);
        }
        i++;
      }
    } else {
      // A last leaf named seq holding two objects renders as the prefix followed by '- seq : 2
      // object(s).
      ret += prefix + ((last) ? " '" : " |") + "- " + node.getName() + " : " + node.getObjects().size() + " object(s)\n";
      for (ClcObject co : node.getObjects()) {
        // Writes one line per object, naming only its runtime class.
        ret += prefix + ((last) ? "  " : (" |")) + "  " + co.getClass().getSimpleName() + "\n";
      }
    }
    return ret;
  }
}
