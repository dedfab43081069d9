package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An UndoableEdit to be pushed onto the undomanager as a node has been added to
 * the model.
 */
public class AddTreeEdit extends AbstractUndoableEdit {
	/** The model to which the node was added. */
	private HierarchicalModel model;

	/** The node that was added to the model. */
	private HierarchicalNode root;

	/** The index at which the node was added, if relevant. */
	private Integer idx = null;

	/** An edit that might have been done instead if this cuts out children. */
	private AddChildEdit addChildEdit = null;

	/**
	 * Make a new edit for the model.
	 * 
	 * @param model
	 *            The model to which this was added.
	 * @param root
	 *            The root that was added to it.
	 */
	public AddTreeEdit(HierarchicalModel model, HierarchicalNode root) {
		this.model = model;
		this.root = root;
		// The index is read from the root, so the root must already be in the model when this edit
		// is made.
		this.idx = root.getSiblingIndex();
	}

	/**
	 * Make a new edit with the knowledge of where the child was added.
	 * 
	 * @param model
	 *            The model to which this was done.
	 * @param root
	 *            The root that was added to the model.
	 * @param idx
	 *            The index at which the root has been added.
	 */
	public AddTreeEdit(HierarchicalModel model, HierarchicalNode root, int idx) {
		this(model, root);
		// The given index replaces the one that the delegated constructor read from the root.
		this.idx = idx;
	}

	/**
	 * Make an edit for the addition of a node, but take into account the fact
	 * that children might be cut out if this is added to another node.
	 * 
	 * @param model
	 *            The model that includes this change.
	 * @param root
	 *            The root that was added to the model.
	 * @param edit
	 *            An AddChildEdit representing the change that there was a child
	 *            that was cut out.
	 */
	public AddTreeEdit(HierarchicalModel model, HierarchicalNode root,
			AddChildEdit edit) {
		this(model, root);
		// edit may be null. In that case redo and undo act on the tree alone.
		addChildEdit = edit;

		System.out.println("Adding tree with children edit " + (edit != null));
	}

	/**
	 * Add the node to the model again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();

		// A null index leaves the placement to the model's index-free addTree.
		if (idx == null) {
			model.addTree(root);
		} else {
			model.addTree(root, idx.intValue());
		}

		// The child edit is redone only after the tree is back, and in undo it is undone before
		// the tree is removed. This way the two steps always reverse as a pair.
		if (addChildEdit != null) {
			System.out.println("Redoing addChildEdit in addTree");
			addChildEdit.redo();
		}
	}

	/**
	 * Get the node that must be added.
	 * 
	 * @return The root that was added.
	 */
	public HierarchicalNode tree() {
		return this.root;
	}

	/**
	 * Remove the node from the model again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();

		// This mirrors redo in the opposite order: the child edit is undone first, then the tree
		// is removed.
		if (addChildEdit != null) {
			addChildEdit.undo();
		}

		model.removeTree(root);
	}
}
