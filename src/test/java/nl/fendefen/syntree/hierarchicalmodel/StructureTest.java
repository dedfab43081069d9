/*
 * Checks each Model menu structure action on a window opened on "[S [A] [B]]". Selection goes
 * through the update thread, actions run through Windows.perform, and results are read back in
 * bracket notation from the first root. A new child follows the mouse until a mouseup drops it,
 * which drop imitates with a move and an up at one x. One test reopens a four-child tree without
 * the bracket view to check a pendulum move together with undo and redo.
 */
package nl.fendefen.syntree.hierarchicalmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.lang.reflect.Field;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

import nl.fendefen.syntree.Main;
import nl.fendefen.syntree.WindowTest;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddChildTriangleAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddParentAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddParentLeftChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddParentRightChildAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddTreeAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.AddTwoChildrenAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.CutBranchAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.ExpandCollapseAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PendleAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.RedoAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.RemoveObjectsAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.TwistChildrenAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.UndoAction;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * The Model menu's structure edits on a window's tree "[S [A] [B]]", each as a user runs it.
 */
public class StructureTest extends WindowTest {

    private HierarchicalNode root;

    @Before
    public void openTree() throws Exception {
        root = open("[S [A] [B]]");
    }

    private HierarchicalNode child(int i) {
        return root.getChildren().get(i);
    }

    /** Runs the Model menu's action of the given class. */
    private void perform(Class<? extends Action> action) throws Exception {
        Windows.perform(control, control.getAction(action));
    }

    /** A new child follows the mouse among its siblings until a click drops it. */
    private void drop(int x) throws Exception {
        // With y at 0, only x decides the place: 2000 lies past every sibling and 0 lies before
        // them all, as the tests show.
        Windows.mouse(tv, "mousemove", tv.doc.getDocumentElement(), x, 0);
        Windows.mouse(tv, "mouseup", tv.doc.getDocumentElement(), x, 0);
    }

    private String tree() throws Exception {
        // Only the first root is read, and other roots are read separately where needed.
        return Windows.brackets(control.getModel().getRootNodes().get(0));
    }

    @Test
    public void addTreeChildTriangleChildAndTwoChildren() throws Exception {
        select(child(0));
        perform(AddTreeAction.class);
        assertEquals(2, control.getModel().getRootNodes().size());
        // The selection colour is written as it appears in the SVG, so the check shows that the
        // selection moved from A to the new tree.
        String selected = TreeView.colourToHTML((Color) tv.getSetting("selection-colour"));
        assertFalse(Windows.describe(tv.getDrawable(child(0)).getGroupElm()).contains(selected));
        HierarchicalNode added = control.getModel().getRootNodes().get(1);
        assertTrue(Windows.describe(tv.getDrawable(added).getGroupElm()).contains(selected));

        select(child(0));
        perform(AddChildAction.class);
        drop(2000);
        assertEquals("[S [A []] [B]]", tree());
        // Add Child makes a plain branch, and the triangle variant below makes a triangle branch.
        assertFalse(child(0).getBranchFor(child(0).getChildren().get(0)).isTriangle());
        // The dropped child becomes the selection.
        assertSame(child(0).getChildren().get(0), control.getFirstSelectedNode());

        select(child(1));
        perform(AddChildTriangleAction.class);
        drop(2000);
        assertTrue(child(1).getBranchFor(child(1).getChildren().get(0)).isTriangle());

        select(child(1).getChildren().get(0));
        // Two empty children go under B's new triangle child in one step.
        perform(AddTwoChildrenAction.class);
        assertEquals("[S [A []] [B [[] []]]]", tree());
    }

    @Test
    public void theNewChildIsDroppedAmongItsSiblingsWhereTheMouseIs() throws Exception {
        select(root);
        perform(AddChildAction.class);
        HierarchicalNode added = control.getFirstSelectedNode();
        // Before the drop, the new child stands at index 1, between A and B.
        assertEquals(1, added.getSiblingIndex());

        // Dropping at x 0 moves it before A, to index 0.
        drop(0);

        assertEquals(0, added.getSiblingIndex());
        assertEquals("[S [] [A] [B]]", tree());
    }

