package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Hidden;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.anim.dom.SVGOMElement;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The base class for the objects drawn in the Treeview. This class defines the interface and values for anything that can be drawn in Treeview. The subclasses differ in how they implement or override the methods of this class.
 */
public abstract class DrawableObject {
	/** The Treeview window where the object is drawn. */
	protected transient TreeView tv;
	
	/** The SVG group node that contains this object. */
	protected transient Element group;
	
	protected transient Vector<PosDrawable> drawnAnchorPoints = new Vector<PosDrawable>();
	
	protected Position anchorPoints;
	protected Position pos;
	protected Style style;
	protected HierarchicalModel model;
	protected int id;
	
	/**
	 * When true, reposition and translate offset the group by the center of pos.
	 */
	protected boolean fixed = false;
	/**
	 * Set by appendGroup and cleared by wipe. isDrawn also requires the group to still be
	 * attached.
	 */
	protected boolean amDrawn = false;
	
	/**
	 * listenDefault records whether defaultListen is registered on group, so restoreListeners and
	 * replaceEventListeners add or remove it only once.
	 */
	private EventListener defaultListen = null;
	private boolean listenDefault = false;
	
	public DrawableObject(TreeView tv) {
		id = tv.getModel().getID();
		model = tv.getModel();
		this.tv = tv;
		
		// Hover events are dispatched before the haltClick check, so mouseover and mouseout still
		// reach the handlers while tv halts clicks; mouseup, mousedown and click are dropped then.
		// Each cast assumes a DOMMouseEvent, which fits the five mouse event types registered by
		// addListeners.
		defaultListen = new EventListener() {
			public void handleEvent(Event evt) {
				switch (evt.getType()) {
					case "mouseover": {
						onMouseOver((DOMMouseEvent) evt);
						break;
					}
					case "mouseout": {
						onMouseOut((DOMMouseEvent) evt);
						break;
					}
					default:
						break;
				}

				if (DrawableObject.this.tv.haltClick()) {
					return;
				}

				switch (evt.getType()) {
					case "mouseup": {
						onMouseUp((DOMMouseEvent) evt);
						break;
					}
					case "mousedown": {
						onMouseDown((DOMMouseEvent) evt);
						break;
					}
					case "click": {
						onMouseClick((DOMMouseEvent) evt);
						break;
					}
					default:
						break;
				}
			}
		};
	}
	
	/**
	 * Each handle is recorded so that removeAnchorPoints can wipe it later.
	 */
	private void addAnchorPoint(Position.Pnt pos) {
		PosDrawable anch = new PosDrawable(tv, pos, this);
		drawnAnchorPoints.add(anch);
		anch.draw();
	}
	
	private void addListeners(EventListener listener) {
		((SVGOMElement) group).addEventListener("mouseup", listener, false);
		((SVGOMElement) group).addEventListener("mousedown", listener, false);
		((SVGOMElement) group).addEventListener("mouseover", listener, false);
		((SVGOMElement) group).addEventListener("mouseout", listener, false);
		((SVGOMElement) group).addEventListener("click", listener, false);
	}
	
	/**
	 * Adopts the model object's Position tweak, so edits to pos reach the model. If the model
	 * object has none, the current pos (or a new one) is attached as its tweak. With no model
	 * object a local Position is kept or created, so pos is never null afterwards.
	 */
	private void grabPos() {
		Position thatPos = null;
		if (that() == null) {
			if (pos == null) {
				pos = new Position();
			}
			return;
		}
		
		thatPos = (Position) that().getTweakByType(Position.class);
		if (thatPos == null) {
			if (pos == null) {
				pos = new Position();
			}
			that().addTweak(pos);
		} else {
			pos = thatPos;
		}
	}
	
	/**
	 * Unlike grabPos, no Style is created: style becomes null when there is no model object or no
	 * Style tweak, and getColour and getThickness then fall back to tv settings.
	 */
	private void grabStyle() {
		Style thatStyle = null;
		if (that() != null) {
			thatStyle = (Style) that().getTweakByType(Style.class);
		}

		style = thatStyle;
	}
	
