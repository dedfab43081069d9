package nl.fendefen.syntree.mainview;

/**
 * An interface to specify that we need certain specific abilities from the current editor component.
 */
public interface Editor {

    /**
     * Codes for setting paragraph alignment.
     */
    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

    /**
     * Put the focus inside the editor component.
     */
    public void focus();

    /**
     * End editing in this editor component.
     */
    public void end();

}
