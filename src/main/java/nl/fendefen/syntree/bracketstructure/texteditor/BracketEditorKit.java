package nl.fendefen.syntree.bracketstructure.texteditor;

import javax.swing.text.AbstractDocument;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import nl.fendefen.batik.texteditor.editorkit.ScaledLabelView;
import nl.fendefen.batik.texteditor.editorkit.ScaledView;
import nl.fendefen.syntree.treediagram.texteditor.SVGEditorKit;

/**
 * EditorKit that knows how to create views for bracket
 * structure documents.
 *
 */
public class BracketEditorKit extends SVGEditorKit {
    //
    //*******************************************************************************
    // Content
    //*******************************************************************************
    //
    public class BracketParagraphView extends SVGEditorKit.SVGParagraphView {
    	/**
    	 * Paragraph view that is laid out without wrapping to the width it is given.
    	 */
    	public BracketParagraphView(Element elm) {
            super(elm);
        }
        
        @Override
        public float getMinimumSpan(int axis) {
            // Minimum equals preferred, so the paragraph is never squeezed below its natural
            // width.
            return super.getPreferredSpan(axis);
        }

        @Override
        public void layout(int width, int height) {
            // The given size is ignored and 32767 (Short.MAX_VALUE) is passed on both axes, so
            // layout always behaves as if space were effectively unbounded.
            super.layout(32767, 32767);
        }
    }

    /**
     * Class knowing how to build views for bracket structure
     * documents.
     */
    public class BracketViewFactory extends SVGViewFactory {
        /**
         * Invoked by Swing, creates an appropriate scale
         * @param element element containing information for view
         * @return view of this element
         */
        @Override
		public View create(Element element) {
            String kind = element.getName();
            // Elements with no name, or with a name not listed here, fall through to a
            // ScaledLabelView.
            if (kind != null) {
                if (kind.equals(AbstractDocument.ContentElementName)) {
                    return new ScaledLabelView(element);
                } else if (kind.equals(AbstractDocument.ParagraphElementName)) {
                    return new BracketParagraphView(element);
                } else if (kind.equals(AbstractDocument.SectionElementName)) {
                    return new ScaledView(element, View.Y_AXIS);
                } else if (kind.equals(StyleConstants.ComponentElementName)) {
                    return new ComponentView(element);
                } else if (kind.equals(StyleConstants.IconElementName)) {
                    return new IconView(element);
                }
            }
            return new ScaledLabelView(element);
        }
    }

    /**
     * Produces views for structure document
     * @return view factory that knows how to build views for structure documents
     */
    @Override
    public ViewFactory  getViewFactory() {
        // A new factory is created on every call.
        return new BracketViewFactory();
    }
}
