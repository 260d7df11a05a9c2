package com.zalvevio.api.free.datatypes.framework.permission;

import java.util.List;

/**
	An Permissions object provides information about which modifications
	that can be performed on a given CLCObject.
	<p>An Permissions object is immutable.</p>
	<p>Note: the constructor could be package local if we wanted to create non-unique instances
	representing the same set of permissions.</p>
*/
public final class Permissions {

	private static final String DEFAULT_EDIT_NAME =  "edit";


	/**
	*	A permission object to denote a lack of permissions.
	*/
	public final static Permissions NO_PERMISSIONS =
		new Permissions("NO_PERMISSIONS", null, 0);

	/**
	*	A permission object signifying permissions for all possible actions.
	*/
	public final static Permissions ALL_PERMISSIONS =
		new Permissions("ALL_PERMISSIONS", "edit", -1);


	// Used to create unique values for the different permissions below:
	private static int singletonCount = 0;



	/**
	*	Fields in the object may be changed.
	*/
	public  final static Permissions CLC_OBJECT_CHANGE_FIELDS =
		new Permissions("CLC_OBJECT_CHANGE_FIELDS", "field change");


	/**
		Auxillaries for external usage.
	*/
	public final static Permissions AUX_1 =
		new Permissions("AUX_1", "edit");
	public final static Permissions AUX_2 =
		new Permissions("AUX_2", "edit");
	public final static Permissions AUX_3 =
		new Permissions("AUX_3", "edit");

	/**
	*	Annotation may be added to the sequence.
	*/
	public final static Permissions SEQUENCE_ADD_FEATURES =
		new Permissions("SEQUENCE_ADD_FEATURES", "annotation addition");

	/**
	*	Annotation may be changed.
	*/
	public final static Permissions SEQUENCE_CHANGE_FEATURES =
		new Permissions("SEQUENCE_CHANGE_FEATURES", "annotation change");

	/**
	*	Sequence may be changed without change of length.
	*/
	public final static Permissions SEQUENCE_CHANGE_RESIDUES =
		new Permissions("SEQUENCE_CHANGE_RESIDUES", "residue change");

	/**
	*	Length of sequence can be changed.
	*/
	public final static Permissions SEQUENCE_INSERT_DELETE_RESIDUES =
		new Permissions("SEQUENCE_INSERT_DELETE_RESIDUES", "residue insertion/deletion");

	/**
	 * Circularity of sequence can be changed.
	 */
	public final static Permissions SEQUENCE_CHANGE_CIRCULARITY =
		new Permissions("SEQUENCE_CHANGE_CIRCULARITY", "change of circularity");

	/**
	*	Sequence type may be changed between rna, dna, nucleotide.
	*/
	public final static Permissions NUCLEOTIDE_SEQUENCE_SWITCH_TYPE =
		new Permissions("NUCLEOTIDE_SEQUENCE_SWITCH_TYPE", "sequence type change");


	public final static Permissions NUCLEOTIDE_SEQUENCE_REVERSE_COMPLEMENT =
		new Permissions("NUCLEOTIDE_SEQUENCE_REVERSE_COMPLEMENT", "reverse complement");


	/**
	 * All modifications are permitted.
	 */
	public final static Permissions SEQUENCE_ANY_CHANGE =
		new Permissions("SEQUENCE_ANY_CHANGE",
			new Permissions[] {
				CLC_OBJECT_CHANGE_FIELDS,
				SEQUENCE_ADD_FEATURES,
				SEQUENCE_CHANGE_FEATURES,
				SEQUENCE_CHANGE_RESIDUES,
				SEQUENCE_INSERT_DELETE_RESIDUES,
				SEQUENCE_CHANGE_CIRCULARITY,
				NUCLEOTIDE_SEQUENCE_REVERSE_COMPLEMENT,
				NUCLEOTIDE_SEQUENCE_SWITCH_TYPE
			});

	/**
		Symbols in the alignment may be changed like in a sequence.
	*/
		public final static Permissions ALIGNMENT_CHANGE_ALIGNMENT =
		new Permissions("ALIGNMENT_CHANGE_ALIGNMENT", "edit");

	/**
		Sequences of an alignment may be rearranged.
	*/
		public final static Permissions ALIGNMENT_REARRANGE_SEQUENCES =
		new Permissions("ALIGNMENT_REARRANGE_SEQUENCES", "sequence rearrangement");

	/**
		Sequences of an alignment may be deleted.
	*/
		public final static Permissions ALIGNMENT_DELETE_SEQUENCES =
		new Permissions("ALIGNMENT_DELETE_SEQUENCES", "sequence deletion");

