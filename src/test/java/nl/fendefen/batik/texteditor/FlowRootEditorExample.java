package nl.fendefen.batik.texteditor;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMFlowRootElement;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/**
 * What a calling program does with the flowRoot text editor: it shows an SVG holding a flowRoot
 * label, opens an {@link SVGFlowRootJTextPane} on the label, and writes the edited text back into
 * the canvas.
 */
public class FlowRootEditorExample {

    /** Loads the example SVG, whose flowRoot has the id "label". */
    public static SVGDocument loadDocument() throws Exception {
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
        return factory.createSVGDocument(FlowRootEditorExample.class.getResource("/flowroot.svg").toString());
    }

    /** Lays the editor over its label, in a pane that follows the label and the size of the text. */
    public static ContentFittingJScrollPane overlay(JSVGCanvas canvas, SVGFlowRootJTextPane editor) {
        ContentFittingJScrollPane pane = new ContentFittingJScrollPane(canvas, editor);
        canvas.addJGVTComponentListener(pane);
        canvas.add(pane);
        pane.setVisible(true);
        return pane;
    }

    public static void main(String[] args) throws Exception {
        SVGDocument document = loadDocument();
        SwingUtilities.invokeLater(() -> {
            JSVGCanvas canvas = new JSVGCanvas();
            canvas.setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);
            JFrame frame = new JFrame("flowRoot text editor");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(canvas, BorderLayout.CENTER);
            canvas.addGVTTreeBuilderListener(new GVTTreeBuilderAdapter() {
                @Override
                public void gvtBuildCompleted(GVTTreeBuilderEvent e) {
                    SVGOMFlowRootElement label = (SVGOMFlowRootElement) document.getElementById("label");
                    SVGFlowRootJTextPane editor = new SVGFlowRootJTextPane(label, canvas, null);
                    editor.readFromFlowRootElement();
                    JButton apply = new JButton("Apply");
                    apply.addActionListener(ae -> canvas.getUpdateManager().getUpdateRunnableQueue()
                            .invokeLater(editor::convertToFlowRootElement));
                    overlay(canvas, editor);
                    frame.getContentPane().add(apply, BorderLayout.EAST);
                    frame.validate();
                }
            });
            canvas.setSVGDocument(document);
            frame.setSize(600, 400);
            frame.setVisible(true);
        });
    }
}