	/**
	 * The arguments must match those of addListeners exactly (type, listener, useCapture false),
	 * or the DOM removes nothing.
	 */
	private void removeListeners(EventListener listener) {
		((SVGOMElement) group).removeEventListener("mouseup", listener, false);
		((SVGOMElement) group).removeEventListener("mousedown", listener, false);
		((SVGOMElement) group).removeEventListener("mouseover", listener, false);
		((SVGOMElement) group).removeEventListener("mouseout", listener, false);
		((SVGOMElement) group).removeEventListener("click", listener, false);
	}
	
	/**
	 * Appends the group containing this drawable to the annotation layer.
	 */
	protected void appendGroup() {
		// An attached group returns early, so the default listeners are never registered twice by
		// this method. Selection state is applied before attaching, so anchor points match the
		// current selection.
		if (group.getParentNode() != null) {
			return;
		}
		selectMe(amSelected());
		tv.annoElm.appendChild(group);
		addListeners(defaultListen);
		listenDefault = true;
		amDrawn = true;
	}
	
	protected void appendToGroup(Element elm) {
		// Creates the group on first use, so children can be added before any explicit makeGroup.
		if (group == null) {
			makeGroup();
		}
		
		group.appendChild(elm);
	}
	
	protected void doAnchorPoints(boolean show) {
		// Showing rebuilds the handles from scratch, so repeated selection never duplicates them.
		// Hiding also clears tv's selected position.
		if (show) {
			if (drawnAnchorPoints.size() > 0) {
				removeAnchorPoints();
			}
			if (pos == null) {
				return;
			}
			for (Position.Pnt p : pos) {
				addAnchorPoint(p);
			}
		} else {
			removeAnchorPoints();
			tv.setSelectedPos(null);
		}
	}
	
	protected Color getColour(String settingDef) {
		Color clr;
		// A colour stored in this object's Style wins. Otherwise the tv setting named by
		// settingDef is used, and it must hold a Color.
		if ((style != null) && (style.colour != null)) {
			clr = style.colour;
		} else {
			clr = (Color) tv.getSetting(settingDef);
		}
		
		return clr;
	}
	
	protected int getThickness() {
		// Reading the thickness takes the object's Style tweak, which may not have been grabbed
		// yet, and attaches an empty one if there is none. A null thickness falls back to the
		// "tv-line-width" setting, which must hold an Integer.
		if (style == null) {
			grabStyle();
		}
		if (style == null) {
			style = new Style();
			that().addTweak(style);
		}
		
		if (style.thickness == null) {
			return (Integer) tv.getSetting("tv-line-width");
		}
		
		return style.thickness;
	}
	
	protected void grabTweaks() {
		grabPos();
		grabStyle();
	}
	
	/**
	 * Replaces any previous group. The id attribute is the prefix, "-" and this object's id, for
	 * example "node-7" for prefix "node" and id 7. The obj attribute holds the model object's id,
	 * so that() must be non-null.
	 */
	protected Element makeGroup() {
		group = tv.doc.createElementNS("http://www.w3.org/2000/svg", "g");
		group.setAttributeNS(null, "id", getIDPrefix() + "-" + getId());
		group.setAttributeNS(TreeView.SYNTREENS, "obj", "" + that().getId());
		group.setAttributeNS(null, "render-order", "2");

		return group;
	}
	
	protected void removeAnchorPoints() {
		for (PosDrawable anch : drawnAnchorPoints) {
			anch.wipe();
		}
		drawnAnchorPoints.clear();
	}
	
	protected void update() {
		selectMe(amSelected());
	}
	
	/**
	 * Adds the given point to the end of this drawable object's position.
	 * @param p the point to be added
	 * @return This DrawableObject
	 */
	public DrawableObject addPos(Position.Pnt p) {
		// pos must be non-null, which grabTweaks ensures. The model object is validated after
		// every added point.
		pos.add(p);
		that().validate();
		return this;
	}
	
