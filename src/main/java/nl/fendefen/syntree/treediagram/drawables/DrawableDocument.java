package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Document;
import nl.fendefen.syntree.hierarchicalmodel.nodecontent.DocumentContent;
import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.EditLabelOverlay;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.bridge.TextUtilities;
import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.anim.dom.SVGOMElement;
import org.apache.batik.dom.svg.SVGOMRect;
import org.apache.batik.anim.dom.SVGOMFlowDivElement;
import org.apache.batik.anim.dom.SVGOMFlowParaElement;
import org.apache.batik.anim.dom.SVGOMFlowSpanElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGLocatable;
import org.w3c.dom.svg.SVGRect;

/**
 * A text box that draws a styled document.
 *
 */
public class DrawableDocument extends DrawableObject {
	
	/**
	 * The flow root element holding the text.
	 */
	protected Element flowRoot;
	
	/**
	 * The flow div holding the paragraphs.
	 */
	protected SVGOMFlowDivElement flowDiv;
	
	/**
	 * The flow text box border.
	 */
	protected Element flowPath;
	
	/**
	 * The background rectangle.
	 */
	protected Element bg;
	
	/**
	 * Debug path.
	 */
	protected Element testPath;
	
	/**
	 * The box width as last calculated.
	 */
	protected float cachedWidth = 0;
	
	/**
	 * The boxheight as last calculated.
	 */
	protected float cachedHeight = 0;
		
	/**
	 * The document element a subclass draws.
	 */
	protected nl.fendefen.syntree.hierarchicalmodel.annotations.Document objDoc;
	
	/**
	 * The document.
	 */
	protected DocumentContent doc;
	
	/**
	 * true while we're in editing mode.
	 */
	protected boolean amEditing = false;
	
	/**
	 * The minimum dimensions.
	 */
	private SVGRect mindims = null;
	
	/**
	 * Creates a new DrawableDocument.
	 * @param tv The tree view that is to contain the new node.
	 */
	private DrawableDocument(TreeView tv) {
		super(tv);		
		fixed = true;
	}
	
	/**
	 * Creates a DrawableDocument for the given model element.
	 * @param _tv The tree view that is to contain the new node.
	 * @param _doc The model element to be visualized.
	 */
	public DrawableDocument(TreeView _tv, nl.fendefen.syntree.hierarchicalmodel.annotations.Document _doc) {
		this(_tv);							
		objDoc = _doc;
		doc = _doc.content;		
		super.grabTweaks();		
	}
	
	/**
	 * Creates a DrawableDocument for the given model element.
	 * @param _tv The tree view that is to contain the new node.
	 * @param _doc The model element to be visualized.
	 */
	public DrawableDocument(TreeView _tv, DocumentContent _doc) {
		this(_tv);										
		doc = _doc;		
		super.grabTweaks();		
	}
			
	/**
	 * Empties flowDiv and rebuilds one flowPara per paragraph of the document. Removing children
	 * while walking the live child list can skip nodes, so the outer loop repeats until none are
	 * left.
	 */
	private void buildSVG() {
		while(flowDiv.getChildElementCount() > 0) for(Node n : TreeView.nodeListIterator(flowDiv.getChildNodes())) flowDiv.removeChild(n);
		
		javax.swing.text.Element root = doc.getDefaultRootElement();
		
		for(int i = 0; i < root.getElementCount(); i++) {
			Element elm = docToSVG(root.getElement(i));
			flowDiv.appendChild(elm);
		}		
	}
		
