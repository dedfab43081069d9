package nl.fendefen.syntree.treediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import nl.fendefen.syntree.WindowTest;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;

/**
 * Selecting in the tree view with the keyboard and with a rubber band, on "[S [A [x]] [B]]".
 */
public class SelectionTest extends WindowTest {

    private HierarchicalNode s;
    private HierarchicalNode a;
    private HierarchicalNode b;

    @Before
    public void openTree() throws Exception {
        s = open("[S [A [x]] [B]]");
        a = s.getChildren().get(0);
        b = s.getChildren().get(1);
    }

    private Object press(int key, int modifiers) throws Exception {
        SwingUtilities.invokeAndWait(() -> tv.dispatchEvent(
                new KeyEvent(tv, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
        Windows.settle(control);
        return control.getFirstSelectedObject();
    }

    @Test
    public void arrowKeysWalkNodesAndBranches() throws Exception {
        Windows.inQueue(control, () -> control.selectOnly(a));

        assertSame(s.getBranchFor(a), press(KeyEvent.VK_UP, 0));
        assertSame(s, press(KeyEvent.VK_UP, 0));
        assertSame(s, press(KeyEvent.VK_UP, 0));  // a root has nothing above it
        assertSame(s.getBranchFor(a), press(KeyEvent.VK_DOWN, 0));
        assertSame(s.getBranchFor(b), press(KeyEvent.VK_RIGHT, 0));
        assertSame(b, press(KeyEvent.VK_DOWN, 0));
        assertSame(b, press(KeyEvent.VK_RIGHT, 0));  // no wrap-around
        assertSame(a, press(KeyEvent.VK_LEFT, 0));
    }

    @Test
    public void shiftArrowsSelectTheSubtreeAndTheSupertree() throws Exception {
        Windows.inQueue(control, () -> control.selectOnly(a));
        press(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(control.getSelectedNodes().containsAll(a.getDescendants(false)));
        assertTrue(control.getSelectedNodes().contains(a.getChildren().get(0)));
        assertTrue(!control.getSelectedNodes().contains(b));

        Windows.inQueue(control, () -> control.selectOnly(a.getChildren().get(0)));
        press(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(control.getSelectedNodes().contains(a));
        assertTrue(control.getSelectedNodes().contains(s));
    }

    @Test
    public void aRubberBandSelectsTheNodesItEncloses() throws Exception {
        Windows.mouse(tv, "mousedown", tv.doc.getElementById("model-background"), 0, 0);
        Windows.mouse(tv, "mousemove", tv.doc.getDocumentElement(), 1200, 900);
        Windows.mouse(tv, "mouseup", tv.doc.getDocumentElement(), 1200, 900);

        assertEquals(4, control.getSelectedNodes().size());
    }
}
