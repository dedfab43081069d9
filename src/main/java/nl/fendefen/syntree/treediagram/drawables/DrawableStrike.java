/*
 * Draws a Strike annotation in the tree view as SVG shapes: a single line, a cross, two parallel
 * lines, or a line with an ellipse around it. Each visible shape has a twin "bg" element at the
 * same coordinates, twice as thick and fully transparent. Mouse-over makes the twin opaque and
 * selection recolours it, so it acts as a highlight halo. update drives the whole path: it takes
 * the strike's position and tweaks, creates or drops elements for the current style, sets their
 * geometry and styling, and then attaches any missing ones to the group.
 */
package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalObject;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Strike;
import nl.fendefen.syntree.mainview.components.ActionGroup;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.w3c.dom.Element;

public class DrawableStrike extends DrawableObject {
	/**
	 * The model object being drawn; update replaces it and rebuilds the shapes from it.
	 */
	protected Strike strike = null;
	
	/**
	 * Each shape is paired with its halo twin; an element stays null while the current strike
	 * style does not use it.
	 */
	protected Element line1 = null;
	protected Element line1bg = null;
	protected Element line2 = null;
	protected Element line2bg = null;
	protected Element ellipse = null;
	protected Element ellipsebg = null;

	public DrawableStrike(TreeView tv, Strike strike) {
		super(tv);
		this.strike = strike;
		// pos is set here so position-based methods such as getCenter work before the first draw;
		// update sets it again.
		pos = strike.pos();
	}
	
	/**
	 * The ellipse is centred on the extent with semi-axes scaled by the square root of two, so it
	 * passes through the box corners: a 20 by 10 extent gives rx 14.14 and ry 7.07, and the corner
	 * offset (10, 5) satisfies (10/14.14)² + (5/7.07)² = 1.
	 */
	private void circledLine() {
		styleLine(line1);
		styleBg(line1bg);
		styleLine(ellipse);
		styleBg(ellipsebg);
		
		Rectangle2D.Float extent = extent();
		
		float x1 = extent.x;
		// SVG y grows downward, so by default the line runs from bottom-left to top-right;
		// northSouth swaps it to top-left to bottom-right.
		float y1 = extent.y + extent.height;
		float x2 = extent.x + extent.width;
		float y2 = extent.y;
		
		if (strike.northSouth()) {
			y1 = extent.y;
			y2 = extent.y + extent.height;
		}
		
		singular(line1, line1bg, x1, y1, x2, y2);
		
		ellipse.setAttributeNS(null, "cx", "" + extent.getCenterX());
		ellipse.setAttributeNS(null, "cy", "" + extent.getCenterY());
		ellipsebg.setAttributeNS(null, "cx", "" + extent.getCenterX());
		ellipsebg.setAttributeNS(null, "cy", "" + extent.getCenterY());
		
		float rx = ((extent.width / 2f) * (float) Math.sqrt(2));
		float ry = ((extent.height / 2f) * (float) Math.sqrt(2));
		
		ellipse.setAttributeNS(null, "rx", "" + rx);
		ellipse.setAttributeNS(null, "ry", "" + ry);
		ellipsebg.setAttributeNS(null, "rx", "" + rx);
		ellipsebg.setAttributeNS(null, "ry", "" + ry);
	}
	
	private void cross() {
		styleLine(line1);
		styleBg(line1bg);
		styleLine(line2);
		styleBg(line2bg);
		
		Rectangle2D.Float extent = extent();
		
		float x1 = extent.x;
		float y1 = extent.y + extent.height;
		float x2 = extent.x + extent.width;
		float y2 = extent.y;
		
		singular(line1, line1bg, x1, y1, x2, y2);
		
		// The second diagonal keeps x1 and x2 and only swaps the y ends, which crosses the first
		// line.
		y1 = extent.y;
		y2 = extent.y + extent.height;
		
		singular(line2, line2bg, x1, y1, x2, y2);
	}
	
	private void doubleLine() {
		styleLine(line1);
		styleBg(line1bg);
		styleLine(line2);
		styleBg(line2bg);
		
		Rectangle2D.Float extent = extent();
		
		// Offsets are a tenth of the extent: for 40 by 20, dw is 4 and dh is 2, so line1 runs (x,
		// bottom-2) to (x+36, top) and line2 runs (x+4, bottom) to (x+40, top+2), two parallel
		// lines set apart.
		float dh = extent.height * 0.1f;
		float dw = extent.width * 0.1f;
		
		float x1 = extent.x;
		float y1 = extent.y + extent.height;
		float x2 = extent.x + extent.width;
		float y2 = extent.y;
		
		if (strike.northSouth()) {
			y1 = extent.y;
			y2 = extent.y + extent.height;
		
			singular(line1, line1bg, x1 + dw, y1, x2, y2 - dh);
			singular(line2, line2bg, x1, y1 + dh, x2 - dw, y2);
		} else {
			singular(line1, line1bg, x1, y1 - dh, x2 - dw, y2);
			singular(line2, line2bg, x1 + dw, y1, x2, y2 + dh);
		}
	}
	
