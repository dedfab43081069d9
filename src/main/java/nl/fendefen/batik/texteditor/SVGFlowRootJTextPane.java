package nl.fendefen.batik.texteditor;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.undo.UndoManager;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.fendefen.batik.texteditor.editorkit.BatikTextDocument;
import nl.fendefen.batik.texteditor.editorkit.BatikTextEditorKit;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMPathElement;
import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVGOMFlowRootElement;
import org.apache.batik.bridge.TextNode;
import org.apache.batik.gvt.flow.BlockInfo;
import org.apache.batik.bridge.FlowTextPainter;
import org.apache.batik.gvt.text.GVTAttributedCharacterIterator;
import org.apache.batik.swing.svg.JSVGComponent;
import org.apache.batik.swing.svg.SVGUserAgentGUIAdapter;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGPathSeg;

/**
 * An extension of Java's JTextPane in order to edit, manipulate, and parse the contents
 * of flowed text elements.
 * 
 */
public class SVGFlowRootJTextPane extends JTextPane {
	
	/** The standard SVG 1.1 namespace. */
	private static final String SVGNS = "http://www.w3.org/2000/svg";
	
	/** The flow root element in the document for which the text pane displays a graphical representation. */
	protected SVGOMFlowRootElement flowRoot = null;
	/** The component in which the graphical representation is displayed. */
	protected JSVGComponent parentComponent = null;
	/** The object displaying exceptions that occur to the user.
	 * @see SVGUserAgentGUIAdapter */
	protected SVGUserAgentGUIAdapter exceptionHandler = null;
	/** The object managing the undo and redo actions for the SVG graphical
	 *  representation of the text. */
	protected UndoManager undoManager = null;
	
	/**
	 * The constructor of this class.
	 * @param theFlowRoot The flow root element in which the document for which
	 *        the graphical representation is displayed.
	 * @param component The component in which the graphical representation of the text
	 *        is displayed.
	 * @param theUndoManager The object managing the undo and redo actions for the SVG graphical         
	 *         representation of the text.
	 */
	public SVGFlowRootJTextPane(SVGOMFlowRootElement theFlowRoot, JSVGComponent component, UndoManager theUndoManager){
		initComponent(theFlowRoot, component, theUndoManager);
	}
	
	/**
	 * Alternative constructor for when the information is processed without
	 * a graphical representation (a JSVGComponent).
	 */
	public SVGFlowRootJTextPane(SVGOMFlowRootElement theFlowRoot, UndoManager theUndoManager){
		initComponent(theFlowRoot, null, theUndoManager);	
	}
	
	
	/**
	 * The constructor of this class.
	 * 
	 * @param theFlowRoot The flow root element in which the document for
	 *        which the graphical representation is displayed.
	 * @param component The component in which the graphical
	 *        representation of the text is displayed.
	 * @param document The text document, with every text edit operation 
	 *        of the associated JTextPane will be stored.
	 * @param theUndoManager The object managing the undo and redo actions
	 *        for the SVG graphical representation of the text.
	 */
	public SVGFlowRootJTextPane(SVGOMFlowRootElement theFlowRoot, JSVGComponent component, BatikTextDocument document, UndoManager theUndoManager){
		super(document);
		initComponent(theFlowRoot, component, theUndoManager);
	}
	
	/**
	 * Alternative constructor for when the information is processed without
	 * a graphical representation (a JSVGComponent).
	 */
	public SVGFlowRootJTextPane(SVGOMFlowRootElement theFlowRoot, BatikTextDocument document, UndoManager theUndoManager){
		super(document);
		initComponent(theFlowRoot, null, theUndoManager);	
	}
	
	/**
	 * Initialises the component using the parameters passed to the Constructor.
	 * @param theFlowRoot The flow root element in which the document for
	 *        which the graphical representation is displayed.
	 * @param component The component in which the graphical
	 *        representation of the text is displayed.
	 * @param theUndoManager The object managing the undo and redo actions
	 *        for the SVG graphical representation of the text.
	 */
	protected void initComponent(SVGOMFlowRootElement theFlowRoot, JSVGComponent component, UndoManager theUndoManager){
		flowRoot = theFlowRoot;
		parentComponent = component;
		undoManager = theUndoManager;
		exceptionHandler = new SVGUserAgentGUIAdapter(parentComponent);
		
		// Associate the Batik editor kit with the SVG content type
		registerEditorKitForContentType("image/svg+xml", BatikTextEditorKit.class.getName());
			 
		// Register custom paste-from-clipboard and delete-selected-text actions
		ActionMap actionMap = getActionMap();
		actionMap.put("paste-from-clipboard", new BatikTextEditorKit.TextEditorPasteAction());
		actionMap.put("delete-selected-text", new BatikTextEditorKit.DeleteSelectedTextAction());
				
		// setParentComponent reads flowRoot, so that field must be set first.
		if(parentComponent != null){
			setParentComponent(parentComponent);
		}
		if(undoManager != null){
			// The listener goes on the current document only. A document set later through
			// setDocument is not listened to.
			getDocument().addUndoableEditListener(undoManager);
		}
	}
	
