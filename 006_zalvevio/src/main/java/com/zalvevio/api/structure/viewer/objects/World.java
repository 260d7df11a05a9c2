package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Root of the 3DView scene graph.
 *
 */
public class World extends AbstractContainer {

    /**
     * Icons for the guest, project and selection categories created below.
     */
    private static final Icon GUEST_CATEGORY_ICON = new DefaultClcIcon("editors/structure/molecule_table_editor");
    private static final Icon MOLECULE_PROJECT_ICON = new DefaultClcIcon("clcobjects/molecule_project");
    private static final Icon SELECTIONS_ICON = new DefaultClcIcon("editors/structure/selections");
    /**
     * Names for each standard category created by the 3D view.
     */
    public static enum CategoryName {
        /**
         * The proteins category.
         */
        PROTEIN_CATEGORY("Proteins", 10),
        /**
         * The nucleic acid category.
         */
        NUCLEIC_ACID_CATEGORY("Nucleic acids", 20),
        /**
         * The ligand category.
         */
        LIGAND_CATEGORY("Ligands", 30),
        /**
         * The docking pose category.
         */
        POSE_CATEGORY("Docking results", 35),
        /**
         * The cofactor category.
         */
        COFACTOR_CATEGORY("Cofactors", 40),
        /**
         * The water molecule category.
         */
        WATER_MOLECULE_CATEGORY("Water molecules", 50),
        /**
         * The intermolecular bond category.
         */
        INTERMOLECULAR_BOND_CATEGORY("Intermolecular bonds", 60),
        /**
         * The binding pockets category.
         */
        BINDING_POCKET_CATEGORY("Binding pockets", 70),
        /**
         * The selection category.
         */
        SELECTION_CATEGORY("Atom groups", 75),
        /**
         * The protein-protein category (intermolecular bond subcategory).
         */
        PROTEIN_PROTEIN_INTERMOLECULAR_BONDS("Protein-protein", 10) {
            /**
             * Gets the parent category name.
             *
             * @return the parent category name.
             */
            CategoryName getParentCategoryName() {
                return INTERMOLECULAR_BOND_CATEGORY;
            }
            
        },
        /**
         * The cofactor coordination category (intermolecular bond subcategory).
         */
        COFACTOR_INTERMOLECULAR_BONDS("Cofactor coordination", 20) {
            /**
             * Gets the parent category name.
             *
             * @return the parent category name.
             */
            CategoryName getParentCategoryName() {
                return INTERMOLECULAR_BOND_CATEGORY;
            }
            
        },
        /**
         * The other category (intermolecular bond subcategory).
         */
        OTHER_INTERMOLECULAR_BONDS("Other", 50) {
            /**
             * Gets the parent category name.
             *
             * @return the parent category name.
             */
            CategoryName getParentCategoryName() {
                return INTERMOLECULAR_BOND_CATEGORY;
            }
            
        };

        private String displayName;
        private int order;

        private CategoryName(String displayName, int order) {
            this.displayName = displayName;
            this.order = order;
        }

        /**
         * Returns the display name of the category.
         *
         * @return the display name.
         */
        String getDisplayName() {
            return displayName;
        }

        /**
         * Returns the parent category name if any.
         *
         * @return the parent category name.
         */
        CategoryName getParentCategoryName() {
            // Null makes the category a direct child of the project category.
            return null;
        }

        /**
         * Returns the order value of this category.
         *
         * @return the order.
         */
        int getOrder() {
            return order;
        }
    }

    // Keeps track of the standard categories
    private Map<CategoryName, Category> standardCategories = new EnumMap<CategoryName, Category>(CategoryName.class);
    private Category projectCategory;
    private Category selectionsCategory;
    private Selection3D currentSelection3D;
    private Sphere dragSphere;
    private Map<String,Category> guestCategories = new HashMap<String, Category>();
    private String displayName;
    private final AtomVisibilityManager atomVisibilityManager = new AtomVisibilityManager(this);
    
    /**
     * Returns the atom visibility manager. The manager is responsible for the visibility of atoms in the 3D view, and
     * makes sure that the correct atoms are hidden/shown.
     *
     * @return the atom visibility manager.
     */
    public AtomVisibilityManager getAtomVisibilityManager() {
        return atomVisibilityManager;
    }

    /**
     * Returns the display name set with {@link #setName(String)}.
     *
     * @return the display name.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "World:" + getDisplayName();
    }

    /**
     * Creates or recreates the project category first, so the rename never hits a null or deleted
     * category.
     */
    public void setName(String name) {
        this.displayName = name;
        getProjectCategory();
        projectCategory.setCategoryName(displayName);
    }