	/**
		Sequences may be inserted into the alignment.
	 */
		public final static Permissions ALIGNMENT_INSERT_SEQUENCES =
		new Permissions("ALIGNMENT_INSERT_SEQUENCES", "sequence insertion");

		/** No restrictions on the alignment.*/
		public final static Permissions ALIGNMENT_ANY_CHANGE =
		new Permissions("ALIGNMENT_ANY_CHANGE",
			new Permissions[] {
				SEQUENCE_ANY_CHANGE,
				ALIGNMENT_CHANGE_ALIGNMENT,
				ALIGNMENT_REARRANGE_SEQUENCES,
				ALIGNMENT_DELETE_SEQUENCES,
				ALIGNMENT_INSERT_SEQUENCES
			});

	/** Child order in tree may be changed.*/
		public final static Permissions TREE_CHANGE_CHILD_ORDER =
		new Permissions("TREE_CHANGE_CHILD_ORDER", "node order change");

	/** Lengths of branches in the root may be changed.*/
		public final static Permissions TREE_CHANGE_ROOT_BRANCH_LENGTH =
		new Permissions("TREE_CHANGE_ROOT_BRANCH_LENGTH", "root branch length change");

	/** The root node of the tree may be moved.*/
		public final static Permissions TREE_MOVE_ROOT =
		new Permissions("TREE_MOVE_ROOT", "root move");

	/** Lengths of branches may be changed.*/
		public final static Permissions TREE_CHANGE_BRANCH_LENGTH =
		new Permissions("TREE_CHANGE_BRANCH_LENGTH", "branch length change");

	/** The tree may be replaced by a larger tree.*/
		public final static Permissions TREE_CHANGE_TOPOLOGY =
		new Permissions("TREE_CHANGE_TOPOLOGY", "topology change");

	/** Subtrees may be deleted.*/
		public final static Permissions TREE_DELETE_PART =
		new Permissions("TREE_DELETE_PART", "tree deletion");

	/** Subtrees may be inserted.*/
		public final static Permissions TREE_INSERT_PART =
		new Permissions("TREE_INSERT_PART", "tree insertion");

	/** No restrictions on the tree.*/
		public final static Permissions TREE_ANY_CHANGE =
		new Permissions("TREE_ANY_CHANGE",
		new Permissions[]{
				CLC_OBJECT_CHANGE_FIELDS,
				TREE_CHANGE_CHILD_ORDER,
				TREE_CHANGE_ROOT_BRANCH_LENGTH,
				TREE_MOVE_ROOT,
				TREE_CHANGE_BRANCH_LENGTH,
				TREE_CHANGE_TOPOLOGY,
				TREE_DELETE_PART,
				TREE_INSERT_PART
			});

	//////////////////////////////////////////////////////////////////////////////////




	/** Sequences of a sequence list may be rearranged.*/
		public final static Permissions SEQUENCE_LIST_REARRANGE_SEQUENCES =
		new Permissions("SEQUENCE_LIST_REARRANGE_SEQUENCES", "sequence rearrangement");

	/** Individual sequences in a sequence list may be deleted.*/
		public final static Permissions SEQUENCE_LIST_DELETE_SEQUENCES =
		new Permissions("SEQUENCE_LIST_DELETE_SEQUENCES", "sequence deletion");

	/** Sequences may be inserted into the sequence list.*/
		public final static Permissions SEQUENCE_LIST_INSERT_SEQUENCES =
		new Permissions("SEQUENCE_LIST_INSERT_SEQUENCES", "sequence insertion");



		/**
		 * Includes every SEQUENCE_ANY_CHANGE bit, so it also covers edits inside the listed
		 * sequences.
		 */
		public final static Permissions SEQUENCE_LIST_ANY_CHANGE =
		new Permissions("SEQUENCE_LIST_ANY_CHANGE",
			new Permissions[] {
				SEQUENCE_ANY_CHANGE,
				SEQUENCE_LIST_REARRANGE_SEQUENCES,
				SEQUENCE_LIST_DELETE_SEQUENCES,
				SEQUENCE_LIST_INSERT_SEQUENCES
			});



	//////////////////////////////////////////////////////////////////////////////////

	/**
	*	Rows may be deleted.
	*/
	public final static Permissions TABLE_DELETE_ROW =
		new Permissions("TABLE_DELETE_ROW", "row deletion");

	/**
	*	Rows may be inserted.
	*/
	public final static Permissions TABLE_INSERT_ROW =
			new Permissions("TABLE_INSERT_ROW", "row insertion");