	/**
	 * The extent comes from the position as laid out in tv and is widened to the
	 * "tv-mark-min-radius" setting, which must hold a Float; the x and y stay put, so a zero-size
	 * position becomes a square growing right and down.
	 */
	private Rectangle2D.Float extent() {
		Rectangle2D.Float ret = pos.extent(tv);
		float minRad = (Float) tv.getSetting("tv-mark-min-radius");
		
		if (ret.width < minRad) {
			ret.width = minRad;
		}
		
		if (ret.height < minRad) {
			ret.height = minRad;
		}
		
		return ret;
	}
	
	/**
	 * Each halo is appended before its line, so the line paints on top of it. Only parentless
	 * elements are appended, so repeated updates add nothing twice. This relies on fixExistence
	 * having created the elements the style needs.
	 */
	private void fixAppendage() {
		if (line1bg.getParentNode() == null) {
			appendToGroup(line1bg);
		}
		
		if (line1.getParentNode() == null) {
			appendToGroup(line1);
		}
		
		switch (strike.style()) {
			case CircledLine: {
				if (ellipsebg.getParentNode() == null) {
					appendToGroup(ellipsebg);
				}
				if (ellipse.getParentNode() == null) {
					appendToGroup(ellipse);
				}
				break;
			}
			case Cross:
			case DoubleLine: {
				if (line2bg.getParentNode() == null) {
					appendToGroup(line2bg);
				}
				if (line2.getParentNode() == null) {
					appendToGroup(line2);
				}
				break;
			}
		}
	}
	
	/**
	 * Creates the elements the current style needs and detaches and drops attached elements of
	 * other styles, so a change of style, for example from Cross to Line, leaves no stale shapes
	 * in the group.
	 */
	private void fixExistence() {
		if (line1 == null) {
			line1 = tv.doc.createElementNS("http://www.w3.org/2000/svg", "line");
		}
		
		if (line1bg == null) {
			line1bg = tv.doc.createElementNS("http://www.w3.org/2000/svg", "line");
		}
		
		switch (strike.style()) {
			case CircledLine: {
				if (ellipse == null) {
					ellipse = tv.doc.createElementNS("http://www.w3.org/2000/svg", "ellipse");
				}
				if (ellipsebg == null) {
					ellipsebg = tv.doc.createElementNS("http://www.w3.org/2000/svg", "ellipse");
				}
				if ((line2 != null) && (line2.getParentNode() != null)) {
					line2.getParentNode().removeChild(line2);
					line2 = null;
				}
				if ((line2bg != null) && (line2bg.getParentNode() != null)) {
					line2bg.getParentNode().removeChild(line2bg);
					line2bg = null;
				}
				break;
			}
			case Cross:
			case DoubleLine: {
				if (line2 == null) {
					line2 = tv.doc.createElementNS("http://www.w3.org/2000/svg", "line");
				}
				if (line2bg == null) {
					line2bg = tv.doc.createElementNS("http://www.w3.org/2000/svg", "line");
				}
				if ((ellipse != null) && (ellipse.getParentNode() != null)) {
					ellipse.getParentNode().removeChild(ellipse);
					ellipse = null;
				}
				if ((ellipsebg != null) && (ellipsebg.getParentNode() != null)) {
					ellipsebg.getParentNode().removeChild(ellipsebg);
					ellipsebg = null;
				}
				break;
			}
			case Line: {
				if ((line2 != null) && (line2.getParentNode() != null)) {
					line2.getParentNode().removeChild(line2);
					line2 = null;
				}
				if ((line2bg != null) && (line2bg.getParentNode() != null)) {
					line2bg.getParentNode().removeChild(line2bg);
					line2bg = null;
				}
				if ((ellipse != null) && (ellipse.getParentNode() != null)) {
					ellipse.getParentNode().removeChild(ellipse);
					ellipse = null;
				}
				if ((ellipsebg != null) && (ellipsebg.getParentNode() != null)) {
					ellipsebg.getParentNode().removeChild(ellipsebg);
					ellipsebg = null;
				}
				break;
			}
		}
	}
	
	private void singleLine() {
		styleLine(line1);
		styleBg(line1bg);
		Rectangle2D.Float extent = extent();
		
		float x1 = extent.x;
		float y1 = extent.y + extent.height;
		float x2 = extent.x + extent.width;
		float y2 = extent.y;
		
		if (strike.northSouth()) {
			y1 = extent.y;
			y2 = extent.y + extent.height;
		}
		
		singular(line1, line1bg, x1, y1, x2, y2);
	}
	
	/**
	 * Line and halo get identical coordinates so the halo traces the line exactly.
	 */
	private void singular(Element line, Element bg, float x1, float y1, float x2, float y2) {
		line.setAttributeNS(null, "x1", "" + x1);
		line.setAttributeNS(null, "y1", "" + y1);
		line.setAttributeNS(null, "x2", "" + x2);
		line.setAttributeNS(null, "y2", "" + y2);
		bg.setAttributeNS(null, "x1", "" + x1);
		bg.setAttributeNS(null, "y1", "" + y1);
		bg.setAttributeNS(null, "x2", "" + x2);
		bg.setAttributeNS(null, "y2", "" + y2);
	}
	
