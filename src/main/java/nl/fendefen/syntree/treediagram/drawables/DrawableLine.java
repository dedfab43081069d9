package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.ArrowHead;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Line;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Style;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.w3c.dom.Element;

/**
 * Drawable which represents a line. 
 * 
 */
public class DrawableLine extends DrawableObject {

	/** Whether or not to bother with the anchor points stuff. */
	protected boolean computeHere = true;

	/** The line object this drawable represents. */
	protected final Line line;

	/** Foreground and background elements for the lines. */
	protected Element polyEl, bgEl;

	/** Enum of the positions of a bounding box. */
	private static final int TOP = 1, LEFT = 1 << 1, BOTTOM = 1 << 2, RIGHT = 1 << 3;

	/**
	 * Constructs a new DrawableLine with control.
	 */
	public DrawableLine(final TreeView tv, final Line line) {
		// Points this drawable at the line's own Position so the base class starts with the line's
		// points.
		super(tv);
		this.line = line;
		pos = line.getPos();
	}

	/**
	 * Computes the coordinates of a line between the two points.
	 * @param sb The StringBuilder where the coords are added to.
	 * @param posFrom The point at the start.
	 * @param posTo The point at the end.
	 * @param ctrl1 The first control point, or null if none.
	 * @param ctrl2 The second control point, or null if none.
	 */
	private void computeCoords(final StringBuilder sb,
						  	   final Position.Pnt posFrom, final Position.Pnt posTo,
							   Position.Pnt ctrl1, Position.Pnt ctrl2) {
		// The path ends are pulled back from the centres of the target drawables to their box
		// edges. For example, a from-box at x=0, y=0 with width 20 and height 10, next at (30,5),
		// and a margin of 1 give a right-edge point (20,5). That makes diffFrom (20-10+1, 0) =
		// (11,0), so a start at the centre (10,5) becomes (21,5).
		Point2D.Float from = posFrom.getAbs(tv);
		Point2D.Float to = posTo.getAbs(tv);
		Point2D.Float prev = from;
		Point2D.Float next = to;
		float diffFromX = 0, diffFromY = 0, diffToX = 0, diffToY = 0;

		// Each end is aimed at its neighbouring point: the start at the first control point and
		// the end at the last one. Without control points they aim at each other.
		if(ctrl1 != null) {
			prev = ctrl1.getAbs();
			next = ctrl1.getAbs();
		}
		if(ctrl2 != null)
			prev = ctrl2.getAbs();

		Rectangle2D.Float fromBounds = posFrom.target() != null && tv.getDrawable(posFrom.target()) != null ? tv.getDrawable(posFrom.target()).getBounds() : null;
		Rectangle2D.Float toBounds = posTo.target() != null && tv.getDrawable(posTo.target()) != null ? tv.getDrawable(posTo.target()).getBounds() : null;

		if(fromBounds != null) {
			// The side is taken from the original neighbour, before next is replaced by the edge
			// point below.
			Point2D.Float margin = pointToMargin(pointDirection(fromBounds, next), getStartMargin());

			next = nearestPoint(fromBounds, next);
			diffFromX = next.x - (fromBounds.x + fromBounds.width/2) + margin.x;
			diffFromY = next.y - (fromBounds.y + fromBounds.height/2) + margin.y;
		}
		if(toBounds != null) {
			prev = nearestPoint(toBounds, prev);
			Point2D.Float margin = pointToMargin(pointDirection(toBounds, prev), getEndMargin());

			diffToX = prev.x - (toBounds.x + toBounds.width/2) + margin.x;
			diffToY = prev.y - (toBounds.y + toBounds.height/2) + margin.y;
		}
		// Every segment starts its own subpath with M, so consecutive segments are not joined.
		sb.append("M"+ (from.x+diffFromX) +","+ (from.y+diffFromY) +" ");
		sb.append(lineType());

		if(ctrl1 != null)
			sb.append(ctrl1.getAbsX() +","+ ctrl1.getAbsY() +" ");
		if(ctrl2 != null)
			sb.append(ctrl2.getAbsX() +","+ ctrl2.getAbsY() +" ");
		sb.append(to.x + diffToX +","+ (to.y + diffToY) +" " );
	}

