package nl.fendefen.batik.texteditor.editorkit;

import java.awt.Color;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nl.fendefen.batik.texteditor.SVGFlowRootJTextPane;

import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.anim.dom.SVGOMElement;
import org.apache.batik.anim.dom.SVGOMPathElement;
import org.apache.batik.anim.dom.SVGOMTSpanElement;
import org.apache.batik.anim.dom.SVGOMTextElement;
import org.apache.batik.anim.dom.SVGOMFlowRootElement;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.svg.SVGPathSeg;
import org.w3c.dom.svg.SVGRect;
import org.xml.sax.SAXException;

/**
 * Writes the SVG markup of a flowRoot element from a given
 * Swing text {@link Document}.
 * The resulting text can be fed into an SVG document.
 *
 */
public class BatikTextWriter {

	// <String constants>
	/** SVG name space (the only name space this class addresses). */
	public static final String SVGNS = "http://www.w3.org/2000/svg";
	// <String constants/>
	
	// <boolean constants>
	/**
	 * Whether this class will use indenting to make
	 * the outputted XML more readable.
	 */
	public static boolean useIndenting = false;
	// </boolean constants>
	
	// <Element objects>
	/**
	 * The last text element that was written by {@link #writeParagraph(Element, int, int, StringBuffer)},
	 * or null if none.
	 */
	protected static Element lastWrittenText = null;
	// </Element objects>
	
	// <String constants>
	/** The line break symbol used in the XML-like document (platform-specific). */
	public static final String documentLineBreak = System.getProperty("line.separator");
	// </String constants>
	
	// <float constants>
	/**
	 * The default line spacing between lines of text 
	 * inside a <code>flowRegion</code> in case a <code>text</code> element
	 * was used to generate the text.
	 */
	public static final float DEFAULT_TEXT_ELEMENT_LINE_SPACING = 5.0f;
	
	/**
	 * The margin to apply for multi-line word-wrapped (i.e. <code>flowText</code>)
	 * texts to calculate the minimum width of the element's enclosing shape area.
	 * It is added to the widest (rounded up to the next integer) text's width. 
	 */
	public static final float MULTI_LINE_TEXT_WIDTH_MARGIN = 6.0f;
	
	/** The default width for <code>flowRoot</code> regions. */
	public static final float DEFAULT_FLOWROOT_WIDTH = 2.0f;
	
	/** The default height for <code>flowRoot</code> regions. */
	public static final float DEFAULT_FLOWROOT_HEIGHT = 4.0f;
	// </float constants>
	
	// <File IO methods>
	/**
	 * Writes the given {@link Document} in a SVG format.
	 * 
	 * @param document
	 * 		The {@link Document} to write.
	 * @param startPosition
	 * 		The start position (in "document-space") at which to start reading text.
	 * @param length
	 *		The maximum number of characters that this method would
	 *		write if no line breaks were inserted and the document
	 *		had enough text to fill this length (the actual <code>documents</code>
	 *		length might be smaller than this). 
	 * @param out
	 * 		The {@link Writer} to write the SVG text to.  
	 * @param editor
	 * 		The {@link SVGFlowRootJTextPane} asking this method to write.
	 * 		We use this to obtain some of the required information for the
	 *		resulting SVG. 
	 */
	public static void write(Document document, int startPosition, int length,
							 Writer out, SVGFlowRootJTextPane editor)
		throws IOException, BadLocationException, NoninvertibleTransformException
	{
		out.write("<svg" + " xmlns" + "=\"" + SVGNS + "\"" + " version" + "=\"" + "1.2" + "\"" + ">");
		if (useIndenting) { out.write(documentLineBreak + "    "); }
		out.write("<flowRoot>");
		if (useIndenting) { out.write(documentLineBreak + "        "); }
		out.write("<flowRegion>");
		if (useIndenting) { out.write(documentLineBreak + "            "); }
		
		// The flowDiv is built in a buffer rather than written to out, because it must be parsed
		// and measured before the path can be written. The path sits inside flowRegion, which
		// comes before the text in the output.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<flowDiv>");
		
		Element root = document.getDefaultRootElement();
		// Both indices are inclusive, so the paragraph holding the end position is written as
		// well.
		int iStart = root.getElementIndex(startPosition);
		int iEnd = root.getElementIndex(startPosition + length);
		
		// write the contents of the document in form of terminal elements
		for (int i = iStart; i <= iEnd; ++i) {
			Element par = root.getElement(i);
			try {
				writeParagraph(par, startPosition, length, buffer);
			} catch (ParseException e) {
				// Convert to IOException for the GUI
				e.printStackTrace();
				// ParseException is turned into an IOException, so callers handle one exception
				// type for content errors.
				throw new IOException(e.getMessage());
			}
		}
		
		if (useIndenting) { buffer.append(documentLineBreak + "        "); }
		buffer.append("</flowDiv>");
		if (useIndenting) { buffer.append(documentLineBreak + "    "); }
		
		// determine flowRoot dimensions for preserving
		// them in the <path> for the text area
		SVGOMFlowRootElement labelToEdit = editor.getSVGOMFlowRootElement();
		Rectangle2D flowRootBounds = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null; // whatever parsing engine is available is fine
		org.w3c.dom.Document dom = null;
		// The declared encoding must match the "UTF-8" passed to getBytes below.
		String svgXMLDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		try {
			// the generated fragment never has a DOCTYPE, so refuse any
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();
			// see if the resulting svg fragment parses without issues or not
			dom = db.parse(new ByteArrayInputStream(
									(svgXMLDeclaration + buffer.toString()).getBytes("UTF-8")));
			
			// The parsed root is the flowDiv, because the buffer starts with that tag;
			// determineFlowRootDimensions rejects any other root. Measuring inserts temporary
			// elements into the label's own document.
			flowRootBounds = determineFlowRootDimensions(dom.getDocumentElement(),
										(AbstractDocument) labelToEdit.getOwnerDocument());
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
			throw new IOException(pce);
		} catch (SAXException se) {
			se.printStackTrace();
			throw new IOException(se);
		}
		
		// needed since this is the text area shape that
		// the text must reside in for a <flowText>
		NodeList pathElements = labelToEdit.getElementsByTagNameNS(SVGNS, "path");
		// Exactly one path must be present in the edited label. Any other count aborts the write
		// with an IOException before anything after the opening flowRegion tag is written.
		if (pathElements.getLength() == 1) {
			SVGOMPathElement pathElement = (SVGOMPathElement) pathElements.item(0);
			// Only the first segment is checked. The existing path is never edited; a new one
			// replaces it in the output.
			SVGPathSeg pathSeg = pathElement.getPathSegList().getItem(0);
			if (pathSeg.getPathSegType() == SVGPathSeg.PATHSEG_MOVETO_ABS) {
				// The path is a rectangle centred on the origin, one unit wider than the measured
				// text. For bounds of 100 by 40 the value is "M-50.5,-20.0 l101.0,0.0 l0.0,40.0
				// l-101.0,0.0 z".
				double width = flowRootBounds.getWidth() + 1;
				double height = flowRootBounds.getHeight();
				
				String dAttribValue = "M" + (-0.5) * width + "," + (-0.5) * height + " ";	// starting point
				
				dAttribValue += "l" + width + "," + 0.0f + " ";
				dAttribValue += "l" + 0.0f + "," + height + " ";
				dAttribValue += "l" + -width + "," + 0.0f + " ";
				dAttribValue += "z";	// closing the shape
				
				out.write("<path fill" + "=\"" + "none" + "\""
						+ " " + "d" + "=\"" + dAttribValue + "\"" + "/>");
			} else {
				throw new IOException("'d' attribute of <path> tag does not start with "
						+ "required SVG absolute MOVE_TO segment (i.e. 'M').\n"
						+ "Cannot validly recalculate text wrap area to reflect the edit.\n"
						+ "Aborting conversion of text edits to SVG.");
			}
		} else {
			throw new IOException("Error occurred while converting changed label back to SVG.\n"
					+ "The provided SVG label for editing contains multiple <path> "
					+ "tags to wrap the edited text into, but only one can be handled by SynTree.\n"
					+ "SynTree does not know which tag to use, cancelling conversion.");
		}
		if (useIndenting) { out.write(documentLineBreak + "        "); }
		out.write("</flowRegion>");
		if (useIndenting) { out.write(documentLineBreak + "        "); }
		
		out.write(buffer.toString());  // this writes the edited, updated actual text
		out.write("</flowRoot>");
		if (useIndenting) { out.write(documentLineBreak); }
		out.write("</svg>");
	}
	// </File IO methods>
	