	/**
	 * All modifications are permitted.
	 */
	public final static Permissions TABLE_ANY_CHANGE =
		new Permissions("TABLE_ANY_CHANGE",
			new Permissions[] {
				CLC_OBJECT_CHANGE_FIELDS,
				TABLE_DELETE_ROW,
				TABLE_INSERT_ROW
				});




	//////////////////////////////////////////////////////////////////


	// outer combinations:
	public final static Permissions DELETE_CHILD_OBJECT =
		new Permissions("DELETE_CHILD_OBJECT",
		new Permissions[] {
			ALIGNMENT_DELETE_SEQUENCES,
			SEQUENCE_LIST_DELETE_SEQUENCES
		});



		private final long flags;
		private final String name;
		private final String editName;


		/**
		 * Creates a singleton Permissions object.
		 * Creating two Permissions with the same name <b>is permitted</b>,
		 * but each will get its own permission bit position.
		 * See also the alternative constrcutor that simply creates a new set of permissions
		 * from the old ones.
		 */
		private Permissions(String name, String editName){
			// Each singleton takes the next free bit in declaration order, so inserting or
			// reordering a declaration shifts the flags of every later singleton. Singletons must
			// stay below singletonCount, whose initializer to 0 would otherwise reset the count
			// after they ran.
			this(name, editName, 1L << singletonCount);
			// A long shift uses only the low six bits of the count, so the 65th singleton would
			// get 1L << 64 == 1L again and collide with the first. Count 0 is excluded because 1L
			// is the correct first bit. The throw surfaces as a class initialization error.
			if (singletonCount > 0 && (1L << singletonCount) == 1L)
				throw new IllegalStateException("Too many bit positions used: " + singletonCount);
			singletonCount++;
		}


		/**
		 * A null name makes toString build the text from the set bits.
		 */
		private Permissions(String editName, long flags){
			this(null, editName, flags);
		}


		/**
		 * NO_PERMISSIONS and ALL_PERMISSIONS come through here directly, so they use no bit
		 * position. The -1 of ALL_PERMISSIONS sets all 64 bits.
		 */
		private Permissions(String name, String editName, long flags){
			this.flags = flags;
			this.name = name;
			this.editName = editName;
		}


		/**
		 * Takes no bit of its own and always gets the edit name "edit", whatever names its parts
		 * carry.
		 */
		private Permissions(String name, Permissions[] permissions){
			long unionFlags = 0;
			for (int i = 0; i < permissions.length; i++){
				unionFlags |= permissions[i].flags;
			}
			flags = unionFlags;
			this.name = name;
			editName = DEFAULT_EDIT_NAME;
		}

		public int hashCode(){
			// Folds the high 32 bits onto the low ones, since >>> binds tighter than ^.
			// ALL_PERMISSIONS, with all 64 bits set, hashes to 0, the same as NO_PERMISSIONS.
			return (int)(flags ^ flags >>> 32);
		}

		/**
		 * Only the bits count, so an unnamed union of the same singletons equals a named
		 * composite, and name and edit name play no part.
		 */
		public boolean equals(Object o){
			if (!(o instanceof Permissions))
				return false;
			return ((Permissions)o).flags == flags;
		}

		/**
		 * Returns a generic name for a modification requiring
		 * one or more of the permissions in this object, for instance,
		 * "edit".
		 */
		public String getEditName(){
			// Null occurs for NO_PERMISSIONS and for results built only from parts with a null
			// edit name.
			return editName == null ? DEFAULT_EDIT_NAME : editName;
		}

		/**
			Returns the permission name, if the permission has been created as a
			single permission, or else a concatenation of the atomar permission names
			that make up this permission.
		*/
		public String toString(){
			if (name != null)
				return name;

			// Unnamed sets list the singletons whose bit is set, e.g. "(SEQUENCE_ADD_FEATURES |
			// TABLE_INSERT_ROW)". Flags 0 gives "()", and bits no listed singleton holds are not
			// shown.
			StringBuffer sb = new StringBuffer("(");
			boolean addSeparator = false;
			for (int i = 0;
					i < SINGLETON_PERMISSIONS.length;
					i++){
				if (containsAny(SINGLETON_PERMISSIONS[i])){
					if (addSeparator){
						sb.append(" | ");
					} else
						addSeparator = true;
					sb.append(SINGLETON_PERMISSIONS[i].name);
				}
			}
			return sb.append(")").toString();
		}




		/**
			Checks for intersection of permissions with another permissions object.
		*/
		public boolean containsAny(Permissions p){
			// False whenever either side is NO_PERMISSIONS.
			return (flags & p.flags) != 0;
		}

