package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An UndoableEdit for a case in which a child has been moved.
 */
public class MoveChildEdit extends AbstractUndoableEdit {
    /** The model within which this edit must happen. */
    private HierarchicalModel model;

    /** The node whose index has changed. */
    private HierarchicalNode node;

    /** The original index of the node. */
    private int from;

    /** The new index to which the node is moved. */
    private int to;

    /**
     * Create a new edit of this type for the given model.
     * 
     * @param model
     *            The model to which this edit belongs.
     * @param child
     *            The child that was moved.
     * @param from
     *            The index from which the node has been moved.
     */
    public MoveChildEdit(HierarchicalModel model, HierarchicalNode child,
            int from) {
        this.model = model;
        this.node = child;
        this.from = from;
        // The new index is read from the child, so this edit must be built after the move has
        // happened. from is the index before the move.
        this.to = child.getSiblingIndex();
    }

    /**
     * Check whether this moveedit is one for the same child of the model.
     * 
     * @param other
     *            The other moveedit to compare.
     * @return Whether it is an equivalent edit (same child).
     */
    private boolean isEquivalent(MoveChildEdit other) {
        // Equivalence is decided by the node alone. The indices of the two edits are not compared.
        return this.node.equals(other.node());
    }

    /**
     * Absorb a following move of the same child.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#addEdit(javax.swing.undo.UndoableEdit)
     */
    public boolean addEdit(UndoableEdit edit) {
        // When this returns true the undo manager treats the later move as merged into this edit.
        // A run of moves of one node then forms a single step, and undo takes the node back to
        // this edit's from.
        if (edit instanceof MoveChildEdit
            && this.isEquivalent((MoveChildEdit) edit)) {
            this.to = ((MoveChildEdit) edit).to;
            return true;
        }

        // Moves of other nodes, and other kinds of edits, stay as separate steps.
        return false;
    }

    /**
     * Get the node that was moved.
     * 
     * @return The node for which the index has changed.
     */
    public HierarchicalNode node() {
        return this.node;
    }

    /**
     * Put the child back to its original index.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        model.moveChild(node, from);
    }

    /**
     * Move the child back to its new index again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        model.moveChild(node, to);
    }
}
