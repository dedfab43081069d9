package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An UndoableEdit that is pushed onto the undomanager after nodes have been
 * added as children of another child within the model.
 */
public class AddChildEdit extends AbstractUndoableEdit {
	/** A reference to the model */
	private HierarchicalModel model;
	/** The parent to which the node must be added. */
	private HierarchicalNode parent;

	/** The node that must be added. */
	private HierarchicalNode child1;

	/** The other node that must be added. */
	private HierarchicalNode child2 = null;

	/** The child's index at which to add it. */
	private Integer idx = null;

	/** The index to be used for the secondary node, if there is one. */
	private Integer idx2 = null;

	/**
	 * Make a new edit.
	 * 
	 * @param model
	 *            The model within which this should happen.
	 * @param parent
	 *            The parent where the child should be added.
	 * @param child
	 *            The node that was to be added.
	 */
	public AddChildEdit(HierarchicalModel model, HierarchicalNode parent,
			HierarchicalNode child) {
		this.model = model;
		this.parent = parent;
		this.child1 = child;
		// The index is read from the child itself, so this edit must be built after the child
		// already sits under its parent. Redo puts it back at that same position.
		this.idx = child.getSiblingIndex();
	}

	/**
	 * Make a new edit for two nodes, so redoing and undoing will be absolute
	 * instead of some of them being moved rather than added.
	 * 
	 * @param model
	 *            The model within which this needs to happen.
	 * @param parent
	 *            The parent where both children are to be added.
	 * @param child1
	 *            The first child that was added.
	 * @param child2
	 *            The second child that was added.
	 */
	public AddChildEdit(HierarchicalModel model, HierarchicalNode parent,
			HierarchicalNode child1, HierarchicalNode child2) {
		this(model, parent, child1);
		this.child2 = child2;
		// Both indices are taken while both children are in place. In that state the second
		// child's index counts the first child as present.
		this.idx2 = child2.getSiblingIndex();
	}

	/**
	 * Create a new addition edit but now we know at what index the child must
	 * be added.
	 * 
	 * @param model
	 *            The model within which this should happen.
	 * @param parent
	 *            The parent on which the child must be added.
	 * @param child
	 *            The node that must be added.
	 * @param idx
	 *            The index at which the node must be added.
	 */
	public AddChildEdit(HierarchicalModel model, HierarchicalNode parent,
			HierarchicalNode child, int idx) {
		this(model, parent, child);
		// The given index replaces the one that the delegated constructor read from the child.
		this.idx = idx;
	}

	/**
	 * Get the first node involved in this edit.
	 * 
	 * @return The first node that was added.
	 */
	public HierarchicalNode child1() {
		return this.child1;
	}

	/**
	 * Get the second node involved in this edit, if there is one.
	 * 
	 * @return The second node that was added, or null if not applicable.
	 */
	public HierarchicalNode child2() {
		return this.child2;
	}

	/**
	 * Add the child to the parent again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		// child1 is re-added before child2. With child1 back in place, idx2, which was recorded
		// with both children present, puts child2 at its original position.
		model.addChild(parent, child1, idx.intValue());

		if (child2 != null) {
			model.addChild(parent, child2, idx2.intValue());
		}
	}

	/**
	 * Remove the child from the parent.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// Removal goes by node, not by index, so undo does not depend on the stored indices still
		// being current.
		model.removeChild(child1);
		if (child2 != null) {
			model.removeChild(child2);
		}
	}
}
