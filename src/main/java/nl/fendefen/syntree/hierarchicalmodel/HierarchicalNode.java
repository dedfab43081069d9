package nl.fendefen.syntree.hierarchicalmodel;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.text.BadLocationException;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;

/**
 * A tree node. Children are reached through branches in branchesDown, one branch per child, kept
 * in display order. The parent link is a separate field and is set by the add methods, not by the
 * branches.
 */
public class HierarchicalNode extends HierarchicalObject
{
	private static final long serialVersionUID = -4966187267071848266L;

	private boolean pendling = false;

	private DocumentContent content = null;

	private HierarchicalNode parent = null;

	private Vector<HierarchicalBranch> branchesDown = null;

	private boolean collapsed = false;

	/**
	 * Constructor; creates a node with empty content
	 *
	 * @param model
	 *            The model the constructed node belongs to.
	 */
	public HierarchicalNode(HierarchicalModel model)
	{
		this(model, makeDoc());
	}

	public HierarchicalNode(HierarchicalModel model, DocumentContent content) {
		super(model);
		this.branchesDown = new Vector<HierarchicalBranch>();
		this.content = content;
	}

	public HierarchicalNode(HierarchicalModel model, String text) {
		this(model, makeDoc(text));
	}

	private boolean checkCyclicity()
	{
		return checkCyclicity(new Vector<HierarchicalNode>());
	}

	/**
	 * Walks up the parent chain and records each node visited. Returns false as soon as a node
	 * repeats, so a chain that loops is reported instead of recursing forever.
	 */
	private boolean checkCyclicity(Vector<HierarchicalNode> ancestors)
	{
		if (ancestors.contains(this))
		{
			System.out.println("HNode: cyclicity fail: " + this);
			return false;
		}
		ancestors.add(this);
		if (hasParent())
		{
			return getParent().checkCyclicity(ancestors);
		}
		else
		{
			return true;
		}
	}

	/**
	 * switch two children by index
	 *
	 * @param id1
	 *            children index 1
	 * @param id2
	 *            children index 2
	 */
	private void switchBranchesByIds(int id1, int id2)
	{
		HierarchicalBranch temporaryBranch = branchesDown.get(id1);
		branchesDown.set(id1, branchesDown.get(id2));
		branchesDown.set(id2, temporaryBranch);
	}

	// ======================================================
	// Basic Actions
	// ======================================================

	/**
	 * Add a child to this node
	 *
	 * @param child
	 *            The HNode that should be added to the children
	 */
	public HierarchicalNode addChild(HierarchicalNode child)
	{
		return addChild(child, new HierarchicalBranch(model, child));
	}

	/**
	 * Add a child to this node
	 *
	 * @param newChild
	 *            The HNode that should be added to the children
	 */
	public HierarchicalNode addChild(HierarchicalNode newChild,
			HierarchicalBranch branch)
	{
		// The list starts with newChild and then takes this node and every ancestor. It fails if
		// newChild is this node or one of its ancestors. In that case null is returned and nothing
		// is attached.
		if (!checkCyclicity(newChild))
		{
			return null;
		}
		branch.setChild(newChild);
		newChild.setParent(this);
		branchesDown.add(branch);
		return newChild;
	}

	/**
	 * Add a child to this node at a given position with an existing branch
	 *
	 * @param newChild
	 *            The HNode that should be added to the children
	 */
	public HierarchicalNode addChild(HierarchicalNode newChild,
			HierarchicalBranch branch, int position)
	{
		branch.setChild(newChild);
		// A negative position, or one at or past the end, falls back to appending. For example,
		// with 3 branches, position 3 or -1 both append.
		if (position < 0 || position >= branchesDown.size())
		{
			return addChild(newChild, branch);
		}
		else
		{
			if (!checkCyclicity(newChild))
			{
				return null;
			}
			newChild.setParent(this);
			branchesDown.add(position, branch);
			return newChild;
		}
	}

	/**
	 * Add a child to this node at a given position
	 *
	 * @param newChild
	 *            The HNode that should be added to the children
	 */
	public HierarchicalNode addChild(HierarchicalNode newChild, int position)
	{
		return addChild(newChild, new HierarchicalBranch(model, newChild),
				position);
	}