	/**
	 * Method used by Swing JTextPane to initialise the
	 * custom editor kit
	 */
	protected EditorKit createDefaultEditorKit() {
    	// The kit starts without an editor; setParentComponent links it to this pane.
    	return new BatikTextEditorKit(null);
    }
	
	/**
     * Get the EditorKit for this JTextPane instance.
     * 
     * @return batikTextEditorKit the custom text editor kit for this Batik
     *                            text pane
     */
    protected final BatikTextEditorKit getBatikTextEditorKit() {
		return (BatikTextEditorKit) getEditorKit();		
	}
	
	/**
	 * Prepares the contents of this <code>JTextPane</code>
	 * to display the textual contents of the associated
	 * svg:flowRoot element in its document. 
	 */
	public void readFromFlowRootElement(){			
		try{
			EditorKit kit = getEditorKit();
			SVG12DOMImplementation implementation;
			implementation = (SVG12DOMImplementation) SVG12DOMImplementation.getDOMImplementation();
    		// The flowRoot is wrapped in its own svg root so the serialized text is a complete SVG
    		// document. The deep import leaves the original element in its tree.
    		Document placeHolder = implementation.createDocument(SVGNS, "svg", null);
    		Node importedFlowRoot = placeHolder.importNode(flowRoot, true);
    		placeHolder.getDocumentElement().appendChild(importedFlowRoot);
    		
    		Transformer transformer = TransformerFactory.newInstance().newTransformer();
    		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    		ByteArrayOutputStream output = new ByteArrayOutputStream();
    		transformer.transform(new DOMSource(placeHolder), new StreamResult(output));
    		javax.swing.text.Document attachedDoc = getDocument();
    		setDocument(new BatikTextDocument());
    		kit.read(new ByteArrayInputStream(output.toByteArray()), attachedDoc, 0);
    		setDocument(attachedDoc);
    		
    		// wipe all undos after loading additional data
    		if(undoManager != null) undoManager.discardAllEdits();
			
		}catch(Exception e){
			exceptionHandler.displayError(e);
			e.printStackTrace();
		}
		
	}
	
	/** 
	 * Retrieves the specified line of text from the <code>SVGOMFlowRootElement</code>
	 * that is currently being edited.
	 * 	  
	 * @param lineNumber The relative line number of the line of text to retrieve.
	 * @return The specified <code>svg:flowPara</code> element node. 
	 */
	public Node getLineFromFlowRoot(int lineNumber){
		Node line = null;	
			
		// Paragraphs are counted in document order over all descendants.
		NodeList foundTags = flowRoot.getElementsByTagNameNS(SVGNS, "flowPara");
		if(foundTags.getLength() > 0){
			// lineNumber is 1-based. An index outside the list yields null.
			line = foundTags.item(lineNumber - 1);
		}
		
		return line;
	}
	
	/**
	 * Converts the current contents of the text pane into an svg:flowRoot element,
	 * which (in its turn) replaces the svg:flowRoot element that is associated with 
	 * this instance (and whose document is being edited) anywhere in the
	 * associated SVG document.
	 */
	public void convertToFlowRootElement(){
		Document parsedSVGDoc = null;
		try {
			parsedSVGDoc = parseToSVGDocument(getText());
		} catch (IOException e) {
			exceptionHandler.displayError(e);
			e.printStackTrace();
		}
		// If parsing failed, the document tree is left unchanged.
		if(parsedSVGDoc != null){
			// Only the first flowRoot in the edited text is used.
			Node parsedFlowRoot = parsedSVGDoc.getDocumentElement().getElementsByTagNameNS(SVGNS, "flowRoot").item(0);
			Document ownerDoc = flowRoot.getOwnerDocument();
			SVGOMFlowRootElement importedNode = (SVGOMFlowRootElement) ownerDoc.importNode(parsedFlowRoot, true);
			// The sibling and parent are read before removal, because afterwards they are null.
			// The new element is inserted at the same position.
			Node oldNodeSibling = flowRoot.getNextSibling();
			Node parentNode = flowRoot.getParentNode();
			flowRoot.getParentNode().removeChild(flowRoot);
			// Attributes of the old element that the edited markup lacks carry over to the new
			// one.
			copyMissingAttributes(flowRoot, importedNode);
			if (flowRoot.getEventSupport() != null) {
				if (importedNode.getEventSupport() == null) {
					importedNode.initializeEventSupport();
				}
				flowRoot.getEventSupport().moveEventListeners(importedNode.getEventSupport());
			}
			if(oldNodeSibling != null) {
				oldNodeSibling.getParentNode().insertBefore(importedNode, oldNodeSibling );
			}
			else{
				parentNode.appendChild(importedNode);
			}
			// From here on the pane refers to the new element; the removed one is no longer in the
			// tree.
			flowRoot = importedNode;
		}
	}
	