    @Test
    public void aPendulumTakesTheNodePastEverySiblingItPassesAndRedoRepeatsTheLastMove() throws Exception {
        // without the bracket view, whose rebuild may record label edits of its own
        Field noBracketView = Main.class.getDeclaredField("noBv");
        noBracketView.setAccessible(true);
        noBracketView.set(null, true);
        try {
            // This replaces the root opened in @Before, and both windows are disposed by
            // WindowTest after the test.
            root = open("[S [A] [B] [C] [D]]");
        } finally {
            noBracketView.set(null, false);
        }
        select(child(1));
        perform(PendleAction.class);
        // one swing past C and D, then one back past all of them
        Windows.mouse(tv, "mousemove", tv.doc.getDocumentElement(), 2000, 0);
        drop(0);
        // The net result is that B ends just before A.
        assertEquals("[S [B] [A] [C] [D]]", tree());

        perform(UndoAction.class);
        assertEquals("[S [A] [B] [C] [D]]", tree());
        // Redo repeats the whole pendulum move as one step.
        perform(RedoAction.class);
        assertEquals("[S [B] [A] [C] [D]]", tree());
    }

    @Test
    public void addParentAboveALeafAndAboveTheRoot() throws Exception {
        select(child(0));
        perform(AddParentAction.class);
        // The new parent has no label and sits between S and A.
        assertEquals("[S [[A]] [B]]", tree());

        select(root);
        perform(AddParentAction.class);
        // Above the root, the new parent becomes the new unlabelled root.
        assertEquals("[[S [[A]] [B]]]", tree());
    }

    @Test
    public void siblingsGoLeftOrRightAndARootGetsAParentFirst() throws Exception {
        select(child(1));
        perform(AddParentLeftChildAction.class);
        perform(AddParentRightChildAction.class);
        // After both actions, two empty nodes stand between A and B.
        assertEquals("[S [A] [] [] [B]]", tree());

        select(root);
        perform(AddParentRightChildAction.class);
        // The root has no parent, so one is added first, with the new empty child to the right of
        // S.
        assertEquals("[[S [A] [] [] [B]] []]", tree());
    }

    @Test
    public void swapSiblings() throws Exception {
        select(child(0));
        perform(TwistChildrenAction.class);
        assertEquals("[S [B] [A]]", tree());

        select(root);
        // The root has no siblings, so the action is disabled.
        assertFalse(control.getAction(TwistChildrenAction.class).isEnabled());
    }

    @Test
    public void cutBranchMakesTheChildANewTreeAndLeavesAnEmptyNode() throws Exception {
        select(child(0));
        perform(CutBranchAction.class);

        assertEquals(2, control.getModel().getRootNodes().size());
        assertEquals("[S [] [B]]", tree());
        // A becomes a second tree with two empty children, and its place under S is left empty.
        assertEquals("[A [] []]", Windows.brackets(control.getModel().getRootNodes().get(1)));
    }

    @Test
    public void removeObjectsAndClearWhenTheLastTreeGoes() throws Exception {
        select(child(0));
        perform(RemoveObjectsAction.class);
        assertEquals("[S [B]]", tree());

        select(root);
        // start does not wait, because the action asks two questions.
        Windows.start(control.getAction(RemoveObjectsAction.class));
        Windows.answer(JOptionPane.YES_OPTION);  // clear the model
        Windows.answer(JOptionPane.NO_OPTION);   // without saving it
        Windows.settle(control);

        assertEquals(1, control.getModel().getRootNodes().size());
        // Clearing leaves a single new tree: an unlabelled root with two empty children.
        assertEquals("[[] []]", tree());
    }

    @Test
    public void collapseAndExpand() throws Exception {
        select(root);
        perform(ExpandCollapseAction.class);
        assertTrue(root.isCollapsed());
        // A collapsed root is still drawn.
        assertNotNull(tv.getDrawable(root));

        perform(ExpandCollapseAction.class);
        assertFalse(root.isCollapsed());
        // Expanding draws the children again.
        assertNotNull(tv.getDrawable(child(1)));
    }
}
