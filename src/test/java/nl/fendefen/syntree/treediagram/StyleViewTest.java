/*
 * Checks the tree view's display controls on "[S [A [x]] [B]]" by clicking labelled menu items and
 * buttons, then measuring where nodes are drawn. The helper at reads the centre of a node's drawn
 * box, so most tests compare coordinates or the rendering scale before and after an action. The
 * helper click passes a visible label to Windows.click for branch type, orientation, alignment,
 * fitting, splitting and the bracket view. Branch style, branch shape, moving and resetting are
 * preceded by a selection and run through Windows.perform.
 */
package nl.fendefen.syntree.treediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.WindowTest;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.bracketstructure.BracketPane;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchShapeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.BranchStyleAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.TreeOffset;
import nl.fendefen.syntree.mainview.components.ActionGroup;

/**
 * The tree view's style menus and buttons and the view controls, on "[S [A [x]] [B]]".
 */
public class StyleViewTest extends WindowTest {

    private HierarchicalNode s;
    private HierarchicalNode a;
    private HierarchicalNode b;

    @Before
    public void openTree() throws Exception {
        s = open("[S [A [x]] [B]]");
        a = s.getChildren().get(0);
        b = s.getChildren().get(1);
    }

    private void click(String label) throws Exception {
        Windows.click(control, frame, label);
    }

    /**
     * The centre of the node's drawn box, in the view's drawing coordinates.
     */
    private Point2D.Float at(HierarchicalNode node) {
        return tv.getDrawable(node).getPos().center();
    }

    @Test
    public void branchTypeOrientationAndLowerEndNodes() throws Exception {
        click(Settings.BranchType.DENDROGRAM.title());
        // The click's effect is read back as the view setting stored under tv-branch-type.
        assertEquals(Settings.BranchType.DENDROGRAM, tv.getSetting("tv-branch-type"));

        Point2D.Float above = at(s);
        click("Bottom to top");
        assertTrue(tv.isInverted());
        // When inverted, the root is drawn below its child, so S's y exceeds A's.
        assertTrue(at(s).y > at(a).y);
        assertNotEquals(above.y, at(s).y, 0.1f);

        float bBefore = at(b).y;
        click("Align all end-nodes (leaves) to the bottom");
        assertTrue(tv.isLowerEndNodes());
        // Lowering end nodes puts the leaf B on the same level as the deeper leaf x, so B's y
        // changes from its earlier value.
        assertEquals(at(a.getChildren().get(0)).y, at(b).y, 0.1f);
        assertNotEquals(bBefore, at(b).y, 0.1f);
    }

    /** Waits until the canvas has drawn dark pixels (labels, branches), and returns their count. */
    private int drawnPixels() throws Exception {
        // Polls the off-screen image every 50 ms until a dark pixel appears or five seconds pass;
        // a result of 0 means nothing was drawn in time.
        int dark = 0;
        for (long end = System.currentTimeMillis() + 5000; dark == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            dark = Windows.darkPixels(tv.getOffScreen());
        }
        return dark;
    }

    @Test
    public void everyOrientationIsDrawnAndFitsTheView() throws Exception {
        for (String orientation : new String[] { "Bottom to top", "Left to right", "Right to left" }) {
            click(orientation);
            click("Fit to screen");
            // The orientation's label is the assertion message, so a failure names the layout that
            // broke.
            assertTrue(orientation, tv.getCachedWidth() > 0 && tv.getCachedHeight() > 0);
            assertTrue(orientation, drawnPixels() > 0);
        }
    }

    @Test
    public void theWidthSliderSpreadsTheNodes() throws Exception {
        float width = at(b).x - at(a).x;
        // Takes the first JSlider found in the frame or its menus as the width control.
        JSlider slider = Windows.findWithMenus(frame, JSlider.class).get(0);
        SwingUtilities.invokeAndWait(() -> slider.setValue(slider.getMaximum()));
        Windows.settle(control);
        Windows.settle(control);

        // The horizontal gap between A and B must grow once the slider is at its maximum.
        assertTrue(at(b).x - at(a).x > width);
    }

