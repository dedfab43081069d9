package nl.fendefen.batik.texteditor.editorkit;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.ComponentView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.JTextComponent;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TextAction;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import nl.fendefen.batik.texteditor.SVGFlowRootJTextPane;

import org.xml.sax.InputSource;

/**
 * Editor kit for the styled text of an SVG <code>flowRoot</code>: it reads the SVG through
 * {@link BatikTextReader}, writes it through {@link BatikTextWriter}, and builds views that follow
 * the zoom of the SVG component that shows the text.
 */
public class BatikTextEditorKit extends StyledEditorKit {

	public static final String CONTENT_TYPE = "image/svg+xml";

	/** The pane whose flowRoot is written; needed to measure the text area. */
	protected SVGFlowRootJTextPane editor = null;

	/** Used by Swing, which creates registered kits by reflection. */
	public BatikTextEditorKit() {
		this(null);
	}

	public BatikTextEditorKit(SVGFlowRootJTextPane theEditor) {
		editor = theEditor;
	}

	public void setEditor(SVGFlowRootJTextPane theEditor) {
		editor = theEditor;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public Document createDefaultDocument() {
		return new BatikTextDocument();
	}

	@Override
	public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
		read(new InputSource(in), doc, pos);
	}

	@Override
	public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
		read(new InputSource(in), doc, pos);
	}

	private void read(InputSource in, Document doc, int pos) throws IOException, BadLocationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			BatikTextReader.read(factory.newDocumentBuilder().parse(in), (StyledDocument) doc, pos);
		} catch (IOException | BadLocationException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
		if (editor == null) {
			throw new IOException("The text can only be written as SVG for a flowRoot being edited.");
		}
		try {
			BatikTextWriter.write(doc, pos, len, out, editor);
		} catch (NoninvertibleTransformException e) {
			throw new IOException(e);
		}
	}

	@Override
	public ViewFactory getViewFactory() {
		return new BatikTextViewFactory();
	}

	/**
	 * Builds the views below a {@link ScaledView}, so the text follows the zoom of the component
	 * stored in the document property "PARENT_COMPONENT".
	 */
	public static class BatikTextViewFactory implements ViewFactory {
		public View create(Element elm) {
			String kind = elm.getName();
			if (AbstractDocument.SectionElementName.equals(kind)) {
				return new ScaledView(elm, View.Y_AXIS);
			} else if (AbstractDocument.ParagraphElementName.equals(kind)) {
				return new ParagraphView(elm);
			} else if (StyleConstants.ComponentElementName.equals(kind)) {
				return new ComponentView(elm);
			} else if (StyleConstants.IconElementName.equals(kind)) {
				return new IconView(elm);
			}
			return new ScaledLabelView(elm);
		}
	}

	/**
	 * Pastes the plain text on the clipboard in the style at the caret.
	 */
	public static class TextEditorPasteAction extends TextAction {
		public TextEditorPasteAction() {
			super("paste-from-clipboard");
		}

		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (target == null || !target.isEditable()) {
				return;
			}
			try {
				Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
				if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					target.replaceSelection((String) contents.getTransferData(DataFlavor.stringFlavor));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Removes the selected text.
	 */
	public static class DeleteSelectedTextAction extends TextAction {
		public DeleteSelectedTextAction() {
			super("delete-selected-text");
		}

		public void actionPerformed(ActionEvent e) {
			JTextComponent target = getTextComponent(e);
			if (target == null || !target.isEditable()) {
				return;
			}
			int start = target.getSelectionStart();
			int end = target.getSelectionEnd();
			try {
				target.getDocument().remove(start, end - start);
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	}
}
