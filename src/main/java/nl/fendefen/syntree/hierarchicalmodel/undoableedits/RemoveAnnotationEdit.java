package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;

/**
 * An UndoableEdit to remove an annotation from the model.
 */
public class RemoveAnnotationEdit extends AbstractUndoableEdit {
	/** The current model. */
	private HierarchicalModel model;

	/** The annotation to be removed from the model. */
	private HierarchicalObject obj;

	/**
	 * Create a new edit to remove the annotation.
	 * 
	 * @param model
	 *            The model from which the object will be removed.
	 * @param obj
	 *            The object to be removed.
	 */
	public RemoveAnnotationEdit(HierarchicalModel model, HierarchicalObject obj) {
		this.model = model;
		// The edit only records a removal; it does not remove anything itself.
		this.obj = obj;
	}

	/**
	 * Add the annotation back again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// The same object instance is re-added, not a copy.
		model.addAnnotation(obj);
	}

	/**
	 * Remove the annotation again.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		model.removeAnnotation(obj);
	}
}