		/**
		 * Every set contains all of NO_PERMISSIONS, and ALL_PERMISSIONS contains all of any set.
		 */
		public boolean containsAll(Permissions p){
			return (flags & p.flags) == p.flags;
		}


		public static Permissions union(Permissions p1, Permissions p2){
			String editName = unifyEditNames(p1.editName, p2.editName);
			return new Permissions(editName, p1.flags | p2.flags);
		}

		public static Permissions union(Permissions p1, Permissions p2, Permissions p3){
			String editName = unifyEditNames(
				p1.editName,
				unifyEditNames(p2.editName, p3.editName));
			return new Permissions(editName, p1.flags | p2.flags | p3.flags);
		}

		public static Permissions union(Permissions p1, Permissions p2, Permissions p3, Permissions p4){
			String editName =
				unifyEditNames(
					p1.editName,
					unifyEditNames(
						p2.editName,
						unifyEditNames(
							p3.editName, p4.editName)));
			return new Permissions(editName, p1.flags | p2.flags | p3.flags | p4.flags);
		}

		/**
		 * An empty list gives flags 0 and a null edit name, which equals NO_PERMISSIONS and
		 * reports "edit" from getEditName.
		 */
		public static Permissions union(List<Permissions> permissions) {
			String editName = null;
			long flags = 0;
			for (Permissions p : permissions){
				flags |= p.flags;
				editName = unifyEditNames(editName, p.editName);
			}
			return new Permissions(editName, flags);
		}


		public static Permissions union(Permissions ... permissions){
			String editName = null;
			long flags = 0;
			for (int i = 0; i < permissions.length; i++){
				flags |= permissions[i].flags;
				editName = unifyEditNames(editName, permissions[i].editName);
			}
			return new Permissions(editName, flags);
		}


		/**
		 * Disjoint arguments give flags 0, which equals NO_PERMISSIONS.
		 */
		public static Permissions intersection(Permissions p1, Permissions p2){
			return new Permissions(
				unifyEditNames(p1.editName, p2.editName),
				p1.flags & p2.flags);
		}

		/**
		 * The edit name is unified over both arguments even though the bits of p2 are removed.
		 */
		public static Permissions difference(Permissions p1, Permissions p2){
			return new Permissions(
				unifyEditNames(p1.editName, p2.editName),
				p1.flags & ~p2.flags);
		}


		/**
		 * Null means no preference and yields the other name. Two different names fall back to
		 * "edit": "annotation addition" with "annotation change" gives "edit", while two "sequence
		 * deletion" keep it.
		 */
		private static String unifyEditNames( String name1, String name2 ){
			if (name1 == null)
				return name2;
			if (name2 == null)
				return name1;
			else if (!name1.equals(name2))
				return DEFAULT_EDIT_NAME;
			return name1;
		}

		/**
		 * Must stay after every singleton it lists, because the array initializer reads the fields
		 * in textual order and one declared later would be read as null. A singleton left out here
		 * never appears in toString of an unnamed set.
		 */
		private static final Permissions[] SINGLETON_PERMISSIONS = {
			CLC_OBJECT_CHANGE_FIELDS,
			AUX_1,
			AUX_2,
			AUX_3,
			SEQUENCE_ADD_FEATURES,
			SEQUENCE_CHANGE_FEATURES,
			SEQUENCE_CHANGE_RESIDUES,
			SEQUENCE_INSERT_DELETE_RESIDUES,
			SEQUENCE_CHANGE_CIRCULARITY,
			NUCLEOTIDE_SEQUENCE_SWITCH_TYPE,
			NUCLEOTIDE_SEQUENCE_REVERSE_COMPLEMENT,
			ALIGNMENT_CHANGE_ALIGNMENT,
			ALIGNMENT_REARRANGE_SEQUENCES,
			ALIGNMENT_DELETE_SEQUENCES,
			ALIGNMENT_INSERT_SEQUENCES,
			TREE_CHANGE_CHILD_ORDER,
			TREE_CHANGE_ROOT_BRANCH_LENGTH,
			TREE_MOVE_ROOT,
			TREE_CHANGE_BRANCH_LENGTH,
			TREE_CHANGE_TOPOLOGY,
			TREE_DELETE_PART,
			TREE_INSERT_PART,
			SEQUENCE_LIST_REARRANGE_SEQUENCES,
			SEQUENCE_LIST_DELETE_SEQUENCES,
			SEQUENCE_LIST_INSERT_SEQUENCES,
			TABLE_DELETE_ROW,
			TABLE_INSERT_ROW
		};

}