	private Color getColour() {
		return super.getColour("tv-line-colour");
	}

	/**
	 * Returns the proper path specifier for the curve type.
	 * @return The path specifier for the curve type
	 */
	private String lineType() {
		// Curving 2 is quadratic and 3 is cubic. Any other value draws straight segments.
		switch(line.getCurving()) {
			case 2: return "Q";
			case 3: return "C";
			default: return "L";
		}
	}

	/**
	 * Styles the element according to the current values.
	 * @param el The element to style.
	 */
	private void styleEl(Element el) {
		el.setAttributeNS(null, "stroke", TreeView.colourToHTML((Color)tv.getSetting("tv-line-colour")));
		el.setAttributeNS(null, "stroke-linecap", "round");
		el.setAttributeNS(null, "stroke-linejoin", "round");
		el.setAttributeNS(null, "stroke-width", ""+getThickness());
		el.setAttributeNS(null, "fill", "none");
	}

	/**
	 * Returns the default actions; the flag is ignored.
	 */
	protected ActionGroup getActions(boolean sup) {
		return super.getActions();
	}

	/**
	 * Returns whether or not to put an arrowhead at the end.
	 * @return <code>true</code> if arrowhead at end.
	 */
	protected boolean getEndArrow() {
		ArrowHead ah = (ArrowHead)that().getTweakByType(ArrowHead.class);
		if(ah != null) {
			return ah.atEnd;
		}
		return false;
	}

	/**
	 * Returns the end margin.
	 * @return the end margin.
	 */
	protected float getEndMargin() {
		// Five units leave room for the arrowhead marker. Otherwise half the thickness keeps the
		// round cap from overlapping the box edge.
		if(getEndArrow())
			return 5;
		else
			return getThickness()/2.0F;
	}

	/**
	 * Returns whether or not to put an arrowhead at the start.
	 * @return <code>true</code> if arrowhead at start.
	 */
	protected boolean getStartArrow() {
		ArrowHead ah = (ArrowHead)that().getTweakByType(ArrowHead.class);
		if(ah != null) {
			return ah.atStart;
		}
		return false;
	}

	/**
	 * Returns the start margin.
	 * @return the start margin.
	 */
	protected float getStartMargin() {
		if(getStartArrow())
			return 5;
		else
			return getThickness()/2.0F;
	}

	/**
	 * Inserts the appropriate SVG elements into the group, and puts the references into that group.
	 */
	protected void makeLines() {
		// bgEl is a transparent copy at double width. It widens the area that receives mouse
		// events and shows as a halo on hover or selection.
		polyEl = tv.doc.createElementNS("http://www.w3.org/2000/svg", "path");
		bgEl = tv.doc.createElementNS("http://www.w3.org/2000/svg", "path");
		styleEl(polyEl);
		styleEl(bgEl);
		bgEl.setAttributeNS(null, "stroke-opacity", "0.0");
		bgEl.setAttributeNS(null, "stroke-width", ""+getThickness()*2);

		// The background is appended first so that it is painted beneath the visible path.
		super.appendToGroup(bgEl);
		super.appendToGroup(polyEl);
	}

	/**
	 * {@inheritDoc}
	 * Overloaded to force validation.
	 */
	@Override
	public DrawableObject addPos(Position.Pnt p) {
		// The new point is added before validation so validate() sees the full list.
		super.addPos(p);
		line.validate();
		return this;
	}

	/**
	 * {@inheritDoc}
	 * Overloaded because the line has magic to do.
	 */
	@Override
	public void draw() {
		// The group and both paths must exist before update(), because reposition() writes their
		// "d" attributes.
		makeGroup();
		makeLines();
		update(line);
		appendGroup();
	}

	/**
	 * {@inheritDoc}
	 * Overloaded because the line has more options on its menu.
	 */
	@Override
	public ActionGroup getActions() {
		ActionGroup ret = super.getActions();

		ret.add(title(), tv.getControl().getCurveActions());
		ret.add(title(), new ActionGroup(tv.getControl().getAddPosAction()));
		ret.add(title(), new ActionGroup(tv.getControl().getArrowStartAction()));
		ret.add(title(), new ActionGroup(tv.getControl().getArrowEndAction()));
		return ret.add(title(), tv.getControl().getChangeThicknessActions());
	}