	/**
	 * Parses the supplied text to an SVG XML DOM Document.
	 * @param svgXMLCode The (XML compliant) text to be parsed to an SVG document.
	 * @return SVGDocument The SVG document containing the given text.
	 * @throws IOException If a problem occurs with converting the supplied data to 
	 *                     an SVG document.
	 */
	public static Document parseToSVGDocument(String svgXMLCode) throws IOException{
		String parser = XMLResourceDescriptor.getXMLParserClassName();
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
		
		Document dom = null;
		
		// Null text is reported as an IOException rather than parsed.
		if(svgXMLCode != null){
			// Prepend the XML prolog, which the document factory expects
			dom = factory.createSVGDocument(null, new StringReader( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + svgXMLCode));
		}else {
			throw new IOException("An unknown error occurred while transforming the edited text to graphics.\n" +
					"Unfortunately the edited text was lost.\n" +
					"Reinputting the text is the only option to recover, I'm afraid.");
		}
		
		return dom;
	}
	
	/**
	 * Copies the attributes found in <code>source</code> that are missing in
	 * <code>destination</code> (and always the <code>d</code> attribute) into <code>destination</code>.
	 * 
	 * @param source The node with the original set of attributes. Must be
	 *        an element (<code>Node.getNodeType == Node.ELEMENT_NODE</code>).
	 * @param destination The node to which the set of attributes must be copied.
	 *        Must also be an element (<code>Node.getNodeType == Node.ELEMENT_NODE</code>).
	 * @throws DOMException (Type <code>INVALID_ACCESS_ERR</code>) when supplied nodes are 
	 *         not of the required type.
	 */
	public static void copyMissingAttributes(Node source, Node destination) throws DOMException{
		NamedNodeMap srcAttributes = source.getAttributes();
		// getAttributes is null for any node that is not an element.
		if(srcAttributes != null){
			NamedNodeMap destAttributes = destination.getAttributes();
			if(destAttributes != null){
				// iterate over all "old" attributes of flowRoot tag and compare to new ones
				// copy over those that do not exist yet in the edited flowRoot data
				// and always the 'd' attribute
				for(int i = 0; i < srcAttributes.getLength(); i++){
					Node srcAttr = srcAttributes.item(i);
					// An existing attribute of the same name is replaced by setNamedItem, so "d"
					// from the source always wins.
					if(destAttributes.getNamedItem(srcAttr.getNodeName()) == null || srcAttr.getNodeName().equals("d")) {
						destAttributes.setNamedItem(srcAttr.cloneNode(true));
					}
				}
			}else{
				throw new DOMException(DOMException.INVALID_ACCESS_ERR, "Invalid destination node to copy attributes from.\n" +
						"Destination node '" + destination.getNodeName() + "' is of type '" + destination.getNodeType() + "' " +
						"must be '" + Node.ELEMENT_NODE + "'.");
			}
		}else{
			throw new DOMException(DOMException.INVALID_ACCESS_ERR, "Invalid source node to copy attributes from.\n" +
					"Source node '" + source.getNodeName() + "' is of type '" + source.getNodeType() + "' " +
					"must be '" + Node.ELEMENT_NODE + "'.");
		}
	}
	
