package nl.fendefen.syntree.treediagram;

import java.util.ArrayList;
import java.util.Vector;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.annotations.Position;

/**
 * Lays trees out top-down. computeWidth sets x and computeHeight sets y, one layer per depth.
 * anglifyHeight reads x, so widths must be computed before it runs.
 */
public class VerticalPositioner extends TreePositioner {

  
  
  /**
   * Constructor
   * @param tv The containing <code>TreeView</code>
   */
  public VerticalPositioner(TreeView tv) {
    super(tv);
  }
  
  
  //PRIVATE
  /**
   * Position the children of the given node equally under one another
   * Maximum angle defines the maximum angle (in between the two lines) at which children are places.
   * @param node
   * @param maxHeights
   * @param lowestY
   * @param highestY
   * @return Float, the height between the highest and the lowest position of the children
   */
  private float anglifyHeight(HierarchicalNode node, ArrayList<Float> maxHeights, float lowestY, float highestY) {                          
    float nodeY = getPos(node).y;
    float nodeHeight = getBounds(node).height;
    
    // lowestY and highestY are passed by value, so each path keeps its own pair. A leaf returns
    // the span of its own path, and the parent returns the largest of these.
    lowestY = Math.min(lowestY, nodeY - nodeHeight/2f);
    
    Vector<HierarchicalNode> nextNodes = getNextNodes(node);
    if (nextNodes.size() > 0) {                                   // If node has no children, skip.
      float maxChildHeight = maxHeights.get(node.getDepth() + 1); 
      // Places the child centre so the parent's bottom edge meets the top of the tallest child on
      // that depth; the increment below is added on top.
      float childY = nodeY + nodeHeight/2f + maxChildHeight/2f;   // Needed to determine highest/lowestY 
                             
      float height = 0;                                           // Needed to return the total height
      
      // Horizontal distance between the centres of the first and last child.
      float subWidth = getPos(nextNodes.lastElement()).x - getPos(nextNodes.firstElement()).x;
      float verticalMargin = getVerticalMargin();
      
      // With zero spread the angle settings do not apply, so children drop by the plain vertical
      // margin.
      if (subWidth == 0)                                        // Only one child; it's position is not relevant for angled view
        childY += verticalMargin;
      else {
        float childIncrement = verticalMargin;
        if ((Boolean)tv.getSetting("tv-set-constant-angle")) {
          float angle = (Float)tv.getSetting("tv-constant-angle");
          // Rise at which the lines to the outermost children meet at the given angle:
          // (w/2)/tan(angle/2). For example, a width of 100 at 90 degrees gives 50.
          childIncrement = (float)(subWidth / (2*Math.tan(Math.toRadians(0.5*angle))));
        }                 
        if ((Boolean)tv.getSetting("tv-set-max-angle")) {
          // Angle that the current increment produces. If it exceeds the maximum, the increment is
          // recomputed from the maximum angle.
          float subAngle = (float)(2 * Math.toDegrees(Math.atan((subWidth/2) / childIncrement) ));
          float maxAngle = (Float)tv.getSetting("tv-max-angle");
          if (subAngle > maxAngle)
            childIncrement = (float)(subWidth / (2*Math.tan(Math.toRadians(0.5*maxAngle))));
        }
        if ((Boolean)tv.getSetting("tv-set-max-height")) {
          // The maximum height is a percentage of the vertical margin, e.g. 150 with a margin of
          // 20 gives 30. This cap is applied last and overrides both angle rules.
          float absoluteHeight = (Float)tv.getSetting("tv-max-height") / 100f * verticalMargin;
          if (childIncrement > absoluteHeight)
            childIncrement = absoluteHeight;
        }
        childY += childIncrement;
      }
      highestY = Math.max(highestY, childY + maxChildHeight/2f);

      for (HierarchicalNode child: nextNodes) {    // Move all children
        Position.Pnt p = getPos(child);
        p.y = childY;
        height = Math.max(height, anglifyHeight(child, maxHeights, lowestY, highestY));
      }           
      return height;
    }
    // Leaf: span from the highest top to the lowest bottom seen along this path.
    return Math.max(highestY, nodeY + nodeHeight/2f) - lowestY;
  }
  
  /**
   * Position Nodes and Branches in the tree.
   * This methods handles the vertical positioning of Nodes and Branches.
   * Children are positioned below the parent, one level per depth.
   * 
   * @param node The current Node. Currently worked on, to be positioned.
   * @param maxHeights All maximum heights for each depth
   * @param offset A float indicating the height of the current layer of nodes
   * @param margin A float indicating what margin should be used for this tree level.
   * @return The y of the lowest point in the tree
   */
  
