package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * An edit for a case where two nodes switch places in the model.
 */
public class SwitchNodesEdit extends AbstractUndoableEdit {
    /** The model within which this edit is to happen. */
    private HierarchicalModel model;

    /** The parent of the two nodes. */
    private HierarchicalNode parent;

    /** One of the nodes. */
    private HierarchicalNode c1;

    /** The index of the first node. */
    private int idx1;

    /** The other node. */
    private HierarchicalNode c2;

    /** The index of the second node. */
    private int idx2;

    /**
     * Create a new SwitchNodesEdit.
     * 
     * @param model
     *            The model within which this switch must happen.
     * @param parent
     *            The parent where the nodes must be switched.
     * @param c1
     *            The first child to be switched.
     * @param idx1
     *            The index of the first node.
     * @param c2
     *            The second child to be switched.
     * @param idx2
     *            The index of the second node.
     */
    public SwitchNodesEdit(HierarchicalModel model, HierarchicalNode parent,
                    HierarchicalNode c1, int idx1, HierarchicalNode c2, int idx2) {
        this.model = model;
        this.parent = parent;
        this.c1 = c1;
        this.idx1 = idx1;
        this.c2 = c2;
        // The parent and both indices are stored, but only the two nodes are ever passed to the
        // model.
        this.idx2 = idx2;
    }

    /**
     * Switch the nodes again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        // Undo and redo both swap the same two nodes, only with the arguments in reverse order.
        model.switchNodes(c1, c2);
    }

    /**
     * Switch the nodes again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        model.switchNodes(c2, c1);
    }

}
