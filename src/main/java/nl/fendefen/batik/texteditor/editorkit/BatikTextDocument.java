package nl.fendefen.batik.texteditor.editorkit;

import javax.swing.text.DefaultStyledDocument;

/**
 * Document for a Batik TextEditor, which is basically a vanilla Document but
 * with a few more constants.
 */
public class BatikTextDocument extends DefaultStyledDocument
{
    //
    // Fields
    //
    /** Hard coded XML node name for a text node. */
    public static final String TEXT_NODE_NAME = "#text";

    /** Hard coded name for a text element. */
    public static final String TEXT_ELEMENT_NAME = "content";

    /**
     * String constant for the Small Caps font size.
     */
    public static final String SMALL_CAPS_FONT_SIZE_ATTRIBUTE =
        "syntree-smallcaps";

	/**
	 * String constant for the sub / super-scripting size.
	 */
	public static final String SUB_SUPERSCRIPT_SIZE_ATTRIBUTE =
		"syntree-subsuperscript-size";

	/**
	 * A scaling factor for rendering super-scripted and sub-scripted text.
	 */
	public static final double SUB_SUPERSCRIPT_SCALING_FACTOR = 0.58;

	/**
	 * Baseline positions for subscripted and superscripted text.
     */
    public static final double SUBSCRIPT_POSITION = -18;
    /**
     * The two offsets are not symmetric. Superscript is +63 while subscript is -18, so changing
     * one does not imply changing the other.
     */
    public static final double SUPERSCRIPT_POSITION = 63;
}
