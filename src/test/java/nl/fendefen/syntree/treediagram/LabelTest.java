/*
 * Edits a node label in its rich-text editor through the Format actions and checks both the node's
 * stored text attributes and the SVG drawn for it. Each test opens "[S [abcdef] [B]]" and selects
 * the six-letter node, so single characters can each get their own style. openEditor starts the
 * label editor, format selects a range and runs an action with the editor as event source on the
 * event thread, and closeEditor ends the edit and waits for the window to settle. at reads the
 * attributes stored in the node's content at an offset, and drawn describes the node's SVG
 * element. Further tests cover small caps, text colour, symbol insertion, every font face and
 * hiding a label.
 */
package nl.fendefen.syntree.treediagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import nl.fendefen.syntree.WindowTest;
import nl.fendefen.syntree.Windows;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.RTFEditorPane;
import nl.fendefen.syntree.mainview.components.UISymbolChooser;

/**
 * Styling the text of a node's label in its editor with the Format actions, and hiding a label.
 */
public class LabelTest extends WindowTest {

    private HierarchicalNode node;
    private RTFEditorPane editor;

    @Before
    public void openTree() throws Exception {
        // The first child of S is the node labelled abcdef.
        node = open("[S [abcdef] [B]]").getChildren().get(0);
        select(node);
    }

    private void openEditor() throws Exception {
        Windows.perform(control, tv.getControl().getEditLabelAction());
        // The editor is looked up inside the tree view after the edit action runs, so each call to
        // openEditor gets the pane that is showing now.
        editor = Windows.find(tv, RTFEditorPane.class);
    }