	/**
	 * Associates this text pane with the supplied parent component.
	 * Necessary for correct determining of line wrapping area.
	 * @param theParentComponent The component in which the graphical representation of the text
     *        is displayed.
	 */
	public void setParentComponent(JSVGComponent theParentComponent){
		parentComponent = theParentComponent;
		// associate the editor kit with this pane to enforce correct UI updates
		// upon text edits.
		NodeList flowRegionPaths = flowRoot.getElementsByTagNameNS(SVGNS, "path"); 
		// Only the first path in the flowRoot is checked, and its parent must be named flowRegion.
		// Otherwise the kit is not linked to this pane and only an error is shown.
		if(flowRegionPaths.getLength() > 0 && "flowRegion".equals(flowRegionPaths.item(0).getParentNode().getNodeName())){
			BatikTextEditorKit kit = getBatikTextEditorKit();
			kit.setEditor(this);
			// for updating the UI we now need to associate the Document with the parent component as well! 
			getDocument().putProperty("PARENT_COMPONENT", parentComponent);
		}else{
			exceptionHandler.displayError(new Exception("Cannot parse the label for the properties required for editing.\n" +
					"Cause: no <path> tag was found with a <flowRegion> tag as parent.\n" +
					"This specifies the area in which the label wraps and is required."));
		}
	}
	
	/**
	 * Determines the text wrap area (and updates the element in the
	 * document tree) for the text contained in the text area, based
	 * on the data contained in the <code>svg:flowText</code> element
	 * associated with the component in the document tree.
	 * @throws IOException If the text contained in the text area could not be parsed.
	 * @throws NoninvertibleTransformException 
	 */
	public void determineTextWrapArea() throws IOException, NoninvertibleTransformException{
		
		if(parentComponent != null){
			// The graphics node is looked up through the live bridge context, so the flowRoot must
			// already be rendered in parentComponent.
			BridgeContext ctx = parentComponent.getUpdateManager().getBridgeContext();
			TextNode gvtTextElement = (TextNode) ctx.getGraphicsNode(flowRoot);				
				
			FlowTextPainter painter = (FlowTextPainter)gvtTextElement.getTextPainter();
			BlockInfo[] blockInfos = getBlockInfos(gvtTextElement);				
				
			// get overall text width and height
			// determine the width of the enclosing tag
			double width = flowRoot.getBBox().getWidth();				
				
			// and set the new height of the text wrap area "enclosing"
			// the text in the flowRoot tag.
			BigDecimal highPrecisionHeight = BigDecimal.valueOf(0.0);
			// determine height by adding the heights of all lines of text together
			for(BlockInfo info:blockInfos){
				// convert via the string form to avoid float rounding differences
				highPrecisionHeight = highPrecisionHeight.add(new BigDecimal(Float.toString(info.getLineHeight())));					
			}
			// determine whether all the initially defined lines fit in the allowed text wrap area.
			// or whether the user added some more lines.
			Element defaultRoot = getDocument().getDefaultRootElement();
			// Paragraphs in the pane beyond the laid-out lines each get the last line's height.
			// For example, three paragraphs with two laid-out lines of 12.5 give 37.5.
			int eltCountDiff = defaultRoot.getElementCount() - blockInfos.length;
			if(eltCountDiff > 0 && blockInfos.length > 0){
				for(int i = 0; i < eltCountDiff; i++){
					// keep repeating the height of the last line
					BlockInfo info = blockInfos[blockInfos.length-1];
					highPrecisionHeight = highPrecisionHeight.add(new BigDecimal(Float.toString(info.getLineHeight())));
				}
			}
			// Limit the precision to four decimals, rounding away from zero
			double height = highPrecisionHeight.setScale(4, BigDecimal.ROUND_UP).doubleValue();
			// scale the final height up to prevent too much cutting off of the bottom of the text
			height += 1.0;
				
			// get path data of flow region created when loading the document
			SVGOMPathElement pathElement = (SVGOMPathElement) flowRoot.getElementsByTagNameNS(SVGNS, "path").item(0);
				
			// path starts with 'M' as it should?
			SVGPathSeg pathSeg = pathElement.getPathSegList().getItem(0);
			// The existing path is replaced, not edited, so only its first segment is checked. Any
			// other start aborts with an IOException and leaves "d" unchanged.
			if(pathSeg.getPathSegType() == SVGPathSeg.PATHSEG_MOVETO_ABS){
				// update its value
				String dAttribValue = "M" + (-0.5 * width) + "," + (-0.5 * height) + " ";
				dAttribValue += "l" + width + "," + (0.0f) + " ";
				dAttribValue += "l" + "0.0," +height + " ";
				dAttribValue += "l" + (-width) + "," + (0.0f) + " ";
				dAttribValue += "z";
					
				pathElement.setAttributeNS(null, "d", dAttribValue);
					
			}else{
				throw new IOException("'d' attribute of <path> tag does not start with required SVG absolute MOVE_TO segment (i.e. 'M').\n" +
						"Cannot validly recalculate text wrap area to reflect the edit.\n" +
						"Aborting conversion of text edits to SVG.");
			}
		}else{
			throw new IOException("Unfortunately, an error occurred while determining the text wrap area of the edited text.\n" +
					"The resulting label will probably have too much whitespace.\n" +
					"Technical details: Illegal call to method SVGFlowRootJTextPane.determineTextWrapArea(). SVGFlowRootJTextPane.parentComponent is null.");
		}
	}
	
