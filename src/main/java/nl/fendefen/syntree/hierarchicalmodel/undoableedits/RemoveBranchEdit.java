package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An edit for when a branch has been removed.
 */
public class RemoveBranchEdit extends AbstractUndoableEdit {
	/** The model. */
	private HierarchicalModel model;

	/** The branch that was removed. */
	private HierarchicalBranch branch;

	/** The parent that had it chopped. */
	private HierarchicalNode parent;

	/** The child that was at the other side of the old branch. */
	private HierarchicalNode child;

	/** The idx of the child. */
	private int idx;

	/** The edit that added the child as a separate tree. */
	private AddTreeEdit addTreeEdit;

	/**
	 * Make a new RemoveBranchEdit for the given branch within the model.
	 * 
	 * @param model
	 *            The model within which this edit should be applied.
	 * @param branch
	 *            The branch that was in, or must be removed.
	 * @param parent
	 *            The parent that had it chopped.
	 * @param idx
	 *            The idx of the branch previously.
	 * @param addTreeEdit
	 *            The edit that added the child.
	 */
	public RemoveBranchEdit(HierarchicalModel model,
			HierarchicalBranch branch, HierarchicalNode parent, int idx,
			AddTreeEdit addTreeEdit) {
		this.model = model;
		this.branch = branch;
		this.parent = parent;
		this.idx = idx;
		this.addTreeEdit = addTreeEdit;
	}

	/**
	 * Add the branch back to the model again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// The separate-tree addition is reversed first, so the child leaves the root list before
		// the branch reattaches it under the parent.
		addTreeEdit.undo();
		model.addBranch(parent, branch, idx);
	}

	/**
	 * Remove the branch again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		// Redo runs the same two steps in reverse: the branch is removed from the parent directly,
		// and then the child is added back as a tree.
		parent.removeBranch(branch);
		addTreeEdit.redo();
	}
}