	/**
	 * Always creates a fresh branch. The child is not removed from the branches of any previous
	 * parent.
	 */
	public HierarchicalNode appendChild(HierarchicalNode childNode)
	{
		if (!checkCyclicity(childNode))
		{
			return null;
		}
		HierarchicalBranch newBranch = new HierarchicalBranch(model, childNode);
		branchesDown.add(newBranch);
		if (childNode.getParent() != this)
		{
			childNode.setParent(this);
		}
		return childNode;
	}

	/**
	 * Seeds the visited list with the node about to be attached, so a loop through it is found on
	 * the walk up from this node.
	 */
	public boolean checkCyclicity(HierarchicalNode attachingChild)
	{
		Vector<HierarchicalNode> ancestors = new Vector<HierarchicalNode>();
		ancestors.add(attachingChild);
		return checkCyclicity(ancestors);
	}

	/**
	 * The new nodes share their DocumentContent objects with the source, unlike
	 * parentlessDeepClone, which copies content. Grandchildren are copied before each child is
	 * appended.
	 */
	public void copyChildren(HierarchicalNode tree)
	{
		for (HierarchicalNode childNode : tree.getChildren())
		{
			HierarchicalNode childtreeNodeChild = new HierarchicalNode(model,
					childNode.content);
			childtreeNodeChild.copyChildren(childNode);
			appendChild(childtreeNodeChild);
			// Must run after appendChild, because childtreeNodeChild has no parent until then.
			// Only the Style tweak of the source branch is carried over.
			if (childNode.getParent().getBranchFor(childNode).getTweakByType(
					Style.class) != null)
			{
				childtreeNodeChild.getParent().getBranchFor(childtreeNodeChild)
						.addTweak(
								childNode.getParent().getBranchFor(childNode)
										.getTweakByType(Style.class));
			}
		}
	}

	/**
	 * deep cloning
	 *
	 * @return the cloned node
	 */
	public HierarchicalNode deepClone(HierarchicalModel model)
	{
		// The clone's parent points at this node's parent, but the clone is not added to that
		// parent's branches.
		HierarchicalNode ret = parentlessDeepClone(model);
		ret.setParent(getParent());
		return ret;
	}

	/**
	 * creates a deep clone of this node, but doesn't set the parent of the
	 * cloned node (use this method only if you intend to add the produced copy
	 * to a Branch soon!)
	 *
	 * @param model
	 * @return
	 */
	public HierarchicalNode parentlessDeepClone(HierarchicalModel model)
	{
		HierarchicalNode ret = new HierarchicalNode(model);
		ret.setContent(this.getContent().createCopy());
		for (HierarchicalNode child : this.getChildren())
		{
			// deepClone points childCopy's parent at this original node. The addChild call below
			// then resets it to ret.
			HierarchicalNode childCopy = child.deepClone(model);
			ret.addChild(childCopy, this.getBranchFor(child).createCopy(model,
					childCopy));
		}
		return ret;
	}

	@Override
	public void delete() {
		// Content is deleted first. A root leaves the model's root list; any other node is
		// detached through its parent.
		this.content.delete();
		if (isRoot()) {
			model.getRootNodes().remove(this);
		} else {
			parent.removeChild(this);
		}
	}

	/**
	 * get a list of all ancestors of this node, nearest to farthest
	 *
	 * @return
	 */
	public Vector<HierarchicalNode> getAncestors() {
		// Nearest first, e.g. [parent, grandparent, root]. A root gives an empty vector.
		Vector<HierarchicalNode> ret = new Vector<HierarchicalNode>();
		if (parent != null) {
			ret.add(parent);
			ret.addAll(parent.getAncestors());
		}
		return ret;
	}

