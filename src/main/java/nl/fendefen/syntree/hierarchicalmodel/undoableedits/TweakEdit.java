package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Tweak;

/**
 * An edit that restores or reapplies a tweak of a given type on an object.
 */
public class TweakEdit extends AbstractUndoableEdit {
	/** Object to fix. */
	private HierarchicalObject obj;

	/** The original tweak that was there. */
	private Tweak old;

	/** The altered value for the tweak. */
	private Tweak nw;

	/** The type that must be replaced. */
	private Class<?> type;

	/**
	 * Construct a new TweakEdit.
	 * 
	 * @param obj
	 *            The object on which a tweak has been defined.
	 * @param old
	 *            The old tweak value.
	 * @param type
	 *            The type of tweak to replace.
	 */
	public TweakEdit(HierarchicalObject obj, Tweak old, Class<?> type) {
		this.obj = obj;
		this.old = old;

		Tweak nw = obj.getTweakByType(type);
		// The current tweak is copied, so later changes to it on the object do not alter what redo
		// applies. A null here means no tweak of this type was left after the change.
		this.nw = nw == null ? null : nw.createCopy();
		this.type = type;
	}

	/**
	 * Undo the edit on the object associated for this type.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// A null old value means the object had no tweak of this type before the change. Undo then
		// removes every tweak of the type instead of adding one. Unlike nw, old is used as given,
		// not copied.
		if (old == null) {
			obj.removeTweaksByType(type);
		} else {
			obj.addTweak(old);
		}
	}

	/**
	 * Redo the edit on the object associated for this type.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		// A null new value means redo removes every tweak of this type from the object.
		if (nw == null) {
			obj.removeTweaksByType(type);
		} else {
			obj.addTweak(nw);
		}
	}
}
