package nl.fendefen.syntree.hierarchicalmodel.nodecontent;

import java.util.Collections;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.bracketstructure.BracketView;

import rtf.AdvancedRTFDocument;

/**
 * A styled document whose virgin flag starts true and changes only through deflower or
 * virgin(boolean).
 */
public class DocumentContent extends AdvancedRTFDocument {
	private static final long serialVersionUID = 6450200966751451769L;
	
	public MutableAttributeSet defaultStyle;  // document wide default styles  (per character)
	public MutableAttributeSet defaultParaStyle;  // document wide default styles (per paragraph)
	private boolean virgin = true;
	public float cachedWidth = 0.0f;
	public float cachedHeight = 0.0f;

	public DocumentContent() {
		super();
		defaultStyle = this.addStyle("default", null);
		defaultParaStyle = this.addStyle("defaultPara", null);
		// insert the default style attributes into the document
		Settings.defaultStyle(defaultStyle, null);
		Settings.defaultParaStyle(defaultParaStyle, null);

		try {  // *need* an initial character, otherwise paragraph styles become void!
			this.insertString(0, "", defaultStyle);
		}
		catch (BadLocationException e) {
			e.printStackTrace();
		}
		
		// apply the style attributes to the document (whole document on insertion)
		this.setCharacterAttributes(0, getLength()+1, defaultStyle, true);
		this.setParagraphAttributes(0, getLength()+1, defaultParaStyle, true);
		
		// listener able to de-virginize the document; its update handlers are empty
		this.addDocumentListener(new DocumentListener() {
            private void triggered() {
                DocumentContent.this.deflower();
                // stop listening!
                DocumentContent.this.removeDocumentListener(this);
            }
            @Override public void changedUpdate(final DocumentEvent ev) {
            }
            @Override public void insertUpdate(final DocumentEvent ev) {
            }
            @Override public void removeUpdate(final DocumentEvent ev) {
            }
        });
	
		this.setCharacterAttributes(0, 0, new SimpleAttributeSet(), true );
		this.setParagraphAttributes(0, 0, new SimpleAttributeSet(), true );
	}
	
