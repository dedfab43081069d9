package nl.fendefen.syntree.treediagram.activities;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.treediagram.TreeView;
import nl.fendefen.syntree.treediagram.drawables.DrawableNode;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

import org.apache.batik.dom.events.DOMMouseEvent;
import org.apache.batik.dom.svg.SVGOMPoint;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.svg.SVGPoint;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * An object of type ChildPendler is activated when a user slides a Node over his siblings,
 * and wants to swap it with an adjacent sibling.
 * @see NodeMover
 */
public class ChildPendler implements EventListener, TreeActivity {
  
  //INSTANCE
  private DrawableNode      drn;              // The DrawableNode that the user is currently moving
  private HierarchicalNode  node;             // The Node that the DrawableNode belongs to
  private TreeView          tv;               // The TreeView
  private boolean           paused = false;   // If the ChildPendler is paused
  /**
   * Captured at construction; cancel() moves the node back here. setDrawable() does not update it.
   */
  private int               origPos = 0;      // The original index of the node in its parent's Vector of children
  
  //CONSTRUCTOR
  public ChildPendler(TreeView tv, DrawableNode drn) {
    this.tv  = tv;
    this.drn = drn;
    // that() must return a HierarchicalNode.
    this.node = (HierarchicalNode)this.drn.that();
    origPos = node.getSiblingIndex();
  }
  
  //PRIVATE
  private void down(DOMMouseEvent evt) {
    end();
  }
  
  /**
   * Uses the x-position of a given sibling to determine the correct index of a node in its parent's Vector of children
   * This x coordinate is intended to be the one that the cursor currently possesses.
   * @param tv The TreeView
   * @param node The node that is used to determine the siblings
   * @param ownX The X-coordinate with which siblings should be compared to determine the index
   * @return The index of the Node's parent's Vector of children at which the node will be placed correctly
   */
   public static int computeSibIdx(TreeView tv, HierarchicalNode node, float ownX) {
    // Requires a parent, and every sibling must have a drawable. Passing siblings to the right
    // takes the largest passed index. Going left takes the smallest passed index, so the node
    // steps past every passed sibling. For example, idx 3, siblings at x 0, 10, 20 and ownX 5 give
    // 1.
    int idx = node.getSiblingIndex();
    int newIdx = idx;
    for (HierarchicalNode sib : node.getParent().getChildren()) { //For all siblings
      if (sib.getId() == node.getId())                            //    Except for node itself
        continue;                                                 //    Skip
      DrawableObject dro = tv.getDrawable(sib);
      int     sibIdx = sib.getSiblingIndex();
      float   sibX   = dro.getX();
      if (idx < sibIdx && ownX > sibX)
        newIdx = Math.max(sibIdx, idx);
      if (idx > sibIdx && ownX < sibX)
        newIdx = Math.min(sibIdx, newIdx);
    }
    return newIdx;
  }
  
  private void move(DOMMouseEvent evt) {
    SVGPoint pnt = TreeView.translatePoint(new SVGOMPoint(evt.getClientX(), evt.getClientY()), tv.rootElm);  // Get coords
    // Only the x follows the cursor; y is left as it was.
    drn.getPos().first().x = pnt.getX();                                                                      // Place the node horizontally
    drn.reposition();                                                                                         // And all its connected elements
    int oldIdx = node.getSiblingIndex();                                                                      // Determine new position in parent's Vector of children
    int newIdx = computeSibIdx(tv, node, pnt.getX());                                       
    if (oldIdx != newIdx) {                                                                                   // If it has changed
      tv.getController().moveChild(node, newIdx);                                                             // Tell the Controller to make the change
      // Reselects the branch to the moved node after reordering.
      tv.getDrawable(node.getParent().getBranchFor(node)).selectMe(true);  
    }
  }

  //IMPLEMENTS TREEACTIVITY
  @Override
  public void cancel() {
    tv.getController().moveChild(node, origPos);  // Cancel move
    end();                                        // And end ChildPendling
  }
  
  @Override
  public void end() {
    SVGSVGElement docElm = tv.doc.getRootElement();
    // Lets the node receive pointer events again.
    drn.getGroupElm() .removeAttributeNS(null, "pointer-events");
    docElm            .removeEventListener("mousemove", this, false);
    docElm            .removeEventListener("mouseup", this, false);
    drn               .reposition();
    node              .pendle(false);
    System.out.println("CP end");
    tv.endActivity();
  }

  @Override
  public void handleEvent(Event event) {
    if (paused) return;
    switch(event.getType()) {
      case "mousemove" :  move((DOMMouseEvent)event);
                          break;
      // Releasing the mouse keeps the current order.
      case "mouseup" :    down((DOMMouseEvent)event);
                          break;    
    }
  }

  @Override
  public void pause() {
    paused = true;
  }

  @Override
  public void prepare(Object dro) {
  }

  @Override
  public void resume() {
    paused = false;
  }

  public void setDrawable(DrawableObject obj) {
    drn = (DrawableNode)obj;
    node = (HierarchicalNode)drn.that();
  }

  @Override
  public void start() {
    SVGSVGElement docElm = tv.doc.getRootElement();
    // With pointer events off, targets beneath the dragged node can be hit. Re-appending moves its
    // group last, so it is drawn on top.
    drn.getGroupElm().setAttributeNS(null, "pointer-events", "none");
    if (drn.getGroupElm().getParentNode() != null)
      drn.getGroupElm().getParentNode().appendChild(drn.getGroupElm());
    docElm.addEventListener("mousemove", this, false);
    docElm.addEventListener("mouseup", this, false);
    System.out.println("CP start");
  }
}
