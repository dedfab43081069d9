/*
 * Exercises the flowRoot text editor against one JSVGCanvas that is shown in a frame and loaded
 * once for all tests. Work on the SVG document runs in the canvas's update thread through
 * inCanvas, while changes to Swing components and documents run through
 * SwingUtilities.invokeAndWait, and an empty invokeAndWait afterwards lets the events those
 * changes queued finish before anything is measured. The tests cover reading a label's styles and
 * writing them back, the superscript size round trip, the height of the wrap path, a pane that
 * grows with its text, and where the overlay pane is placed, including over labels that are hidden
 * or start empty. Each test that adds a pane removes it from the canvas before it ends.
 */
package nl.fendefen.batik.texteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.batik.anim.dom.SVGOMFlowRootElement;
import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherAdapter;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;

import nl.fendefen.batik.texteditor.editorkit.BatikTextDocument;
import nl.fendefen.batik.texteditor.editorkit.BatikTextEditorKit;
import nl.fendefen.batik.texteditor.editorkit.BatikTextWriter;

/**
 * The flowRoot text editor on a rendered canvas, as a calling program uses it.
 */
public class FlowRootEditorTest {

    private static JFrame frame;
    private static JSVGCanvas canvas;
    private static SVGDocument document;

    @BeforeClass
    public static void showCanvas() throws Exception {
        document = FlowRootEditorExample.loadDocument();
        // Lock and signal for the end of SVG load event dispatch.
        Object loaded = new Object();
        SwingUtilities.invokeAndWait(() -> {
            canvas = new JSVGCanvas();
            canvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
            canvas.addSVGLoadEventDispatcherListener(new SVGLoadEventDispatcherAdapter() {
                @Override
                public void svgLoadEventDispatchCompleted(SVGLoadEventDispatcherEvent e) {
                    synchronized (loaded) {
                        loaded.notifyAll();
                    }
                }
            });
            frame = new JFrame();
            frame.add(canvas);
            frame.setSize(500, 300);
            frame.setVisible(true);
        });
        // The document is posted while this thread holds the lock, and notifyAll also needs the
        // lock, so the notification cannot arrive before wait has released it; the wait gives up
        // after 30 s.
        synchronized (loaded) {
            SwingUtilities.invokeLater(() -> canvas.setSVGDocument(document));
            loaded.wait(30000);
        }
    }

    @AfterClass
    public static void closeCanvas() {
        frame.dispose();
    }

    /** Runs the code in the canvas's update thread, where its document may be read and changed. */
    private static void inCanvas(Runnable code) throws Exception {
        UpdateManager manager = canvas.getUpdateManager();
        // The update manager is null until the canvas has built the dynamic document, so this
        // polls every 50 ms.
        while (manager == null) {
            Thread.sleep(50);
            manager = canvas.getUpdateManager();
        }
        // Returns only after the code has run in the update thread.
        manager.getUpdateRunnableQueue().invokeAndWait(code);
    }

    private static SVGFlowRootJTextPane openEditor(String id) throws Exception {
        // One-element array so the lambda can hand its result back to this thread.
        SVGFlowRootJTextPane[] editor = new SVGFlowRootJTextPane[1];
        inCanvas(() -> {
            editor[0] = new SVGFlowRootJTextPane((SVGOMFlowRootElement) document.getElementById(id), canvas, null);
            editor[0].readFromFlowRootElement();
        });
        return editor[0];
    }

    private static AttributeSet charAt(StyledDocument doc, String text, String word) {
        // Offsets in the text match document offsets because the text was read from offset 0.
        return doc.getCharacterElement(text.indexOf(word)).getAttributes();
    }