    /**
     * Returns the Project category.
     *
     * @return a category named "Project". Never returns null. Has order 100.
     */
    public Container getProjectCategory() {
        // A category marked for delete is dropped here and a new one is created lazily on the next
        // call.
        if (projectCategory != null && projectCategory.isMarkedForDelete()) {
            projectCategory = null;
        }
        if (projectCategory == null) {
            projectCategory = new Category("Project", MOLECULE_PROJECT_ICON);
            projectCategory.setOrder(100);
            // The display name may still be null here if setName has not run.
            projectCategory.setCategoryName(displayName);
            addChild(projectCategory);
        }
        return projectCategory;
    }

    public void addChild(Object3D obj) {
        super.addChild(obj);
    }

    /**
     * Returns the Selections category.
     *
     * @return a category named "Selections". Never returns null.
     */
    public Container getSelectionsCategory() {
        // Both this method and getModelSelectionsCategory share one field, so they return the same
        // category. Order 500 places it after the project category (100) and before guest
        // categories (1000).
        if (selectionsCategory != null && selectionsCategory.isMarkedForDelete()) {
            selectionsCategory = null;
        }
        if (selectionsCategory == null) {
            selectionsCategory = new Category("Selections", SELECTIONS_ICON);
            selectionsCategory.setOrder(500);
            addChild(selectionsCategory);
        }
        return selectionsCategory;
    }

    /**
     * @return a category named "Selections". Never returns null.
     */
    public Container getModelSelectionsCategory() {
        if (selectionsCategory != null && selectionsCategory.isMarkedForDelete()) {
            selectionsCategory = null;
        }
        if (selectionsCategory == null) {
            selectionsCategory = new Category("Selections", SELECTIONS_ICON);
            selectionsCategory.setOrder(500);
            addChild(selectionsCategory);
        }
        return selectionsCategory;
    }

    /**
     * Returns a category determined by the provided name.
     *
     * @param name the name of the category.
     * @param createIfMissing true to create the category if it is missing, false to return a possible null if the
     * category does not exist.
     * @return the category.
     */
    public Category getCategory(CategoryName name, boolean createIfMissing) {
        // A stale entry is removed. Without createIfMissing this returns null for a deleted
        // category.
        if (standardCategories.containsKey(name) && standardCategories.get(name).isMarkedForDelete()) {
            standardCategories.remove(name);
        }
        Category category = standardCategories.get(name);
        if (createIfMissing && category == null) {
            category = new Category(name.getDisplayName());
            category.setOrder(name.getOrder());
            // Stored before attaching. Parent creation recurses only one level, because parent
            // categories have no parent themselves.
            standardCategories.put(name, category);
            if (name.getParentCategoryName() != null) {
                // For example, COFACTOR_INTERMOLECULAR_BONDS first creates "Intermolecular bonds"
                // under the project category, then nests inside it.
                getCategory(name.getParentCategoryName(), true).addChild(category);
            } else {
                getProjectCategory().addChild(category);
            }
        }
        return category;
    }

    /**
     * Returns a guest category.
     * @param name the name of the guest category.
     * @param createIfMissing creates the category if it does not exist.
     * @return the category, or null if it does not exist and is not created.
     */
    public Category getGuestCategory(String name, boolean createIfMissing) {
        // The name is both the map key and the shown category name. Guest categories sit directly
        // under the world, not under the project category.
        if (guestCategories.containsKey(name) && guestCategories.get(name).isMarkedForDelete()) {
            guestCategories.remove(name);
        }
        if (createIfMissing && !guestCategories.containsKey(name)) {
            Category c = new Category(name, GUEST_CATEGORY_ICON);
            c.setOrder(1000);
                guestCategories.put(name, c);
            addChild(c);
        }
        return guestCategories.get(name);
    }

    /**
     * Returns the current selection3D (creates one if none exists and createIfMissing is set).
     *
     * @param createIfMissing creates the selection if it does not exist.
     * @return the selection.
     */
    public Selection3D getCurrentSelection3D(boolean createIfMissing) {
        // The cached selection is not checked for deletion; it is released only by
        // clearCurrentSelection3D.
        if (currentSelection3D == null && createIfMissing) {
            Container c = getSelectionsCategory();
            currentSelection3D = new Selection3D();
            c.addChild(currentSelection3D);
        }
        return currentSelection3D;
    }

    /**
     * Removes the current selection 3D. This is used when a selection has been deleted.
     */
    public void clearCurrentSelection3D() {
        currentSelection3D = null;
    }

    /**
     * Returns a sphere used for mouse dragging interactions. Is contained in the project category.
     *
     * @param createIfMissing creates the sphere if it does not exist.
     * @return the sphere.
     */
    public Sphere getDragSphere(boolean createIfMissing) {
        if (dragSphere == null && createIfMissing) {
            Container c = getProjectCategory();
            // Starts at the origin with radius 0 and hidden, so it has no visible effect until
            // moved and shown.
            dragSphere = new Sphere(new Vector3(0, 0, 0), 0, 2);
            dragSphere.setVisible(false);
            dragSphere.setColor(new Vector3(1.0f, 0.6f, 0));
            c.addChild(dragSphere);
        }
        return dragSphere;
    }
}
