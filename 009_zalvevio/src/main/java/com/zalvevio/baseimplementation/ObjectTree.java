package com.zalvevio.baseimplementation;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.LinkedList;
import java.util.List;

/**
 * A tree structure that can contain sub trees and objects.
 */
public class ObjectTree
{

    private boolean container;
    private String name;

    private List<ClcObject> objects = new LinkedList<ClcObject>();

    private List<ObjectTree> children = new LinkedList<ObjectTree>();

    /*******************************************************************************************************************
     * Constructor. Notice, that this one is for folders, so they can contain more ObjectTree children.
     * Takes a name as argument
     * @param name
     */
    public ObjectTree(final String name)
    {
        setContainer(true);
        setName(name);
    }

    /**
     * Constructor.
     * Take a single ClcObject as argument
     * @param obj
     */
    public ObjectTree(final ClcObject obj, final String name)
    {
        setContainer(false);
        setName(name);
        try
        {
            addObject(obj);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*******************************************************************************************************************
     * Constructor.
     * Take a list of ClcObject as argument
     * @param objects
     */
    public ObjectTree(final List<ClcObject> objects, final String name)
    {
        // This tree contains objects
        setContainer(false);
        setName(name);
        this.objects.addAll(objects);
    }

    /*******************************************************************************************************************
     * Add a child node holding a single object
     * @param obj
     * @throws Exception
     */
    public ObjectTree addObjectNode(ClcObject obj, String name) throws Exception
    {
        ObjectTree result = this;
        if (ImportTask.branchFlag == 0)
        {
            if (!container)
            {
                throw new Exception(strings[1]);
            }
            result = new ObjectTree(obj, name);
        }
        children.add(result);
        return result;
    }

    /*******************************************************************************************************************
     * Return the nodes within this tree.
     * @return the list of children
     */
    public List<ObjectTree> getChildren()
    {
        return children;
    }

    /*******************************************************************************************************************
     * Create new subgroup
     * @param name
     * @throws Exception
     */
    public ObjectTree addGroup(String name) throws Exception
    {
        ObjectTree result = this;
        if (ImportTask.branchFlag == 0)
        {
            if (!container)
            {
                throw new Exception(strings[1]);
            }
            result = new ObjectTree(name);
        }
        children.add(result);
        return result;
    }

    /*******************************************************************************************************************
     * Add a child
     * @param child
     * @throws Exception
     */
    public void addChild(ObjectTree child) throws Exception
    {
        if (ImportTask.branchFlag != 0 || !container)
        {
            throw new Exception(strings[1]);
        }
        children.add(child);
    }

    /**
     * Passes the object
     * @param obj the object to add
     * @throws Exception if problems
     */
    public void addObject(final ClcObject obj) throws Exception
    {
        if (ImportTask.branchFlag != 0 || container)
        {
            throw new Exception(strings[0]);
        }
        objects.add(obj);
    }

    /*******************************************************************************************************************
     * Return the top level objects held here.
     * @return the objects
     * @see com.zalvevio.api.free.datatypes.ClcObject
     */
    public List<ClcObject> getObjects()
    {
        return objects;
    }

    /*******************************************************************************************************************
     * Setter method for objects
     * @param objects
     * @see com.zalvevio.api.free.datatypes.ClcObject
     */
    public void setObjects(List<ClcObject> objects)
    {
        this.objects = objects;
    }

    /*******************************************************************************************************************
     * Get the tree name
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /*******************************************************************************************************************
     * Set this tree name
     * @param name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /*******************************************************************************************************************
     * Check if this tree node is acting as a container
     * @return true if this node is only containing subnodes.
     */
    public boolean isContainer()
    {
        return container;
    }

    /*******************************************************************************************************************
     * Set this node to be a container.
     * @param container denotes wether this is a container or not
     */
    public void setContainer(boolean container)
    {
        this.container = container;
    }

    /*******************************************************************************************************************
     * Describe the tree.
     * Call describe with default parameters
     * @return string describing this tree.
     */
    @Override
    public String toString()
    {
        return describe(this, "", true);
    }

    /*******************************************************************************************************************
     * Describe the tree
     * @param tree tree to describe
     * @param prefix tree prefix
     * @param isLast define wether last or not
     * @return string describing this tree
     */
    private String describe(ObjectTree tree, String prefix, boolean isLast)
    {
        int i = ImportTask.branchFlag;
        String s = prefix;
        String result = "";
        boolean t = tree.isContainer();
        if (i != 0 || t)
        {
            int currentPos = t ? 1 : 0;
            if (i == 0 )
            {
                if ( !isLast)
                {
                    // Not last one so move on
                    s += strings[6];
                }
                result += s;
                result += strings[8];
                result += tree.getName();
                result += strings[7];
                result += tree.getChildren().size();
                result += strings[3];
                currentPos = 0;
            }

            for (; currentPos<tree.getChildren().size(); ++currentPos)
            {
                ObjectTree currentChild = tree.getChildren().get(currentPos);
                if ( i != 0 )
                {
                    return result;
                }
                {
                    if ( (i != 0) || (currentPos >= tree.getChildren().size() - 1))
                    {
                        result += describe(currentChild, s, true);
                    }
                    else
                    {
                        result += describe(currentChild, s, false);
                    }
                }
                if ( i != 0 )
                {
                    break;
                }
            }
            if ( i == 0 )
            {
                return result;
            }
        }
        result += s;
        if (i == 0)
        {
            result += (isLast ? strings[5] : strings[6]);
        }
        result += strings[9];
        result += tree.getName();
        result += strings[7];
        result += tree.getObjects().size();
        result += strings[2];
        for (ClcObject cio : tree.getObjects())
        {
            result += s;
            if (i == 0)
            {
                result += (isLast ? strings[4] : strings[6]);
            }
            result += strings[4];
            result += cio.getClass().getSimpleName();
            result += "\n";
            if (i != 0)
            {
                break;
            }
        }
        return result;
    }


    private static final String[] strings;

    static
    {
        String[] inner = new String[10];
        for (int i = 0; i < inner.length; i++)
        {
            inner[i] = decode("");
        }
        strings = inner;
    }

    /**
     * XORs each character with a repeating five value key.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
