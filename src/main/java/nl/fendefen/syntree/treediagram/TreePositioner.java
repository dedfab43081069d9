package nl.fendefen.syntree.treediagram;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;
import nl.fendefen.syntree.hierarchicalmodel.annotations.TreeOffset;
import nl.fendefen.syntree.treediagram.drawables.DrawableObject;

/**
 * Abstract class to handle the placement of the objects in the <code>TreeView</code> which will display the <code>HierarchicalModel</code>.
 * Subclasses should handle the task of placing the <code>DrawableObject</code> belonging to <code>HierarchicalNode</code> of the model correctly. 
 * <code>TreeView</code> should pass it on accurately (which is why the this class' methods are protected).
 * @see VerticalPositioner
 */
public abstract class TreePositioner {
  
  /** The containing <code>TreeView</code> */
  protected TreeView      tv;
  
  
  /**
   * Constructor.
   * @param tv The containing <code>TreeView</code>
   */
  protected TreePositioner(TreeView tv) {
    this.tv = tv;
  }
  
  //GETTERS
  /**
   * Returns the bounds of a <code>DrawableNode</code> belonging to the given <code>Node</code>.
   * @param node A node
   * @return The bounds, or null if the node has no drawable
   */
  protected Rectangle2D.Float getBounds(HierarchicalNode node) {
    DrawableObject dro = tv.getDrawable(node);
    if (dro == null)
      return null;
    return dro.getBounds();
  }
  
  /**
   * Returns the horizontal margin dictated by the <code>TreeView</code>.
   * @return The horizontal margin
   */
  protected float getHorizontalMargin() {
    // Product of the percentage setting over 100 and the margin setting, e.g. 50 and 20 give 10.
    // Both settings must hold Float values or the casts throw.
    return ((Float)tv.getSetting("tv-horizontal-perc")) / 100f *((Float)tv.getSetting("tv-horizontal-margin"));
  }
  
  /**
   * Convenience method to get the offset of a given node.
   * @param node A node
   * @return TreeOffset of the Node
   */
  protected TreeOffset getOffset(HierarchicalNode node) {
    // A node without a TreeOffset tweak gets a zero offset. That fallback object is not attached
    // to the node, so changing it has no effect.
    TreeOffset ret = (TreeOffset)node.getTweakByType(TreeOffset.class);
    if (ret == null)
      ret = new TreeOffset(0,0);
    return ret;
  }
  
  /**
   * Returns the defaultPosition of a given <code>Node</code>.
   * If the drawable of the Node does not yet possess a position, a new one is attached to it.
   * @param node A node
   * @return The first point of the position, or null if the node has no drawable
   */
  protected Position.Pnt getPos(HierarchicalNode node) {
    DrawableObject dro = tv.getDrawable(node);
    if (dro == null)
      return null;
    // The Position is created once and kept on the drawable. Later calls return the same point, so
    // writing to the returned point moves the drawable.
    if (dro.getPos() == null)
      dro.setPos(new Position(null, node));
    return dro.getPos().first();
  }
  
  /**
   * Returns the vertical margin dictated by the <code>TreeView</code>.
   * @return The vertical margin
   */
  protected float getVerticalMargin() {
    return ((Float)tv.getSetting("tv-vertical-perc")) / 100f *((Float)tv.getSetting("tv-vertical-margin"));
  }
  
  /**
   * Returns a list of nodes which is to be used to position the offspring of a node.
   * @param node Supplies the nodes.
   * @return A vector of HierarchicalNodes
   */
  protected Vector<HierarchicalNode> getNextNodes(HierarchicalNode node) {
    Vector<HierarchicalNode> nextNodes;
    // For a collapsed node, layout skips the hidden levels and places its first expanded offspring
    // directly beneath it.
    if (node.isCollapsed())
      nextNodes = node.getFirstExpandedOffspring();
    else 
      nextNodes = node.getChildren();
    return nextNodes;
  }
  
  //ABSTRACT METHODS
  /**
   * Abstract method used to compute the height of the model, after the relevant elements have been given positions.
   * @return The height of the tree.
   */
  public abstract float computeHeight();
  /**
   * Abstract method used to compute the width of the model, after the relevant elements have been given positions
   * @return The width of the tree.
   */
  public abstract float computeWidth();
  /**
   * Abstract method to invert the tree, if it is so specified in the settings.
   * @param inverted Boolean whether or not to invert the tree (this should be directly passed from the <code>TreeView</code>
   */
  
  public abstract void invertTree(boolean inverted);
  
  /**
   * Vertical lowend for inverted trees.
   */
  public abstract void lowerEndNodes();
}