  private float computeHeight(HierarchicalNode node, ArrayList<Float> maxHeights, float offset, float margin) {
    int depth = node.getDepth();
    float ownHeight = getBounds(node).height;
    float height;
    
    //Position node (y)
    offset += getOffset(node).y;                          // The offset is whatever the user deemed necessary
    float y = offset + ownHeight / 2f;                        
    height = offset + ownHeight;                          // Lowest in case of no children
       
    //Position children
    Vector<HierarchicalNode> nextNodes = getNextNodes(node);
    for (HierarchicalNode nextNode: nextNodes) {
      // Each child layer starts below the tallest drawable on the parent's depth plus the margin.
      // The user offset already added to offset carries into the whole subtree.
      float nextOffset = offset + margin + maxHeights.get(depth); 
      height = Math.max(computeHeight(nextNode, maxHeights, nextOffset, margin), height);
    }
    
    // The node's own y is stored after its subtree is done; the children do not read it.
    Position.Pnt p = getPos(node);
    p.y = y;
    
    return height;                    
  }

  /**
   * Calculate and save the maximum heights of the drawables on each depth.
   * @param root The current rootNode
   * @return An ArrayList containing the maximum heights on all depths
   */
  private ArrayList<Float> computeMaxHeights(HierarchicalNode root) {
    // A fresh list per root, so each tree uses its own per-depth maxima.
    ArrayList<Float> ret = new ArrayList<Float>();
    return computeMaxHeights(root, ret);
  }

  /**
   * Helper method which is called recursively on all child nodes.
   * @param node A node
   * @param maxHeights Needed for the recursion
   * @return An ArrayList containing the maximum heights on all depths
   */
  private ArrayList<Float> computeMaxHeights(HierarchicalNode node, ArrayList<Float> maxHeights) {
    float ownHeight = getBounds(node).height;
    int depth = node.getDepth();

    if (maxHeights.size() > depth)                                                // Root node had already been on this depth 
      maxHeights.set(depth, Math.max(maxHeights.get(depth), ownHeight));          // Is it's height higher than the previous root node?
    else {                                                                        // Is this the root nodes first run on this depth?
      // Pads with zeros up to index depth, and add() then inserts this height at depth, pushing
      // one zero behind it. A lone root gives [h, 0].
      int expectedSize = Math.max(maxHeights.size(), depth) + 1;
      while (maxHeights.size() < expectedSize)                                    // This rootNode is higher in the tree than all rootNodes before
        maxHeights.add(0f);                                                       // This way, subTreeHeights can be calculated on the way up
      maxHeights.add(depth, ownHeight);
    }
    
    for (HierarchicalNode child: getNextNodes(node))
      computeMaxHeights(child, maxHeights);

    return maxHeights;
  }
  
  /**
   * Position Nodes and Branches in the tree.
   * This method handles the horizontal positioning of the Nodes and Branches
   * It generally does so by shifting an entire branch so that it is in line with the previously placed branches
   * 
   * @param node The current Node. Currently worked on, to be positioned.
   * @param offset A float indicating what offset should be used, relative from the previous sibling
   * @param margin A float indicating what margin should be used for this tree level
   * @return The width that this subtree spans
   * @throws IllegalStateException 
   */  
  private float computeWidth(HierarchicalNode node, float offset, float margin) throws IllegalStateException {
    float ownWidth = getBounds(node).width;
    float width = 0, x = 0;
    
    // A user x offset shifts this node and, through offset, everything placed after it in the
    // subtree.
    offset += getOffset(node).x;
    Vector<HierarchicalNode> nextNodes = getNextNodes(node);

    // A collapsed node's visible offspring are packed with no margin between them.
    float localMargin = (node.isCollapsed()) ? 0f : margin;     // Do not attempt to leave whitespace for a non-existing child  
    if (nextNodes.size() > 0) {                                 // Handle case in which node has offspring
      for (HierarchicalNode child: nextNodes)
        width += computeWidth(child, offset + width, margin) + localMargin;
      width -= localMargin;                                     // Last child should not have a margin
     
      float subWidth = getPos(nextNodes.lastElement()).x - getPos(nextNodes.firstElement()).x;
      if (ownWidth > width) {                                   // If node's word is wider than entire subtree:         
        // Assumes getTerminals() is non-empty whenever there are next nodes.
        HierarchicalNode leftmostOffspring = (HierarchicalNode)node.getTerminals().firstElement();
        float shiftWidth = getPos(nextNodes.firstElement()).x - getPos(leftmostOffspring).x;
        float firstChildWidth = getBounds(leftmostOffspring).width;
                                                                // Shift entire subtree to position it in centre
        for (HierarchicalNode child: nextNodes) {
          // Moves the subtree so its span is centred under the wider parent. A single 10-wide leaf
          // at x=5 under a 30-wide parent gives delta 15-0-5=10, landing at x=15.
          shiftTreeX(child, (ownWidth - subWidth)/2f - shiftWidth - firstChildWidth / 2f);
        }                                                       // Since children are lined up left of parent margin, shift them to
                                                                // Centre
        width = ownWidth;
        x = offset + width/2f;
      }
      else                                                      // Subtree spans wider than node's word, keep subtree size
        x = subWidth/2f + getPos(nextNodes.firstElement()).x;
    }
    else {
      width = ownWidth;
      x = offset + width/2f;
    }

    Position.Pnt p = getPos(node);
    p.x = x;
    
    return width;
  }
  
