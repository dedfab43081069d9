package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Mark;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.w3c.dom.Element;

/**
 * Drawable object which represents a highlight of some of the tree.
 */
public class DrawableMark extends DrawableObject {

	/**
	 * The elements which make up this mark.
	 * rect/ellips being what you see and rectBg/ellipsBg the transparent element around it
	 * so that the eventListener has some extra space to trigger on.
	 */
	protected transient Element rect, rectBg,
			ellips, ellipsBg;

	/**
	 * The mark object this drawable represents.
	 */
	protected Mark mark;

	/**
	 * Constructs a new DrawableMark with control.
	 * @param tv The treeview in which the drawable is to be created.
	 * @param mark The mark which this drawable represents.
	 */
	public DrawableMark(final TreeView tv, Mark mark) {
		// The elements are created lazily by fixExistence() on the first update.
		super(tv);
		this.mark = mark;
	}

	private Color getColour() {
		return super.getColour("tv-line-colour");
	}

	/**
	 * {@inheritDoc}
	 * Overloaded to force the correct elements to be made.
	 */
	@Override
	public void draw() {
		// The group is attached before update() so fixAppendage() can add the shape elements to
		// it.
		super.makeGroup();
		super.appendGroup();
		update(mark);
	}

	/**
	 * {@inheritDoc}
	 * Overloaded because mark has more options on its menu.
	 */
	@Override
	public ActionGroup getActions() {
		ActionGroup ret = super.getActions();

		ret.add(title(), new ActionGroup(tv.getControl().getAddPosAction()));
		return ret.add(title(), tv.getControl().getChangeThicknessActions());
	}

	/**
	 * @return The ID prefix for marks.
	 */
	@Override
	public String getIDPrefix() { return "mark"; }

	@Override
	public void onMouseOut(DOMMouseEvent evt) {
		// Only the elements for shapes used so far exist, so either pair may still be null.
		if(rectBg != null)
			rectBg.setAttributeNS(null, "stroke-opacity", amSelected() ? "1.0" : "0.0");
		if(ellipsBg != null)
			ellipsBg.setAttributeNS(null, "stroke-opacity", amSelected() ? "1.0" : "0.0");
	}

	@Override
	public void onMouseOver(DOMMouseEvent evt) {
		if(rectBg != null)
			rectBg.setAttributeNS(null, "stroke-opacity", "1.0");
		if(ellipsBg != null)
			ellipsBg.setAttributeNS(null, "stroke-opacity", "1.0");
	}

	@Override
	public void reposition() {
		super.reposition();
		// update() unwraps this drawable to its mark, so the shape is recomputed from the mark's
		// current positions.
		update(this);
	}

	/**
	 * {@inheritDoc}
	 * We use a coloured stroke to give the appearance of becoming coloured.
	 */
	@Override
	public void selectMe(boolean b) {
		Color clr;

		if(b)
			clr = (Color)tv.getSetting("selection-colour");
		else
			clr = getColour();
		// Only the background element is recoloured, which gives the mark its selected look.
		if(rectBg != null)
			rectBg.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
		if(ellipsBg != null)
			ellipsBg.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
		super.selectMe(b);
	}

	@Override
	public HierarchicalObject that() {
		return mark;
	}

	/**
	 * Fixes the dom to match the current rectangle setting.
	 */
	private void fixExistence() {
		// The elements of the unused shape are detached but kept, so switching back reuses them.
		if(mark.rectangle) {
			if(rect == null) {
				rect = tv.doc.createElementNS("http://www.w3.org/2000/svg", "rect");
				rect.setAttributeNS(null, "fill", "none");
			}
			if(rectBg == null) {
				rectBg = tv.doc.createElementNS("http://www.w3.org/2000/svg", "rect");
				rectBg.setAttributeNS(null, "fill", "none");
			}
			if(ellips != null && ellips.getParentNode() != null)
				ellips.getParentNode().removeChild(ellips);
			if(ellipsBg != null && ellipsBg.getParentNode() != null)
				ellipsBg.getParentNode().removeChild(ellipsBg);
		}else{
			if(ellips == null) {
				ellips = tv.doc.createElementNS("http://www.w3.org/2000/svg", "ellipse");
				ellips.setAttributeNS(null, "fill", "none");
			}
			if(ellipsBg == null) {
				ellipsBg = tv.doc.createElementNS("http://www.w3.org/2000/svg", "ellipse");
				ellipsBg.setAttributeNS(null, "fill", "none");
			}
			if(rect != null && rect.getParentNode() != null)
				rect.getParentNode().removeChild(rect);
			if(rectBg != null && rectBg.getParentNode() != null)
				rectBg.getParentNode().removeChild(rectBg);
		}
	}