	/**
	 * @return The ID prefix for lines.
	 */
	@Override
	public String getIDPrefix() { return "line"; }

	/**
	 * Puts the mouse-out-style on the background element.
	 */
	@Override
	public void onMouseOut(DOMMouseEvent evt) {
		// A selected line keeps its halo visible after the pointer leaves.
		bgEl.setAttributeNS(null, "stroke-opacity", amSelected() ? "1.0" : "0.0");
	}

	/**
	 * Puts the mouse-over-style on the background element.
	 */
	@Override
	public void onMouseOver(DOMMouseEvent evt) {
		bgEl.setAttributeNS(null, "stroke-opacity", "1.0");
	}

	/**
	 * {@inheritDoc}
	 * Overloaded to support multi-positions
	 */
	@Override
	public void reposition() {
		super.reposition();

		Position cp = line.getPos();

		StringBuilder sb = new StringBuilder();

		// Whether or not to compute anchor points for non-matching nodes.
		if(computeHere) {
			// The points are laid out per segment as [controls..., end]. A quadratic line needs
			// 1+2k points and a cubic line 1+3k. Control points are consumed by advancing i inside
			// the loop.
			Position.Pnt prev = cp.get(0);
			Position.Pnt ctrl1 = null, ctrl2 = null;

			for(int i = 1;i < cp.size(); i++) {
				if(line.getCurving() == Line.CURVE_QUADRATIC || line.getCurving() == Line.CURVE_CUBIC)
					ctrl1 = cp.get(i++);
				if(line.getCurving() == Line.CURVE_CUBIC)
					ctrl2 = cp.get(i++);
				try {
					computeCoords(sb, prev, cp.get(i), ctrl1, ctrl2);
				} catch(IndexOutOfBoundsException ex) {
					System.out.println("IOOBE "+ line.getPos() +": "+ i +"/"+ line.getPos().size());
					ex.printStackTrace();
					break;
				}
				prev = cp.get(i);
			}
		}else{
			// A plain polyline through the absolute points, with no pulling back at target boxes.
			boolean first = true;

			for(Position.Pnt p : cp) {
				sb.append(first ? "M" : "L");
				sb.append(p.getAbsX() +","+ p.getAbsY() +" ");
				first = false;
			}
		}
		polyEl.setAttributeNS(null, "d", sb.toString() +"");
		bgEl.setAttributeNS(null, "d", sb.toString() +"");

		ArrowHead ah = (ArrowHead)that().getTweakByType(ArrowHead.class);

		// Markers are cleared first so that switching an arrowhead off removes it. Only the
		// visible path gets markers again.
		polyEl.removeAttributeNS(null, "marker-start");
		polyEl.removeAttributeNS(null, "marker-end");
		bgEl.removeAttributeNS(null, "marker-start");
		bgEl.removeAttributeNS(null, "marker-end");

		if(ah != null) {
			if(ah.atStart)
				polyEl.setAttributeNS(null, "marker-start", "url(#arrowStart)");
			if(ah.atEnd)
				polyEl.setAttributeNS(null, "marker-end", "url(#arrowEnd)");
		}
	}

	/**
	 * {@inheritDoc}
	 * Colours the background element with the selection or line colour.
	 */
	@Override
	public void selectMe(boolean b) {
		Color clr;

		if(b) {
			clr = (Color)tv.getSetting("selection-colour");
			bgEl.setAttributeNS(null, "stroke-opacity", "1.0");
		}else{
			clr = getColour();
			bgEl.setAttributeNS(null, "stroke-opacity", "0.0");
		}
		bgEl.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
		super.selectMe(b);
	}

