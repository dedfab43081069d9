package nl.fendefen.syntree.treediagram;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalBranch;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Document;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Mark;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Strike;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.View;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.treediagram.activities.ChildPendler;
import nl.fendefen.syntree.treediagram.activities.Selecter;
import nl.fendefen.syntree.treediagram.activities.TreeActivity;
import nl.fendefen.syntree.treediagram.activities.UserPositioniser;
import nl.fendefen.syntree.treediagram.drawables.DrawableBranch;
import nl.fendefen.syntree.treediagram.drawables.DrawableDocument;
import nl.fendefen.syntree.treediagram.drawables.DrawableLine;
import nl.fendefen.syntree.treediagram.drawables.DrawableMark;
import nl.fendefen.syntree.treediagram.drawables.DrawableNode;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;
import nl.fendefen.syntree.treediagram.drawables.DrawableStrike;
import nl.fendefen.syntree.treediagram.drawables.PosDrawable;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.anim.dom.SVGOMDefsElement;
import org.apache.batik.anim.dom.SVGOMMarkerElement;
import org.apache.batik.anim.dom.SVGOMPathElement;
import org.apache.batik.anim.dom.SVGOMRectElement;
import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVG12OMDocument;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.AbstractPanInteractor;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.Interactor;
import org.apache.batik.swing.gvt.JGVTComponentListener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGLocatable;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * Parse tree view.
 */
public class TreeView extends JSVGCanvas implements Observer, JGVTComponentListener, ComponentListener, View {

	private static class PanAction extends AbstractAction implements PropertyChangeListener {

		private TreeView tv;