	/**
	 * Appends the current shape's elements to the group if not yet attached.
	 */
	private void fixAppendage() {
		if(mark.rectangle) {
			// Background first, so the visible stroke is painted above it. Elements that are
			// already attached are skipped, so repeated updates do not duplicate them.
			if(rectBg.getParentNode() == null)
				appendToGroup(rectBg);
			if(rect.getParentNode() == null)
				appendToGroup(rect);
		}else{
			if(ellipsBg.getParentNode() == null)
				appendToGroup(ellipsBg);
			if(ellips.getParentNode() == null)
				appendToGroup(ellips);
		}
	}

	/**
	 * Updates the rectangle part
	 * @param extent the extent of the rectangle
	 * @param minRad the minimum radius of the rectangle
	 */
	private void doRect(Rectangle2D.Float extent, float minRad) {
		// x and y stay at the extent's origin, so an undersized mark grows right and down. For
		// example, an extent of 4 by 30 with minRad 10 becomes 10 by 30.
		rect.setAttributeNS(null, "x", ""+extent.x);
		rectBg.setAttributeNS(null, "x", ""+extent.x);
		rect.setAttributeNS(null, "y", ""+extent.y);
		rectBg.setAttributeNS(null, "y", ""+extent.y);
		float w = extent.width;
		float h = extent.height;
		if(w < minRad) w = minRad;
		if(h < minRad) h = minRad;
		rect.setAttributeNS(null, "width", ""+w);
		rectBg.setAttributeNS(null, "width", ""+w);
		rect.setAttributeNS(null, "height", ""+h);
		rectBg.setAttributeNS(null, "height", ""+h);
		rect.setAttributeNS(null, "stroke", TreeView.colourToHTML(getColour()));
		rectBg.setAttributeNS(null, "stroke", TreeView.colourToHTML(getColour()));
		rect.setAttributeNS(null, "stroke-width", ""+getThickness());
		rectBg.setAttributeNS(null, "stroke-width", ""+getThickness()*2f);
	}

	/**
	 * Updates the ellips stuff
	 * @param extent The extent of the ellipsoid
	 * @param minRad The minimum radius for it
	 */
	private void doEllips(Rectangle2D.Float extent, float minRad) {
		ellips.setAttributeNS(null, "cx", ""+extent.getCenterX());
		ellipsBg.setAttributeNS(null, "cx", ""+extent.getCenterX());
		ellips.setAttributeNS(null, "cy", ""+extent.getCenterY());
		ellipsBg.setAttributeNS(null, "cy", ""+extent.getCenterY());
		// Scaling the half sizes by √2 makes the ellipse pass through the corners of the extent
		// box. For example, a 20 by 10 box gives rx ≈ 14.14 and ry ≈ 7.07 before the minRad floor
		// is applied.
		float rx = (float)(extent.getWidth() / 2f * Math.sqrt(2));
		float ry = (float)(extent.getHeight() / 2f * Math.sqrt(2));
		if(rx < minRad) rx = minRad;
		if(ry < minRad) ry = minRad;
		ellips.setAttributeNS(null, "rx", ""+rx);
		ellipsBg.setAttributeNS(null, "rx", ""+rx);
		ellips.setAttributeNS(null, "ry", ""+ry);
		ellipsBg.setAttributeNS(null, "ry", ""+ry);
		ellips.setAttributeNS(null, "stroke", TreeView.colourToHTML(getColour()));
		ellipsBg.setAttributeNS(null, "stroke", TreeView.colourToHTML(getColour()));
		ellips.setAttributeNS(null, "stroke-width", ""+getThickness());
		ellipsBg.setAttributeNS(null, "stroke-width", ""+getThickness()*2f);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean update(Object obj) {
		// The argument only decides whether to proceed. The shape is always drawn from this.mark.
		if(obj instanceof DrawableMark)
			obj = ((DrawableMark)obj).mark;
		else if(!(obj instanceof Mark))
			return false;

		super.grabTweaks();

		System.out.println("Drawing mark with target" + pos.first().target());

		float minRad = (Float)tv.getSetting("tv-mark-min-radius");
		Rectangle2D.Float extent = pos.extent(tv);
		// This must run before doRect or doEllips, which dereference the elements without null
		// checks.
		fixExistence();

		if(mark.rectangle)
			doRect(extent, minRad);
		else
			doEllips(extent, minRad);
		fixAppendage();
	
		super.update();
		return true;
	}

	/**
	 * @return The banner title for the DrawableMark.
	 */
	@Override
	public String title() { return "Mark ("+(mark.rectangle ? "rectangle)" : "ellipse)"); }
}