	/**
	 * The halo is twice the line thickness, so thickness 2 gives 4. At zero opacity its stroke is
	 * still painted for SVG hit testing, which widens the clickable area around the line.
	 */
	private void styleBg(Element line) {
		line.setAttributeNS(null, "stroke", TreeView.colourToHTML(super.getColour("tv-strike-colour")));
		line.setAttributeNS(null, "stroke-width", "" + (super.getThickness() * 2));
		line.setAttributeNS(null, "stroke-opacity", "0.0");
		line.setAttributeNS(null, "fill", "none");
		line.setAttributeNS(null, "stroke-linecap", "round");
		line.setAttributeNS(null, "stroke-linejoin", "round");
	}
	
	private void styleLine(Element line) {
		line.setAttributeNS(null, "stroke", TreeView.colourToHTML(super.getColour("tv-strike-colour")));
		line.setAttributeNS(null, "stroke-width", "" + super.getThickness());
		line.setAttributeNS(null, "fill", "none");
		line.setAttributeNS(null, "stroke-linecap", "round");
		line.setAttributeNS(null, "stroke-linejoin", "round");
	}

	/**
	 * draw builds a new group, attaches it with the default listeners, and then fills it through
	 * update.
	 */
	@Override
	public void draw() {
		super.makeGroup();
		super.appendGroup();
		
		update(strike);
	}

	@Override
	public String getIDPrefix() {
		return null;
	}

	@Override
	public void onMouseOut(DOMMouseEvent evt) {
		if (line1bg != null) {
			line1bg.setAttributeNS(null, "stroke-opacity", amSelected() ? "1.0" : "0.0");
		}

		if (line2bg != null) {
			line2bg.setAttributeNS(null, "stroke-opacity", amSelected() ? "1.0" : "0.0");
		}

		if (ellipsebg != null) {
			ellipsebg.setAttributeNS(null, "stroke-opacity", amSelected() ? "1.0" : "0.0");
		}
	}

	@Override
	public void onMouseOver(DOMMouseEvent evt) {
		if (line1bg != null) {
			line1bg.setAttributeNS(null, "stroke-opacity", "1.0");
		}

		if (line2bg != null) {
			line2bg.setAttributeNS(null, "stroke-opacity", "1.0");
		}

		if (ellipsebg != null) {
			ellipsebg.setAttributeNS(null, "stroke-opacity", "1.0");
		}
	}
	
	@Override
	public void reposition() {
		switch (strike.style()) {
			case CircledLine: {
				circledLine();
				break;
			}
			case Cross: {
				cross();
				break;
			}
			case DoubleLine: {
				doubleLine();
				break;
			}
			case Line: {
				singleLine();
				break;
			}
		}
	}
	
	@Override
	public void selectMe(boolean selected) {
		Color clr;
		if (selected) {
			clr = (Color) tv.getSetting("selection-colour");
		} else {
			clr = super.getColour("tv-strike-colour");
		}
		
		if (line1bg != null) {
			line1bg.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
		}
		
		if (line2bg != null) {
			line2bg.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
		}

		if (ellipsebg != null) {
			ellipsebg.setAttributeNS(null, "stroke", TreeView.colourToHTML(clr));
		}
		
		super.selectMe(selected);
	}

	@Override
	public String title() {
		// The label names the style, for example "Strike (cross)", and the action menu also uses
		// it.
		String ret = "Strike (";
		
		switch (strike.style()) {
			case CircledLine: {
				ret += "circled line";
				break;
			}
			case Cross: {
				ret += "cross";
				break;
			}
			case DoubleLine: {
				ret += "double line";
				break;
			}
			case Line: {
				ret += "single line";
				break;
			}
		}
		
		return ret + ")";
	}
	
	@Override
	public ActionGroup getActions() {
		// The default anchorize action is extended with the flip and change-strike actions,
		// grouped under this strike's title.
		ActionGroup ret = super.getActions();
		ret.add(title(), tv.getControl().getFlipStrikeAction());
		return ret.add(title(), tv.getControl().getChangeStrikeActions());
	}
	
	@Override
	public HierarchicalObject that() {
		return strike;
	}

	@Override
	public boolean update(Object obj) {
		// Objects that are not a Strike are ignored and reported with false.
		if (!(obj instanceof Strike)) {
			return false;
		}
		
		strike = (Strike) obj;
		pos = strike.pos();
		// grabTweaks may replace pos with the strike's Position tweak, or register pos as that
		// tweak if there is none, and it loads the Style that colour and thickness read.
		super.grabTweaks();
		
		// Elements must exist before reposition writes their coordinates and before fixAppendage
		// attaches them.
		fixExistence();
		reposition();
		fixAppendage();
		
		// This reapplies the selection state so newly created halos get the selection colour at
		// once.
		super.update();
		return true;
	}
}