	// <SVG Tag Write methods>
	/**
	 * Writes a flowPara SVG tag from the given {@link Element}.
	 * 
	 * @param paragraph
	 * 		The document {@link Element} to write as a <code>flowPara</code> element.
	 * @param startPosition
	 * 		The start position (in "document-space") at which to start reading text.
	 * @param length
	 *		The maximum number of characters that this method would
	 *		write if no line breaks were inserted and the document
	 *		had enough text to fill this length (the actual <code>documents</code>
	 *		length might be smaller than this). 
	 * @param buffer
	 * 		The {@link StringBuffer} to write the SVG text to.
	 * 
	 * @throws IOException
	 * 		If the paragraph has a {@link TabSet}, which cannot be saved.
	 * @throws BadLocationException
	 * 		If this {@link Element}, the element's children, or the given start and length don't match in position or length.
	 * @throws ParseException
	 * 		Whenever an unsupported alignment or an illegal child element is encountered.
	 */
	public static void writeParagraph(Element paragraph, int startPosition, int length, StringBuffer buffer)
		throws IOException, BadLocationException, ParseException
	{
		if (useIndenting) { buffer.append(documentLineBreak + "            "); }
		buffer.append("<flowPara");
		
		// Tracks whether "<flowPara" still lacks its closing '>'. Every branch closes it before
		// writing text, and the check after the loop closes it when nothing was written.
		boolean isStartParagraphOpen = true;
		// style
		AttributeSet paragraphAttributes = paragraph.getAttributes();
		// Tracks whether ` style="` has been opened but not yet closed. Each branch that writes
		// text or a span closes it first, so character data never lands inside the tag.
		boolean isStyleAttrAdded = false;	// whether or not we can add a style&font-size at the end
		// A paragraph's attribute set may carry the resolve parent as one of its attributes. It is
		// not counted, so a paragraph holding only that attribute gets no style attribute.
		if ((paragraphAttributes.isDefined(javax.swing.text.AbstractDocument.BranchElement.ResolveAttribute)
				&& paragraphAttributes.getAttributeCount() > 1) ||	// gets implicit "resolve" attribute, ignore it!
			(!paragraphAttributes.isDefined(javax.swing.text.AbstractDocument.BranchElement.ResolveAttribute)
				&& paragraphAttributes.getAttributeCount() > 0))
		{
			buffer.append(" style=" + "\"");
			isStyleAttrAdded = true;
			
			// watch out for alignment only if there are attributes
			if (paragraphAttributes.isDefined(StyleConstants.Alignment)) {
				int align = StyleConstants.getAlignment(paragraphAttributes);
				String textAlign = null;
				if (align == StyleConstants.ALIGN_LEFT) { textAlign = "start"; }
				else if (align == StyleConstants.ALIGN_CENTER) { textAlign = "middle"; }
				else if (align == StyleConstants.ALIGN_RIGHT) { textAlign = "end"; }
				else {
					// Justified and any other alignment abort the write. SVG text-align values are
					// used only for left, centre and right.
					throw new ParseException("Unsupported alignment value '" + align + "' found.", startPosition);
				}
				
				buffer.append("text-align:" + textAlign + ";");
			}
			
			// write all character attributes (until style;" is closed)
			writeCharacterAttributes(buffer, paragraph);
		} // the style attribute is closed further below if required
		
		// Any tab set on the paragraph aborts the whole write.
		TabSet ts = StyleConstants.getTabSet(paragraphAttributes);
		if (ts != null) {
			throw new IOException("TabSet saving is not supported!");
		}
		
		// although there are no attributes for the default font size in paragraph elements,
		// I have seen spans with a varying size in flowRoots without style attribute for the paragraph,
		// so I have to assume some default size if I cannot determine the size of each run of text
		int paragraphFontSize = 1;
		// Takes the largest font size among the styled content children, skipping children whose
		// text is only a line break, and never below 1. With children at 12 and 18 it is 18. It is
		// written into the paragraph style when the children are written as spans.
		for (int i = 0; i < paragraph.getElementCount(); ++i) {
			Element child = paragraph.getElement(i);
			int startOffset = child.getStartOffset();
			String text = child.getDocument().getText(startOffset, child.getEndOffset() - startOffset);
			
			if (child.getAttributes().getAttributeCount() > 0  // note: might already have been caught above
					&& child.getName().equals(javax.swing.text.AbstractDocument.ContentElementName)
					&& !text.equals(documentLineBreak))
			{
				paragraphFontSize = Math.max(StyleConstants.getFontSize(child.getAttributes()), paragraphFontSize); 
			}
		}
		
		int iStart = paragraph.getElementIndex(startPosition);
		int iEnd = paragraph.getElementIndex(startPosition + length);
		
		int numOfEmptyChildren = countEmptyChildElements(paragraph);
		int nonEmptyChildren = paragraph.getElementCount() - numOfEmptyChildren;
		// Scan the [iStart,iEnd] interval for empty Elements.
		// We have to strip them since they are only valid
		// for Batik's in-memory representation and would
		// result in invalid SVG.
		if (numOfEmptyChildren != paragraph.getElementCount()) {
			for (int i = iStart; i <= iEnd; ++i) {
				Element child = paragraph.getElement(i);
				// Clamps the child to the window. With start 10, length 5 and a child covering 8
				// to 20, the text taken is from 10 to 15.
				int textStart = Math.max(startPosition, child.getStartOffset());
				int textEnd = Math.min(startPosition + length, child.getEndOffset());
				String s = child.getDocument().getText(textStart, textEnd - textStart);
				
				if (s.isEmpty() || (BatikTextReader.IGNORE_READABILITY_WHITESPACE.matcher(s).matches())) {	// ignore newline terminals
					continue;
				}
				
				// A single non-empty styled child is folded into the paragraph's own style
				// attribute instead of getting a flowSpan.
				if (child.getAttributes().getAttributeCount() > 0		// a <content> Element containing styled text
						&& child.getName().equals(javax.swing.text.AbstractDocument.ContentElementName)
						&& nonEmptyChildren == 1) {		// but only one of these in a paragraph,
														// otherwise needs to be in a span to
														// indicate the different styles and/or colours
					// must also watch out for ending "style=\"" attribute, might already have been added
					if (!isStyleAttrAdded) {
						buffer.append(" style=" + "\"");
					}
					
					// write all text attributes (until style=" is closed)
					writeCharacterAttributes(buffer, child);
					buffer.append("\"");	// close style attribute
					
					writeCustomAttributes(buffer, child.getAttributes());
					
					isStyleAttrAdded = false;	// closed style in this iteration -- would be doubled otherwise!
					// now close the <flowPara> opening tag
					if (isStartParagraphOpen) { buffer.append(">"); isStartParagraphOpen = false; }
					
					// write only the portion of text that is in start, length
					writeText(child, startPosition, length, buffer);
					// This field is static, so it carries over between paragraphs and between
					// calls to write. This class never resets it.
					lastWrittenText = child;
				} else if (child.getAttributes().getAttributeCount() > 0		// a <content> Element containing styled text
							&& child.getName().equals(javax.swing.text.AbstractDocument.ContentElementName)
							&& nonEmptyChildren > 1) {		// but more than one of these elements,
															// needs to be in a span to indicate
															// the different styles and/or colours
					// must also watch out for ending "style=\"" attribute, might already have been added
					if (isStyleAttrAdded) {
						// The paragraph's style gets the largest child font size, because each
						// span carries its own size.
						buffer.append("font-size:" + paragraphFontSize + "pt;");
						buffer.append("\"");	// close style attribute
						isStyleAttrAdded = false;
					} // else we will already write the character attributes in a span
					// in this case only close the <flowPara> tag
					if (isStartParagraphOpen) { buffer.append(">"); isStartParagraphOpen = false; }
					
					// write this child in a span
					// write the attributes and the text that this span element describes
					writeSpan(child, startPosition, length, buffer);
					lastWrittenText = child;
				} else if (child.getName().equals(javax.swing.text.AbstractDocument.ContentElementName)) { // a <content> Element containing unstyled text
					// must also watch out for ending "style=\"" attribute, might already have been added
					if (isStyleAttrAdded) {
						buffer.append("\"");	// close style attribute
						isStyleAttrAdded = false;
					}
					// now close the <flowPara> opening tag
					if (isStartParagraphOpen) { buffer.append(">"); isStartParagraphOpen = false; }
					
					// write only the portion of text that is in start, length
					writeText(child, startPosition, length, buffer);
					lastWrittenText = child;
				} else if (child.getName().equals(javax.swing.text.AbstractDocument.ParagraphElementName)) { // invalid case!
					// Invalid markup would be produced; only <flowSpan> tags
					// and text are allowed within <flowPara></flowPara> tags.
					// Write this nested paragraph anyway.
					// must also watch out for ending "style=\"" attribute, might already have been added
					if (isStyleAttrAdded) {
						buffer.append("font-size:" + paragraphFontSize + "pt;");
						buffer.append("\"");	// close style attribute
						isStyleAttrAdded = false;
					}
					// in this case only close the <flowPara> tag
					if (isStartParagraphOpen) { buffer.append(">"); isStartParagraphOpen = false; }
					
					// write this child as a nested flowPara
					writeParagraph(child, startPosition, length, buffer);
				} else { // some other tag is enclosing our text,
						 // which is invalid SVG according to the
						 // specifications
					throw new ParseException("Illegal enclosing of SVG tag '" + child.getName()
							+ "' in <" + "flowPara" + "> tag!\n"
							+ "Only <" + "flowSpan" + "> tags, <" 
							+ "flowPara" + "> and text are allowed.", startPosition);
				}
			}
		} else {
			// just a paragraph with terminal elements,
			// apply last found style and font-size
			if (lastWrittenText != null) {
				if (!isStyleAttrAdded) { buffer.append(" style=" + "\""); isStyleAttrAdded = true; }
				writeCharacterAttributes(buffer, lastWrittenText);
			}
		}
		// could not close style attribute above
		// because it is empty!
		if (isStyleAttrAdded) { buffer.append("\""); isStyleAttrAdded = false; }
		// only close the <flowPara> tag if not done so far
		if (isStartParagraphOpen) { buffer.append(">"); isStartParagraphOpen = false; }
		
		buffer.append("</flowPara>");
	}
	
