package nl.fendefen.syntree.hierarchicalmodel;

import java.util.ArrayList;
import java.util.List;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Annotation;

import java.util.HashMap;

/**
 * Hierachical model clipboard.
 * 
 */
public class HierarchicalClipboard {
	
	//
	//*******************************************************************************
	// Content
	//*******************************************************************************
	//
	
	/**
	 * Roots of trees on clipboard
	 */
	private List<HierarchicalNode> clipboardTrees = null;
    
    /**
     * Annotations and other objects on clipboard
     */
    private List<Annotation> clipboardAnnotations = null;
    
    /**
     * Table that stores all clones
     */
    private HashMap cloneTable = new HashMap();


	//
	//*******************************************************************************
	// Configuration
	//*******************************************************************************
	//
    /**
     * Create object.
     *
     */
    public HierarchicalClipboard() {
        clipboardTrees = new ArrayList<HierarchicalNode>();
        clipboardAnnotations = new ArrayList<Annotation>();
    }
    
    //
	//*******************************************************************************
	// Access
	//*******************************************************************************
	//
    /**
     * Get trees on clipboard
     * @return trees on clipboard
     */
    public List<HierarchicalNode> getTrees() {
        return clipboardTrees;
    }
    
    /**
     * Get all annotations on the clipboard
     * @return list of annotations on the clipboard
     */
    public List<Annotation> getAnnotations() {
        return clipboardAnnotations;
    }


	//
	//*******************************************************************************
	// Functionality
	//*******************************************************************************
	//
    
    /**
     * Clear clipboard
     *
     */
    public void clear() {
        clipboardTrees.clear();
        clipboardAnnotations.clear();
        // The clone table is emptied as well, so mappings from an earlier copy do not outlive the
        // clipboard contents.
        cloneTable.clear();
    }
    
    /**
     * Add tree to clipboard
     * @param node root of tree to add
     */
    public void addTree(HierarchicalNode node) {
        clipboardTrees.add(node);
    }
    
    /**
     * Add annotation to clipboard
     * @param an annotation to add
     */
    public void addAnnotation(Annotation an) {
        clipboardAnnotations.add(an);
    }

    
    /**
     * Create externally anchored copies of all trees + annotations on
     * clipboard.
     * @param model new model for copies
     */
    public void cloneObjects(HierarchicalModel model) {
    	for (HierarchicalNode node: clipboardTrees) {
			// The root is cloned as a whole; its descendants are then paired with their clones
			// below.
			HierarchicalNode cn = node.parentlessDeepClone(model);
			cloneTable.put(node, cn);
			registerClonedOffspring(node, cn);
        }
        for (HierarchicalObject an: clipboardAnnotations) {
        	// The list only holds annotations, so the cast always succeeds.
        	Annotation cn = ((Annotation) an).createCopy();
			cloneTable.put(an, cn);
        }
    }
    
    /**
     * Register the clones of all branches and descendants of a node
     * @param node original node
     * @param clone clone of the node
     */
    private void registerClonedOffspring(HierarchicalNode node, HierarchicalNode clone) {
    	// Leaves end the recursion.
    	if (node.getBranches().size() == 0) return;
    	for (int i = 0; i < node.getBranches().size(); i++) {
    		HierarchicalBranch branch = node.getBranches().get(i);
    		// Clones are paired by position, so the clone must have the same number of branches,
    		// in the same order, as the original.
    		HierarchicalBranch cloneBranch = clone.getBranches().get(i);
    		cloneTable.put(branch, cloneBranch);
    		cloneTable.put(branch.getChild(), cloneBranch.getChild());
    		registerClonedOffspring(branch.getChild(), cloneBranch.getChild());
    	}
    }

	/**
	 * Returns the live table, not a copy.
	 */
	public HashMap getCloneTable() {
		return cloneTable;
	}

}
