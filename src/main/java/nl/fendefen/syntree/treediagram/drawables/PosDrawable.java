/*
 * Draws one position point of a tree object as a small SVG circle and, when the point has an
 * anchor and the dependency-line setting is on, a dashed red arrowed line from the point to that
 * anchor. draw() must run before selectMe(), which uses elm without a null check, while wipe()
 * returns quietly if nothing was drawn. One shared listener handles mouse events on the circle:
 * hovering makes this point the tree view's selected position, a left click starts user
 * positioning of the view's selected position, and leaving restores the normal stroke unless the
 * point is selected.
 */
package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.treediagram.TreeView;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.anim.dom.SVGOMElement;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class PosDrawable {

    public Element elm;
    public Position.Pnt pos;
    public DrawableObject obj;
    private TreeView tv;
    private boolean selected;
    private Element depLignum;
    /**
     * One listener object serves all three event types; after handling, it stops propagation and
     * prevents the default action for every event it receives, including types the switch ignores.
     */
    private EventListener evtListener = new EventListener() {

        private void click(DOMMouseEvent me) {
            // In DOM mouse events button 0 is the primary button. The click acts on the view's
            // selected position, which the preceding mouseover set to this point.
            if (me.getButton() == 0) {
                tv.startUserPositioning(tv.getSelectedPosObj(), tv.getSelectedPos());
            }
        }

        private void mouseOut() {
            // A selected point keeps the blue stroke set by selectMe, so only an unselected point
            // is reset here.
            if (!selected) {
                elm.setAttributeNS(null, "stroke", TreeView.colourToHTML((Color) tv.getSetting("tv-pos-selected-colour")) + "");
            }
        }

        private void mouseOver() {
            tv.setSelectedPos(PosDrawable.this);
        }

        @Override
        public void handleEvent(Event evt) {
            // When the view halts clicks the method returns before stopPropagation, so the event
            // keeps travelling to other listeners.
            if (tv.haltClick()) {
                return;
            }
            switch (evt.getType()) {
                case "click":
                    click((DOMMouseEvent) evt);
                    break;
                case "mouseover":
                    mouseOver();
                    break;
                case "mouseout":
                    mouseOut();
                    break;
            }
            evt.stopPropagation();
            evt.preventDefault();
        }
    };

    public PosDrawable(TreeView tv, Position.Pnt p, DrawableObject obj) {
        this.tv = tv;
        this.pos = p;
        this.obj = obj;
    }

    public void draw() {
        // Each call creates a new circle and overwrites elm, and possibly depLignum, so wipe()
        // removes only the pair from the latest draw.
        elm = (Element) tv.doc.createElementNS("http://www.w3.org/2000/svg", "circle");
        elm.setAttributeNS(null, "stroke", TreeView.colourToHTML((Color) tv.getSetting("tv-pos-selected-colour")) + "");
        elm.setAttributeNS(null, "stroke-width", "3");
        elm.setAttributeNS(null, "r", "3");
        elm.setAttributeNS(null, "fill", "#000");

        String x = "0", y = "0";
        // A fixed object gets its circle at 0,0 of the group it is appended to; other objects use
        // the point's absolute coordinates.
        if (!obj.fixed) {
            x = pos.getAbsX() + "";
            y = pos.getAbsY() + "";
        }
        elm.setAttributeNS(null, "cx", x);
        elm.setAttributeNS(null, "cy", y);
        obj.appendToGroup((Element) elm);

        // The line goes into the view's annotation element rather than the object's group, so
        // wipe() removes it separately. It always uses absolute coordinates, even for fixed
        // objects, and its arrowhead references a marker with id depArrow.
        if (pos.anchor() != null && (boolean) tv.getSetting("tv-show-deplines")) {
            depLignum = (Element) tv.doc.createElementNS("http://www.w3.org/2000/svg", "line");
            depLignum.setAttributeNS(null, "stroke", "#FF0000");
            depLignum.setAttributeNS(null, "stroke-width", "1");
            depLignum.setAttributeNS(null, "stroke-dasharray", "2");
            depLignum.setAttributeNS(null, "x1", pos.getAbsX() + "");
            depLignum.setAttributeNS(null, "y1", pos.getAbsY() + "");
            depLignum.setAttributeNS(null, "x2", pos.anchor().getAbsX() + "");
            depLignum.setAttributeNS(null, "y2", pos.anchor().getAbsY() + "");
            depLignum.setAttributeNS(null, "marker-end", "url(#depArrow)");
            tv.annoElm.appendChild(depLignum);
        }

        ((SVGOMElement) elm).addEventListener("click", evtListener, false);
        ((SVGOMElement) elm).addEventListener("mouseover", evtListener, false);
        ((SVGOMElement) elm).addEventListener("mouseout", evtListener, false);
    }

    /**
     * Requires draw() to have run first; true paints the stroke blue, false restores the
     * configured colour.
     */
    public void selectMe(boolean b) {
        selected = b;
        if (b) {
            elm.setAttributeNS(null, "stroke", "#00F");
        } else {
            elm.setAttributeNS(null, "stroke", TreeView.colourToHTML((Color) tv.getSetting("tv-pos-selected-colour")) + "");
        }
    }

    /**
     * Returns early when draw() never ran; the dependency line is removed only if one was created.
     */
    public void wipe() {
        if (elm == null) {
            return;
        }
        elm.getParentNode().removeChild(elm);
        if (depLignum != null) {
            depLignum.getParentNode().removeChild(depLignum);
        }
    }
}
