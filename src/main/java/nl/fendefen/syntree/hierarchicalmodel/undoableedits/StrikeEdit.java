package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Strike;

/**
 * Tie the undomanager into the strike changes.
 */
public class StrikeEdit extends AbstractUndoableEdit {
	/** Strike to change. */
	private Strike st;

	/** Old value for north-south. */
	private boolean oldNs;

	/** New value for north-south. */
	private boolean nwNs;

	/** Old style for strike. */
	private Strike.StrikeStyles oldStyle;

	/** New style for strike. */
	private Strike.StrikeStyles nwStyle;

	/**
	 * Construct a new edit for the change of the style and north-south of a
	 * strike.
	 * 
	 * @param st
	 *            The strike that has been changed.
	 * @param ns
	 *            The old north-south value.
	 * @param style
	 *            The old style.
	 */
	public StrikeEdit(Strike st, boolean ns, Strike.StrikeStyles style) {
		this.st = st;
		oldNs = ns;
		// The new values are read from the strike, so this edit must be made after the change. The
		// old values come from the caller.
		nwNs = st.northSouth();
		oldStyle = style;
		nwStyle = st.style();
	}

	/**
	 * Return to the old style and ns.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#undo()
	 */
	public void undo() {
		super.undo();
		// The direction and the style are always restored together.
		st.northSouth(oldNs);
		st.style(oldStyle);
	}

	/**
	 * Go to the new style and ns.
	 * 
	 * @see javax.swing.undo.AbstractUndoableEdit#redo()
	 */
	public void redo() {
		super.redo();
		st.northSouth(nwNs);
		st.style(nwStyle);
	}
}