	/**
	 * Returns whether or not this DrawableObject is currently selected in the associated tv's controller.
	 * @return True if this DrawableObject is selected, otherwise false.
	 */
	public boolean amSelected() {
		return tv.getController().isSelected(that());
	}
	
	/**
	 * Uniform object selection. Selects or deselects the passed HierarchicalObject depending on
	 * the Ctrl key, the mouse button and the current selection state.
	 * 
	 * @param evt the mouse event passed to the DrawableObject
	 * @param obj the object to be selected or deselected
	 */
	private void doSelect(DOMMouseEvent evt, HierarchicalObject obj) {
		// Does nothing while tv halts selection. With Ctrl the object is toggled. Without Ctrl,
		// clicking an already selected object with any button but 2 clears the whole selection,
		// button 2 adds the object, and otherwise it becomes the only selection. Propagation is
		// stopped so enclosing elements do not act on the same click.
		if (tv.haltSelect()) {
			return;
		}

		HierarchicalController ctrl = tv.getController();
		
		if (evt.getCtrlKey()) {
			if (ctrl.isSelected(obj)) {
				ctrl.deselect(obj);
			} else {
				ctrl.select(obj);
			}
		} else {
			if (ctrl.isSelected(obj) && (evt.getButton() != 2)) {
				ctrl.selectNone();
			} else if (evt.getButton() == 2) {
				ctrl.select(obj);
			} else {
				ctrl.selectOnly(obj);
			}
		}
		evt.stopPropagation();
	}
	
	/**
	 * Draws this object in the given TreeView. Indicates the point in Treeview render time where a DrawableObject should figure out what to draw to the screen and draw it.
	 */
	public abstract void draw();
	
	/**
	 * Method that returns any actions that this DrawableObject has. By default this holds only the anchorize action.
	 * @return an ActionGroup holding the possible actions for this object
	 */
	public ActionGroup getActions() {
		ActionGroup ret;
		ret = new ActionGroup(tv.getControl().getAnchorizeAction());
		return ret;
	}
	
	/**
	 * Method that returns the visual bounding box.
	 * @return The box that bounds the item in the window.
	 */
	public Rectangle2D.Float getBounds() {
		// Null until a group exists, or when no graphics node has been built for the group.
		if (group == null) {
			return null;
		}

		GraphicsNode node = tv.getUpdateManager().getBridgeContext().getGraphicsNode(group);
		if (node == null) {
			System.err.println("DrO getBounds, node = null");
			return null;
		}
		
		Rectangle2D r;
		// The local bounds are mapped through the global transform, so inFOV can compare them with
		// tv's background bounds.
		r = node.getGlobalTransform().createTransformedShape(node.getBounds()).getBounds2D();
		Rectangle2D.Float ret;
		ret = new Rectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight());
		
		if (!node.isVisible()) {
			System.err.println("DrO not visible, bounds: " + ret);
		}
		
		// A hidden object keeps its location but reports zero width and height.
		if (isHidden()) {
			System.out.println("DrO getBounds, hidden");
			ret.width = 0;
			ret.height = 0;
		}
		
