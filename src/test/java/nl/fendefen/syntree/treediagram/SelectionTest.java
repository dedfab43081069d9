/*
 * Drives the tree view of "[S [A [x]] [B]]" with synthetic key and mouse events and checks what
 * the control ends up selecting. Each test starts from the tree that openTree opens, and compares
 * the selection against its S, A and B nodes. Key presses go through press, which dispatches on
 * the Swing event thread, waits for the control to settle and returns the first selected object.
 * Direct selection changes are run through Windows.inQueue. The right-click test suspends the
 * view's update queue while the click arrives, then searches every window for a visible TreeMenu.
 */
package nl.fendefen.syntree.treediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.RunnableQueue;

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
        // The brackets give S two children in this order: A, which holds the leaf x, and B; the
        // index lookups below rely on that order.
        s = open("[S [A [x]] [B]]");
        a = s.getChildren().get(0);
        b = s.getChildren().get(1);
    }

    /**
     * Sends a KEY_PRESSED straight to the view on the event thread and settles the control before
     * reading the selection, so the returned object reflects the handled key.
     */
    private Object press(int key, int modifiers) throws Exception {
        SwingUtilities.invokeAndWait(() -> tv.dispatchEvent(
                new KeyEvent(tv, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
        Windows.settle(control);
        return control.getFirstSelectedObject();
    }

    @Test
    public void arrowKeysWalkNodesAndBranches() throws Exception {
        Windows.inQueue(control, () -> control.selectOnly(a));

        // Up from A first lands on the branch joining S to A, and only the next Up reaches S, so
        // nodes and branches alternate in the walk.
        assertSame(s.getBranchFor(a), press(KeyEvent.VK_UP, 0));
        assertSame(s, press(KeyEvent.VK_UP, 0));
        assertSame(s, press(KeyEvent.VK_UP, 0));  // a root has nothing above it
        assertSame(s.getBranchFor(a), press(KeyEvent.VK_DOWN, 0));
        // Right from the branch to A goes to the sibling branch to B rather than into a node.
        assertSame(s.getBranchFor(b), press(KeyEvent.VK_RIGHT, 0));
        assertSame(b, press(KeyEvent.VK_DOWN, 0));
        assertSame(b, press(KeyEvent.VK_RIGHT, 0));  // no wrap-around
        // Left from node B goes straight to node A, skipping the branches.
        assertSame(a, press(KeyEvent.VK_LEFT, 0));
    }

    @Test
    public void shiftArrowsSelectTheSubtreeAndTheSupertree() throws Exception {
        Windows.inQueue(control, () -> control.selectOnly(a));
        press(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
        // Shift+Down from A adds its descendants, with the leaf x checked by name; B lies outside
        // A's subtree and stays unselected.
        assertTrue(control.getSelectedNodes().containsAll(a.getDescendants(false)));
        assertTrue(control.getSelectedNodes().contains(a.getChildren().get(0)));
        assertTrue(!control.getSelectedNodes().contains(b));

        Windows.inQueue(control, () -> control.selectOnly(a.getChildren().get(0)));
        // Shift+Up from the leaf x adds everything above it: its parent A and the root S.
        press(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
        assertTrue(control.getSelectedNodes().contains(a));
        assertTrue(control.getSelectedNodes().contains(s));
    }

    @Test
    public void aRubberBandSelectsTheNodesItEncloses() throws Exception {
        // The drag runs from the background to (1200, 900) to cover the whole drawing, so all four
        // nodes S, A, x and B should be inside the band.
        Windows.mouse(tv, "mousedown", tv.doc.getElementById("model-background"), 0, 0);
        Windows.mouse(tv, "mousemove", tv.doc.getDocumentElement(), 1200, 900);
        Windows.mouse(tv, "mouseup", tv.doc.getDocumentElement(), 1200, 900);

        assertEquals(4, control.getSelectedNodes().size());
    }

    @Test
    public void aRightClickOnAnObjectThatIsNotSelectedShowsItsItems() throws Exception {
        Windows.inQueue(control, () -> control.selectNone());
        // Finds B's rendered graphics node and maps its bounds through the node's global transform
        // and then the view's rendering transform, which gives B's box in component pixels so the
        // click can hit its centre.
        GraphicsNode label = control.getUpdateManager().getBridgeContext().getGraphicsNode(tv.getDrawable(b).getGroupElm());
        Rectangle2D at = tv.getRenderingTransform().createTransformedShape(
                label.getGlobalTransform().createTransformedShape(label.getBounds())).getBounds2D();
        // the view's update thread is busy while the click comes
        RunnableQueue queue = control.getUpdateManager().getUpdateRunnableQueue();
        // With the update queue suspended, the press, release and click arrive while the view's
        // update thread cannot run them.
        queue.suspendExecution(true);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
                // Button 3, with popupTrigger set only on MOUSE_PRESSED, imitates a platform where
                // the press opens the popup.
                tv.dispatchEvent(new MouseEvent(tv, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                        (int) at.getCenterX(), (int) at.getCenterY(), 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
            }
        });
        // An empty invokeAndWait lets events queued during the dispatch run before the update
        // queue resumes.
        SwingUtilities.invokeAndWait(() -> { });
        queue.resumeExecution();
        Windows.settle(control);

        List<String> items = new ArrayList<String>();
        for (Window w : Window.getWindows()) {
            for (TreeMenu menu : Windows.findAll(w, TreeMenu.class)) {
                for (JMenuItem item : Windows.findAll(menu, JMenuItem.class)) {
                    // Items of menus that are not showing are recorded as null, so only a visible
                    // menu can supply "Node"; the list doubles as the failure message.
                    items.add(menu.isShowing() ? item.getText() : null);
                }
            }
        }
        assertTrue(items.toString(), items.contains("Node"));
    }
}
