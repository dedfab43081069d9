/*
 * Lets the user re-anchor a position point by dragging. start draws a dashed red SVG line from the
 * point to its anchor, or to the origin if it has none, and listens on the document root. Each
 * mouse move drags the line's free end to the cursor, and the next press drops it. Dropped on a
 * drawable, the point is anchored to that drawable's closest position point; dropped elsewhere, it
 * is detached and keeps its absolute coordinates.
 */
package nl.fendefen.syntree.treediagram.activities;

import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.svg.SVGOMPoint;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGPoint;

public class Anchorizer implements TreeActivity, EventListener {

  //INSTANCE
  private TreeView      tv;
  /**
   * The point being re-anchored; its x and y are rewritten in place on drop.
   */
  private Position.Pnt  pnt;
  private boolean       paused  = false;
  
  /**
   * Feedback line, created by start and removed by end, so start must run before end or cancel; a
   * null parent marks the activity as already ended.
   */
  private Element       depLignum  = null;

  //CONSTRUCTORS
  public Anchorizer(TreeView tv, Position.Pnt pnt) {
    this.tv   = tv;
    this.pnt  = pnt;
  }
  
  //PRIVATE
  private void move(DOMMouseEvent evt) {
    SVGPoint svpnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
    depLignum.setAttributeNS(null, "x2", "" + svpnt.getX());
    depLignum.setAttributeNS(null, "y2", "" + svpnt.getY());   
  }

  
  private void up(DOMMouseEvent evt) {
    SVGPoint svpnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
    DrawableObject target = tv.getTargetObject((Element)evt.getTarget());
    
    if (target != null) {
      Position.Pnt p = UserPositioniser.closestPos(target.getPos(), svpnt.getX(), svpnt.getY());
      // Example: a point at absolute (50, 80) and an anchor point at (30, 20) give x = 20 and y =
      // 60.
      pnt.x = pnt.getAbsX() - p.getAbsX();    // Fix new Position so it's relative to the anchor position.
      pnt.y = pnt.getAbsY() - p.getAbsY();
      pnt.anchor(p);
      System.out.println("Anchorized " + pnt + " to " + p);
    } else {
      pnt.x = pnt.getAbsX();                 // Keep the coords of the old Position
      pnt.y = pnt.getAbsY();
      pnt.anchor(null);                     // And totally disconnect from old Position
    }
    // Stops the press from reaching any other listener, since this capture listener has already
    // handled it.
    evt.stopImmediatePropagation();
    end();
  }
  
  //IMPLEMENTS TreeActivity
  @Override
  public void cancel() {
    end();
  }
  
  @Override
  public void end() {
    // The guard makes a second call a no-op, so the listeners are removed and endActivity runs
    // only once.
    if (depLignum.getParentNode() != null) {
      depLignum.getParentNode().removeChild(depLignum);
      tv.doc.getRootElement().removeEventListener("mousemove", this, true);
      tv.doc.getRootElement().removeEventListener("mousedown", this, true);
      tv.endActivity();
    }
  }
  
  /**
   * Handles events posed to the Anchorizer
   */
  @Override
  public void handleEvent(Event event) {
    if (paused) 
      return;
    switch(event.getType()) {
      case "mousedown":
      case "mouseup" :      up((DOMMouseEvent)event);
                            break;
      case "mousemove" :    move((DOMMouseEvent)event);
                            break;    
    }
  }
  @Override
  public void pause() {
    paused = true;
  }
  @Override
  public void prepare(Object obj) {
  }
  @Override
  public void resume() {
    paused = false;
  }
  @Override
  public void start() {
    depLignum = tv.doc.createElementNS("http://www.w3.org/2000/svg", "line");
    // Without this, the line under the cursor would be the event target, and getTargetObject could
    // not see the drawable beneath it.
    depLignum.setAttributeNS(null, "pointer-events", "none");
    depLignum.setAttributeNS(null, "stroke", "#FF0000");
    depLignum.setAttributeNS(null, "stroke-width", "2");
    depLignum.setAttributeNS(null, "stroke-dasharray", "2");
    depLignum.setAttributeNS(null, "x1", ""+pnt.getAbsX());
    depLignum.setAttributeNS(null, "y1", ""+pnt.getAbsY());
    depLignum.setAttributeNS(null, "x2", pnt.anchor() != null ? "" + pnt.anchor().getAbsX() : "0");
    depLignum.setAttributeNS(null, "y2", pnt.anchor() != null ? "" + pnt.anchor().getAbsY() : "0");
    tv.annoElm.appendChild(depLignum);
    tv.doc.getRootElement().addEventListener("mousemove", this, true);
    tv.doc.getRootElement().addEventListener("mousedown", this, true);
  }
}
