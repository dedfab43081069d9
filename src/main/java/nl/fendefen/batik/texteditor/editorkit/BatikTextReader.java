package nl.fendefen.batik.texteditor.editorkit;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the styled text of an SVG <code>flowRoot</code> into a Swing {@link Document}: the inverse
 * of {@link BatikTextWriter}. Each <code>flowPara</code> becomes one paragraph, its
 * <code>flowSpan</code>s become runs of text, and the CSS properties and SynTree attributes that
 * the writer writes become the matching {@link StyleConstants} attributes.
 */
public class BatikTextReader {

	/**
	 * Matches text that holds only whitespace including a line break: the newline terminals and
	 * indentation written for readability, which are no part of the text.
	 */
	public static final Pattern IGNORE_READABILITY_WHITESPACE = Pattern.compile("\\s*[\\r\\n]\\s*");

	/** The resolution assumed when the screen's cannot be asked for. */
	private static final int DEFAULT_SCREEN_DPI = 96;

	/**
	 * Converts a size in points (1/72 inch) to pixels at the given resolution. For example, 12pt at
	 * 96 dpi is 16px.
	 */
	public static float convertPointsToPixels(float points, int dpi) {
		return points * dpi / 72.0f;
	}

	/**
	 * Returns the resolution of the screen the component is shown on, or 96 when there is no
	 * screen or the toolkit cannot tell.
	 */
	public static int getScreenDPI(Component component) {
		if (GraphicsEnvironment.isHeadless()) {
			return DEFAULT_SCREEN_DPI;
		}
		try {
			Toolkit toolkit = (component != null) ? component.getToolkit() : Toolkit.getDefaultToolkit();
			return toolkit.getScreenResolution();
		} catch (Exception e) {
			return DEFAULT_SCREEN_DPI;
		}
	}

