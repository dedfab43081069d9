package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An edit to undo or redo when a node had been replaced with another in the
 * model.
 */
public class ReplaceNodeEdit extends AbstractUndoableEdit {
    /** The node that was replaced by another. */
    private HierarchicalNode target;

    /** The node that now holds its place in the model. */
    private HierarchicalNode nwNode;

    /** The model. */
    private HierarchicalModel model;

    /**
     * Construct a new ReplaceNodeEdit.
     * 
     * @param model
     *            The model in which this is done.
     * @param target
     *            The target that has changed in the model.
     * @param nwNode
     *            The node that has taken its place.
     */
    public ReplaceNodeEdit(HierarchicalModel model, HierarchicalNode target,
        HierarchicalNode nwNode) {
        // The edit records a replacement that has already been done. Both nodes are kept so the
        // swap can go either way.
        this.target = target;
        this.nwNode = nwNode;
        this.model = model;
    }

    /**
     * Get the new node.
     * 
     * @return The new node that has taken the other one's place.
     */
    public HierarchicalNode node() {
        return this.nwNode;
    }

    /**
     * Replace the new node with the old again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        // Undo and redo call the same model method with the arguments swapped. The first argument
        // is always the node that currently holds the place.
        model.replaceNode(nwNode, target);
    }

    /**
     * Replace the old node with the new one again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        model.replaceNode(target, nwNode);
    }
}
