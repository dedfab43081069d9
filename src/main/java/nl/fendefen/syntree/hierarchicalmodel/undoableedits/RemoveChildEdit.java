package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An edit for when a child is removed from a parent.
 */
public class RemoveChildEdit extends AbstractUndoableEdit {
    /** The model on which to perform the edit. */
    private HierarchicalModel model;

    /** The child that was removed. */
    private HierarchicalNode child;

    /** The parent node that had the child as a child. */
    private HierarchicalNode parent;

    /** The previous index of the node in the parent's list. */
    private int idx;

    /**
     * Create a new edit for the removal of a child.
     * 
     * @param model
     *            The model to which this change must be made.
     * @param child
     *            The child that has been or must be removed.
     * @param parent
     *            The parent of the child, as the child has already been removed
     *            from the model.
     * @param idx
     *            The index of the child before it was removed.
     */
    public RemoveChildEdit(HierarchicalModel model, HierarchicalNode child,
                    HierarchicalNode parent, int idx) {
        this.child = child;
        // The parent is passed in because the child has already been removed and can no longer
        // report it.
        this.parent = parent;
        this.idx = idx;
        this.model = model;
    }

    /**
     * Add the child back to the model again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        // The child is re-inserted at its old index. This only restores its old position if its
        // siblings are as they were at removal.
        model.addChild(parent, child, idx);
    }

    /**
     * Remove the child from the model again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        // Removal needs only the child; the stored parent and index are used by undo alone.
        model.removeChild(child);
    }
}