	/**
	 * Inserts the text of the <code>flowRoot</code> in the given SVG document (its document element
	 * or first descendant) at <code>pos</code> in the Swing document.
	 */
	public static void read(org.w3c.dom.Document svg, StyledDocument doc, int pos) throws BadLocationException {
		Element root = svg.getDocumentElement();
		Element flowRoot = "flowRoot".equals(root.getLocalName()) ? root : firstElement(root, "flowRoot");
		Element flowDiv = (flowRoot == null) ? null : firstElement(flowRoot, "flowDiv");
		if (flowDiv == null) {
			return;
		}
		NodeList paragraphs = flowDiv.getElementsByTagNameNS(BatikTextWriter.SVGNS, "flowPara");
		int offset = pos;
		SimpleAttributeSet lastRun = new SimpleAttributeSet();
		for (int i = 0; i < paragraphs.getLength(); i++) {
			Element paragraph = (Element) paragraphs.item(i);
			int paragraphStart = offset;

			SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet();
			StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_LEFT);
			SimpleAttributeSet paragraphRun = new SimpleAttributeSet();
			applyStyle(paragraph, paragraphRun, paragraphAttributes);
			offset = readRuns(paragraph, paragraphRun, doc, offset, lastRun);

			if (i < paragraphs.getLength() - 1) {
				doc.insertString(offset, "\n", lastRun);
				offset++;
			}
			doc.setParagraphAttributes(paragraphStart, offset - paragraphStart, paragraphAttributes, false);
		}
	}

	/**
	 * Inserts the text children of a flowPara or flowSpan with the given inherited style, flowSpans
	 * adding their own. Returns the offset after the inserted text; <code>lastRun</code> is left
	 * holding the style of the last run.
	 */
	private static int readRuns(Element parent, AttributeSet style, StyledDocument doc, int offset, SimpleAttributeSet lastRun)
			throws BadLocationException {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				String text = child.getNodeValue();
				if (text.isEmpty() || IGNORE_READABILITY_WHITESPACE.matcher(text).matches()) {
					continue;
				}
				doc.insertString(offset, text, style);
				offset += text.length();
				lastRun.removeAttributes(lastRun);
				lastRun.addAttributes(style);
			} else if ("flowSpan".equals(child.getLocalName())) {
				SimpleAttributeSet spanStyle = new SimpleAttributeSet(style);
				applyStyle((Element) child, spanStyle, null);
				offset = readRuns((Element) child, spanStyle, doc, offset, lastRun);
			}
		}
		return offset;
	}

	/**
	 * Maps the style attribute and the SynTree attributes of a flowPara or flowSpan onto character
	 * attributes, and its text-align onto the paragraph attributes when those are given.
	 */
	private static void applyStyle(Element element, MutableAttributeSet character, MutableAttributeSet paragraph) {
		boolean superscript = false;
		boolean subscript = false;
		boolean smallCaps = false;
		for (String declaration : element.getAttribute("style").split(";")) {
			int colon = declaration.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String property = declaration.substring(0, colon).trim();
			String value = declaration.substring(colon + 1).trim();
			switch (property) {
			case "text-align":
				if (paragraph != null) {
					StyleConstants.setAlignment(paragraph, "middle".equals(value) ? StyleConstants.ALIGN_CENTER
							: "end".equals(value) ? StyleConstants.ALIGN_RIGHT : StyleConstants.ALIGN_LEFT);
				}
				break;
			case "font-size":
				StyleConstants.setFontSize(character, (int) Math.round(parsePoints(value)));
				break;
			case "font-family":
				StyleConstants.setFontFamily(character, value.replaceAll("^['\"]|['\"]$", ""));
				break;
			case "font-weight":
				StyleConstants.setBold(character, "bold".equals(value) || "bolder".equals(value));
				break;
			case "font-style":
				StyleConstants.setItalic(character, "italic".equals(value) || "oblique".equals(value));
				break;
			case "text-decoration":
				StyleConstants.setUnderline(character, value.contains("underline"));
				StyleConstants.setStrikeThrough(character, value.contains("line-through"));
				break;
			case "fill":
				if (value.matches("#[0-9a-fA-F]{6}")) {
					StyleConstants.setForeground(character, new Color(Integer.parseInt(value.substring(1), 16)));
				}
				break;
			case "baseline-shift":
				double shift = parsePoints(value);
				superscript = shift > 0;
				subscript = shift < 0;
				break;
			case "font-variant":
				smallCaps = "small-caps".equals(value);
				break;
			default:
				break;
			}
		}

		if (superscript || subscript) {
			StyleConstants.setSuperscript(character, superscript);
			StyleConstants.setSubscript(character, subscript);
			// The writer gives the reduced size; the document keeps the size of the base text.
			String scriptSize = element.getAttribute(BatikTextDocument.SUB_SUPERSCRIPT_SIZE_ATTRIBUTE);
			double reduced = scriptSize.isEmpty() ? StyleConstants.getFontSize(character) : parsePoints(scriptSize);
			StyleConstants.setFontSize(character,
					(int) Math.round(reduced / BatikTextDocument.SUB_SUPERSCRIPT_SCALING_FACTOR));
		}
		String smallCapsSize = element.getAttribute(BatikTextDocument.SMALL_CAPS_FONT_SIZE_ATTRIBUTE);
		if (smallCaps && !smallCapsSize.isEmpty()) {
			character.addAttribute(BatikTextDocument.SMALL_CAPS_FONT_SIZE_ATTRIBUTE, parsePoints(smallCapsSize));
		}
	}

	/** Reads a number such as "12pt", "6.96pt;" or "63.0%", dropping its unit. */
	private static double parsePoints(String value) {
		return Double.parseDouble(value.replaceAll("[^0-9.+-]", ""));
	}

	private static Element firstElement(Element parent, String localName) {
		NodeList found = parent.getElementsByTagNameNS(BatikTextWriter.SVGNS, localName);
		return (found.getLength() > 0) ? (Element) found.item(0) : null;
	}
}