    @Test
    public void branchLineStyleAndShape() throws Exception {
        HierarchicalBranch branch = s.getBranchFor(a);
        // The branch from S to A is selected first, because the style and shape actions are run
        // through the control with this selection.
        Windows.inQueue(control, () -> control.selectOnly(branch));
        int style = branch.getStyle();
        Windows.perform(control, control.getAction(BranchStyleAction.class));
        assertNotEquals(style, branch.getStyle());

        Windows.perform(control, control.getAction(BranchShapeAction.class));
        assertTrue(branch.isTriangle());

        // A triangle branch's drawable must not offer the view's anchorize action among its items.
        for (ActionGroup item : tv.getDrawable(branch).getActions()) {
            assertNotSame(tv.getControl().getAnchorizeAction(), item.act);
        }
    }

    @Test
    public void moveASubtreeAndResetItsPosition() throws Exception {
        Windows.inQueue(control, () -> control.selectOnly(a));
        float x = at(a).x;
        // The move action starts a drag. Moving the pointer from (100, 100) to (300, 100) and
        // releasing must leave A with a TreeOffset tweak whose x is non-zero.
        Windows.perform(control, tv.getControl().getMoveNodeAction());
        Windows.mouse(tv, "mousemove", tv.doc.getDocumentElement(), 100, 100);
        Windows.mouse(tv, "mousemove", tv.doc.getDocumentElement(), 300, 100);
        Windows.mouse(tv, "mouseup", tv.doc.getDocumentElement(), 300, 100);
        TreeOffset offset = (TreeOffset) a.getTweakByType(TreeOffset.class);
        assertNotNull(offset);
        assertNotEquals(0f, offset.x, 0.1f);
        assertNotEquals(x, at(a).x, 0.1f);

        Windows.inQueue(control, () -> control.selectOnly(a));
        Windows.perform(control, tv.getControl().getResetPositionAction());
        // The reset must remove the tweak entirely, not just zero it, and put A back at its first
        // x.
        assertNull(a.getTweakByType(TreeOffset.class));
        assertEquals(x, at(a).x, 0.1f);
    }

    @Test
    public void zoomFitCentreAndTwoViews() throws Exception {
        double scale = tv.getRenderingTransform().getScaleX();
        // The zoom is called on the TreePane that contains the view, which is found by walking up
        // from tv on the event thread.
        SwingUtilities.invokeAndWait(() -> ((TreePane) SwingUtilities.getAncestorOfClass(TreePane.class, tv)).zoomIn());
        // Each zoomIn multiplies the scale by 1.25; from the restored 0.75, for instance, one
        // zoomIn gives 0.9375.
        assertEquals(scale * 1.25, tv.getRenderingTransform().getScaleX(), 1e-6);
        SwingUtilities.invokeAndWait(() -> ((TreePane) SwingUtilities.getAncestorOfClass(TreePane.class, tv)).zoomRestore());
        assertEquals(0.75, tv.getRenderingTransform().getScaleX(), 1e-6);

        click("Fit to screen");
        double fit = tv.getRenderingTransform().getScaleX();
        // For this small tree, fitting scales beyond the restored 0.75. Centring afterwards must
        // keep that scale.
        assertTrue(fit > 0.75);
        click("Align to center");
        assertEquals(fit, tv.getRenderingTransform().getScaleX(), 1e-6);

        // The same label toggles the split: the first click adds a second TreeView, and the second
        // click removes it.
        click("Split the tree view into two tree views");
        assertTrue(frame.hasExtraView());
        assertEquals(2, Windows.findAll(frame, TreeView.class).size());
        click("Split the tree view into two tree views");
        assertFalse(frame.hasExtraView());
        assertEquals(1, Windows.findAll(frame, TreeView.class).size());
    }

    @Test
    public void hideAndShowTheBracketView() throws Exception {
        // Hiding and showing use different labels; the number of BracketPane components in the
        // frame shows whether the bracket view is present.
        click("Temporarily hide the bracketview");
        assertEquals(0, Windows.findAll(frame, BracketPane.class).size());

        click("Show the bracketview again");
        assertEquals(1, Windows.findAll(frame, BracketPane.class).size());
    }
}