	/**
	 * Depth-first over the whole subtree, checking each branch before the subtree under it. This
	 * node's own id is not compared.
	 */
	public HierarchicalBranch getBranchById(int id) {
		for (HierarchicalBranch branch : branchesDown) {
			if (branch.getId() == id) {
				return branch;
			}
			HierarchicalBranch child = branch.getChild().getBranchById(id);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The live vector: changes through it change this node's children.
	 */
	public Vector<HierarchicalBranch> getBranches() {
		return branchesDown;
	}

	/**
	 * Matches by identity; null if the node is not a direct child.
	 */
	public HierarchicalBranch getBranchFor(HierarchicalNode child) {
		for (HierarchicalBranch branch : branchesDown) {
			if (branch.getChild() == child) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * recursively searches for a child with the supplied id
	 *
	 * @param id
	 * @return null, if no child with that id is found
	 */
	public HierarchicalNode getChildById(int id) {
		if (getId() == id) {
			return this;
		} else {
			for (HierarchicalNode child : getChildren()) {
				HierarchicalNode ret = child.getChildById(id);
				if (ret != null) {
					return ret;
				}
			}
			return null;
		}
	}

	/**
	 * Get all children of this node.
	 *
	 * @return The children
	 */
	public Vector<HierarchicalNode> getChildren()
	{
		// A new vector on each call, in branch order; editing it does not change the tree.
		Vector<HierarchicalNode> childrenList = new Vector<HierarchicalNode>();
		for (HierarchicalBranch branch : branchesDown)
		{
			childrenList.add(branch.getChild());
		}
		return childrenList;
	}

	/**
	 * Get the content of this node
	 *
	 * @return The DocumentContent belonging to this node
	 */
	public DocumentContent getContent()
	{
		return this.content;
	}

	/**
	 * counts the number of ancestors of this node, including its parents,
	 * grandparents etc. a root node has depth 0
	 *
	 * @return
	 */
	public int getDepth() {
		return hasParent() ? getParent().getDepth() + 1 : 0;
	}

	/**
	 * traverses the tree under the node to collect all descendants (children,
	 * grandchildren etc) depth first
	 *
	 * @param includeBranches
	 * @return a vector with all nodes of the tree below this node (recursive);
	 *         if includeBranches is set to true, the respective branch leading
	 *         to a child is inserted directly after that child
	 */
	public Vector<HierarchicalObject> getDescendants(boolean includeBranches) {
		// This node is excluded. For a child A with child B, the result is [A, branch to A, B,
		// branch to B].
		Vector<HierarchicalObject> ret = new Vector<HierarchicalObject>();
		for (HierarchicalNode child : getChildren()) {
			ret.add(child);
			if (includeBranches) {
				ret.add(getBranchFor(child));
			}
			ret.addAll(child.getDescendants(includeBranches));
		}
		return ret;
	}

	/**
	 * Get the parent node.
	 *
	 * @return The parent.
	 */
	public HierarchicalNode getParent()
	{
		return this.parent;
	}

	public HierarchicalNode getRoot() {
		if (!hasParent())
			return this;
		else
			return getParent().getRoot();
	}

	/**
	 * determines the terminals below the node recursively by checking for their
	 * childlessness
	 *
	 * @return
	 */
	public Vector<HierarchicalNode> getTerminals() {
		// A node with no children returns an empty vector, not itself. Root with A (leaf) and B
		// (children C, D) gives [A, C, D].
		Vector<HierarchicalNode> ret = new Vector<HierarchicalNode>();
		Vector<HierarchicalNode> children = getChildren();
		for (HierarchicalNode child : children) {
			Vector<HierarchicalNode> terminals = child.getTerminals();
			if (terminals.isEmpty()) {
				ret.add(child);
			} else {
				ret.addAll(terminals);
			}
		}
		return ret;
	}

	/**
	 * Each collapsed child is replaced by its own expanded offspring. A collapsed child without
	 * children contributes nothing.
	 */
	public Vector<HierarchicalNode> getFirstExpandedOffspring()
	{
		Vector<HierarchicalNode> ret = new Vector<HierarchicalNode>();
		Vector<HierarchicalNode> children = getChildren();
		for(HierarchicalNode child : children)
		{
			if (child.isCollapsed())
			{
				ret.addAll(child.getFirstExpandedOffspring());
			}
			else
			{
				ret.add(child);
			}
		}
		return ret;
	}

	/**
	 * determines the index of the node among its siblings
	 *
	 * @return the index among the parent's children; for a root node, the
	 *         index among the model's root nodes
	 */
	public int getSiblingIndex() {
		if (parent != null) {
			int index = -1;
			if (parent.getChildren() != null) {
				index = parent.getChildren().indexOf(this);
			}
			return index;
		} else {
			return model.getRootNodes().indexOf(this);
		}
	}

	/**
	 * Check whether this node has children.
	 *
	 * @return True if it has children, false if it is an end-node.
	 */
	public boolean hasChildren()
	{
		if (branchesDown == null)
		{
			return false;
		}
		return (branchesDown.size() > 0);
	}

	/**
	 * determines, if the node has a parent
	 *
	 * @return true, if node has a parent node; false otherwise (aka node is a
	 *         root node)
	 */
	public boolean hasParent() {
		return parent != null;
	}

	public boolean isRoot()
	{
		return parent == null;
	}

	/**
	 * sets the parent to null
	 */
	public void orphanize() {
		setParent(null);
	}

	/**
	 * Check if current node is pendling.
	 *
	 * @return Current pendling state.
	 */
	public boolean pendle() {
		return pendling;
	}

	/**
	 * Indicate whether current node should be pendling or not.
	 *
	 * @param pendling
	 */
	public void pendle(boolean pendling)
	{
		this.pendling = pendling;
	}

	public void removeBranch(HierarchicalBranch branch)
	{
		branchesDown.remove(branch);
	}

	/**
	 * remove a single child node
	 *
	 * @param child
	 *            The child to be removed
	 */
	public boolean removeChild(HierarchicalNode child)
	{
		// Matches by id rather than identity, and removes only the first match. The removed
		// child's parent is cleared.
		for (Iterator<HierarchicalBranch> it = branchesDown.iterator(); it.hasNext();)
		{
			HierarchicalBranch branch = it.next();
			if (branch.getChild().getId() == child.getId())
			{
				it.remove();
				child.orphanize();
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove all children.
	 */
	public void removeChildren()
	{
		// The removed children keep their parent reference.
		branchesDown.clear();
	}

	/**
	 * Set the content
	 *
	 * @param content
	 *            DocumentContent to set this node's content to
	 */
	public void setContent(DocumentContent content)
	{
		this.content = content;
	}

	public boolean isCollapsed()
	{
		return collapsed;
	}

	/**
	 * Applies to the whole subtree. Only nodes that have children and whose state actually changes
	 * are flagged and returned.
	 */
	public Vector<HierarchicalNode> collapse(boolean collapse)
	{
		Vector<HierarchicalNode> collapsed = new Vector<HierarchicalNode>();
		if (hasChildren() && this.collapsed != collapse)
		{
			collapsed.add(this);
			this.collapsed = collapse;
		}
		for(HierarchicalNode child : getChildren())
		{
			collapsed.addAll(child.collapse(collapse));
		}
		return collapsed;
	}

	public void setCollapsed(boolean collapse)
	{
		collapsed = collapse;
	}

	/**
	 * Set the parent of this node.
	 *
	 * @param parent
	 *            The parent.
	 */
	public HierarchicalNode setParent(HierarchicalNode parent)
	{
		// Only the parent field changes; neither parent's branch list is touched.
		this.parent = parent;
		return this.parent;
	}

	/**
	 * Switches two branches around
	 *
	 * @param branch1
	 *            branch to switch
	 * @param branch2
	 *            (otherwise must be same parent!)
	 */
	public void switchBranch(HierarchicalBranch branch1, HierarchicalBranch branch2)
	{
		// indexOf gives -1 for a branch not held here, and Vector.get(-1) then throws
		// ArrayIndexOutOfBoundsException.
		int id1 = branchesDown.indexOf(branch1);
		int id2 = branchesDown.indexOf(branch2);
		switchBranchesByIds(id1, id2);
	}

	/**
	 * Switches two children around
	 *
	 * @param child1
	 *            child to switch
	 * @param child2
	 *            (otherwise must be same parent!)
	 */
	public void switchChildren(HierarchicalNode child1, HierarchicalNode child2)
	{
		switchBranch(getBranchFor(child1), getBranchFor(child2));
	}

	@Override
	public boolean validate()
	{
		// A node on a parent loop fails at once, without pruning its branches.
		if (!checkCyclicity())
		{
			return false;
		}
		// Branches that fail validation are dropped through the iterator, which avoids a
		// ConcurrentModificationException during the loop.
		for (Iterator<HierarchicalBranch> it = branchesDown.iterator(); it.hasNext();)
		{
			HierarchicalBranch child = it.next();
			if (!child.validate())
			{
				it.remove();
			}
		}
		boolean valid = super.validate();
		if (!valid)
			System.out.println("Node " + this + " invalidated");
		return valid;
	}

	private static DocumentContent makeDoc()
	{
		return makeDoc("");
	}

	/**
	 * Clears whatever the new document holds, then inserts txt with the "default" style. On
	 * BadLocationException the trace is printed and the document is still returned.
	 */
	private static DocumentContent makeDoc(String txt)
	{
		DocumentContent doc = new DocumentContent();
		try
		{
			doc.remove(0, doc.getLength());
			doc.insertString(0, txt, doc.getStyle("default"));
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
		}
		return doc;
	}
}