	@SuppressWarnings("unchecked")
	/**
	 * Calculates the dimensions of a flowDiv.
	 * @param flowDiv The flowDiv.
	 * @return The dimensions of the flowDiv.
	 */
	private SVGRect flowDivDims(SVGOMFlowDivElement flowDiv) {
		// Width is the widest paragraph and height is the sum of the paragraph heights. For
		// example, paragraphs of 40x12 and 30x14 give 40x26.
		SVGRect ret = new SVGOMRect(0,0,0,0);
		for(Node n : TreeView.nodeListIterator(flowDiv.getChildNodes())) {
			if(n instanceof SVGOMFlowParaElement) {
				SVGRect tmp = flowParaDims((SVGOMFlowParaElement)n);
				if(tmp.getWidth() > ret.getWidth()) ret.setWidth(tmp.getWidth());
				ret.setHeight(ret.getHeight() + tmp.getHeight());
			}
		}
		return ret;
	}
	
	/**
	 * Calculates the dimensions of a flow paragraph.
	 * @param flowPara The flowPara.
	 * @return The dimensions of the flow paragraph.
	 */
	@SuppressWarnings("unchecked")
	private SVGRect flowParaDims(SVGOMFlowParaElement flowPara) {
		Element text = tv.doc.createElementNS("http://www.w3.org/2000/svg", "text");
		for(Node n : TreeView.nodeListIterator(flowPara.getChildNodes())) {
			if(n instanceof SVGOMFlowSpanElement) flowSpanDims((SVGOMFlowSpanElement)n, text);
		}
		// getBBox needs the text element to be in the rendered tree. So it is added to the group
		// only long enough to measure, then removed again.
		this.appendToGroup(text);
		this.appendGroup();
		SVGRect bbox = ((SVGLocatable)text).getBBox();
		SVGRect ret = new SVGOMRect(0,0,minDimensions().getWidth(),minDimensions().getHeight());
		// With no bounding box, the paragraph counts as the minimum node size.
		if(bbox != null) {
			ret = new SVGOMRect(0,0,bbox.getWidth(),bbox.getHeight());	
		}
			
		text.getParentNode().removeChild(text);
		return ret;
	}
	
	/**
	 * Calculates the dimensions of a flow span.
	 * @param flowSpan The flow span.
	 * @param text The text element containing the flow span.
	 */
	private void flowSpanDims(SVGOMFlowSpanElement flowSpan, Element text) {
		Element tspan = tv.doc.createElementNS("http://www.w3.org/2000/svg", "tspan");
		tspan.setAttributeNS(null, "style", flowSpan.getAttributeNS(null, "style"));
		// Only the span's first child is copied. For leaf spans built by textElmToSVG, that child
		// is the text node.
		tspan.appendChild(flowSpan.getFirstChild().cloneNode(true));
		text.appendChild(tspan);
	}
			
