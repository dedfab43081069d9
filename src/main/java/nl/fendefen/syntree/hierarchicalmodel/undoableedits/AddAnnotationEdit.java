package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;

/**
 * An UndoableEdit that is pushed onto the undomanager when a new annotation is
 * added.
 */
public class AddAnnotationEdit extends AbstractUndoableEdit {
    /** The reference to the model under which the object is to be added. */
    private HierarchicalModel model;

    /** The object that has been added. */
    private HierarchicalObject obj;

    /** Whether this edit have been taken together with another one. */
    private boolean haveCoalesced = false;

    /**
     * Construct a new edit.
     * 
     * @param model The model for the object to be added.
     * @param obj The object that is added.
     */
    public AddAnnotationEdit(HierarchicalModel model, HierarchicalObject obj) {
        this.model = model;
        this.obj = obj;
    }

    /**
     * Remove the object from the model.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        // super.undo() runs first because it throws CannotUndoException when the edit is not in a
        // state to be undone, which leaves the model untouched.
        super.undo();
        model.removeAnnotation(obj);
    }

    /**
     * Add the object to the model again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        // super.redo() throws CannotRedoException unless this edit was undone before, so redo
        // cannot add the same object to the model a second time.
        super.redo();
        model.addAnnotation(obj);
    }
}
