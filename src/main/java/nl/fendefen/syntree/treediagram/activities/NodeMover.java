/*
 * Drags a node and its subtree with the mouse, and on release either re-parents the subtree under
 * another node or reorders the node among its siblings. start makes the node's group ignore
 * pointer events, lifts it to the top and listens on the document root. Each mouse move shifts the
 * subtree through the tree view and redraws the branch to its parent, and a press or release drops
 * the node and ends the drag. cancel ends without dropping, so the controller is never told of a
 * change.
 */
package nl.fendefen.syntree.treediagram.activities;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableNode;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.svg.SVGOMPoint;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGSVGElement;

public class NodeMover implements TreeActivity, EventListener {
  private boolean         paused;
  private DrawableNode    drn;
  private HierarchicalNode          node;
  private TreeView        tv;
  /**
   * True until the first move after start or pause; that move records the reference cursor
   * position and offset.
   */
  private boolean         firstMove = true;
  private float           prevX;
  private float           prevY;
  /**
   * Cursor minus the node's centre at the first move; together with prevX it makes every later
   * move relative to where the drag began.
   */
  private float           initX;
  private float           initY;
  
  public NodeMover(TreeView tv, DrawableNode drn) {
    this.tv  = tv;
    this.drn = drn;
    this.node = (HierarchicalNode)drn.that();
    prevX    = 0;
    prevY    = 0;
  }
  
  @Override
  public void start() {
    SVGSVGElement docElm = tv.doc.getRootElement();
    // With pointer events off, the drop event's target is the element under the dragged node
    // rather than the node itself.
    drn.getGroupElm()
                .setAttributeNS(null, "pointer-events", "none");
    // Move the group to the end of its parent so it is drawn on top
    if (drn.getGroupElm().getParentNode() != null)
      drn.getGroupElm().getParentNode().appendChild(drn.getGroupElm());
    // ADD LISTENERS
    docElm.addEventListener("mousemove", this, false);
    docElm.addEventListener("mouseup", this, false);
  }
  
  private void up(DOMMouseEvent evt) {
    drop(evt);
    end();
  }
  
  private void drop(DOMMouseEvent evt) {
    SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
    DrawableObject tgt = tv.getTargetObject((Element)evt.getTarget());
    // A different DrawableNode under the cursor means re-parenting; the id check stops a node from
    // being dropped on itself.
    if (tgt != null && tgt instanceof DrawableNode && ((DrawableNode)tgt).getId() != drn.getId()) {
      // Move subtree
      if (tv.getController().moveSubTree(node, (HierarchicalNode)tgt.that()))
        ; //Model & View are informed
    } else if (node.hasParent()) { // Reorder nodes
      int oldIdx = node.getSiblingIndex();                                                                      // Determine new position in parent's Vector of children
      int newIdx = ChildPendler.computeSibIdx(tv, node, pnt.getX());                                       
      if (oldIdx != newIdx) {                                                                                   // If it has changed
        tv.getController().moveChild(node, newIdx);                                                             // Tell the Controller to make the change
      }
    }
  }
  
  private void move(DOMMouseEvent evt) {
    SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);
    if (firstMove) {                                                                        // Determine initial delta
      prevX = pnt.getX();
      prevY = pnt.getY();
      initX = pnt.getX() - drn.getPos().centerX();
      initY = pnt.getY() - drn.getPos().centerY();
      firstMove = false;
      tv.moveTree(drn, initX, initY);
    }
    else {                                                                                  // Apply delta to rootNode of subtree
      // Example: centre (100, 50) and first cursor (110, 60) give init (10, 10); a later cursor at
      // (130, 65) passes (30, 15), which is the cursor minus the centre at drag start.
      tv.moveTree(drn, pnt.getX() - prevX + initX, 
                       pnt.getY() - prevY + initY);
    }
    // A root node has no branch to a parent, so only a child redraws the line that joins it to its
    // parent.
    if (node.hasParent())
      tv.getDrawable(node.getParent().getBranchFor(node)).reposition();
  }
  
  @Override
  public void handleEvent(Event event) {
    if (paused) return;
    switch(event.getType()) {
      case "mousedown":   up((DOMMouseEvent)event);
                          break;
      case "mousemove" :  move((DOMMouseEvent)event);
                          break;
      case "mouseup" :    up((DOMMouseEvent)event);
                          break;    
    }
  }
  

  @Override
  public void pause() {
    paused = true;
    // Makes the first move after resume record a fresh reference point instead of using the stale
    // one.
    firstMove = true;
  }


  @Override
  public void prepare(Object o) {
  }


  @Override
  public void resume() {
    paused = false;
  }


  @Override
  public void cancel() {
    end();
  }

  @Override
  public void end() {
    SVGSVGElement docElm = tv.doc.getRootElement();
    drn.getGroupElm()
                .removeAttributeNS(null, "pointer-events");
    // useCapture is false here to match the registration in start; with a mismatch the listener
    // would stay attached.
    docElm.removeEventListener("mousemove", this, false);
    docElm.removeEventListener("mouseup", this, false);
    drn.reposition();
    tv.endActivity();
  }

}