    /** Selects the characters from..to in the editor and runs the Format action on them. */
    private void format(Action action, int from, int to) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Selection and action run in one event-thread task, so the action sees the range that
            // was just selected.
            editor.select(from, to);
            action.actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, ""));
        });
    }

    private void closeEditor() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.getCurrentEditor().end());
        // settle runs after end, so the checks that follow see the updated model and redrawn SVG.
        Windows.settle(control);
    }

    private AttributeSet at(int i) {
        // The attributes come from the node's own content, not from the editor, so they show what
        // was kept.
        return ((DocumentContent) node.getContent()).getCharacterElement(i).getAttributes();
    }

    private String drawn() {
        return Windows.describe(tv.doc.getElementById("node-" + node.getId()));
    }

    @Test
    public void formatActionsStyleTheSelectedText() throws Exception {
        openEditor();
        // Each of the first six actions styles one character, at offsets 0 to 5, so each style can
        // be checked at its own offset.
        format(FormatActions.getBoldAction(), 0, 1);
        format(FormatActions.getItalicAction(), 1, 2);
        format(FormatActions.getUnderlineAction(), 2, 3);
        format(FormatActions.getStrikethroughAction(), 3, 4);
        format(FormatActions.getSuperscriptAction(), 4, 5);
        format(FormatActions.getSubscriptAction(), 5, 6);
        // Right alignment over the whole label appears in the SVG as text-align="end".
        format(FormatActions.getAlignRightAction(), 0, 6);
        closeEditor();

        assertTrue(StyleConstants.isBold(at(0)));
        // Offset 1 is checked as not bold, which shows that bold stayed within its one-character
        // range.
        assertFalse(StyleConstants.isBold(at(1)));
        assertTrue(StyleConstants.isItalic(at(1)));
        assertTrue(StyleConstants.isUnderline(at(2)));
        assertTrue(StyleConstants.isStrikeThrough(at(3)));
        assertTrue(StyleConstants.isSuperscript(at(4)));
        assertTrue(StyleConstants.isSubscript(at(5)));
        String svg = drawn();
        for (String style : new String[] { "font-weight:bold", "font-style:italic", "text-decoration:underline",
                "text-decoration:line-through", "baseline-shift:super", "baseline-shift:sub", "text-align=\"end\"" }) {
            assertTrue(style + " in " + svg, svg.contains(style));
        }
    }

    @Test
    public void smallCapsUpperCasesAndShrinksTheSelectionAndCanBeUndone() throws Exception {
        openEditor();
        // The size is read before the change so the shrink and the return to the same size can
        // both be compared with it.
        int size = StyleConstants.getFontSize(at(0));
        format(FormatActions.getSmallCapsAction(), 0, 3);
        // Only the first three letters are upper-cased; "abcdef" becomes "ABCdef".
        assertEquals("ABCdef", editor.getText(0, 6));
        assertTrue(StyleConstants.getFontSize(at(0)) < size);

        // Running the same action again on the same range restores both the lower case and the
        // original size.
        format(FormatActions.getSmallCapsAction(), 0, 3);
        assertEquals("abcdef", editor.getText(0, 6));
        assertEquals(size, StyleConstants.getFontSize(at(0)));
    }

    @Test
    public void textColourComesFromTheColourDialog() throws Exception {
        openEditor();
        // invokeLater leaves the test thread free to answer the colour dialog the action opens,
        // which invokeAndWait could not do while that dialog is open.
        SwingUtilities.invokeLater(() -> {
            editor.select(0, 2);
            FormatActions.getFontColourAction().actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, ""));
        });
        Windows.chooseColour(control, Color.RED);
        closeEditor();

        assertEquals(Color.RED, StyleConstants.getForeground(at(0)));
        // Red is checked in the model and as the SVG fill rgb(255,0,0).
        assertTrue(drawn().contains("fill:rgb(255,0,0)"));
    }

    @Test
    public void insertSymbolPutsTheChosenSymbolIntoTheLabel() throws Exception {
        openEditor();
        // Offset 6 is the end of "abcdef", so the symbol is added after the last letter.
        SwingUtilities.invokeAndWait(() -> editor.setCaretPosition(6));
        SwingUtilities.invokeLater(() -> FormatActions.getInsertSymbolAction().actionPerformed(
                new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "")));
        UISymbolChooser chooser = Windows.waitForWindow(UISymbolChooser.class);
        assertNotNull(chooser);
        // the chooser takes its symbol when it draws the selected cell
        for (long end = System.currentTimeMillis() + 5000; chooser.getSymbol() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Windows.click(control, chooser, "Insert");
        // The chooser is disposed explicitly on the event thread after Insert is clicked.
        SwingUtilities.invokeAndWait(chooser::dispose);
        closeEditor();

        // Six letters plus one inserted symbol give 7 characters once the surrounding whitespace
        // is trimmed.
        assertEquals(7, node.getContent().getText(0, node.getContent().getLength()).trim().length());
    }

    @Test
    public void aLabelInEveryInstalledFontIsDrawn() throws Exception {
        for (String face : FormatActions.getFontFaces()) {
            // The editor is opened and closed for each face, so each check sees a fresh drawing.
            openEditor();
            SwingUtilities.invokeAndWait(() -> {
                editor.selectAll();
                FormatActions.getFontFaceAction(face).actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, face));
            });
            closeEditor();
            assertTrue(drawn(), drawn().contains("font-family:" + face + ";"));
            // The label's text is an SVG flowRoot element, searched in any namespace under the
            // node's group.
            Element text = (Element) tv.doc.getElementById("node-" + node.getId()).getElementsByTagNameNS("*", "flowRoot").item(0);
            Rectangle2D[] drawnText = new Rectangle2D[1];
            // The one-element array carries the bounds out of the lambda, which runs in the update
            // manager's queue where the bridge may be read.
            Windows.inQueue(control, () -> drawnText[0] = control.getUpdateManager().getBridgeContext().getGraphicsNode(text).getPrimitiveBounds());
            // Non-null primitive bounds show that the flowed text was turned into a graphics node
            // in this face.
            assertNotNull(face, drawnText[0]);
        }
    }

    @Test
    public void hideAndShowALabel() throws Exception {
        // The hide action is a toggle: the first run hides the label and the second shows it
        // again.
        Windows.perform(control, tv.getControl().getHideAction());
        assertTrue(tv.getDrawable(node).isHidden());
        // A hidden label takes up no width; once shown again its width is above zero.
        assertEquals(0f, tv.getDrawable(node).getBounds().width, 0f);

        Windows.perform(control, tv.getControl().getHideAction());
        assertFalse(tv.getDrawable(node).isHidden());
        assertTrue(tv.getDrawable(node).getBounds().width > 0);
    }
}