	/**
	 * Writes a flowSpan SVG tag from the given {@link Element}.
	 * <p>
	 * If the element has attributes, the custom SynTree attributes
	 * (see {@link #writeCustomAttributes(StringBuffer, AttributeSet)}) are written first,
	 * followed by a <code>style</code> attribute holding the CSS properties
	 * (see {@link #writeCharacterAttributes(StringBuffer, Element)}).
	 * Super- and subscripted text is expressed by a percentage
	 * <code>baseline-shift</code> and a reduced <code>font-size</code>,
	 * while the span inherits the rest of the enclosing text's style.
	 * 
	 * @param span
	 * 		The document {@link Element} to write as a <code>flowSpan</code> element.
	 * @param startPosition
	 * 		The start position (in "document-space") at which to start reading text.
	 * @param length
	 *		The maximum number of characters that this method would
	 *		write if no line breaks were inserted and the document
	 *		had enough text to fill this length (the actual <code>documents</code>
	 *		length might be smaller than this). 
	 * @param buffer
	 * 		The {@link StringBuffer} to write the SVG text to.
	 * 
	 * @throws IOException
	 * 		Whenever there is a problem writing the text.
	 * @throws BadLocationException
	 * 		If this {@link Element}, the element's children, or the given start and length don't match in position or length.
	 * @throws ParseException
	 * 		Whenever an illegal child element is encountered.
	 */
	public static void writeSpan(Element span, int startPosition, int length, StringBuffer buffer)
		throws IOException, BadLocationException, ParseException
	{
		buffer.append("<flowSpan");	// starting NOT at newline to avoid empty space after end of text
			
		// see if > or attributes+> is warranted
		AttributeSet attributes = span.getAttributes();
		// Custom attributes go before style so that they stay outside the style value.
		if (attributes.getAttributeCount() > 0) {	// there is at least one attribute describing this text
			// write all custom XML attributes like superscript or small-caps
			writeCustomAttributes(buffer, attributes);
			// style
			buffer.append(" style=" + "\"");
			
			// write all character attributes
			writeCharacterAttributes(buffer, span);
			
			buffer.append("\"");
		}
		buffer.append(">");

		int iStart = span.getElementIndex(startPosition);
		int iEnd = span.getElementIndex(startPosition + length);
		
		// A leaf element returns -1 for both indices, so its own text is written directly.
		if (iStart == -1 && iEnd == -1) {
			// just one text portion (i.e. a previously empty flowPara had been inserted)
			writeText(span, startPosition, length, buffer);
		} else {
			// must be starting with this tag only, do not traverse everything - or the first tags (e.g. logical styles and font-size) would be muddled
			for (int i = iStart; i <= iEnd; ++i) {
				Element child = span.getElement(i);
				
				if (child.getName().equals("flowSpan")) {	// span of styled text within span
					writeSpan(child, startPosition, length, buffer);
				} else if (child.getName().equals(javax.swing.text.AbstractDocument.ContentElementName)) { // a <content> Element containing unstyled text
					// write only the portion of text that is in start, length
					writeText(child, startPosition, length, buffer);
				} else { // some other tag is enclosing our span,
						 // which is invalid SVG according to the
						 // specifications
					throw new ParseException("Illegal enclosing of SVG tag '" + child.getName()
							+ "' in <" + "flowSpan" + "> tag!\n"
							+ "Only <" + "flowSpan" + "> tags and text are allowed.", startPosition);
				}
			}
		}
		
		buffer.append("</flowSpan>");
	}

