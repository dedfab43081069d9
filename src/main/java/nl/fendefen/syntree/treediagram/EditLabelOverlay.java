/*
 * Provides in-place editing of one tree label: the constructor snapshots the label content and
 * places a scrolling editor over the label's on-screen bounds. start() then shows that editor and
 * hides the SVG element beneath it, and end() tears everything down and submits the change.
 * Editing ends on Shift+Enter or Escape in the editor, or on any mouse click this interactor
 * receives. The change reaches the model as a LabelEdit holding the edited content and the
 * pre-edit copy, queued on the tree controller.
 */
package nl.fendefen.syntree.treediagram;

import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.hierarchicalmodel.undoableedits.LabelEdit;
import nl.fendefen.syntree.mainview.Editor;
import nl.fendefen.syntree.treediagram.texteditor.SVGEditorPane;
import nl.fendefen.syntree.treediagram.texteditor.SVGScrollPane;

import org.apache.batik.anim.dom.SVGOMElement;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.gvt.InteractorAdapter;
import org.apache.batik.swing.gvt.Overlay;

public class EditLabelOverlay extends InteractorAdapter implements Overlay, Editor, TreeInteractor {
	private SVGEditorPane editorPane;
	private SVGScrollPane scrollPane;
	private TreeView tv;
	private SVGOMElement elm;
	private DocumentContent oldContent;
	private DocumentContent content;

	public EditLabelOverlay(TreeView tv, SVGOMElement elm, DocumentContent content){
		super();
		this.tv = tv;
		this.elm = elm;
		this.content = content;
		// The copy is taken before any typing, so it holds the undo state that end() hands to
		// LabelEdit.
		oldContent = content.createCopy();
		// compute location
		GraphicsNode gnode = this.tv.getUpdateManager().getBridgeContext().getGraphicsNode(this.elm);
		// Maps the element's local bounds into document space, and the next line maps them into
		// screen space through the view's current zoom and pan, so the editor lands on top of the
		// rendered label.
		Shape shape = gnode.getGlobalTransform().createTransformedShape(gnode.getBounds());
		shape = this.tv.getRenderingTransform().createTransformedShape(shape);
		
		
		this.scrollPane = new SVGScrollPane(this.tv, shape.getBounds2D());
		this.editorPane = new SVGEditorPane(tv, scrollPane, content);
		this.scrollPane.setEditor(editorPane);
		this.scrollPane.add(editorPane, Integer.valueOf(0), 0);
	}

	@Override
	public void end() {
		System.out.println("Invoking editorend "+Thread.currentThread().getName());
		System.out.println("Ending Editlabeloverlay");
		// Teardown undoes start(); removing this object from the view's overlay and interactor
		// lists stops it from receiving further clicks.
		this.tv.removeJGVTComponentListener(scrollPane);
		this.editorPane.end();
		this.scrollPane.remove(editorPane);
		this.tv.remove(scrollPane);
		this.scrollPane.repaint();
		this.tv.getOverlays().remove(this);
		this.tv.getInteractors().remove(this);
		// Removing the attribute set in start() makes the SVG label visible again.
		this.elm.removeAttributeNS(null, "visibility");
		this.tv.requestFocusInWindow();
		this.tv.getMainframe().setCurrentEditor(null);
		//layout text
		this.content.layoutCharacters();
		
		
		tv.getController().invokeLater(new Runnable(){@Override
			public void run(){tv .getController().update(new LabelEdit(content, oldContent));
			}});
		System.out.println("current Editer "+tv.getMainframe().getCurrentEditor());
		
		System.out.println("ELO end");
	}

	public boolean endInteraction() {
		return true;
	}

	public void focus(){
		editorPane.requestFocusInWindow();
	}

	public DocumentContent getContent() {
		return editorPane.getContent();
	}
	public void mouseClicked(MouseEvent me){
		System.out.println("Mouseclicked");
		end();
	}

	public void paint(Graphics g) {
		if (null != scrollPane) {
		}
	}

	public void start() {
		//layout text
		this.content.layoutParagraphs();
		tv.addJGVTComponentListener(scrollPane);
		scrollPane.resize();
		scrollPane.reposition();
		tv.add(scrollPane);
		tv.repaint();
		tv.getMainframe().setCurrentEditor(this);
		editorPane.requestFocusInWindow();
		// Editing ends when Shift+Enter or Escape is released; plain Enter is not consumed here
		// and stays with the editor pane.
		editorPane.addKeyListener(new KeyAdapter(){
			@Override public void keyReleased(KeyEvent e){
				if((e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_ENTER)||e.getKeyCode() == KeyEvent.VK_ESCAPE){
					e.consume();
					end();
				}
			}
		});
		editorPane.setCaretPosition(editorPane.getDocument().getLength());
		// The label is hidden while editing so it does not show through the editor.
		this.elm.setAttributeNS(null, "visibility", "hidden");
	}

	/**
	 * Returning true for every event keeps this interactor engaged for any input while the editor
	 * is open.
	 */
	public boolean startInteraction(InputEvent ie) {
		return true;
	}
}