	/**
	 * Compares the character attributes of two documents
	 * @param other
	 * @return	True if both {@link DocumentContent} share the same attributes
	 */
	private boolean compareAttributes(DocumentContent other) {
		// Only compare character attributes
		for (int i = 0; i < getLength(); i++) {
			Element elm = getCharacterElement(i);
			Element otherElm = other.getCharacterElement(i);
			// Only attributes named on this document's character are checked; extra attributes
			// present only on the other document are ignored.
			for (Object name: Collections.list(elm.getAttributes().getAttributeNames())) {
				if (!elm.getAttributes().getAttribute(name).equals(otherElm.getAttributes().getAttribute(name))) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Clears the document of all content, attributes remain 
	 */
	public void clearContents() {
		try {
			this.remove(0, getLength());
		}
		catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the document contents, string and attributes, of two {@link DocumentContent}
	 * @param other
	 * @return True if both {@link DocumentContent} contain the same string, and share the same attributes
	 */
	public boolean compareDocumentContent(DocumentContent other) {
		try {	
			final String oldStr = this.getText(0, this.getLength());
			final String newStr = other.getText(0, other.getLength());
			
			// Text is compared first, so compareAttributes only runs when both lengths match and
			// never indexes past the other document.
			return oldStr.equals(newStr) && compareAttributes(other);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Copy the raw contents and all character attributes the given DefaultStyledDocument into this one
	 * @param src
	 * @param start		The start offset
	 * @param end		The end offset
	 * @pre	Start offset is less than end offset
	 */
	public void copyContent(final DefaultStyledDocument src, final int start, final int end) {
		// Replaces, not appends: existing text is removed first. When start >= end the result is
		// empty.
		clearContents();
		
		try {
			// Work character by character
			for (int i = start; i < end; i++) {
				final Element e = src.getCharacterElement(i);
				final String text = src.getText(i, 1);
				// Copy attribute as well, or the character will not be put in o new paragraph when ENTER is pressed
				this.insertString(getLength(), text, e.getAttributes().copyAttributes());
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copy the raw contents of the give DefaultStyledDocument into this one using styles from the output BracketView
	 * @param document
	 * @param start
	 * @param end
	 * @param bv
	 */
	public void copyContent(final DefaultStyledDocument document, final int start, final int end, final BracketView bv) {
		// Unlike the other overload, this appends to the existing content without clearing it.
		try {
			for (int i = start; i < end; i++) {
				Element e = document.getCharacterElement(i);
				
				String text = document.getText(i, 1);
				// turn backslashes into line breaks and hard spaces into plain spaces
				text = text.replace('\\','\n');
				text = text.replace(Settings.BV_HARD_SPACE, " ");

				MutableAttributeSet mas = new SimpleAttributeSet(e.getAttributes().copyAttributes());
				
				// Check for 'backup' style information inserted by the bracket engine
				final AttributeSet backup = (AttributeSet)mas.getAttribute("bracket-backup-styles");
				
				if(backup!=null){
					System.out.println("DC found backup styles");
					// Backup styles are laid over the copied ones and win for any attribute
					// present in both.
					mas.addAttributes(backup);
				}
			
				this.insertString(getLength(), text, mas);
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a copy of this document, copying all style attributes and raw text. 
	 * @return
	 */
	public DocumentContent createCopy() {
		// The copy always starts virgin, whatever this document's flag is.
		DocumentContent ret = new DocumentContent();
		ret.copyContent(this, 0, this.getLength());
		
		return ret;
	}
	
	/**
	 * De-virginize this DocumentContent. 
	 * When new DocumentContent is created, it is virgin.
	 * @return	This instance
	 */
	public DocumentContent deflower() {
		// Returns this so it can be chained.
		virgin(false);
		return this;
	}
	
	/**
	 *  Delete this document. No further treatment, the garbage collector will take care of it.
	 */
	public void delete(){
	}
	
	/**
	 * @return True if the document is still marked virgin, false otherwise
	 */
	public boolean virgin() {
		return virgin;
	}
	
	/**
	 * Marks whether this document is virgin
	 * @param value	(Virginity)
	 * @return This instance
	 */
	public DocumentContent virgin(boolean value) {
		virgin = value;
		return this;
	}
	
	/**
	 * Applies paragraph attributes
	 */
    public void layoutParagraphs() {
        final Element root = this.getDefaultRootElement();
        
        // Iterate over paragraphs
        for (int i = 0; i < root.getElementCount(); i++) {
            final Element para = root.getElement(i);
            
            // Get first span in paragraph (just any span would suffice, but whatever)
            final Element firstSpan = para.getElement(0);
            // Each paragraph holds at least one character element, so element 0 always exists.
            final AttributeSet attrs = firstSpan.getAttributes();
            
            // Apply this span's alignment attribute to the paragraph
            final SimpleAttributeSet tmp = new SimpleAttributeSet();
            tmp.addAttribute(StyleConstants.Alignment, attrs.getAttribute(StyleConstants.Alignment));
            // Merging, not replacing, keeps the paragraph's other attributes and changes only the
            // alignment.
            this.setParagraphAttributes(para.getStartOffset(), para.getEndOffset() - para.getStartOffset(), tmp, false);
        }
    }
	
	/**
	 * Applies character layout attributes
	 */
    public void layoutCharacters() {
        final Element root = this.getDefaultRootElement();
        // Iterate over paragraphs
        for (int i = 0; i < root.getElementCount(); i++) {
            final Element para = root.getElement(i);
            // Merging pushes every paragraph attribute onto its characters, overriding same-named
            // character attributes, up to and including the paragraph's closing newline.
            this.setCharacterAttributes(para.getStartOffset(), para.getEndOffset() - para.getStartOffset(), para.getAttributes(), false);           
        }
    }
}