    private static void assertLabelStyles(StyledDocument doc) throws Exception {
        String text = doc.getText(0, doc.getLength());
        // Whitespace at either end is ignored; two paragraphs joined by a single newline are
        // expected.
        assertEquals("plain bold\nedit me", text.trim());
        Element root = doc.getDefaultRootElement();
        // The first paragraph must be centred and the second right aligned.
        assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(root.getElement(0).getAttributes()));
        assertEquals(StyleConstants.ALIGN_RIGHT, StyleConstants.getAlignment(root.getElement(1).getAttributes()));
        AttributeSet bold = charAt(doc, text, "bold");
        assertTrue(StyleConstants.isBold(bold));
        assertEquals(Color.RED, StyleConstants.getForeground(bold));
        assertEquals(12, StyleConstants.getFontSize(bold));
        assertFalse(StyleConstants.isBold(charAt(doc, text, "plain")));
        AttributeSet edit = charAt(doc, text, "edit");
        assertTrue(StyleConstants.isItalic(edit));
        assertEquals(18, StyleConstants.getFontSize(edit));
        assertEquals("DejaVu Sans", StyleConstants.getFontFamily(edit));
    }

    @Test
    public void readingALabelAndWritingItBackKeepsItsStyles() throws Exception {
        SVGFlowRootJTextPane editor = openEditor("label");
        assertLabelStyles(editor.getStyledDocument());

        String[] written = new String[1];
        // getText writes through the kit, which measures the flowRoot via the editor, so it runs
        // in the update thread.
        inCanvas(() -> written[0] = editor.getText());
        BatikTextDocument reread = new BatikTextDocument();
        // A kit without an editor can read, although it cannot write.
        new BatikTextEditorKit().read(new StringReader(written[0]), reread, 0);

        assertLabelStyles(reread);
    }

    @Test
    public void superscriptIsReadWithItsBaseSizeAndWrittenAsBefore() throws Exception {
        // A positive baseline-shift makes the run superscript, and its font size becomes the
        // syntree size divided by the scaling factor, which the test expects to round to the
        // paragraph's 18 despite font-size:10pt.
        String span = "<flowSpan syntree-subsuperscript-size=\"10.44pt;\" style=\"baseline-shift:63.0%;font-size:10pt;\">2</flowSpan>";
        BatikTextDocument doc = new BatikTextDocument();
        new BatikTextEditorKit().read(new StringReader("<svg xmlns=\"" + BatikTextWriter.SVGNS + "\"><flowRoot><flowDiv>"
                + "<flowPara style=\"font-size:18pt;\">x" + span + "</flowPara></flowDiv></flowRoot></svg>"), doc, 0);

        // Offset 0 holds "x", so offset 1 is the superscript "2".
        Element two = doc.getCharacterElement(1);
        assertTrue(StyleConstants.isSuperscript(two.getAttributes()));
        assertEquals(18, StyleConstants.getFontSize(two.getAttributes()));
        StringBuffer written = new StringBuffer();
        // Writing that run must reproduce the span string exactly, attribute order and the size
        // with its semicolon included.
        BatikTextWriter.writeSpan(two, 0, doc.getLength(), written);
        assertEquals(span, written.toString());
    }

    @Test
    public void theWrapAreaFollowsTheLineHeightsOfTheParagraphs() throws Exception {
        SVGFlowRootJTextPane editor = openEditor("label");
        double twoLines = wrapAreaHeight(editor);
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The leading newline makes the appended text a third paragraph.
                editor.getDocument().insertString(editor.getDocument().getLength(), "\nanother line", null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        double threeLines = wrapAreaHeight(editor);

        // the new paragraph is not laid out yet, so it counts with the last line's height
        double lastLine = threeLines - twoLines;
        assertTrue(lastLine > 0);
        // The added line must add less height than the first two lines did, by more than one unit.
        assertTrue(twoLines - 1 - lastLine > 0);
    }

    @Test
    public void theEditorsPaneGrowsWithTheText() throws Exception {
        SVGFlowRootJTextPane editor = openEditor("label");
        ContentFittingJScrollPane[] pane = new ContentFittingJScrollPane[1];
        SwingUtilities.invokeAndWait(() -> pane[0] = FlowRootEditorExample.overlay(canvas, editor));
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // Inserting before the last character keeps the added words inside the last
                    // paragraph.
                    editor.getDocument().insertString(editor.getDocument().getLength() - 1, " and more", null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Waits until the events queued by the insert have run, so the pane has resized before
            // its width is read.
            SwingUtilities.invokeAndWait(() -> { });
            widths[i] = pane[0].getWidth();
        }

        assertTrue(widths[0] > 0);
        assertTrue(widths[1] > widths[0]);
        // Leaves the canvas without the pane for the next test.
        SwingUtilities.invokeAndWait(() -> canvas.remove(pane[0]));
    }

    /** Sets the canvas's rendering transform again, and waits until the panes have followed it. */
    private static void changeRenderingTransform() throws Exception {
        // Setting the same transform again still makes the canvas notify its listeners, so the
        // panes reposition; the empty call after it waits for what they queued.
        SwingUtilities.invokeAndWait(() -> canvas.setRenderingTransform(canvas.getRenderingTransform()));
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Places a pane over its label after the canvas has changed its rendering transform. */
    private static ContentFittingJScrollPane placedPane(SVGFlowRootJTextPane editor) throws Exception {
        ContentFittingJScrollPane[] pane = new ContentFittingJScrollPane[1];
        SwingUtilities.invokeAndWait(() -> pane[0] = FlowRootEditorExample.overlay(canvas, editor));
        changeRenderingTransform();
        return pane[0];
    }

    /** The on-screen bounds of the editor's label. */
    private static Rectangle2D labelOnScreen(SVGFlowRootJTextPane editor) throws Exception {
        Rectangle2D[] label = new Rectangle2D[1];
        inCanvas(() -> {
            // Node bounds go through the node's global transform to canvas space, then through the
            // rendering transform to screen pixels.
            GraphicsNode node = canvas.getUpdateManager().getBridgeContext().getGraphicsNode(editor.getSVGOMFlowRootElement());
            label[0] = canvas.getRenderingTransform().createTransformedShape(
                    node.getGlobalTransform().createTransformedShape(node.getBounds())).getBounds2D();
        });
        return label[0];
    }

    @Test
    public void theEditorsPaneStartsAtTheLeftOfItsLabelAndListensOnceAfterBeingShownAgain() throws Exception {
        SVGFlowRootJTextPane editor = openEditor("label");
        ContentFittingJScrollPane pane = placedPane(editor);
        // Counted after the pane has been placed, so hiding and showing it again must add no
        // listener.
        int componentListeners = pane.getComponentListeners().length;
        SwingUtilities.invokeAndWait(() -> {
            pane.setVisible(false);
            pane.setVisible(true);
        });

        // Allows 10 pixels between the pane and the label's left edge.
        assertEquals(labelOnScreen(editor).getX(), pane.getX(), 10);
        assertEquals(componentListeners, pane.getComponentListeners().length);
        // The pane must be registered on the document exactly once.
        assertEquals(1, Arrays.stream(((BatikTextDocument) editor.getDocument()).getDocumentListeners())
                .filter(listener -> listener == pane).count());
        SwingUtilities.invokeAndWait(() -> canvas.remove(pane));
    }

    /** Adds a copy of the label without its text, under the id and with the attribute set. */
    private static void copyLabelWithoutText(String id, String attribute, String value) throws Exception {
        inCanvas(() -> {
            org.w3c.dom.Element copy = (org.w3c.dom.Element) document.getElementById("label").cloneNode(true);
            copy.setAttribute("id", id);
            copy.setAttribute(attribute, value);
            Node div = flowChild(copy, "flowDiv");
            // Empties the flowDiv, so the copy starts with no paragraphs.
            while (div.hasChildNodes()) {
                div.removeChild(div.getFirstChild());
            }
            document.getRootElement().appendChild(copy);
        });
    }

    private static Node flowChild(org.w3c.dom.Element parent, String name) {
        return parent.getElementsByTagNameNS(BatikTextWriter.SVGNS, name).item(0);
    }

    @Test
    public void aLabelThatIsNotDrawnOrHasNoTextYetLeavesThePaneFreeToFollowIt() throws Exception {
        // Hidden by display:none; for this label the test only checks that
        // setLocationEqualToSVGFlowRoot returns without throwing.
        copyLabelWithoutText("hidden", "display", "none");
        ContentFittingJScrollPane hidden = placedPane(openEditor("hidden"));
        SwingUtilities.invokeAndWait(hidden::setLocationEqualToSVGFlowRoot);
        SwingUtilities.invokeAndWait(() -> canvas.remove(hidden));

        copyLabelWithoutText("empty", "class", "empty");
        SVGFlowRootJTextPane editor = openEditor("empty");
        ContentFittingJScrollPane pane = placedPane(editor);
        // The text arrives only after the pane has been placed; the later transform change must
        // then move the pane onto the label.
        inCanvas(() -> flowChild(document.getElementById("empty"), "flowDiv")
                .appendChild(flowChild(document.getElementById("label"), "flowPara").cloneNode(true)));
        changeRenderingTransform();

        assertEquals(labelOnScreen(editor).getX(), pane.getX(), 10);
        SwingUtilities.invokeAndWait(() -> canvas.remove(pane));
    }

    private static double wrapAreaHeight(SVGFlowRootJTextPane editor) throws Exception {
        String[] d = new String[1];
        inCanvas(() -> {
            try {
                editor.determineTextWrapArea();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The path's d attribute has the form "M-w/2,-h/2 lw,0 l0.0,h l-w,0 z", and the height
            // is the part after the comma in its third space-separated token; for "M-50,-10 l100,0
            // l0.0,20 l-100,0 z" that token is "l0.0,20", giving 20.
            d[0] = editor.getSVGOMFlowRootElement().getElementsByTagNameNS(BatikTextWriter.SVGNS, "path").item(0)
                    .getAttributes().getNamedItem("d").getNodeValue();
        });
        // "M-w/2,-h/2 lw,0 l0.0,h l-w,0 z"
        return Double.parseDouble(d[0].split(" ")[2].split(",")[1]);
    }
}