	/**
	 * Writes the text that the given {@link Element} describes into the given buffer.
	 * 
	 * @param text
	 * 		The {@link Element} describing the text to write in the SVG text element.
	 * @param startPosition
	 * 		The start position (in "document-space") at which to start reading text.
	 * @param length
	 * 		The maximum number of characters that this method would
	 * 		write if no line breaks were inserted and the document
	 * 		had enough text to fill this length (the actual <code>documents</code>
	 * 		length might be smaller than this). 
	 * @param buffer
	 * 		The {@link StringBuffer} to write the XML to.
	 * @throws IOException 
	 * 		Whenever there is a problem writing to the given {@link StringBuffer}.
	 * @throws BadLocationException 
	 * 		If this {@link Element} or the given start and length don't match in position or length.
	 */
	public static void writeText(Element text, int startPosition, int length, StringBuffer buffer)
		throws IOException, BadLocationException
	{
		int textStart = Math.max(startPosition, text.getStartOffset());
		int textEnd = Math.min(startPosition + length, text.getEndOffset());
		String s = text.getDocument().getText(textStart, textEnd - textStart);
		
		// format lines back and escape for XML
		// note that all newlines will be added, so we remove these
		if (s.endsWith(documentLineBreak)) {	// paragraphs are separated by
										// an extra newline here, but the
										// paragraph tags already separate
										// the runs of text
			int removeNumChars = documentLineBreak.length();
			s = s.substring(0, s.length() - removeNumChars);
		} else if (s.endsWith("\n")) { // assume documentLineBreak is broken
			int removeNumChars = "\n".length();
			s = s.substring(0, s.length() - removeNumChars);
		}
		
		// Escaping comes after stripping, so the line break test sees raw text.
		s = escapeForXML(s);
		
		buffer.append(s);
	}
	// </SVG Tag Write methods>
	
