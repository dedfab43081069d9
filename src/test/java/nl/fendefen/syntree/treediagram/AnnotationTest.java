/*
 * Adds each kind of annotation to an open tree window through the tree control's actions and
 * checks the model and the SVG drawn for it. Each test opens "[S [A] [B]]" and selects A. add runs
 * an action, drops the new annotation with a mouseup on the background, checks that exactly one
 * annotation was added and drawn, and then selects A again. named finds an action by part of its
 * name in a tree of ActionGroups, and drawn describes an annotation's SVG group. The tests then
 * change points, arrow heads, curves, thickness, colour, strike style and stacking order, and copy
 * or reload annotations to check that their state survives.
 */
package nl.fendefen.syntree.treediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import nl.fendefen.syntree.WindowTest;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.actions.CopyAction;
import nl.fendefen.syntree.hierarchicalmodel.actions.PasteAction;
import nl.fendefen.syntree.hierarchicalmodel.annotations.ArrowHead;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Document;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Mark;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Strike;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SerialExporter;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

/**
 * The Annotations and Edit annotation menus, on a window's tree "[S [A] [B]]" with A selected.
 */
public class AnnotationTest extends WindowTest {

    private TreeControl tc;
    private HierarchicalNode a;

    @Before
    public void openTree() throws Exception {
        // A is the first child of the root S.
        a = open("[S [A] [B]]").getChildren().get(0);
        // tc is taken after open, so it belongs to the newly opened window.
        tc = tv.getControl();
        select(a);
    }

    /** Runs the action; an annotation that follows the mouse is then dropped on the background. */
    private HierarchicalObject add(Action action) throws Exception {
        // The count is taken first, so the check below proves that exactly one annotation was
        // added.
        int before = control.getModel().getAnnotations().size();
        Windows.perform(control, action);
        // The mouseup on the element with id model-background ends placement, and the annotation
        // stays where it was dropped.
        Windows.mouse(tv, "mouseup", tv.doc.getElementById("model-background"));
        List<HierarchicalObject> annotations = control.getModel().getAnnotations();
        assertEquals(before + 1, annotations.size());
        // The new annotation is taken as the last one in the model's list.
        HierarchicalObject added = annotations.get(annotations.size() - 1);
        DrawableObject drawn = tv.getDrawable(added);
        assertNotNull(drawn);
        // A drawable whose group element has a parent is attached to the SVG document rather than
        // merely built.
        assertNotNull(drawn.getGroupElm().getParentNode());
        // A is selected again so each later add starts from the same selection.
        select(a);
        return added;
    }

