package nl.fendefen.syntree.treediagram.texteditor;

import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.text.SimpleAttributeSet;

import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.RTFEditorPane;
import nl.fendefen.syntree.treediagram.TreeView;

/**
 * Custom editor pane for SVG content nodes.
 */
public class SVGEditorPane extends RTFEditorPane {

    private TreeView tv;
    private SVGScrollPane scrollPane;
    private DocumentContent content;

    /**
     * The scroll pane listens to the document so edits resize and recentre it. end removes the
     * listener again.
     */
    public SVGEditorPane(TreeView tv, SVGScrollPane scrollPane, DocumentContent content) {
        this.tv = tv;
        this.scrollPane = scrollPane;
        this.content = content;
        setEditorKit(new SVGEditorKit());
        setDocument(this.content);
        this.content.addDocumentListener(scrollPane);

        // Lets code holding only the document reach the tree view while editing. end clears it.
        this.content.putProperty("PARENT_COMPONENT", this.tv);
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setOpaque(true);
        setEnabled(true);
    }

    /**
     * Ends the editing session. It stores the final size in the content, detaches the view and
     * scroll pane, and disables the pane.
     */
    public void end() {
        //Update cached dimensions of the content.
        Rectangle bounds = getBounds();
        // These cached values come from the pane's last on-screen bounds.
        content.cachedWidth = bounds.width;
        content.cachedHeight = bounds.height;
        content.putProperty("PARENT_COMPONENT", null);

        content.removeDocumentListener(scrollPane);
        setEnabled(false);
        //Refresh the button lit state.
        FormatActions.notifyStyleListeners(new SimpleAttributeSet());
    }

    public DocumentContent getContent(){
        return this.content;
    }

    @Override
    //Track the viewport so the content cannot be scrolled outside of it.
    public boolean getScrollableTracksViewportHeight() {
        return true;
    }

    @Override
    //Track the viewport so the content cannot be scrolled outside of it.
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

}