	// <Attribute Write methods>
	/**
	 * Writes the CSS character properties for the given {@link Element} object,
	 * e.g. <code>font-size</code> or <code>text-decoration</code>.
	 * 
	 * @param buffer
	 * 		The {@link StringBuffer} to write the attributes to.
	 * @param nodeWithAttr
	 * 		The {@link Element} that has the attributes to be described
	 * 		in a <code>style</code> attribute.
	 * 
	 * @throws IOException
	 * 		Whenever there is a problem writing the attributes.
	 * @throws ParseException 
	 * 		If the attributes could not be written. 
	 */
	public static void writeCharacterAttributes(StringBuffer buffer, Element nodeWithAttr)
		throws IOException, ParseException
	{
		// determine the style and properties if there are any
		AttributeSet attributes = nodeWithAttr.getAttributes();
		
		if (attributes.isDefined("syntree-smallcaps")) {
			buffer.append("font-variant:small-caps;");	// font family determined below from StyleConstants
		}
		
		// specifically do super/subscripting first, will overwrite font-size if necessary
		if (attributes.isDefined(StyleConstants.Superscript) || attributes.isDefined(StyleConstants.Subscript)) {
			boolean isSuperScripted = StyleConstants.isSuperscript(nodeWithAttr.getAttributes());
			boolean isSubScripted = StyleConstants.isSubscript(nodeWithAttr.getAttributes());
			
			if (isSuperScripted || isSubScripted) {
				// also explicitly write values from super/sub scripting here
				// otherwise interpretation of attribute values would be tedious
				
				buffer.append("baseline-shift:");
				if (isSuperScripted) {
					buffer.append("63.0%");	// purposely written as double so that it will be parsed as a double again
				} else if (isSubScripted) {
					buffer.append("-18.0%");
				}
				buffer.append(";");
				
				// point size in case of super- and subscript is 0.58 of the font size
				int fontSize = StyleConstants.getFontSize(attributes);
				// For example, a 12pt font gives 6.96, written as 7pt.
				double subSuperScriptFontSize = 0.58 * (double) fontSize;
				buffer.append("font-size:" + (int) Math.round(subSuperScriptFontSize) + "pt;");	// rounded for use in point-sized SVG
			} else if (attributes.isDefined(StyleConstants.FontSize)) {
				buffer.append("font-size:" + StyleConstants.getFontSize(attributes) + "pt;");
			}
		} else {
			// only write font size if not super/subscripting
			if (attributes.isDefined(StyleConstants.FontSize)) {
				int fs = StyleConstants.getFontSize(attributes);
				buffer.append("font-size:" + fs + "pt;");
			}
		}
		
		// the font family is written as given; it is not checked
		// against the list of available fonts
		if (attributes.isDefined(StyleConstants.FontFamily)) {
			String name = StyleConstants.getFontFamily(attributes);
			// if we do not remove an earlier font-family
			// definition, this could have a conflict between values!
			// -- let the latest family specification win:
			// 1) find closest enclosing start tag position
			// 2) from there, delete the first font-family declaration
			int latestStyleAttrParentPos = buffer.lastIndexOf("flowSpan");
			// only use the previous tag if there was none so far
			if (latestStyleAttrParentPos == -1) {
				latestStyleAttrParentPos = buffer.lastIndexOf("flowPara");
			}
			// do nothing if no open tag found, nothing to carry over...
			if (latestStyleAttrParentPos > -1) {
				int containsFamily = buffer.indexOf("font-family", latestStyleAttrParentPos);
				if (containsFamily > -1) {
					int familyEnd = buffer.indexOf(";", containsFamily);
					if (familyEnd > -1) {
						buffer.delete(containsFamily, familyEnd + 1);
					}
				}
			}
			// now, write the new family
			buffer.append("font-family:'" + name + "';");	// wrap font family name in single quotes!
															// double quotes would end the whole attribute value!
		}

		// this gets and sets both the font weight and the font style (logical text styles)
		if (attributes.isDefined(StyleConstants.Bold)) {
			boolean bold = StyleConstants.isBold(attributes);
			buffer.append("font-weight:" + (bold ? "bold" : "normal") + ";");
		}
		if (attributes.isDefined(StyleConstants.Italic)) {
			boolean italic = StyleConstants.isItalic(attributes);
			buffer.append("font-style:" + (italic ? "italic" : "normal") + ";");
		}

		// strike-through and underline are controlled by the text-decoration property
		if (attributes.isDefined(StyleConstants.Underline)
				|| attributes.isDefined(StyleConstants.StrikeThrough))
		{
			boolean underline = StyleConstants.isUnderline(nodeWithAttr.getAttributes());
			boolean strikeThrough = StyleConstants.isStrikeThrough(nodeWithAttr.getAttributes());
			// write text-decoration property keyword only if one of them is set,
			// so that we do not add a new thing if not required
			if (underline || strikeThrough) {
				buffer.append("text-decoration:");
				
				if (underline) { buffer.append("underline"); }
				if (strikeThrough) {
					if (underline) { buffer.append(","); }	// text-decoration can contain several values
					buffer.append("line-through");	// note the use of line-through, instead of
														// strike-through (which is used by Java)
				}
				
				buffer.append(";");
			}
		}

		// the text paint (colour)
		if (attributes.isDefined(StyleConstants.Foreground)) {
			Color fontColor = StyleConstants.getForeground(nodeWithAttr.getAttributes());
			
			// The 0x1000000 bit forces seven hex digits, and dropping the first leaves exactly
			// six, lower case. For example, pure red gives "1ff0000", so "ff0000"; navy gives
			// "1000080", so "000080".
			String hexCode = Integer.toHexString(fontColor.getRGB() & 0xFFFFFF	// mask alpha channel
												 | 0x1000000					// make colour code have 6 digits
												 ).substring(1);				
			
			buffer.append("fill:#" + hexCode + ";");
		}
	}
	