	/**
	 * Gives the minimum dimensions of a node.
	 * @return A SVG rectangle the width and height of which represent the dimensions of a node
	 * without a label.
	 */
	private SVGRect minDimensions() {
		// One rectangle is reused and returned to every caller, so callers must not change it. The
		// setting is read again on each call, so a changed minimum takes effect on the next
		// layout.
		if(mindims == null) mindims = new SVGOMRect(0,0,0,0);
		float minSize = (Float)tv.getSetting("tv-label-min-size");
		mindims.setWidth(minSize);
		mindims.setHeight(minSize);
		return this.mindims;
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * Calculates the dimensions of a flowDiv.
	 * @param flowDiv The flowDiv.
	 * @return The dimensions of the flowDiv.
	 */
	private SVGRect reFlowDivDims(SVGOMFlowDivElement flowDiv) {
		float width = 0;
		float height = 0;
		
		for(Node n : TreeView.nodeListIterator(flowDiv.getChildNodes())) {
			if(n instanceof SVGOMFlowParaElement) {
				SVGRect extent = reFlowParaDims((SVGOMFlowParaElement)n);
				width = Math.max(width,  extent.getWidth());
				height += extent.getHeight();
			}
		}				
		// Adds two units to each side total. For example, paragraphs of 50x12 and 48x14 give
		// 52x28.
		width += 2;
		height += 2;
		return new SVGOMRect(0f,0f,width,height);
	}
	
	/**
	 * Calculates the dimensions of a flow paragraph from the extents of its characters.
	 * @param flowPara The flowPara.
	 * @return The dimensions of the flow paragraph.
	 */
	@SuppressWarnings("unchecked")
	private SVGRect reFlowParaDims(SVGOMFlowParaElement flowPara) {
		float width = 0, height = 0;
		// Treats the paragraph as a single line: character widths are added and the tallest
		// character sets the height.
		for(int i = 0; i < flowPara.getNumberOfChars(); i++) {
			SVGRect extent = flowPara.getExtentOfChar(i);
			width += extent.getWidth();
			height = Math.max(height, extent.getHeight());
		}
		// Batik puts the characters of a span on a line 1.1 times its font size high (line-height
		// "normal"), which in some fonts is taller than the characters. A span whose characters
		// are not laid out, such as a lone newline, takes no line.
		for(Node n : TreeView.nodeListIterator(flowPara.getChildNodes())) {
			if(((SVGOMFlowSpanElement)n).getNumberOfChars() > 0) height = Math.max(height, 1.1f * TextUtilities.convertFontSize((Element)n));
		}
		return new SVGOMRect(0,0,width,height);
	}
	
	/**
	 * Calculates the screen dimensions from the text.
	 * The dimensions are put into the <code>flowPath</code>, <code>bg</code> and <code>testPath</code> variables
	 */
	private void updateDimensions() {
		float height, width;
		width = minDimensions().getWidth();
		height = minDimensions().getHeight();		
		
		// A hidden box skips text measurement and keeps the minimum size.
		if(!isHidden()) {
			try {
				SVGRect dimz = flowDivDims(flowDiv);
				// The first pass sizes the flow region at ten times the measured text, so the text
				// lays out unwrapped. For example, 40x26 becomes a 400x260 region. This must
				// happen before reFlowDivDims reads the character extents.
				width = dimz.getWidth()*10;
				height = dimz.getHeight()*10;
			} catch (Exception ex) {
				UIUtilities.handleException(ex, null, tv.getModel());
			}
			flowPath.setAttributeNS(null, "d", "M0,0 l0.0," + height + " l" + width + "," + 0f + " l" + 0f + "," + (-height) + " z");
		
			try {
				SVGRect extent = reFlowDivDims(flowDiv);
				// If this pass throws, width and height keep the tenfold values from the first
				// pass.
				width = Math.max(minDimensions().getWidth(), extent.getWidth());
				height = Math.max(minDimensions().getHeight(), extent.getHeight());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		cachedWidth = width;
		cachedHeight = height;
		
		// The box is centred on the origin. A 52x28 box starts at -26,-14.
		flowPath.setAttributeNS(null, "d", "M" + (-width/2.0) + "," + (-height/2.0) +
				" l" + 0f + "," + height +
				" l" + width + "," + 0f +
				" l" + 0f + "," + (-height) + " z");
		
		bg.setAttributeNS(null, "x", "" + -width/2f);
		bg.setAttributeNS(null, "y", "" + -height/2f);
		bg.setAttributeNS(null, "width", "" + width);
		bg.setAttributeNS(null, "height", "" + height);
		
		testPath.setAttributeNS(null, "d", "M" + (-width/2.0) + "," + (-height/2.0) +
				" l" + 0f + "," + height +
				" l" + width + "," + 0f +
				" l" + 0f + "," + (-height) + " z");
		testPath.setAttributeNS(null, "stroke", "#F00");
		testPath.setAttributeNS(null, "stroke-width", "1");
		testPath.setAttributeNS(null, "fill", "none");
	}
	
	
	/**
	 * Gets the current text box background colour.
	 * @return The requested colour.
	 */
	protected Color getColour() { 
		return super.getColour("tv-node-bg-colour");
	}
	
	/**
	 * Makes and returns the text box background.
	 * @return The background rectangle.
	 */
	protected Element makeBG() {		
		bg = tv.doc.createElementNS("http://www.w3.org/2000/svg", "rect");
		bg.setAttributeNS(null, "stroke", TreeView.colourToHTML((Color)tv.getSetting("tv-node-bg-colour")));		
		bg.setAttributeNS(null, "width", "0");
		bg.setAttributeNS(null, "height", "0");				
		return bg;
	}
		
	/**
	 * Constructs and initializes the interface note container (flowRoot) that surrounds the text.
	 * @return The flowRoot that was put in place.
	 */
	protected Element makeFlowRoot() {
		flowRoot = tv.doc.createElementNS("http://www.w3.org/2000/svg", "flowRoot");		
		Element flowRegion = tv.doc.createElementNS("http://www.w3.org/2000/svg", "flowRegion");
		flowPath = tv.doc.createElementNS("http://www.w3.org/2000/svg", "path");
		flowDiv = (SVGOMFlowDivElement)tv.doc.createElementNS("http://www.w3.org/2000/svg", "flowDiv");
		
		flowRoot.setAttributeNS(null, "fill", "none");				
		
		flowPath.setAttributeNS(null, "stroke-width", "0");
		flowPath.setAttributeNS(null, "d", "M0,0 l1,1 z");
			
		flowRegion.appendChild(flowPath);
		flowRoot.appendChild(flowRegion);
		flowRoot.appendChild(flowDiv);
		this.appendToGroup(flowRoot);
		
		testPath = tv.doc.createElementNS("http://www.w3.org/2000/svg", "path");
		
		// update needs bg, flowPath, flowDiv and testPath, so they must all exist before this
		// call.
		update(doc);			
		
		return flowRoot;
	}
		
	/**
	 * Converts a SwingUI text document to an SVG flowPara element.
	 * @param elm The SwingUI equivalent to the requested SVG subtree.
	 * @return The produced SVG flowPara.
	 */
	public Element docToSVG(javax.swing.text.Element elm) {		
		Element ret = tv.doc.createElementNS("http://www.w3.org/2000/svg", "flowPara");
		// Paragraph alignment is taken from the first run only.
		AttributeSet attrs = elm.getElement(0).getAttributes();
		
		ret.setAttributeNS(null, "text-align", StyleToCSSConverter.convertAlignment(attrs.getAttribute(StyleConstants.Alignment)));
		
		for(int i = 0; i < elm.getElementCount(); i++) {
			Element child = textElmToSVG(elm.getElement(i));
			if(child != null) ret.appendChild(child);
		}
		return ret;
	}
	
	@Override
	public void draw() {
		// bg must exist before makeFlowRoot calls update. It is appended before the flowRoot so it
		// is painted beneath the text.
		this.makeBG();		
		this.makeGroup();
		this.appendGroup();
		this.appendToGroup(bg);
		this.makeFlowRoot();
	}
	
	/**
	 * Starts an edit label overlay to change the title of this box.
	 */
	public void editLabel() {
		EditLabelOverlay leo = new EditLabelOverlay(tv, (SVGOMElement)this.group, doc);
		tv.getOverlays().add(leo);
		tv.getInteractors().add(leo);
		amEditing = true;
		leo.start();
	}
	

	@Override
	public ActionGroup getActions() {
		ActionGroup ret = super.getActions();
		ret.add(this.title(), new ActionGroup(tv.getControl().getEditLabelAction()));
		return ret;
	}
	
	@Override
	public String getIDPrefix() {
		return "textbox";
	}	
	
	@Override
	public void onMouseClick(DOMMouseEvent evt) {
		if(!this.amEditing) super.onMouseClick(evt);
	}
	
	@Override
	public void onMouseOut(DOMMouseEvent evt) {		
		// Reapplying the selection state restores the stroke colour that onMouseOver may have
		// changed.
		selectMe(amSelected());		
		bg.setAttributeNS(null, "stroke-width", "1");
	}
	
	@Override
	public void onMouseOver(DOMMouseEvent evt) {
		if(amSelected()) bg.setAttributeNS(null, "stroke-width", "2");
		else bg.setAttributeNS(null, "stroke", TreeView.colourToHTML((Color)tv.getSetting("tv-node-hover-colour")));
	}
	
	@Override
	public void onMouseUp(DOMMouseEvent evt) {
		// A double click of the primary button without Ctrl opens the editor.
		if((evt.getButton() == 0) && (evt.getDetail() == 2) && !evt.getCtrlKey()) this.editLabel();
	}
	
	@Override
	public void selectMe(boolean selected) {
		super.selectMe(selected);
		Color clr;
		if(selected) clr = (Color)tv.getSetting("selection-colour");
		else clr = getColour();
		bg.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
	}
	
	/**
	 * Converts given SwingUI element to SVG.
	 * @param elm The SwingUI equivalent to the requested SVG subtree.
	 * @return The SVG subtree equivalent to the given SwingUI tree.
	 */
	public Element textElmToSVG(javax.swing.text.Element elm) {		
			String content;		
			
			try {				
				// The text is read for every element but used only when the element is a leaf.
				content = doc.getText(elm.getStartOffset(), elm.getEndOffset() - elm.getStartOffset());	
			} catch(BadLocationException e1) {
				return null;
			}
			
			Element ret = tv.doc.createElementNS("http://www.w3.org/2000/svg", "flowSpan");					
			// The defaults are applied first and the element's own attributes override them, so
			// the CSS carries both.
			Style style = doc.addStyle("", null);
			Settings.defaultStyle(style, model);
						
			AttributeSet attrs = elm.getAttributes();
			
			style.addAttributes(attrs);
			
			String css = StyleToCSSConverter.mapToString(StyleToCSSConverter.attrToMap(style));
			ret.setAttributeNS(null, "style", css);	
		
			if(!elm.isLeaf()) {
				for(int i = 0; i < elm.getElementCount(); i++) ret.appendChild(textElmToSVG(elm.getElement(i)));				
			} else {								
				ret.appendChild(tv.doc.createTextNode(content));
			}
			
			return ret;		
	}
	
	@Override
	public HierarchicalObject that() {
		// Null when this box was built from a DocumentContent alone.
		return (objDoc != null) ? objDoc : null;
	}
	
	@Override
	public String title() {		
		return "Note";
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean update(Object obj) {
		if(!(obj instanceof StyledDocument) && !(obj instanceof nl.fendefen.syntree.hierarchicalmodel.annotations.Document)) {
			System.out.println("DrawDoc obj is not StyledDoc: " + obj.getClass().getName());
			return false;
		}
		
		// A StyledDocument that is not a DocumentContent passes the check but leaves doc as it
		// was.
		if(obj instanceof DocumentContent) doc = (DocumentContent)obj;
		else if(obj instanceof nl.fendefen.syntree.hierarchicalmodel.annotations.Document) doc = ((nl.fendefen.syntree.hierarchicalmodel.annotations.Document)obj).content;
		super.grabTweaks();
		
		// The SVG must be rebuilt before measuring, because updateDimensions reads the new
		// paragraphs.
		buildSVG();		
		updateDimensions();
		
		/* Hiding and cosmetics */
		bg.setAttributeNS(null, "fill-opacity", "1.0");
		// A hidden box keeps its outline but gets a transparent fill.
		if(isHidden()) bg.setAttributeNS(null, "fill-opacity", "0.0");
		
		bg.setAttributeNS(null, "fill", TreeView.colourToHTML(getColour()));
		// An untouched document is drawn with a dashed outline.
		if(doc.virgin()) bg.setAttributeNS(null, "stroke-dasharray", "2,2");		
		else bg.removeAttributeNS(null, "stroke-dasharray");
		// Pushing new content ends editing, so mouse clicks reach the superclass again.
		amEditing = false;
		super.update();
		return true;
	}

}
