package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * Expand or collapse a bunch of nodes.
 */
public class ExpandCollapseEdit extends AbstractUndoableEdit {
	/** A list of nodes whose collapsed state is toggled. */
	private Vector<HierarchicalNode> nodes;

	/** A reference to the model. */
	private HierarchicalModel model;

	/**
	 * Constructs a new ExpandCollapseEdit.
	 * 
	 * @param model
	 *            The model to which the edit belongs.
	 * @param nodes
	 *            The vector of nodes to toggle.
	 */
	public ExpandCollapseEdit(HierarchicalModel model,
			Vector<HierarchicalNode> nodes) {
		this.model = model;
		// The vector is kept, not copied, so later changes to it also change which nodes undo and
		// redo toggle.
		this.nodes = nodes;
	}

	/**
	 * Redo the operation, toggle the nodes again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		// Each node is toggled rather than set to a stored state, so redo and undo do the same
		// thing. A node that appears twice in the vector is flipped twice and ends up unchanged.
		for (HierarchicalNode node : nodes) {
			node.setCollapsed(!node.isCollapsed());
		}
	}

	/**
	 * Undo the operation, toggle all nodes again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		for (HierarchicalNode node : nodes) {
			node.setCollapsed(!node.isCollapsed());
		}
	}
}
