package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * The edit to push to the model when a new tree is pasted.
 */
public class PasteTreeEdit extends AbstractUndoableEdit {
    /** The node that was pasted from the clipboard. */
    private HierarchicalNode cTree;

    /** The parent to which it had to be attached. */
    private HierarchicalNode parent;

    /** The branch that was attached to the parent for the original. */
    private HierarchicalBranch branch;

    /** The controller where this is happening. */
    private HierarchicalController hc;

    /** The index of the child within the parent's children. */
    private int idx;

    /**
     * Create a new PasteTreeEdit for when a tree is being pasted.
     * 
     * @param cTree
     *            The clipboard tree that was added.
     * @param hc
     *            The controller whose clipboard this is.
     */
    public PasteTreeEdit(HierarchicalNode cTree, HierarchicalController hc) {
        this.cTree = cTree;
        // The pasted tree must already be attached when this edit is made. Its parent, branch and
        // index are all read from it, and a null parent would fail on the next line.
        this.parent = cTree.getParent();
        this.branch = parent.getBranchFor(cTree);
        this.hc = hc;
        this.idx = cTree.getSiblingIndex();
    }

    /**
     * Put the tree back on the clipboard again and remove it from the parent.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        // The tree goes back on the clipboard before it is detached, so it can be pasted again
        // after the undo.
        this.hc.setClipboard(this.cTree);
        this.parent.removeBranch(this.branch);
    }

    /**
     * Add the tree to the parent on the old branch and clear up the clipboard.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        // The original branch object is reattached at the original index, and then the clipboard
        // is emptied.
        this.parent.addChild(this.cTree, this.branch, idx);
        this.hc.clearClipboard();
    }
}
