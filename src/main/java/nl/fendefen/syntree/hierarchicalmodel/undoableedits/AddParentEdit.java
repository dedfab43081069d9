package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.CompoundEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * Add a node as parent.
 */
public class AddParentEdit extends CompoundEdit {
	/** A reference to the model */
	private HierarchicalModel model;

	/** The parent that was added. */
	private HierarchicalNode parent;

	/** The child to which a parent was added. */
	private HierarchicalNode child;

	/** The index of the child that must be added. */
	private int idx;

	/**
	 * Creates a new compound edit for adding a parent.
	 * 
	 * @param model
	 *            The model to which this edit belongs.
	 * @param parent
	 *            The parent that was added to the child.
	 * @param child
	 *            The child to which a parent was added.
	 * @param idx
	 *            The index of the child that was added.
	 */
	public AddParentEdit(HierarchicalModel model, HierarchicalNode parent,
			HierarchicalNode child, int idx) {
		super();
		this.model = model;
		this.parent = parent;
		this.child = child;
		this.idx = idx;

		// The edit is built after the change, so the new parent already holds the child's old
		// place. If that parent has no parent of its own, the old place was a root slot; otherwise
		// it was a child slot.
		if (parent.getParent() == null) {
			// The child was a root: remove it as a tree
			addEdit(new RemoveTreeEdit(model, child));

			// and add the new parent as a root instead
			addEdit(new AddTreeEdit(model, parent, idx));
		} else {
			// First remove child from the other parent and then add parent to
			// that same parent
			addEdit(new RemoveChildEdit(model, child, parent.getParent(), idx));
			// The new parent goes into the old slot before the child is attached under it. Undo
			// reverses the order: it detaches the child, then takes out the parent, then restores
			// the child.
			addEdit(new AddChildEdit(model, parent.getParent(), parent, idx));
		}

		// Now do the move on the child.
		addEdit(new AddChildEdit(model, parent, child));
		// end() closes the compound edit. Until then canUndo() is false, and after it undo runs
		// the three recorded edits in reverse order as one step.
		end();
	}

	/**
	 * Get the parent that was added to this edit.
	 * 
	 * @return The parent that was added.
	 */
	public HierarchicalNode parent() {
		return this.parent;
	}
}