  /**
   * Method to invert the tree after it has been assigned positions by the normal methods.
   * @param height Passed on to the node inversion; currently not used there
   */
  private void invertTree(float height) {
    for (HierarchicalNode node: tv.getModel().getRootNodes())
      invertTree(node, height);
  }
  
  /**
   * Invert parts of the tree, for use by the method which lets the whole tree invert.
   * This method handles Drawables.
   * @param node The node to be invert
   * @param height The height of the tree. 
   */
  private void invertTree(HierarchicalNode node, float height) {
    Position.Pnt p = getPos(node); 
    // Mirrors about y=0, so an inverted tree ends up with non-positive y values.
    p.y *= -1; // Invert y coordinate of node 
    // Foreach child:
    Vector<HierarchicalNode> nextNodes = getNextNodes(node);
    for (HierarchicalNode next: nextNodes) 
      invertTree(next, height);
  }
  
  /** 
   * Helper method used to shift complete subtrees in the x position.
   * @param node The rootNode of the subTree.
   * @param delta The delta by which the node should be shifted.
   */
  private void shiftTreeX(HierarchicalNode node, float delta) {
    Position.Pnt p = getPos(node);
    // A node without a drawable aborts with an Error, not an Exception.
    if (p != null) {
      p.x += delta;
      for (HierarchicalNode next: getNextNodes(node))
        shiftTreeX(next, delta);
    }
    else {
      throw new Error("Attempt to shift node without Position");
    }
  }
  
  //PUBLIC
  public float anglifyHeight() {                                              
    float maxTreeHeight = 0;
    for (HierarchicalNode rootNode: tv.getModel().getRootNodes()) {              // Foreach root node
      ArrayList<Float> maxHeights = computeMaxHeights(rootNode);
      float curTreeHeight = anglifyHeight(rootNode, maxHeights, 0, 0);
      maxTreeHeight = curTreeHeight > maxTreeHeight ? curTreeHeight : maxTreeHeight;
    }  
    return maxTreeHeight;
  }

  /**
   * Compute the height of the complete model. 
   * Note that this method directly manipulates the y-positions of the Nodes - not the Branches (this has to be done separately).
   * @return The height of the offspring of the rootnode
   */  
  @Override
  public float computeHeight() {
    float height = 0;
    
    for (HierarchicalNode node: tv.getModel().getRootNodes()) {             
      ArrayList<Float> maxHeights = computeMaxHeights(node);
      // Per root, the result is the lowest point reached; the largest over all roots wins.
      height = Math.max(computeHeight(node, maxHeights, (Float)tv.getSetting("tv-offset-y"), getVerticalMargin()), height);
    }
    
    // Optional processing
    if (((Boolean)tv.getSetting("tv-set-constant-angle")) ||
        ((Boolean)tv.getSetting("tv-set-max-angle")) ||
         (Boolean)tv.getSetting("tv-set-max-height")) {
      // The angled layout replaces the children's y values and the returned height. Root y values
      // from the pass above are kept.
      height = anglifyHeight();
    }                                                                    
    return height;
  }
  
  /**
   * Compute the width of the X axis spanned by all elements in the model.
   * This also sets the x-positions of the DrawableObjects
   * @return The complete width of the model
   */
  @Override
  public float computeWidth() {
    // Roots are laid side by side starting at the x offset. Offset 10 with roots 40 and 60 wide
    // and margin 5 gives 10+40+5+60=115.
    float width = (Float)tv.getSetting("tv-offset-x");
    
    // Handle rootNodes
    for (HierarchicalNode node: tv.getModel().getRootNodes()) {        
      width += computeWidth(node, width, getHorizontalMargin()) + getHorizontalMargin(); 
    }
    return width - getHorizontalMargin();                                               // Clean up last sibling margin
  }
  
  /**
   * Invert the tree
   * @param inverted
   */
  @Override
  public void invertTree(boolean inverted) {    
    if (inverted) 
      invertTree(0);
  }
    
  /**
   * Moves all end nodes of each tree to the level of the lowest end node of that tree.
   * This *should* only be called when the nodes' positions are already set.
   */
  @Override
  public void lowerEndNodes() {
    for (HierarchicalNode rootNode: tv.getModel().getRootNodes()) {
      Vector<HierarchicalNode> endNodes = rootNode.getTerminals();
      boolean invert = tv.isInverted();
      // Float.MIN_VALUE is the smallest positive float, not the most negative one. For an inverted
      // tree the minimum y is the end node furthest from the root.
      float maxY = invert ? Float.MAX_VALUE : Float.MIN_VALUE;
      for (HierarchicalNode endNode: endNodes) {
        float curY = getPos(endNode).y;
        if (invert)
          maxY = Math.min(curY, maxY);
        else 
          maxY = Math.max(curY, maxY);
      }
      for (HierarchicalNode endNode: endNodes) {
        Position.Pnt p = getPos(endNode);
        p.y = maxY;
      }
    }
  }
}
