package nl.fendefen.syntree.hierarchicalmodel;

/**
 * Connection of one node to another.
 *
 */
public class HierarchicalBranch extends HierarchicalObject {
    //
    //*******************************************************************************
    // Static
    //*******************************************************************************
    //
	private static final long serialVersionUID = 8541494637449997700L;

	/**
     * Number of different line styles
     */
    private static final int NUMBEROFSTYLES = 3;


    //*******************************************************************************
    // Content
    //*******************************************************************************
    //
    /**
     * Child node
     */
    private HierarchicalNode childNode = null;

    /**
     * Line style
     */
    private int style = 0;
    
    /**
     * Shape of branch: triangle or not?
     */
    private boolean triangle = false;


    //
    //*******************************************************************************
    // Configuration
    //*******************************************************************************
    //
    /**
     * Create branch
     * @param model model that this branch belong to
     * @param childNode child
     */
    public HierarchicalBranch(HierarchicalModel model, HierarchicalNode childNode) {
        super(model);
        this.childNode = childNode;
    }

    //
    //*******************************************************************************
    // Functionality
    //*******************************************************************************
    //
    /**
     * Delete this branch (removes it from its parent)
     *
     */
    @Override
    public void delete() {
    	// The parent is looked up through the child, so it must be removed from the parent before
    	// the child's parent link is cleared. Requires a non-null child that has a parent.
    	childNode.getParent().removeBranch(this);
    	childNode.setParent(null);
    }

    //*******************************************************************************
    // Access
    //*******************************************************************************
    //
    /**
     * Get branch's child
     * @return branch's child
     */
    public HierarchicalNode getChild() {
        return childNode;
    }

    /**
     * Get branch's parent
     * @return branch's parent
     */
    public HierarchicalNode getParent() {
    	// A branch without a child has no parent.
    	if (childNode == null) return null;
        return childNode.getParent();
    }

    /**
     * Get line style
     * @return line style
     */
    public int getStyle() {
        return style;
    }
    
    /**
     * Check whether the branch has a triangle shape
     * @return branch is a triangle
     */
    public boolean isTriangle() {
		return triangle;
	}

    /**
     * Set branch's child
     * @param child child
     */
    public void setChild(HierarchicalNode child) {
        childNode = child;
    }

    /**
     * Change line style
     * @param style new style
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Toggle between triangle and plain shape
     */
    public void switchShape() {
    	triangle = !triangle;
    }
    
    /**
     * Switch to the next line style
     */
    public void switchStyle() {
    	// Advances by exactly one style.
    	switchStyle(1);
    }

    /**
     * Switch line style
     * @param amount amount of line styles to skip
     */
    public void switchStyle(int amount) {
        // Wraps around the number of styles, e.g. style 2 plus 1 gives 3 % 3 = 0.
        style = (style + amount) % NUMBEROFSTYLES;
    }

    /**
     * Validate connections
     */
    @Override
    public boolean validate() {
    	// The child is validated first; if it fails, the object-level check is skipped because of
    	// short-circuiting.
    	boolean ret = childNode.validate() && super.validate();
    	if (!ret)
    		System.out.println("Branch " + this + " invalidated");
    	return ret;
    }

    /**
     * Create a copy of this branch
     * @param model model of copy
     * @param child copy's child
     * @return copy of this branch
     */
	public HierarchicalBranch createCopy(HierarchicalModel model,
			HierarchicalNode child) {
		// A new branch starts as non-triangle, so one toggle below is enough to match this
		// branch's shape.
		HierarchicalBranch copy = new HierarchicalBranch(model, child);
		// Only style and shape are carried over; the copy belongs to the given model and child.
		copy.setStyle(style);
		if (triangle) copy.switchShape();
		return copy;
	}
}