	/**
	 * Writes a set of SynTree-specific <code>key="value"</code> attributes to the supplied buffer
	 * for the given {@link AttributeSet}. A custom XML attribute is only written
	 * for small caps or for super- and subscripted text.
	 *   
	 * @param buffer
	 * 		The {@link StringBuffer} to write the attributes to.
	 * @param attributes
	 * 		The {@link AttributeSet} that may contain custom SynTree attributes.
	 */
	public static void writeCustomAttributes(StringBuffer buffer, AttributeSet attributes) {
		Object isSuperscript = attributes.getAttribute(StyleConstants.Superscript);
		Object isSubscript = attributes.getAttribute(StyleConstants.Subscript);
		
		if (!Boolean.TRUE.equals(isSuperscript) && !Boolean.TRUE.equals(isSubscript)) {
			// only do something here if not super/subscripting
			// (would otherwise overwrite subsuperscript attribute!)
			if (attributes.getAttribute("syntree-smallcaps") != null) {
				// The small-caps value must be a Double, and the script values below must be
				// Booleans, or the casts throw ClassCastException.
				double smallCapsFontSize = (Double) attributes.getAttribute("syntree-smallcaps");
				buffer.append(" " + "syntree-smallcaps"
								+ "=" + "\"" + smallCapsFontSize + "pt;" + "\"");
			}
		} else if ((isSuperscript != null && (Boolean) isSuperscript)
					|| (isSubscript != null && (Boolean) isSubscript)) {
			// see super/subscript font-size as calculated in #writeCharacterAttributes
			double subSuperScriptFontSize = 0.58 * (double) StyleConstants.getFontSize(attributes);
			buffer.append(" " + "syntree-subsuperscript-size"
							+ "=" + "\"" + subSuperScriptFontSize + "pt;" + "\"");
		}
	}
	// </Attribute Write methods>
	
	/**
	 * Escapes the given {@link String} so that all characters,
	 * that have a special meaning in XML when inserted from
	 * user sources, are properly escaped.
	 * The effect of this method is that characters like
	 * '&gt;', '&lt;', etc. for SVG will be visible as
	 * regular text again.
	 * 
	 * @param source
	 * 		The source string to escape.
	 * 
	 * @return
	 * 		The escaped {@link String} that can be written to an XML file
	 * 		and will be restored to its original value if the XML is read back.
	 */
	public static String escapeForXML(String source) {
		StringBuilder res = new StringBuilder();

	    for (int i = 0; i < source.length(); i++) {
	        char c = source.charAt(i);
	        if (c == '>') {
	            res.append("&gt;");	// gt
	        } else if (c == '<') {
	            res.append("&lt;");	// lt
	        } else if (c == '&') {
	            res.append("&amp;");	// amp
	        } else if (c == '"') {
	            res.append("&quot;");	// quot
	        } else if (c == '\t') {
	        	// Tabs and apostrophes are written as numeric references. unescapeForXML turns
	        	// these back into characters.
	        	addChar(9, res);	// #9
	        } else if (c == '\'') {
	        	addChar(39, res);	// #39
	        } else {
	        	res.append(c);
	        }
	    }
	    
		return res.toString();
	}
	
	/** Appends a numeric character reference, zero-padded to three digits. */
	private static void addChar(Integer charCode, StringBuilder aBuilder){
		// Pads the code to at least three digits: 9 becomes "&#009;", 39 becomes "&#039;", and
		// codes of 100 or more are unpadded.
		String padding = "";
		if ( charCode <= 9 ) padding = "00";
		else if (charCode <= 99) padding = "0";
		String number = padding + charCode.toString();
		aBuilder.append("&#").append(number).append(";");
	}
	