    private static Action named(ActionGroup group, String name) {
        // A group with an action is a leaf: it is either the match or null, and its subs are not
        // searched.
        if (group.act != null) {
            // Matching is by substring of the action's NAME, so "quadratic" also finds a longer
            // label that contains it.
            return String.valueOf(group.act.getValue(Action.NAME)).contains(name) ? group.act : null;
        }
        // Subgroups are searched depth-first in list order, and the first match is returned.
        for (ActionGroup sub : group.subs) {
            Action found = named(sub, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String drawn(HierarchicalObject obj) {
        return Windows.describe(tv.getDrawable(obj).getGroupElm());
    }

    @Test
    public void everyKindOfAnnotationIsAddedAndDrawn() throws Exception {
        assertTrue(add(tc.getDocumentAction()) instanceof Document);
        // A plain line starts with two points and a quick line with four.
        assertEquals(2, ((Line) add(tc.getLineAction())).getPos().size());
        assertEquals(4, ((Line) add(tc.getQuickLineAction())).getPos().size());
        // The ellipse and rectangle actions make the same Mark type, which differs only in its
        // rectangle flag.
        assertFalse(((Mark) add(tc.getMarkEllipsAction())).rectangle);
        assertTrue(((Mark) add(tc.getMarkRectAction())).rectangle);
        // Each strike style is looked up by its toString() name, and the strike it adds must
        // report that style.
        for (Strike.StrikeStyles style : Strike.StrikeStyles.values()) {
            Strike strike = (Strike) add(named(tc.getAddStrikeActions(), style.toString()));
            assertEquals(style, strike.style());
        }
    }

    @Test
    public void aPastedNoteHasTextOfItsOwn() throws Exception {
        Document note = (Document) add(tc.getDocumentAction());
        select(note);
        Windows.perform(control, control.getAction(CopyAction.class));
        // A is selected again before pasting, so the paste is not made onto the note itself.
        select(a);
        Windows.perform(control, control.getAction(PasteAction.class));
        List<HierarchicalObject> annotations = control.getModel().getAnnotations();
        // The pasted note is taken as the last annotation in the list.
        Document pasted = (Document) annotations.get(annotations.size() - 1);
        assertNotSame(note, pasted);

        String text = note.content.getText(0, note.content.getLength());
        // Text is inserted into the copy only, and the original's text must stay as it was, which
        // shows the two notes do not share content.
        pasted.content.insertString(0, "pasted ", null);
        assertEquals(text, note.content.getText(0, note.content.getLength()));
    }

    @Test
    public void aLineGetsPointsArrowHeadsCurvesAndThickness() throws Exception {
        Line line = (Line) add(tc.getLineAction());
        select(line);
        Windows.perform(control, tc.getAddPosAction());
        // The added point is placed with the same background mouseup, which takes the line from
        // two points to three.
        Windows.mouse(tv, "mouseup", tv.doc.getElementById("model-background"));
        assertEquals(3, tv.getDrawable(line).getPos().size());

        select(line);
        Windows.perform(control, tc.getArrowStartAction());
        Windows.perform(control, tc.getArrowEndAction());
        // After both arrow actions, the start head is on and the end head is off, and the SVG
        // marker attributes show the same.
        ArrowHead arrows = (ArrowHead) line.getTweakByType(ArrowHead.class);
        assertTrue(arrows.atStart);
        assertFalse(arrows.atEnd);
        assertTrue(drawn(line).contains("marker-start"));
        assertFalse(drawn(line).contains("marker-end"));
        // the right-click menu shows the arrow heads and leaves them as they are
        TreeMenu menu = new TreeMenu(tv);
        // The menu is shown and hidden on the event thread; showing it must not change the arrow
        // action's SELECTED_KEY.
        SwingUtilities.invokeAndWait(() -> menu.show(tv, 10, 10));
        SwingUtilities.invokeAndWait(() -> menu.setVisible(false));
        assertEquals(true, tc.getArrowStartAction().getValue(Action.SELECTED_KEY));

        Windows.perform(control, named(tc.getCurveActions(), "quadratic"));
        assertEquals(Line.CURVE_QUADRATIC, line.getCurving());
        // "Q" is the SVG path command for a quadratic Bézier curve.
        assertTrue(drawn(line).contains("Q"));

        Windows.perform(control, named(tc.getChangeThicknessActions(), "thickness: 7"));
        assertTrue(drawn(line).contains("stroke-width=\"7\""));
    }

    @Test
    public void aLineKeepsItsColourAndThicknessWhenDrawnAfresh() throws Exception {
        add(tc.getLineAction());
        select(control.getModel().getAnnotations().get(0));
        Windows.perform(control, named(tc.getChangeThicknessActions(), "thickness: 8"));
        // start is used here while chooseColour answers the colour dialog that the action opens.
        Windows.start(tc.getColourAction());
        Windows.chooseColour(control, Color.BLUE);

        // The model is saved to Base64 and read back; Base64 text is pure ASCII, so US_ASCII bytes
        // carry it unchanged.
        HierarchicalModel saved = SerialExporter.base64ToModel(
                SerialExporter.modelToBase64(control.getModel()).getBytes(StandardCharsets.US_ASCII));
        TreeView reopened = Windows.open(saved).getTV();
        // The reloaded line is drawn in a second window, so its stroke comes only from the saved
        // state.
        String svg = Windows.describe(reopened.getDrawable(saved.getAnnotations().get(0)).getGroupElm());
        // Color.BLUE is written in SVG as rgb(0,0,255), and the chosen thickness of 8 must also
        // survive the reload.
        assertTrue(svg, svg.contains("stroke=\"rgb(0,0,255)\"") && svg.contains("stroke-width=\"8\""));
    }

    @Test
    public void aStrikeStaysOverItsNodeOnceTheNodeIsSelected() throws Exception {
        Strike strike = (Strike) add(named(tc.getAddStrikeActions(), Strike.StrikeStyles.Line.toString()));
        select(a);
        Element layer = tv.annoElm;
        List<Node> drawn = new ArrayList<Node>();
        // Children are collected in document order, and SVG paints later siblings on top of
        // earlier ones.
        for (Node n = layer.getFirstChild(); n != null; n = n.getNextSibling()) {
            drawn.add(n);
        }
        // A higher index for the strike than for A means the strike is painted above A.
        assertTrue(drawn.indexOf(tv.getDrawable(strike).getGroupElm()) > drawn.indexOf(tv.getDrawable(a).getGroupElm()));
    }

    @Test
    public void aStrikeChangesStyleAndFlips() throws Exception {
        Strike strike = (Strike) add(named(tc.getAddStrikeActions(), Strike.StrikeStyles.Line.toString()));
        select(strike);
        // The orientation is recorded first, so the flip can be checked whatever the starting
        // value is.
        boolean northSouth = strike.northSouth();

        Windows.perform(control, named(tc.getChangeStrikeActions(), Strike.StrikeStyles.Cross.toString()));
        Windows.perform(control, tc.getFlipStrikeAction());

        assertEquals(Strike.StrikeStyles.Cross, strike.style());
        assertEquals(!northSouth, strike.northSouth());
    }

    @Test
    public void theColourOfAnAnnotationComesFromTheColourDialog() throws Exception {
        Mark mark = (Mark) add(tc.getMarkEllipsAction());
        select(mark);
        Windows.start(tc.getColourAction());
        Windows.chooseColour(control, Color.BLUE);

        // The colour is checked on the drawable's style and again as rgb(0,0,255) in its SVG.
        assertEquals(Color.BLUE, tv.getDrawable(mark).getStyle().colour);
        assertTrue(drawn(mark).contains("rgb(0,0,255)"));
    }
}
