/*
 * A borderless scroll pane holding the node text editor, kept centred on a fixed anchor rectangle
 * while the text or the tree view's transform changes. It listens both to the document and to the
 * Batik component, and every event defers its work with invokeLater so sizing uses the editor's
 * state after the change is processed. activeResize sizes the pane and editor to the editor's
 * preferred size plus two pixels, and reposition then centres the current bounds on the anchor's
 * centre. setEditor must be called before any resizing event fires, since those methods use
 * editor.
 */
package nl.fendefen.syntree.treediagram.texteditor;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.swing.gvt.JGVTComponentListener;

public class SVGScrollPane extends JScrollPane implements DocumentListener, JGVTComponentListener {

    private TreeView tv;

    private Rectangle2D anchorBounds;

    private SVGEditorPane editor;

    public SVGScrollPane(TreeView tv, Rectangle2D anchorBounds) {
        this.tv = tv;
        this.anchorBounds = anchorBounds;
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        // Attribute changes only re-centre; the size is left as it is.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                reposition();
            }
        });
    }

    @Override
    public void componentTransformChanged(ComponentEvent event){
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                activeResize();
                reposition();
            }
        });
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                activeResize();
                reposition();
            }
        });
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Deleting all text keeps the current size instead of shrinking to the empty
                // editor's preferred size.
                if(editor.getDocument().getLength() > 0) {
                    activeResize();
                }
                reposition();
            }
        });
    }

    /**
     * Anchor centre (100, 50) with a 40 by 20 pane gives x = ceil(100 - 20) = 80 and y = ceil(50 -
     * 10) = 40; width and height are unchanged.
     */
    public void reposition(){
        // Make sure we stay in place
        int x = (int)Math.ceil(
                (anchorBounds.getCenterX() - (getBounds().getWidth()/2)));
        int y = (int)Math.ceil(
                (anchorBounds.getCenterY() - (getBounds().getHeight()/2)));
        setBounds(x, y, getWidth(), getHeight());
    }

    public void resize(){
        // Make sure we're sized
        double pw = anchorBounds.getWidth(), ph = anchorBounds.getHeight();
        // When width equals height, as for an empty 0 by 0 anchor, the width becomes 0 and the
        // height 50 times the view's Y scale; at scale 2 the pane becomes 2 by 102.
        if(ph == pw) {
            pw = 0.0;
            ph = tv.getRenderingTransform().getScaleY() * 50.0;
        }
        setSize((int)pw+2, (int)ph+2);
        editor.setSize((int)pw+2, (int)ph+2);

        // Make sure we're drawn
        revalidate();
    }

    public void activeResize(){
        Dimension ps = editor.getPreferredSize();
        // The two extra pixels match the margin resize() adds, and the editor is sized to match
        // the pane.
        setSize(ps.width+2, ps.height+2);
        editor.setSize(ps.width+2, ps.height+2);

        revalidate();
    }

    public void setEditor(SVGEditorPane editor){
        this.editor = editor;
    }

}