		public PanAction(TreeView tv) {
			this.tv = tv;
			putValue("ActionSupport-togglable", true);
			putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon("icons/enable-custom-panning.png"));
			putValue(Action.SELECTED_KEY, tv.pan());
			tv.addPropertyChangeListener(PANMODE_PROP, this);
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			tv.pan(!tv.pan());
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			System.out.println("TV.PA get prop: " + evt.getPropertyName() + " = " + evt.getNewValue());
			if (evt.getPropertyName().equals(PANMODE_PROP)) {
				// The selected state always follows the actual pan mode, not the value carried by
				// the event.
				putValue(Action.SELECTED_KEY, tv.pan());
			}
		}
	}

	/**
	 * Namespace used in SVG document.
	 */
	public static final String SYNTREENS = "http://syntree.example/ns/";

	/**
	 * Standard SVG namespace.
	 */
	public static final String SVGNS = "http://www.w3.org/2000/svg";

	/**
	 * This property is fired when the mouse enters or exits panning mode.
	 */
	public static final String PANMODE_PROP = "prop-panmode";

	/**
	 * This property is fired when the treepane receives the first update event.
	 */
	public static final String FIRSTUPDATE_PROP = "prop-first-update";

	/**
	 * This property is fired when any change is made to this view, denoting that its state has been updated.
	 */
	public static final String UPDATED_PROP = "prop-updated";

	/**
	 * This input device control object.
	 */
	private TreeControl tc;

	/**
	 * Main controller.
	 */
	private HierarchicalController controller;

	/**
	 * Tree positioner for this tree view.
	 */
	private TreePositioner positioner;

	/**
	 * Mainframe, only used to pass to node elements.
	 */
	private MainFrame mainframe;

	/**
	 * The underlying DOM document.
	 */
	public SVG12OMDocument doc;

	/**
	 * SVG element representing the root of the document.
	 */
	public Element rootElm;

	/**
	 * SVG element containing all annotations for the model.
	 */
	public Element annoElm;

	/**
	 * Mapping of hierarchical objects to drawables this tree view has drawn
	 */
	private HashMap<Integer, DrawableObject> drawables = new HashMap<>();

	/**
	 * Cached values of the bounds of the treeview
	 */
	private float cachedX;
	private float cachedY;
	private float cachedWidth;
	private float cachedHeight;

	/**
	 * Vector of standard interactors
	 */
	private Vector<Interactor> stdInteractors = new Vector<>();

	/**
	 * Model currently being displayed.
	 */
	private HierarchicalModel currentModel = null;

	/**
	 * Current activity.
	 */
	private TreeActivity currentAct = null;

	/**
	 * User-selected position
	 */
	private PosDrawable selectedPos = null;

	/**
	 * General SVG click and mouse down listener
	 */
	private EventListener gcl = null;

	/**
	 * Object waiting to go through Positionising activity.
	 */
	private HierarchicalObject doPositionising = null;

	/**
	 * Position of doPositionising object.
	 */
	private Position.Pnt doPositionisingPos = null;

	/**
	 * Context menu.
	 */
	private TreeMenu menu = null;

	/**
	 * This treeview's identifier.
	 */
	private int id;

	/**
	 * If true, no new selections can be made.
	 */
	private boolean haltSelect = false;

	/**
	 * If true, tree labels cannot be clicked.
	 */
	private boolean haltClick = false;

	/**
	 * If true, the view is in panning mode (like viewers).
	 */
	private boolean panMode = false;

	/**
	 * If true, the user has panned the view manually.
	 */
	private boolean customPan = false;

	/**
	 * Action that toggles pan mode.
	 */
	private PanAction panAct = null;

	/**
	 * If true, we are waiting for the first update after initialising the view or a new model.
	 */
	private boolean firstUpdate = true;

	/**
	 * Property change support that handles property events for this view.
	 */
	private PropertyChangeSupport pcs = null;

	/**
	 * Main treepanemanager instance.
	 */
	private TreePane treePane = null;

	/**
	 * If true, the tree has collapsed nodes.
	 */
	private boolean hasCollapsed = false;

	/**
	 * If false, the view got freed and is awaiting garbage collection.
	 */
	private boolean isActive = true;

	/**
	 * Creates a new instance of TreeView with the specified id.
	 */
	public TreeView(int id, HierarchicalController control, MainFrame mf) {
		super(null, true, false);

		this.id = id;
		setDocumentState(ALWAYS_DYNAMIC);
		// Only view 0 waits for a first update, so FIRSTUPDATE_PROP is never fired by any other
		// view.
		firstUpdate = this.id == 0;

		controller = control;
		currentModel = control.getModel();
		positioner = new HorizontalPositioner(this);
		mainframe = mf;
		tc = new TreeControl(this);
		setDocumentState(ALWAYS_DYNAMIC);
		setDoubleBuffered(true);
		setDoubleBufferedRendering(true);
		setBorder(BorderFactory.createEmptyBorder());

		textSelectionManager = null;

		addJGVTComponentListener(this);
		addComponentListener(this);

		setRecenterOnResize(true);

		// This drops Batik's default interactors, leaving only key handling and the custom pan.
		getInteractors().clear();
		KeyListener kl = new KeyListener(this);
		getInteractors().add(kl);
		getInteractors().add(new AbstractPanInteractor() {
			@Override
			public boolean startInteraction(InputEvent ie) {
				// In pan mode any drag pans and consumed events are ignored. Otherwise a pan
				// starts only while button 1 and Shift are both held and no activity is running.
				if (panMode) {
					return true;
				} else if (ie.isConsumed()) {
					return false;
				} else {
					if (ie.isShiftDown()) {
						// This announces pan mode to listeners but leaves panMode unchanged, so
						// PanAction still shows as unselected during a Shift drag.
						firePropChange(PANMODE_PROP, false, true);
					}
					int mask = MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK;
					boolean ret = (ie.getModifiersEx() & mask) == mask && currentAct == null;
					return ret;
				}
			}

			@Override
			public boolean endInteraction() {
				boolean ret = super.endInteraction();
				// Any finished drag marks the view as user-panned, which stops updateSelection
				// from scrolling the selection into view until centrate() clears the flag.
				customPan = true;
				// This undoes the Shift announcement. It is skipped when pan mode is switched on
				// by the toggle, which stays on.
				if (ret && !panMode) {
					firePropChange(PANMODE_PROP, true, false);
				}
				return ret;
			}
		});
		// This snapshot is what preUpdate restores, dropping any interactors added while an
		// activity ran.
		stdInteractors.addAll(getInteractors());

		menu = new TreeMenu(this);
		addMouseListener(new MouseAdapter() {
			// Some platforms report the popup trigger on press and others on release. The flag
			// covers both. The click selects its object in the update queue, so the menu is shown,
			// and built from the selection, after that queue has run the click.
			private boolean doShow = false;

			@Override
			public void mousePressed(final MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					doShow = true;
				}
			}

			@Override
			public void mouseReleased(final MouseEvent evt) {
				if (evt.isPopupTrigger() || doShow) {
					doShow = false;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							getUpdateManager().getUpdateRunnableQueue().invokeLater(
									() -> SwingUtilities.invokeLater(() -> menu.show(TreeView.this, evt.getX(), evt.getY())));
						}
					});
				}
			}
		});

		// This must come before PanAction is created, because its constructor registers a listener
		// and that goes through pcs.
		pcs = new PropertyChangeSupport(this);
		panAct = new PanAction(this);
	}

	@Override
	public void addPropertyChangeListener(String prop, PropertyChangeListener listen) {
		// Listeners are registered with Swing's own support and with pcs, so they receive both
		// Swing's properties and the events sent by firePropChange.
		super.addPropertyChangeListener(prop, listen);
		pcs.addPropertyChangeListener(prop, listen);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listen) {
		super.addPropertyChangeListener(listen);
		pcs.addPropertyChangeListener(listen);
	}

	//Just a shortcut.

	public void firePropChange(String prop, Object old, Object nw) {
		pcs.firePropertyChange(prop, old, nw);
	}

	//Ditto.

	public void firePropChange(String prop, boolean old, boolean nw) {
		// PropertyChangeSupport fires nothing when the old and new values are equal, so calling
		// pan(b) with the current value sends no event.
		pcs.firePropertyChange(prop, old, nw);
	}

	/**
	 * Creates a drawable object for an annotation.
	 */
	private DrawableObject annotationToDrawable(HierarchicalObject annotation) {
		if (annotation instanceof Line) {
			return new DrawableLine(this, (Line) annotation);
		} else if (annotation instanceof Document) {
			return new DrawableDocument(this, (Document) annotation);
		} else if (annotation instanceof Mark) {
			return new DrawableMark(this, (Mark) annotation);
		} else if (annotation instanceof Strike) {
			return new DrawableStrike(this, (Strike) annotation);
		}
		return null;
	}

	/**
	 * Builds the SVG document to fit the model for this tree view.
	 */
	private void buildSVG() {

		// Every existing drawable starts out as a candidate for wiping. Each drawable that is
		// updated is removed from this list, and new drawables never enter it, so whatever is left
		// after both passes is wiped.
		Vector<DrawableObject> notUpdated = new Vector<>();
		notUpdated.addAll(drawables.values());

		System.out.println("Building nodes");
		//Nodes for source tree
		for (HierarchicalNode root : getModel().getRootNodes()) {
			buildSVG(root, notUpdated);
		}

		System.out.println("TV Annotations: " + getModel().getAnnotations().size());

		//Annotations
		for (HierarchicalObject obj : getModel().getAnnotations()) {

			if (!drawables.containsKey(obj.getId())) {
				DrawableObject dro = annotationToDrawable(obj);

				if (dro != null) {
					drawObject(dro);
				} else {
					System.err.println("Warning: no drawable for " + obj.getClass().getName());
				}
			} else {
				DrawableObject dro = drawables.get(obj.getId());
				dro.update(obj);
				// Annotations are kept whatever update() returns. Nodes and branches are kept only
				// when their update() returns true.
				notUpdated.remove(dro);
			}
		}

		//Wipe unused objects
		for (DrawableObject dro : notUpdated) {
			drawables.remove(dro.that().getId());
			dro.wipe();
		}
	}

	/**
	 * Builds the SVG document to fit the model for this tree view.
	 */
	private void buildSVG(HierarchicalNode node, Vector<DrawableObject> noup) {

		//Add label to tree
		if (!drawables.containsKey(node.getId())) {
			DrawableObject dro = new DrawableNode(this, node);
			drawObject(dro);
		} else {
			DrawableObject dro = drawables.get(node.getId());
			if (dro.update(node)) {
				noup.remove(dro);
			}
		}

		// A collapsed node draws its first expanded offspring directly under it and draws only its
		// first branch. Its other branches are not updated this pass, so they are wiped.
		if (node.isCollapsed()) {
			hasCollapsed = true;

			for (HierarchicalNode offspring : node.getFirstExpandedOffspring()) {
				buildSVG(offspring, noup);
			}

			if (node.hasChildren()) {
				HierarchicalBranch firstBranch = node.getBranches().firstElement();
				addBranchToSVG(firstBranch, noup);
			}

		} else {
			for (HierarchicalBranch branch : node.getBranches()) {
				// Each child is built before its branch, so the child's drawable already exists
				// when the branch is drawn or updated.
				buildSVG(branch.getChild(), noup);
				addBranchToSVG(branch, noup);
			}
		}
	}

	/**
	 * Adds a branch to the SVG tree.
	 */
	private void addBranchToSVG(HierarchicalBranch branch, Vector<DrawableObject> noup) {
		if (!drawables.containsKey(branch.getId())) {
			DrawableObject dro = new DrawableBranch(this, branch);
			drawObject(dro);
		} else {
			DrawableObject dro = drawables.get(branch.getId());
			if (dro.update(branch)) {
				noup.remove(dro);
			}
		}
	}

	/**
	 * Clears the document, removing all its children.
	 */
	private void clearDocument() {
		if (rootElm != null) {
			doc.getRootElement().removeChild(rootElm);
		}
		if (annoElm != null) {
			doc.getRootElement().removeChild(annoElm);
		}
		// The model group is appended before the annotation group, so annotations paint on top.
		// Both come after the defs and the background rect from createEmptyDoc, so the rect lies
		// beneath everything.
		rootElm = doc.createElementNS(SVGNS, "g");
		rootElm.setAttributeNS(null, "id", "model");
		
		annoElm = doc.createElementNS(SVGNS, "g");
		annoElm.setAttributeNS(null, "id", "annotations");
		
		doc.getRootElement().appendChild(rootElm);
		doc.getRootElement().appendChild(annoElm);
	}

	/**
	 * Creates a basic SVG document to be filled with elements.
	 */
	private SVG12OMDocument createEmptyDoc() {
		SVG12DOMImplementation impl = (SVG12DOMImplementation) SVG12DOMImplementation.getDOMImplementation();
		SVG12OMDocument newDoc = (SVG12OMDocument) impl.createDocument(SVGNS, "svg", null);
		newDoc.setIsSVG12(true);
		int w = (int) getWidth();
		int h = (int) getHeight();

		//Build svg element with namespace definitions and library version info
		SVGSVGElement docElm = newDoc.getRootElement();
		docElm.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:syntree", SYNTREENS);
		docElm.setAttributeNS(null, "viewbox", "0 0 " + w + " " + h);
		docElm.setAttributeNS(null, "preserveAspectRatio", "xMidYMid meet");
		docElm.setAttributeNS(null, "width", "" + w);
		docElm.setAttributeNS(null, "height", "" + h);
		// The positioners mirror a tree to negative coordinates, and the drawing may stretch
		// beyond the canvas; neither is clipped to the root viewport.
		docElm.setAttributeNS(null, "overflow", "visible");
		docElm.setAttributeNS(null, "version", "1.2");
		docElm.setAttributeNS(SYNTREENS, "syntree:version", "0.8");

		//Create rect for model background (click listener, BG color)
		SVGOMRectElement rect = (SVGOMRectElement) newDoc.createElementNS(SVGNS, "rect");
		rect.setAttributeNS(null, "id", "model-background");
		rect.setAttributeNS(null, "x", "0");
		rect.setAttributeNS(null, "y", "0");
		rect.setAttributeNS(null, "width", "100%");
		rect.setAttributeNS(null, "height", "100%");
		rect.setAttributeNS(null, "pointer-events", "all");
		rect.setAttributeNS(null, "fill", "#FFF");
		rect.setAttributeNS(null, "stroke-width", "0");
		rect.setAttributeNS(null, "stroke", "#000");

		SVGOMDefsElement defs = (SVGOMDefsElement) newDoc.createElementNS(SVGNS, "defs");

		SVGOMMarkerElement arrowMarker = (SVGOMMarkerElement) newDoc.createElementNS(SVGNS, "marker");
		arrowMarker.setAttributeNS(null, "id", "arrowEnd");
		arrowMarker.setAttributeNS(null, "markerWidth", "5");
		arrowMarker.setAttributeNS(null, "markerHeight", "4");
		arrowMarker.setAttributeNS(null, "refX", "" + 2.5);
		arrowMarker.setAttributeNS(null, "refY", "" + 2);
		arrowMarker.setAttributeNS(null, "orient", "auto");

		SVGOMPathElement arrowPath = (SVGOMPathElement) newDoc.createElementNS(SVGNS, "path");
		arrowPath.setAttributeNS(null, "d", "M0,0 L0,4 L5,2 L0,0 z");
		arrowPath.setAttributeNS(null, "fill", "" + colourToHTML((Color) getSetting("tv-line-colour")));
		arrowMarker.appendChild(arrowPath);
		defs.appendChild(arrowMarker);

		// A shallow clone copies the marker's attributes but not its path. The size and orient are
		// kept, and only the id and refX change.
		arrowMarker = (SVGOMMarkerElement) arrowMarker.cloneNode(false);
		arrowMarker.setAttributeNS(null, "id", "arrowStart");
		arrowMarker.setAttributeNS(null, "refX", "3");

		arrowPath = (SVGOMPathElement) arrowPath.cloneNode(true);
		arrowPath.setAttributeNS(null, "d", "M0,2 L5,4 L5,0 L0,2 z");

		arrowMarker.appendChild(arrowPath);
		defs.appendChild(arrowMarker);

		arrowMarker = (SVGOMMarkerElement) arrowMarker.cloneNode(false);
		arrowMarker.setAttributeNS(null, "id", "depArrow");
		arrowMarker.setAttributeNS(null, "refX", "" + 2.5);

		arrowPath = (SVGOMPathElement) arrowPath.cloneNode(true);
		arrowPath.setAttributeNS(null, "d", "M0,0 L0,4 L5,2 L0,0 z");
		arrowPath.setAttributeNS(null, "fill", "#F00");

		arrowMarker.appendChild(arrowPath);
		defs.appendChild(arrowMarker);

		docElm.appendChild(defs);
		docElm.appendChild(rect);

		gcl = new EventListener() {
			private void click(DOMMouseEvent evt) {
				// Only a single click with the primary button clears the selection. Mousedown
				// starts a Selecter, which is ignored while another activity is running.
				if (evt.getButton() == 0 && evt.getDetail() == 1) {
					controller.selectNone();
				}
			}

			private void down(DOMMouseEvent evt) {
				startActivity(new Selecter(TreeView.this, evt));
			}

			@Override
			public void handleEvent(Event evt) {
				switch (evt.getType()) {
					case "mouseup":
						click((DOMMouseEvent) evt);
						break;
					case "mousedown":
						down((DOMMouseEvent) evt);
						break;
				}
			}
		};

		rect.addEventListener("mouseup", gcl, false);
		rect.addEventListener("mousedown", gcl, false);

		return newDoc;
	}

	/**
	 * Draws a new object and links it to the tree view.
	 */
	private void drawObject(DrawableObject obj) {
		// The drawable is registered before draw(), so lookups by id made while drawing already
		// find it.
		drawables.put(obj.that().getId(), obj);

		System.out.println("Put obj : " + obj.that().getId());
		obj.draw();
	}

	/**
	 * Fires the update event.  Called by TreeView.
	 */
	private void fireUpdateEvent() {

		if (firstUpdate) {
			firePropChange(FIRSTUPDATE_PROP, true, false);
			firstUpdate = false;
		}

		// Null old and new values always fire, so every update notifies listeners.
		firePropChange(UPDATED_PROP, null, null);
	}

	/**
	 * Retrieves the drawable object corresponding to a hierarchical object ID, if available
	 */
	private DrawableObject getDrawableById(int id) {
		return drawables.get(id);
	}

	/**
	 * Phase 2 of post-update processing: apply positioner(s) to tree after all drawables are set.
	 */
	private void postUpdate() {
		for (HierarchicalNode root : getModel().getRootNodes()) {
			postUpdate(root);
		}

		float xMin = Float.MAX_VALUE;
		float yMin = Float.MAX_VALUE;
		float xMax = -Float.MAX_VALUE;
		float yMax = -Float.MAX_VALUE;

		//Loop through nodes and sort out positioning
		Iterator<DrawableObject> it = drawables.values().iterator();

		while (it.hasNext()) {
			DrawableObject dro = it.next();

			// Drawables that fail validate() are neither repositioned nor counted in the cached
			// bounds.
			if (!dro.validate()) {
				continue;
			}

			dro.reposition();

			// Add the node's bounds to the tree view bounds
			Rectangle2D.Float bounds = dro.getBounds();

			if (bounds != null) {					
				xMin = Math.min(xMin, (float) bounds.getMinX());
				yMin = Math.min(yMin, (float) bounds.getMinY());

				xMax = Math.max(xMax, (float) bounds.getMaxX());
				yMax = Math.max(yMax, (float) bounds.getMaxY());
			}
		}

		// Update the cached values of the tree bounds
		cachedX = xMin;
		cachedY = yMin;
		cachedWidth = xMax - xMin;
		cachedHeight = yMax - yMin;

		// Positioning deferred by startUserPositioning starts here, once drawables have positions,
		// and only if no activity is running.
		if (doPositionising != null && currentAct == null) {
			HierarchicalObject obj = doPositionising;
			doPositionising = null;
			startUserPositioning(obj, doPositionisingPos);
		}

		treePane.removeMessage();

		if (hasCollapsed) {
			treePane.displayMessage("Model contains hidden structure.", 1);
		}

		// The activity paused in preUpdate resumes only after everything has been repositioned.
		if (currentAct != null) {
			currentAct.resume();
			if (currentAct instanceof ChildPendler) {
				treePane.displayMessage("Choose intended location by moving the mouse and clicking.", 0);
			}
		}
	}

	/**
	 * Phase 1 of post-update processing: apply post-updates such as child-pinning.
	 */
	private void postUpdate(HierarchicalNode node) {

		// Only view 0 starts child pinning. Because startActivity sets currentAct, at most one
		// pendling node starts per update.
		if (currentAct == null && node.pendle() && id == 0) {

			System.out.println("TV start childPendler for " + node);

			startActivity(new ChildPendler(this, (DrawableNode) getDrawable(node)));
		}

		for (HierarchicalNode child : node.getChildren()) {
			postUpdate(child);
		}
	}

	/**
	 * Clears document state and otherwise prepares for an update
	 */
	private void preUpdate() {
		System.out.println(Thread.currentThread().getId());

		for (Interactor i : (List<Interactor>) getInteractors()) {
			if (i instanceof TreeInteractor) {
				((TreeInteractor) i).end();
			}
		}

		if (currentAct != null) {
			currentAct.pause();
		}

		getOverlays().clear();

		getInteractors().clear();
		getInteractors().addAll(stdInteractors);

		// The positioner is replaced only when the orientation setting changes.
		if (isHorizontal()) {
			if (!(positioner instanceof HorizontalPositioner)) {
				positioner = new HorizontalPositioner(this);
			}
		} else {
			if (!(positioner instanceof VerticalPositioner)) {
				positioner = new VerticalPositioner(this);
			}
		}

		hasCollapsed = false;
	}

	private void updateModel(HierarchicalModel newModel) {
		currentModel = newModel;
		clearDocument();
		// The old elements disappear with the groups removed by clearDocument, so all drawables
		// are forgotten and the next buildSVG redraws everything.
		drawables.clear();
	}

	private void updateSelection() {
		for (DrawableObject dro : drawables.values()) {
			dro.selectMe(dro.amSelected());

			if (!customPan && dro.amSelected()) {
				dro.scrollIntoView();
			}
		}
	}

	/**
	 * Incremental update
	 */
	private void updateSVG(HierarchicalNode updateRoot) {
		try {
			System.out.println("TV (" + Thread.currentThread().getId() + ") update begin");
			preUpdate();
			// The order matters: drawables must exist before sizes are computed, and sizes must
			// exist before inverting, lowering and the final repositioning in postUpdate.
			buildSVG();
			positioner.computeWidth();
			positioner.computeHeight();
			positioner.invertTree(isInverted());
			if (isLowerEndNodes()) {
				positioner.lowerEndNodes();
			}

			postUpdate();
			System.out.println("TV (" + Thread.currentThread().getId() + ") update end");

		} catch (Exception e) {
			e.printStackTrace();
			UIUtilities.handleException(e, this, getModel());
		}
	}

	@Override
	protected void installKeyboardActions() {
		//Do nothing, we have custom handling.
	}

	/**
	 * Cancels the currently running activity.
	 */
	public void cancelActivity() {
		if (currentAct == null) {
			return;
		}

		currentAct.cancel();
		// Both cancelling and ending close the compound edit opened by startActivity and release
		// the halts on selecting and clicking.
		controller.update(controller.endCompoundEdit());
		haltSelect(false);
		haltClick(false);
	}

	/**
	 * Centers the tree in the view.
	 */
	public void centrate() {
		AffineTransform vt = getRenderingTransform();
		vt.setToScale(vt.getScaleX(), vt.getScaleY());

		double tvWidth = getCachedWidth() * vt.getScaleX();
		double tvHeight = getCachedHeight() * vt.getScaleY();
		centrate(tvWidth / 2, tvHeight / 2);
	}

	public void centrate(double x, double y) {
		AffineTransform vt = getRenderingTransform();
		vt.setToScale(vt.getScaleX(), vt.getScaleY());

		Dimension d = getSize();

		double compWidth = d.getWidth();
		double compHeight = d.getHeight();

		double tvX = getCachedX() * vt.getScaleX();
		double tvY = getCachedY() * vt.getScaleY();

		// The translation puts the middle of the tree at the middle of the component. With a
		// component 800 wide, cachedX 10, scale 2 and a tree 200 wide (x = 200), tvX is 20 and the
		// x offset is 400 - 200 - 20 = 180, so the tree covers 200 to 600 on screen.
		AffineTransform at = AffineTransform.getTranslateInstance(compWidth / 2 - x - tvX, compHeight / 2 - y - tvY);
		at.concatenate(vt);
		setRenderingTransform(at);
		customPan = false;
		pan(false);

		System.out.println("TV centrate: " + x + ", " + y);
	}

	@Override
	public void setRenderingTransform(AffineTransform at) {
		super.setRenderingTransform(at);
		// Any pan or zoom ends the current editor.
		getController().endCurrentEditor();
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {

		if (getUpdateManager() == null) {
			return;
		}

		// Changes to a dynamic Batik document have to run on the update manager's queue. Before a
		// document is loaded there is no update manager, so the resize is ignored.
		getUpdateManager().getUpdateRunnableQueue().invokeLater(new Runnable() {
			@Override
			public void run() {

				SVGSVGElement docElm = doc.getRootElement();
				int w = (int) getWidth();
				int h = (int) getHeight();

				docElm.setAttributeNS(null, "viewbox", "0 0 " + w + " " + h);
				docElm.setAttributeNS(null, "width", "" + w);
				docElm.setAttributeNS(null, "height", "" + h);
				componentTransformChanged(null);

				if (getModel().isCentered()) {
					centrate();
				}
			}
		});

	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentTransformChanged(ComponentEvent event) {
		// The controller's update manager, which belongs to view 0, is preferred over this view's
		// own when it is set.
		UpdateManager um = controller.getUpdateManager();
		if (um == null) {
			um = getUpdateManager();
		}

		um.getUpdateRunnableQueue().invokeLater(new Runnable() {
			@Override
			public void run() {

				AffineTransform at = getRenderingTransform();

				//Update BG element
				Element modelBg = doc.getElementById("model-background");

				int w = (int) getWidth();
				int h = (int) getHeight();

				// The background rect is given the inverse of the rendering transform so it always
				// fills the visible area. With translate 100 and scale 2, x becomes -50 and the
				// width becomes w / 2. Rotation and shear are not taken into account.
				modelBg.setAttributeNS(null, "x", "" + -at.getTranslateX() / at.getScaleX());
				modelBg.setAttributeNS(null, "y", "" + -at.getTranslateY() / at.getScaleY());
				modelBg.setAttributeNS(null, "width", "" + w / at.getScaleX());
				modelBg.setAttributeNS(null, "height", "" + h / at.getScaleY());
			}
		});
	}

	/**
	 * Ends the current activity.
	 */
	public void endActivity() {
		if (currentAct == null) {
			return;
		}

		currentAct = null;
		treePane.removeMessage();
		controller.update(controller.endCompoundEdit());
		haltSelect(false);
		haltClick(false);
	}

	/**
	 * Gets the bounds of the background/click rectangle. 
	 */
	public Rectangle2D.Float getBackgroundBounds() {

		if (doc == null) {
			return null;
		}

		Element bg = doc.getElementById("model-background");

		if (bg == null) {
			return null;
		}

		GraphicsNode node = getUpdateManager().getBridgeContext().getGraphicsNode(bg);

		if (node == null) {
			return null;
		}

		Rectangle2D r = node.getGlobalTransform().createTransformedShape(node.getBounds()).getBounds2D();
		return new Rectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight());
	}

	/**
	 * Gets the bounds of the treeview including all of the vector.
	 * Assumes the vector is sorted.
	 */
	public Rectangle2D.Float getCollectiveBounds(Vector<HierarchicalNode> nodes) {

		// The list must be non-empty, and its first and last nodes must be drawn. Only the width
		// and height are set, and x and y stay 0.
		DrawableObject firstNode = getDrawable(nodes.firstElement());
		DrawableObject lastNode = getDrawable(nodes.lastElement());

		Rectangle2D.Float firstBounds = firstNode.getBounds();
		Rectangle2D.Float lastBounds = lastNode.getBounds();

		Position.Pnt firstPos = firstNode.getPos().first();
		Position.Pnt lastPos = lastNode.getPos().first();

		Rectangle2D.Float bounds = new Rectangle2D.Float();

		if (isHorizontal()) {
			// The span runs from the centre of the first node to the centre of the last, plus half
			// of each node. With heights 20 and 30 at y 0 and 100, the result is 10 + 15 + 100 =
			// 125. Across that axis the first node's size is used.
			bounds.height = (float) (0.5 * firstBounds.height + 0.5 * lastBounds.height + lastPos.y - firstPos.y);
			bounds.width = firstBounds.width;
		} else {
			bounds.width = (float) (0.5 * firstBounds.width + 0.5 * lastBounds.width + lastPos.x - firstPos.x);
			bounds.height = firstBounds.height;
		}

		return bounds;
	}

	/**
	 * Cached height of the the tree graph.
	 */
	public float getCachedHeight() {
		return cachedHeight;
	}

	/**
	 * Cached width of the the tree graph.
	 */
	public float getCachedWidth() {
		return cachedWidth;
	}

	/**
	 * Cached x of the tree (top left x coordinate).
	 */
	public float getCachedX() {
		return cachedX;
	}

	/**
	 * Cached y of the tree (top left y coordinate).
	 */
	public float getCachedY() {
		return cachedY;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	public TreeControl getControl() {
		return tc;
	}

	public HierarchicalController getController() {
		return controller;
	}

	/**
	 * Gets the DrawableObject linked to the specified hierarchical object.
	 */
	public DrawableObject getDrawable(HierarchicalObject obj) {
		return getDrawableById(obj.getId());
	}

	/**
	 * Gets the DrawableObjects in this view.
	 */
	public Collection<DrawableObject> getDrawables() {
		// This is a read-only live view that reflects later changes to the map.
		return Collections.unmodifiableCollection(drawables.values());
	}

	@Override
	public int getId() {
		return id;
	}

	public MainFrame getMainframe() {
		return mainframe;
	}

	/**
	 * Gets the main model connected to this treeview.
	 */
	@Override
	public HierarchicalModel getModel() {
		return currentModel;
	}

	public Action getPanAction() {
		return panAct;
	}

	/**
	 * Returns the currently selected tree position, if any.
	 */
	public Position.Pnt getSelectedPos() {
		if (selectedPos == null) {
			return null;
		}
		return selectedPos.pos;
	}

	/**
	 * Returns the parent drawable of the currently selected position.
	 */
	public DrawableObject getSelectedPosObj() {
		if (selectedPos == null) {
			return null;
		}
		return selectedPos.obj;
	}

	/**
	 * Gets the specified setting for the model or this view.
	 */
	public Object getSetting(String key) {
		return Settings.get(key, getModel(), this);
	}

	/**
	 * Tries to find the drawable object related to the target document element
	 * of an event.  Returns null if it could not be found.
	 */
	public DrawableObject getTargetObject(Element elm) {

		while (elm != null) {
			System.out.println("Target " + elm.getLocalName() + "#" + elm.getAttributeNS(null, "id"));

			// The id is taken from the nearest element, walking upwards, that carries a
			// syntree:obj attribute; DOM returns "" when the attribute is absent. The value must
			// parse as an int, and the result is null when that id has no drawable.
			String idStr = elm.getAttributeNS(SYNTREENS, "obj");
			if (!idStr.equals("")) {
				int id = Integer.parseInt(idStr);
				return getDrawableById(id);
			}
			// The walk stops once the root svg element has been checked.
			if (elm.getParentNode() instanceof SVG12OMDocument) {
				break;
			}
			elm = (Element) elm.getParentNode();
		}
		return null;
	}

	@Override
	public Class getType() {
		return TreeView.class;
	}

	/**
	 * If true, no new editing target nodes can be clicked.
	 */
	public boolean haltClick() {
		return haltClick;
	}

	/**
	 * If true, no new editing target nodes can be clicked.
	 */
	public TreeView haltClick(boolean b) {
		this.haltClick = b;
		return this;
	}

	/**
	 * If true, no new editing target nodes can be selected.
	 */
	public boolean haltSelect() {
		return haltSelect;
	}

	/**
	 * If true, no new editing target nodes can be selected.
	 */
	public TreeView haltSelect(boolean b) {
		this.haltSelect = b;
		return this;
	}

	public void init() {
		doc = createEmptyDoc();
		clearDocument();

		//Few things can/should be done till this event is fired.
		//So we wait for this event.

		addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
			@Override
			public void gvtRenderingCompleted(GVTTreeRendererEvent e) {

				// With no update manager, or after end(), the listener stays registered and tries
				// again at the next rendering. Otherwise it removes itself, so observers are added
				// only once.
				if ((TreeView.this.getUpdateManager() == null) || !isActive) {
					return;
				}

				//Now add observers and stuff
				controller.getModel().addObserver(TreeView.this);
				currentModel = controller.getModel();
				controller.getSelectionManager().addObserver(TreeView.this);

				// Only view 0 hands its update manager to the controller.
				if (id == 0) {
					controller.setUpdateManager(TreeView.this.getUpdateManager());
				}

				removeGVTTreeRendererListener(this);
				// The document takes the canvas size now; resizes before this point were dropped.
				componentResized(null);

				controller.invokeLater(new Runnable() {
					@Override
					public void run() {
						update(currentModel, null);
					}
				});

				treePane.zoomRestore();
			}
		});

		setSVGDocument(doc);
	}

	/**
	 * If true, the trees are to be displayed horizontally.
	 */
	public boolean isHorizontal() {
		// The setting must be present and Boolean, or unboxing fails.
		return (Boolean) getSetting("tv-horizontal");
	}

	/**
	 * If true, the trees are to be mirrored vertically.
	 */
	public boolean isInverted() {
		return (Boolean) getSetting("tv-inverted");
	}

	/**
	 * If true, endnodes will be aligned on the same level.
	 */
	public boolean isLowerEndNodes() {
		return (Boolean) getSetting("tv-lower-endnodes");
	}

	/**
	 * Moves a node and all of its branches and subnodes.
	 */
	public void moveTree(DrawableNode drn, float dx, float dy) {
		// Every branch and child below drn must have a drawable.
		HierarchicalNode node = (HierarchicalNode) drn.that();

		drn.translate(dx, dy);

		for (HierarchicalBranch branch : node.getBranches()) {
			DrawableBranch drBranch = (DrawableBranch) getDrawable(branch);
			drBranch.translate(dx, dy);
			HierarchicalNode child = branch.getChild();
			DrawableNode drChild = (DrawableNode) getDrawable(child);
			moveTree(drChild, dx, dy);
		}
	}

	public boolean pan() {
		return panMode;
	}

	public TreeView pan(boolean b) {
		boolean old = this.panMode;
		this.panMode = b;
		firePropChange(PANMODE_PROP, old, b);
		return this;
	}

	/**
	 * Prepares a custom treeactivation for starting.
	 */
	public void prepareActivity(TreeActivity act, HierarchicalObject obj) {

		DrawableObject dro = getDrawable(obj);

		// The activity starts even when obj has no drawable, but in that case it is not prepared.
		if (dro != null) {
			act.prepare(dro);
		}

		startActivity(act);
	}

	/**
	 * Changes the color of the tree view's background.
	 */
	public TreeView setBGColour(Color clr) {
		if (doc == null) {
			// Without a document this returns null rather than this, so chained calls must allow
			// for it.
			return null;
		}

		doc.getElementById("model-background").setAttributeNS(null, "fill", colourToHTML(clr));
		return this;
	}

	/**
	 * Set new user-selected position in tree.
	 */
	public void setSelectedPos(PosDrawable pd) {
		if (selectedPos != null) {
			selectedPos.selectMe(false);
		}
		selectedPos = pd;
		if (pd != null) {
			pd.selectMe(true);
		}
	}

	/**
	 * Changes the orientation of the tree. Both will happen at the same time.
	 */
	public void setOrientSetting(boolean horiz, boolean invert) {
		// Both settings are stored before a single update, so the tree is rebuilt once.
		getModel().setSetting("tv-horizontal", horiz);
		getModel().setSetting("tv-inverted", invert);
		controller.update(null);
	}

	/**
	 * Changes the setting for this node's local model, or this
	 * view's local settings.
	 */
	public void setSetting(String key, Serializable value) {
		controller.setSetting(key, value, this);
	}

	public void setTreePane(TreePane treePane) {
		this.treePane = treePane;
	}

	@Override
	public String settingPrefix() {
		return "TV_";
	}

	/**
	 * Starts the specified tree activity as the current activity.
	 */
	public void startActivity(TreeActivity act) {
		// While an activity is running, new ones are ignored.
		if (currentAct != null) {
			return;
		}
		getController().startCompoundEdit();
		haltSelect(true);
		haltClick(true);
		currentAct = act;
		act.start();

	}

	public void startUserPositioning(DrawableObject obj, Position.Pnt pos) {
		startActivity(new UserPositioniser(this, obj, pos));
	}

	public void startUserPositioning(HierarchicalObject obj, Position.Pnt pos) {
		DrawableObject dro = getDrawable(obj);
		if (dro != null && dro.isDrawn()) {
			startUserPositioning(dro, pos);
		} else {
			// Only one pending object is kept, so a later call replaces an earlier one. postUpdate
			// picks it up once the object is drawn.
			doPositionising = obj;
			doPositionisingPos = pos;
		}
	}

	/**
	 * Pauses the update manager.  Must be done BEFORE syncExec.
	 */
	public void pauseIfSecondary() {
		// Only views other than 0 are paused, and only when called from neither their update
		// thread nor the event dispatch thread. Each call must be paired with resumeIfSecondary.
		if (updateManager.getUpdateRunnableQueue().getThread() != Thread.currentThread() && id != 0
				&& !SwingUtilities.isEventDispatchThread()) {
			updateManager.getUpdateRunnableQueue().suspendExecution(true);
		}
	}

	/**
	 * Resumes the update manager.  Must be done AFTER syncExec.
	 */
	public void resumeIfSecondary() {
		if (updateManager.getUpdateRunnableQueue().getThread() != Thread.currentThread() && id != 0
				&& !SwingUtilities.isEventDispatchThread()) {
			updateManager.resume();
		}
	}

	@Override
	public void update(Observable obs, Object argument) {
		controller.endCurrentEditor();

		pauseIfSecondary();

		validate();

		if (obs instanceof HierarchicalModel) {
			// A different model replaces the document. Selection notifications skip the rebuild
			// and only refresh the selection.
			if (currentModel != (HierarchicalModel) obs) {
				updateModel((HierarchicalModel) obs);
			}

			updateSVG(null);
		}

		updateSelection();

		fireUpdateEvent();

		if (getModel().isCentered()) {
			centrate();
		}

		// View 1 re-renders its GVT tree explicitly after every update.
		if (id == 1) {
			renderGVTTree();
		}

		resumeIfSecondary();
	}

	/**
	 * Utility function used in creation of SVG documents,
	 * converts a java color object to an "rgb(r,g,b)" string.
	 */
	public static String colourToHTML(Color c) {
		// Alpha is dropped; for example, Color(255, 0, 0) gives "rgb(255,0,0)".
		return ("rgb(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")");
	}

	public static Iterable<Node> nodeListIterator(final NodeList nodes) {
		return new Iterable<Node>() {
			@Override
			public Iterator<Node> iterator() {

				return new Iterator<Node>() {
					private int idx = 0;

					@Override
					public boolean hasNext() {
						// The length is read on each call, so a live NodeList that shrinks ends
						// the iteration early. Calling past the end returns null from item()
						// instead of throwing.
						return idx < nodes.getLength();
					}

					@Override
					public Node next() {
						return nodes.item(idx++);
					}

					@Override
					public void remove() {
						throw new Error("remove() not implementable for NodeList-iterator");
					}
				};
			}
		};
	}

	/**
	 * Translates a screen point into the coordinate space of the given element.
	 * @param pnt A point in screen coordinates
	 * @param elm An SVGLocatable to use as coordinate space
	 * @return The point relative to the origin of element elm
	 */
	public static SVGPoint translatePoint(SVGPoint pnt, Element elm) {
		// elm must implement SVGLocatable. The screen CTM is inverted to map screen coordinates
		// into elm's space.
		SVGMatrix mat = ((SVGLocatable) elm).getScreenCTM();
		return pnt.matrixTransform(mat.inverse());
	}

	/**
	 * Signals to this view that it is to be disposed of in the near future.  From this point, it should make no
	 * more attempts to communicate with its parent canvas to avoid resurrection of the object.
	 */
	public void end() {
		// This only sets the flag that the init listener checks.
		isActive = false;
	}
}
