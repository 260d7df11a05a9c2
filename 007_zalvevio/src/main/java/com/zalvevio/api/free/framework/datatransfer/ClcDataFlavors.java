/*
 * Declares the DataFlavor constants the application uses to move its objects between components,
 * mostly for drag and drop. Four flavors are built from a representation class and a readable
 * name, and one from a MIME string. The nested spot classes are the payloads for three of those
 * flavors. Their equals and hashCode look only at the type string, so a receiver can match a
 * dropped spot against a known one, such as the editor-area constant.
 */
package com.zalvevio.api.free.framework.datatransfer;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

/**
 * This class defines the DataFlavors used to transfer clcobjects from one component of the application to another.
 * Each DataFlavor has a class connected to it, which is a specific representation of the object beeing transfered.
 */
public class ClcDataFlavors extends DataFlavor {
    
    /*
     * The editorspot is a dummyobject used for drag and drop inside Editors.
     */
    public static final DataFlavor EditorFlavor = new DataFlavor(EditorDragSpot.class,"Editor");

    public static final DataFlavor CLCObjectFlavor = new DataFlavor(ClcObjectDragSpot.class,"CLCObject");

    public static final DataFlavor ClcPluginFlavor = new DataFlavor(ClcPlugin.class,"ClcPlugin");
    
    public static final DataFlavor NavigatorFlavor = new DataFlavor(NavigatorSpot.class,"Navigator");
    
    /**
     * The JVM-local MIME type limits this flavor to transfers inside one running JVM, unlike the
     * class-based flavors above, which use the serialized-object type.
     */
    public static final DataFlavor PersistenceStructureFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType +
            "; class=" + PersistenceStructure.class.getName(), "Persistence Object");


    @Deprecated
    public static final class ClcObjectDragSpot implements Serializable
    {
		private static final long serialVersionUID = 7850556173437374096L;
		private String type = "";
		/**
		 * Not part of equals or hashCode, so two spots with the same type but different object
		 * arrays count as equal.
		 */
		private ClcObject[] objects;
    	public ClcObjectDragSpot(String type, ClcObject[] objects)
    	{
    		this.type = type;
    		this.objects = objects;
    	}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// A null type contributes 0, giving 31 * 1 + 0 = 31. Otherwise the result is 31 plus
			// the type's hash code.
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ClcObjectDragSpot other = (ClcObjectDragSpot) obj;
			// Null-safe comparison: two null types are equal, and a null type never equals a
			// non-null one.
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}

		public String getType() {
			return type;
		}
		
		public ClcObject[] getObjects() {
			return objects;
		}
		
		public static final String GMODELTYPE = "gmodel";
    	public static final String BUSYOBJECTTYPE = "busy_object";
    }

    public static final class EditorDragSpot implements Serializable
    {
		private static final long serialVersionUID = 5536807101354520611L;
		private String type = "";
    	/**
    	 * Leaves type at its empty default, so an instance made this way is not equal to AREASPOT.
    	 */
    	public EditorDragSpot(){}
    	/**
    	 * Private, so AREASPOT is the only instance outside this class that carries a non-default
    	 * type.
    	 */
    	private EditorDragSpot(String type)
    	{
    		this.type = type;
    	}
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EditorDragSpot other = (EditorDragSpot) obj;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}
		public String getType() {
			return type;
		}
		/**
		 * Shared marker for the editor area. Receivers can test a transferred spot against it with
		 * equals, because equality depends only on the type string.
		 */
		public final static EditorDragSpot AREASPOT = new EditorDragSpot("editorarea");
    }
    
    /**
     * Has no constructor or setter that changes type, so every instance keeps the default. Every
     * NavigatorSpot is therefore equal to every other and has the same hash code.
     */
    public static final class NavigatorSpot implements Serializable
    {
		private static final long serialVersionUID = -597887768349752158L;
		private String type = "";
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NavigatorSpot other = (NavigatorSpot) obj;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}
		public String getType() {
			return type;
		}
    	
    }

}