	/**
	 * {@inheritDoc}
	 * Overloaded to create a Style when required.
	 */
	@Override
	public DrawableObject setThickness(final int thickness) {
		// The Style is created on demand and attached to the line so that the thickness is stored
		// with the model.
		if(style == null) {
			style = new Style();
			that().addTweak(style);
		}
		style.thickness = thickness;
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HierarchicalObject that() {
		return line;
	}

	/**
	 * @return The banner title for the DrawableLine.
	 */
	@Override
	public String title() { return "Line"; }

	/**
	 * Tells the object to update its rendering.
	 * @param obj the object to update with.
	 */
	@Override
	public boolean update(Object obj) {
		if(!(obj instanceof Line))
			return false;

		// A different Line is only logged. Rendering always uses this drawable's own line.
		if(line != (Line)obj)
			System.out.println("DLignum delta lin");

		super.grabTweaks();

		// The Position is read again from the line before repositioning.
		pos = line.getPos();

		reposition();

		polyEl.setAttributeNS(null, "stroke", TreeView.colourToHTML(getColour()));
		polyEl.setAttributeNS(null, "stroke-width", ""+getThickness());
		bgEl.setAttributeNS(null, "stroke", TreeView.colourToHTML(getColour()));
		bgEl.setAttributeNS(null, "stroke-width", ""+getThickness()*2);
		// The lines above reset the halo to the line colour, so the selection colour must be
		// reapplied.
		selectMe(amSelected());
		super.update();
		return true;
	}

	/**
	 * Clamps a number.
	 * @param x The number to clamp
	 * @param lower The lower clamp
	 * @param upper The upper clamp
	 * @return The clamped value for x
	 */
	private static float clamp(float x, float lower, float upper) {
		// If lower exceeds upper, the result is lower.
		return Math.max(lower, Math.min(upper, x));
	}

	/**
	 * This function calculates the point on the rectangle which is closest
	 * to the point given.
	 */
	private static Point2D.Float nearestPoint(Rectangle2D.Float rect, Point2D.Float pnt) {
		// Points inside the rectangle snap to the nearest edge. Ties prefer top, then bottom, then
		// left, and right comes last.
		float t = rect.y;
		float l = rect.x;
		float b = t + rect.height;
		float r = l + rect.width;
		float x = pnt.x;
		float y = pnt.y;

		x = clamp(x, l, r);
		y = clamp(y, t, b);

		float dl = Math.abs(x - l);
		float dr = Math.abs(x - r);
		float dt = Math.abs(y - t);
		float db = Math.abs(y - b);
		float m = Math.min(dl, Math.min(dr, Math.min(dt, db)));

		Point2D.Float ret = new Point2D.Float(r, y);

		if(m == dt)
			ret.setLocation(x, t);
		else if(m == db)
			ret.setLocation(x, b);
		else if(m == dl)
			ret.setLocation(l, y);

		return ret;
	}

	/**
	 * Returns which side of the rectangle is closest to the given point.
	 */
	private static int pointDirection(Rectangle2D.Float rect, Point2D.Float pnt) {
		float t = rect.y;
		float l = rect.x;
		float b = t + rect.height;
		float r = l + rect.width;
		float x = pnt.x;
		float y = pnt.y;

		x = clamp(x, l, r);
		y = clamp(y, t, b);

		float dl = Math.abs(x - l);
		float dr = Math.abs(x - r);
		float dt = Math.abs(y - t);
		float db = Math.abs(y - b);
		float m = Math.min(dl, Math.min(dr, Math.min(dt, db)));

		// This uses the same tie order as nearestPoint, so the side always matches the edge point
		// chosen there.
		int ret = RIGHT;

		if(m == dt)
			ret = TOP;
		else if(m == db)
			ret = BOTTOM;
		else if(m == dl)
			ret = LEFT;
		return ret;
	}

	/**
	 * Converts a side direction into an offset of the given margin away from it.
	 */
	private static Point2D.Float pointToMargin(int dir, float margin) {
		Point2D.Float ret = new Point2D.Float(0, 0);

		// A single side flag offsets only one axis, outward from that side.
		if((dir & TOP) > 0) {
			ret.y = -margin;
		}else if((dir & BOTTOM) > 0) {
			ret.y = margin;
		}

		if((dir & LEFT) > 0) {
			ret.x = -margin;
		}else if((dir & RIGHT) > 0) {
			ret.x = margin;
		}
		return ret;
	}
}