	/**
	 * Unescapes the given {@link String} so that all escaped
	 * XML characters are turned back into plain characters.
	 * The effect of this method is that characters like
	 * '&gt;', '&lt;', etc. for SVG will be interpreted properly
	 * as visual text in the GUI again.<br>
	 * See {@link #escapeForXML(String)} for the reverse method.
	 * 
	 * @param source
	 * 		The source string to unescape.
	 * 
	 * @return
	 * 		The unescaped {@link String}.
	 */
	public static String unescapeForXML(String source) {
		StringBuilder res = new StringBuilder(source);
		
		// After each replacement the scan resumes one character past the replaced position, so an
		// '&' produced by "&amp;" is never read as the start of another reference. For example,
		// "&amp;lt;" becomes "&lt;", not "<".
		int i = res.indexOf("&");
		while (i >= 0) {
			String s = res.substring(i);
			
			if (s.startsWith("&lt;")) {
				res.replace(i, i + "&lt;".length(), "<");
			} else if (s.startsWith("&gt;")) {
				res.replace(i, i + "&gt;".length(), ">");
			} else if (s.startsWith("&amp;")) {
				res.replace(i, i + "&amp;".length(), "&");
			} else if (s.startsWith("&quot;")) {
				res.replace(i, i + "&quot;".length(), "\"");
			} else if (s.startsWith("&#")) {
				int charEnd = res.indexOf(";", i);
				if (charEnd >= 0) {
					// Only decimal references are understood, so "&#009;" becomes a tab. A hex
					// form such as "&#x41;" makes parseInt throw NumberFormatException. A
					// reference with no ';' after it is left unchanged.
					String cStr = res.substring(i + 2, charEnd);
					char c = (char) Integer.parseInt(cStr);
					res.replace(i, charEnd + 1, c + "");
				}
			}
			
			// get next &
			i = res.indexOf("&", i + 1);
		}
		
		return res.toString();
	}
	
	/**
	 * Returns the number of empty or whitespace-only child elements for the given Element.
	 * <p>
	 * These {@link Element}s are not needed in the resulting SVG,
	 * which is why we ignore them for writing SVG.
	 * Therefore, we count them here in order to not advance when
	 * they should not be part of the XML output.
	 * 
	 * @param element
	 * 		The {@link Element} that should have its empty children counted.
	 * 
	 * @return
	 * 		The number of children elements that have an empty or whitespace-only
	 * 		String as <code>text</code>.
	 * @throws BadLocationException
	 * 		If the children's text could not be retrieved.
	 */
	public static int countEmptyChildElements(Element element)
		throws BadLocationException
	{
		int numOfChildren = 0;
		
		for (int i = 0; i < element.getElementCount(); ++i) {
			Element child = element.getElement(i);
			
			int textStart = child.getStartOffset();
			int textEnd = child.getEndOffset();
			
			String s = child.getDocument().getText(textStart, textEnd - textStart);
			
			// Children that are empty, or whose text is only readability whitespace, count as
			// empty. This includes line break terminals and paragraphs whose text was deleted.
			if (BatikTextReader.IGNORE_READABILITY_WHITESPACE.matcher(s).matches() || s.isEmpty()) {	// ignore newline terminals,
																										// but also paragraphs that were deleted
				++numOfChildren;
			}
		}
		
		return numOfChildren;
	}
	
