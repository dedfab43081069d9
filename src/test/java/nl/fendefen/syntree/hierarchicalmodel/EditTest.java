/*
 * Runs the Edit menu on a window opened on "[S [A [x]] [B]]", with the bracket view's change
 * updates switched off. The tests check that cut and Paste Under carry a line annotation along
 * with its subtree, that pasting onto a leaf replaces the leaf with a copy, and that undo and redo
 * restore both structure and label edits. Selection goes through the update thread and actions
 * through Windows.perform, which waits for both queues.
 */
package nl.fendefen.syntree.hierarchicalmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.WindowTest;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CopyAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CutAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PasteAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PasteUnderAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.RedoAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.UndoAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.mainview.components.RTFEditorPane;

/**
 * The Edit menu: the tree clipboard and undo / redo, on a window's tree "[S [A [x]] [B]]".
 */
public class EditTest extends WindowTest {

    private HierarchicalNode root;
    private HierarchicalNode a;
    private HierarchicalNode b;

    @Before
    public void openTree() throws Exception {
        // as with --bv-no-change-update: the bracket view's restyling after an undo can race in
        // as a new edit and drop the redo history
        Settings.BV_DISABLE_CHGUPD = true;
        // a is A, with its leaf x, and b is the leaf B.
        root = open("[S [A [x]] [B]]");
        a = root.getChildren().get(0);
        b = root.getChildren().get(1);
    }

    @After
    public void changeUpdates() {
        // The setting is static, so it is restored for the tests that run after this one.
        Settings.BV_DISABLE_CHGUPD = false;
    }

    private void selectAll(HierarchicalObject... objects) throws Exception {
        // The selection is replaced by all the given objects at once.
        Windows.inQueue(control, () -> control.selectObjects(Arrays.asList(objects)));
    }

    private String tree() throws Exception {
        return Windows.brackets(root);
    }

    private static String text(HierarchicalNode node) throws Exception {
        return node.getContent().getText(0, node.getContent().getLength()).trim();
    }

    @Test
    public void cutAndPasteUnderMovesASubtreeWithTheLineAttachedToIt() throws Exception {
        select(a);
        // The line action starts at the selected A, and the mouseup on the background finishes it,
        // leaving one Line whose first end targets A.
        Windows.perform(control, tv.getControl().getLineAction());
        Windows.mouse(tv, "mouseup", tv.doc.getElementById("model-background"));
        Line line = (Line) control.getModel().getAnnotations().get(0);
        assertSame(a, tv.getDrawable(line).getPos().first().target());

        // The node and its line are selected together, so the cut takes both.
        selectAll(a, line);
        Windows.perform(control, control.getAction(CutAction.class));
        // A's place is left as an empty node, and no annotation remains.
        assertEquals("[S [] [B]]", tree());
        assertTrue(control.getModel().getAnnotations().isEmpty());

        select(b);
        Windows.perform(control, control.getAction(PasteUnderAction.class));

        assertEquals("[S [] [B [A [x]]]]", tree());
        HierarchicalNode pasted = b.getChildren().get(0);
        // The pasted subtree is a new node, and the pasted line is attached to that copy, not to
        // A.
        assertNotSame(a, pasted);
        Line pastedLine = (Line) control.getModel().getAnnotations().get(0);
        assertSame(pasted, tv.getDrawable(pastedLine).getPos().first().target());
    }

    @Test
    public void copyAndPasteOntoALeafReplacesIt() throws Exception {
        select(a);
        Windows.perform(control, control.getAction(CopyAction.class));
        select(b);
        // B is a leaf, so the paste replaces it instead of adding under it.
        Windows.perform(control, control.getAction(PasteAction.class));

        assertEquals("[S [A [x]] [A [x]]]", tree());
        assertNotSame(a, root.getChildren().get(1));
    }

    @Test
    public void undoAndRedoAStructureEdit() throws Exception {
        select(b);
        Windows.perform(control, control.getAction(AddChildAction.class));
        // The mouseup drops the pending new child under B.
        Windows.mouse(tv, "mouseup", tv.doc.getDocumentElement());
        assertEquals("[S [A [x]] [B []]]", tree());

        Windows.perform(control, control.getAction(UndoAction.class));
        assertEquals("[S [A [x]] [B]]", tree());

        Windows.perform(control, control.getAction(RedoAction.class));
        assertEquals("[S [A [x]] [B []]]", tree());
    }

    @Test
    public void undoAndRedoALabelEdit() throws Exception {
        select(b);
        Windows.perform(control, tv.getControl().getEditLabelAction());
        RTFEditorPane editor = Windows.find(tv, RTFEditorPane.class);
        SwingUtilities.invokeAndWait(() -> {
            editor.setCaretPosition(editor.getDocument().getLength());
            // With the caret at the end, "P" is appended, so "B" becomes "BP".
            editor.replaceSelection("P");
            // Ending the current editor puts the edited label into the model, as the next
            // assertion shows.
            frame.getCurrentEditor().end();
        });
        Windows.settle(control);
        assertEquals("BP", text(b));
        // The SVG group for B shows the new label too.
        assertTrue(tv.doc.getElementById("node-" + b.getId()).getTextContent().contains("BP"));

        Windows.perform(control, control.getAction(UndoAction.class));
        assertEquals("B", text(b));

        Windows.perform(control, control.getAction(RedoAction.class));
        assertEquals("BP", text(b));
    }
}
