package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An UndoableEdit for a case when a tree has been removed from the model.
 * 
 * @see HierarchicalModel
 */
public class RemoveTreeEdit extends AbstractUndoableEdit {
    /** The model where the removal must happen. */
    private HierarchicalModel model;

    /** The node that was removed. */
    private HierarchicalNode root;

    /** The index where the tree was set. */
    private int idx;

    /**
     * Make a new edit for the removal of a tree from the given model.
     * 
     * @param model
     *            The model where the tree must be removed.
     * @param root
     *            The root that had been removed.
     */
    public RemoveTreeEdit(HierarchicalModel model, HierarchicalNode root) {
        this.model = model;
        this.root = root;
        // The index is looked up at construction, so the root must still be in the root list at
        // that point. Otherwise indexOf gives -1, and undo passes -1 to addTree.
        this.idx = model.getRootNodes().indexOf(root);
    }

    /**
     * Add the tree back again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        model.addTree(root, idx);
    }

    /**
     * Remove the tree again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        model.removeTree(root);
    }
}