	/**
	 * Collects the layout information of the laid-out paragraphs: the distinct
	 * <code>FLOW_PARAGRAPH</code> values over the runs of the text node's characters, one per
	 * non-empty <code>svg:flowPara</code>, in text order.
	 */
	private static BlockInfo[] getBlockInfos(TextNode textNode){
		List<BlockInfo> blockInfos = new ArrayList<BlockInfo>();
		AttributedCharacterIterator aci = textNode.getAttributedCharacterIterator();
		for(char c = aci.first(); c != CharacterIterator.DONE; c = aci.setIndex(aci.getRunLimit(GVTAttributedCharacterIterator.TextAttribute.FLOW_PARAGRAPH))){
			Object info = aci.getAttribute(GVTAttributedCharacterIterator.TextAttribute.FLOW_PARAGRAPH);
			if(info instanceof BlockInfo && !blockInfos.contains(info)){
				blockInfos.add((BlockInfo) info);
			}
		}
		return blockInfos.toArray(new BlockInfo[blockInfos.size()]);
	}
	
	/** 
	 * Gets the document tree element (<code>SVGOMFlowRootElement</code>) associated with
	 * this text pane.
	 * 
	 * @return <code>SVGOMFlowRootElement</code> flowRoot 
	 */
	public SVGOMFlowRootElement getSVGOMFlowRootElement(){ return flowRoot; }
	
	/** 
	 * Gets the undo manager associated with this text pane.
	 * @return <code>UndoManager</code> undoManager
	 */
	public UndoManager getUndoManager(){ return undoManager; }
	
	/**
	 * The <code>SVGFlowRootJTextPane</code> always should repaint the complete visible area
	 * of its bounds. Therefore the width and height are overwritten with their full sizes.
	 * @see javax.swing.JTextPane#repaint(int, int, int, int)
	 */
	public void repaint(int x, int y, int width, int height){
		// Any requested region is widened to the whole pane.
		super.repaint(0, 0, getWidth(), getHeight());
	}
	
	public boolean getScrollableTracksViewportWidth(){
        Component parent = getParent();
        // The width follows the viewport only while the preferred width fits. Otherwise the pane
        // keeps its preferred width and the viewport scrolls. Without a parent the width always
        // follows.
        return (parent != null)
            ? (getUI().getPreferredSize(this).width <= parent.getSize().width)
            : true;
    }

    
    public boolean getScrollableTracksViewportHeight(){
        Component parent = getParent();
        // The same rule as for the width, applied to the height.
        return (parent != null)
            ? (getUI().getPreferredSize(this).height <= parent.getSize().height)
            : true;
    }
	
	/**
	 * Maps some basic Actions to standard keystrokes.
	 */
	protected void associateBasicActionsWithStandardKeyStrokes(){
		InputMap inputMap = getInputMap();
		
		// Associate cut action
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK);
		inputMap.put(key, "cut-to-clipboard");
		
		// Associate copy action
		key = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
		inputMap.put(key, "copy-to-clipboard");
		
		// Associate paste action
		key = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);
		inputMap.put(key, "paste-from-clipboard");
	}
	
	/**
     *  Maps some undo and redo Actions to standard keystrokes.
     * 
     *  @param undoActionName  The name assigned to the undo action for the associated
     *                         KeyStrokes
     *  @param redoActionName  The name assigned to the redo action for the associated
     *                         KeyStroke
     */
    public void associateUndoActionsWithStandardKeyStrokes(String undoActionName, String redoActionName){
        InputMap inputMap = getInputMap();      
        
        // Associate undo action
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        // The input map stores only the name; the action must be registered under that name in the
        // action map to run.
        inputMap.put(key, undoActionName);
        
        // Associate redo action
        key = KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        inputMap.put(key, redoActionName);
    }
}