		return ret;
	}
	
	/**
	 * Supplies the center point for the object.
	 * @return The center of the object's position, or null if it has no position.
	 */
	public Point2D.Float getCenter() {
		if (pos != null) {
			return pos.center();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the SVG element for this object.
	 * @return The SVG group element for this object.
	 */
	public Element getGroupElm() {
		return group;
	}
	
	/**
	 * Returns a prefix to be used in the id attribute in the SVG group element of this object.
	 *
	 * @return the prefix that must be used as a prefix in the id attribute of SVG object group.
	 * The exact id is determined by appending "-" and the id of this object to the prefix.
	 */
	public abstract String getIDPrefix();
	
	/**
	 * Returns the id of this DrawableObject, obtained from the model at construction.
	 * @return An integer id for this object.
	 */
	public int getId() {
		return id;
	}
	
	public HierarchicalModel getModel() {
		return model;
	}
	
	public Position getPos() {
		return pos;
	}
	
	public Style getStyle() {
		return style;
	}
	
	/**
	 * Returns the x coordinate of the center of this object's position.
	 * @return A float giving the current x-position of the object.
	 */
	public float getX() {
		// No null check here, unlike getCenter: pos must be set.
		return pos.centerX();
	}
	
	/**
	 * Returns the y coordinate of the center of this object's position.
	 * @return A float giving the current y-position of the object.
	 */
	public float getY() {
		return pos.centerY();
	}
	
	/**
	 * Checks to see if this object is in the visible part of the DOM tree canvas.
	 * @return True if the object is in the view rectangle, otherwise false.
	 */
	public boolean inFOV() {
		if (!isDrawn()) {
			return false;
		}
		
		Rectangle2D.Float bgBounds = tv.getBackgroundBounds();
		if (bgBounds == null) {
			return false;
		}
		
		// The whole bounds must lie inside the background, so a partly visible object counts as
		// out of view.
		Rectangle2D.Float bounds = getBounds();
		return (bounds != null) && bgBounds.contains(bounds);
	}
	
	/**
	 * Method to tell whether the object is drawn on the canvas or not.
	 * @return <code>true</code> if the object is marked as being drawn and its group is attached to the document,
	 *	<code>false</code> otherwise.
	 */
	public boolean isDrawn() {
		return amDrawn && (group != null) && (group.getParentNode() != null);
	}
	
	/**
	 * Tells whether the model object of this Drawable carries a Hidden tweak.
	 * @return True if this Drawable is hidden, otherwise false.
	 */
	public boolean isHidden() {
		return that().getTweakByType(Hidden.class) != null;
	}
	
	/**
	 * Click event listener that catches clicks on the object (not drags). Default for drawable objects is: on click, select this object or deselect it if it is selected.
	 * @param evt the mouse event passed to the DrawableObject
	 */
	public void onMouseClick(DOMMouseEvent evt) {
		doSelect(evt, that());
	}
	
	/**
	 * Mouse down event handler; does nothing by default.
	 * @param evt the mouse event passed to the DrawableObject
	 */
	public void onMouseDown(DOMMouseEvent evt) {}
	
	/**
	 * Mouse out event handler for objects that get drawn on the tv.
	 * @param evt the mouse event passed to the DrawableObject
	 */
	public void onMouseOut(DOMMouseEvent evt) {}
	
	/**
	 * Mouse over event handler for drawable objects.
	 * @param evt the mouse event
	 */
	public void onMouseOver(DOMMouseEvent evt) {}
	
	/**
	 * Mouse up event handler; does nothing by default.
	 * @param evt the mouse event passed to the DrawableObject
	 */
	public void onMouseUp(DOMMouseEvent evt) {}
	
	/**
	 * Method that replaces the default set of event listeners on this object with a new one. The default listener is removed if it is active; then the new listener is added to all the event types expected to be noticed for this object.
	 * @param listener The new listener to be used for this DrawableObject
	 */
	public void replaceEventListeners(EventListener listener) {
		if (listenDefault) {
			removeListeners(defaultListen);
			listenDefault = false;
		}
		
		addListeners(listener);
	}
	
	/**
	 * Updates the position of the object.
	 */
	public void reposition() {
		// A fixed object is moved to its center. Any other object loses its transform, so its
		// coordinates apply as absolute.
		if ((group != null) && fixed) {
			group.setAttributeNS(null, "transform", "translate(" + getX() + "," + getY() + ")");
		} else if (group != null) {
			group.removeAttributeNS(null, "transform");
		}

	}
	
	/**
	 * Adds the default event listeners of this object back if they are not active. See replaceEventListeners.
	 */
	public void restoreListeners() {
		if (listenDefault) {
			return;
		}
		
		addListeners(defaultListen);
		listenDefault = true;
	}
	
	/**
	 * Method to select or deselect this drawable object. The default action (which can be called via super()) is to draw or remove the anchor points of the object, and on selection to move its group to the end of its parent.
	 * @param selected The state of this object's selected flag.
	 */
	public void selectMe(boolean selected) {
		if (group == null) {
			return;
		}
		
		// Anchor points follow the selection state. Re-appending a selected group to its own
		// parent moves it to the end, and SVG paints later siblings on top. A node stays where it
		// is, since its opaque label box would cover the strikes drawn over it.
		doAnchorPoints(selected);
		if (selected) {
			if (group.getParentNode() != null && !(this instanceof DrawableNode)) {
				group.getParentNode().appendChild(group);
			}
		} else if (group.getParentNode() != null) {
		}
	}
	
	/**
	 * Sets or resets the color for this object.
	 * <p>
	 * Not all objects actually change colour -- they might be invisible, for example, except when selected. So implementations of colour
	 * setting should decide for themselves when to actually change it.
	 * @param clr the new colour for the object, or null to return the object to the default color.
	 * @return This DrawableObject
	 */
	public DrawableObject setColour(Color clr) {
		if (style == null) {
			style = new Style();
			that().addTweak(style);
		}
		
		style.colour = clr;
		return this;
	}
	
	public DrawableObject setPos(Position pos) {
		this.pos = pos;
		return this;
	}
	
	public DrawableObject setStyle(Style newStyle) {
		style = newStyle;
		return this;
	}
	
	/**
	 * Sets the thickness for this object. This does not affect objects which are not designed to react to thickness.
	 * @param thickness the new thickness value for the object.
	 * @return This DrawableObject
	 */
	public DrawableObject setThickness(int thickness) {
		if (style == null) {
			style = new Style();
			that().addTweak(style);
		}
		
		style.thickness = thickness;
		return this;
	}
	
	public abstract HierarchicalObject that();
	
	/**
	 * Each drawable object has a single default visual element title, meant for use when a need to identify
	 * an object arises (like in writing to the error log, etc.)
	 *
	 * @return a title of the object.
	 */
	public abstract String title();
	
	public final void translate(float dx, float dy) {
		if (group == null) {
			return;
		}
		
		// A fixed object is offset from its center. For example, center (10, 20) with dx 5 and dy
		// -5 gives translate(15,15). Otherwise the offset is used as is. Either way any earlier
		// transform attribute is replaced.
		if (fixed) {
			dx += getX();
			dy += getY();
		}
		
		group.setAttributeNS(null, "transform", "translate(" + dx + "," + dy + ")");
	}
	
	public abstract boolean update(Object obj);
	
	/**
	 * Validates the model object of this drawable.
	 * @return the result of the model object's validation.
	 */
	public boolean validate() {
		return that().validate();
	}
	
	/**
	 * Centres the view of tv on this drawable if it is drawn but not inside the visible area.
	 */
	public void scrollIntoView() {
		// Objects that are not drawn, or already fully in view, are left where they are.
		if (!isDrawn()) {
			return;
		}
		
		if (inFOV()) {
			return;
		}

		Rectangle2D bounds = getBounds();
		if (bounds == null) {
			return;
		}
		System.out.println("DrO sIV: " + bounds);
		AffineTransform at = tv.getRenderingTransform();
		// Only the scale of the rendering transform is applied to the center. For example, a
		// center x of 100 at scale 2 is passed as 200.
		double x = bounds.getCenterX() * at.getScaleX();
		double y = bounds.getCenterY() * at.getScaleY();
		tv.centrate(x, y);
	}
	
	/**
	 * The group element itself is kept, so appendGroup can attach it again later.
	 */
	public void wipe() {
		removeAnchorPoints();
		if ((group != null) && (group.getParentNode() != null)) {
			group.getParentNode().removeChild(group);
		}
		amDrawn = false;
	}
}