	// <Dimension Calculating methods>
	/**
	 * Returns the minimum dimensions that the area shape must
	 * attain in order to be able to lay out the given <code>flowDiv</code>
	 * text as a <code>flowRoot</code>.
	 * <p>
	 * For every paragraph, a temporary <code>text</code> element is
	 * appended to the document element of the given context, its
	 * bounding box is measured and the element is removed again.
	 * <p>
	 * Note that Batik's {@link SVGRect} calculations make this method
	 * return dimensions that are not totally accurate.
	 * 
	 * @param subject
	 * 		The <code>flowDiv</code> DOM element to measure.
	 * @param context
	 * 		The {@link AbstractDocument} into which the temporary
	 * 		{@link SVGOMTextElement}s are inserted for measuring.
	 * 
	 * @return
	 * 		The minimum dimensions that the area shape of the
	 * 		given <code>subject</code> must attain in order to
	 * 		be able to lay out its text as <code>flowRoot</code>.
	 * 
	 * @throws IOException
	 * 		If the given node is not a <code>flowDiv</code> element.
	 */
	public static Rectangle2D determineFlowRootDimensions(Node subject, AbstractDocument context) throws IOException {
		Rectangle2D dimensions = null;
		
		
		// Batik computes a bounding box only for elements attached to a document tree. Each
		// temporary text line is therefore appended to the context's root and removed right after
		// measuring.
		Node documentElement = context.getDocumentElement();
		
		float width = 0.0f;
		float height = 0.0f;
		// Despite its name, this holds the largest font size seen in the current paragraph. It is
		// reset to 0 after each paragraph.
		int minFontSize = 0;
		
		// first, create the offscreen text lines
		if (subject.getNodeName().equals("flowDiv")) {
			NodeList flowParas = subject.getChildNodes();
			
			// Every child node of the flowDiv is treated as a paragraph here, text nodes included.
			// Text nodes have no attributes, so they yield an empty line.
			for (int i = 0; i < flowParas.getLength(); ++i) {
				Node flowPara = flowParas.item(i);
				
				SVGOMTextElement textLine = (SVGOMTextElement) context.createElementNS(SVGNS, "text");
				
				NamedNodeMap flowParaAttribs = flowPara.getAttributes();
				Node childStyleAttr = null;
				if (flowParaAttribs != null) {
					childStyleAttr = flowParaAttribs.getNamedItem("style");
				}
				if (childStyleAttr != null) {
					String childStyleVal =	childStyleAttr.getNodeValue();
					textLine.setAttributeNS(null, "style", childStyleVal);
					
					// find font-size:spt; and set this for the text paragraph
					int fontSizeValStart = childStyleVal.indexOf("font-size");
					if (fontSizeValStart > -1) {
						// Expects the form "font-size:12pt;", with the value right after the colon
						// and ending in ';'. Only whole numbers parse; "12.5pt" throws
						// NumberFormatException.
						fontSizeValStart += "font-size".length() + 1;	// include :
						String fontSize = childStyleVal.substring(fontSizeValStart,
																  childStyleVal.indexOf(";", fontSizeValStart));
						fontSize = fontSize.replace("pt", "");
						// The paragraph's own size sets the value outright; spans below can only
						// raise it.
						minFontSize = Integer.parseInt(fontSize);
					}
				}
				
				NodeList flowParaChildren = flowPara.getChildNodes();
				for (int j = 0; j < flowParaChildren.getLength(); ++j) {
					minFontSize = determineFlowSpanDimensions(textLine, flowParaChildren.item(j), context, minFontSize);
				}
				
				documentElement.appendChild(textLine);
				
				// take the larger width of all <text> that are inside
				// only then add whitespace, otherwise reduces accuracy!
				SVGRect bbox = textLine.getBBox();
				float lineWidth = 0.0f;
				float lineHeight = 0.0f;
				// An empty line or a missing box counts as zero width and height. The height is
				// then raised to the font size below.
				if (!textLine.getTextContent().isEmpty() && bbox != null) {
					lineWidth = bbox.getWidth();
					lineHeight = bbox.getHeight();
				}
				documentElement.removeChild(textLine);
				
				// Widths are rounded up, and the margin is added only when this line is the new
				// widest. For lines of 100.3 and then 80, width becomes 107 after the first line
				// and stays 107.
				float largestWidth = (float) Math.ceil(Math.max(lineWidth, width));
				if (lineWidth > width) {
					// only add the margin if this line *really* was broader than the widest so far,
					// otherwise we might add another few pixels to a broader line's width
					largestWidth += MULTI_LINE_TEXT_WIDTH_MARGIN;
				}
				width = largestWidth;
				// Each line is at least as tall as its largest font size, converted from points to
				// pixels.
				float mfsPx = BatikTextReader.convertPointsToPixels(minFontSize, BatikTextReader.getScreenDPI(null));
				if (lineHeight < mfsPx) {
					lineHeight = mfsPx;
				}
				height = (float) Math.ceil(height + lineHeight);
				
				minFontSize = 0;
			}
			// One line spacing is added between each pair of child nodes. For example, three lines
			// of 20 give 60 + 2 × 5 = 70.
			height += DEFAULT_TEXT_ELEMENT_LINE_SPACING * (flowParas.getLength() - 1);	// more than one paragraph implies a line spacing between them
			
			// A zero measurement falls back to 2 by 4, so the written path never has zero size.
			width = (width < 0.0001f) ? (width = DEFAULT_FLOWROOT_WIDTH) : width; 
			height = (height < 0.0001f) ? (height = DEFAULT_FLOWROOT_HEIGHT) : height;
			
			// Only width and height are used by write; the origin is always 0,0.
			dimensions = new Rectangle2D.Float(0.0f, 0.0f,
												width, height);
		} else {
			throw new IOException("Illegal argument to method.\n"
					+ "Expected '" + "flowDiv" + "' DOM element, but received " + subject.getNodeName());
		}
		
		return dimensions;
	}
	
	/**
	 * Copies the given <code>flowPara</code> child into the given text line
	 * (text as text node, <code>flowSpan</code> as <code>tspan</code>)
	 * and returns the largest font size found so far.
	 */
	private static int determineFlowSpanDimensions(SVGOMElement textLine, Node flowParaChild, AbstractDocument context, int minFontSize)
	{
		String childText = flowParaChild.getTextContent();
		// Whitespace-only children are skipped entirely, including spans that hold only
		// whitespace. Such children add neither text nor font size.
		if (BatikTextReader.IGNORE_READABILITY_WHITESPACE.matcher(childText).matches()) {
			return minFontSize;	// same minFontSize that had been passed earlier
		}
		
		// Child nodes other than text and flowSpan are not copied and do not affect the
		// measurement.
		if (flowParaChild.getNodeType() == Node.TEXT_NODE) {
			// A new node is created in the context document, because nodes of the parsed fragment
			// belong to a different document.
			Text textNode = context.createTextNode(childText);
			textLine.appendChild(textNode);
		} else if (flowParaChild.getNodeName().equals("flowSpan")) {
			SVGOMTSpanElement tspan = (SVGOMTSpanElement) context.createElementNS(SVGNS, "tspan");
			
			Node spanStyleAttr = flowParaChild.getAttributes().getNamedItem("style");
			if (spanStyleAttr != null) {
				String childStyleVal =	spanStyleAttr.getNodeValue();
				tspan.setAttributeNS(null, "style", childStyleVal);
				
				// find font-size:spt; and set this for the largest text inside this paragraph
				int fontSizeValStart = childStyleVal.indexOf("font-size");
				if (fontSizeValStart > -1) {
					fontSizeValStart += "font-size".length() + 1;	// include :
					String fontSize = childStyleVal.substring(fontSizeValStart,
															  childStyleVal.indexOf(";", fontSizeValStart));
					fontSize = fontSize.replace("pt", "");
					int spanMinFontSize = Integer.parseInt(fontSize);
					// A span's font size can only raise the largest size for the line.
					if (spanMinFontSize > minFontSize) {
						minFontSize = spanMinFontSize;
					}
				}
			}
			
			NodeList flowSpanChildren = flowParaChild.getChildNodes();
			for (int i = 0; i < flowSpanChildren.getLength(); ++i) {
				minFontSize = determineFlowSpanDimensions(tspan, flowSpanChildren.item(i), context, minFontSize);
			}
			
			textLine.appendChild(tspan);
		}
		
		return minFontSize;
	}
	// </Dimension Calculating methods>
}
