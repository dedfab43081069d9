/*
 * Editor pane displaying a given Document through a StyledEditorKit; the kit is installed before
 * the document.
 */
package nl.fendefen.syntree.mainview;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

public class TestEditor extends JEditorPane {
    public TestEditor(Document doc) {
        setEditorKit(new StyledEditorKit());
        setDocument(doc);
    }
}
