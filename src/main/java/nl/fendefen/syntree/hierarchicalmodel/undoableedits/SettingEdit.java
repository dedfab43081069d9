package nl.fendefen.syntree.hierarchicalmodel.undoableedits;

import java.io.Serializable;

import javax.swing.undo.AbstractUndoableEdit;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;

/**
 * An edit that must revert the change made to a setting.
 */
public class SettingEdit extends AbstractUndoableEdit {
    /** The model to which this pertains. */
    private HierarchicalModel model;

    /** The key of the setting that was changed. */
    private String key;

    /** The old value for this setting. */
    private Serializable old;

    /** The new value for this setting. */
    private Serializable nw;

    /**
     * Create a new edit for a change in a setting.
     * 
     * @param model
     *            The model to which this edit appertains.
     * @param key
     *            The key of the setting to which the change was made.
     * @param old
     *            The old value of the setting.
     * @param nw
     *            The new value that has been applied to the setting.
     */
    public SettingEdit(HierarchicalModel model, String key, Serializable old,
        Serializable nw) {
        this.model = model;
        this.key = key;
        this.old = old;
        // Both values are kept as given, not copied. If a mutable value is changed later, undo or
        // redo applies the changed object.
        this.nw = nw;
    }

    /**
     * Apply the old value to the setting again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
        super.undo();
        // An absolute value is set by key, so repeating undo or redo gives the same state. A null
        // value is passed on to the model unchanged.
        model.setSetting(this.key, this.old);
    }

    /**
     * Apply the new value to the setting again.
     * 
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
        super.redo();
        model.setSetting(this.key, this.nw);
    }
}
