package nl.fendefen.batik.texteditor;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;

import nl.fendefen.batik.texteditor.editorkit.BatikTextReader;
import nl.fendefen.syntree.mainview.UIUtilities;

import org.apache.batik.anim.dom.SVGOMFlowRootElement;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.gvt.JGVTComponent;
import org.apache.batik.swing.gvt.JGVTComponentListener;
import org.apache.batik.swing.svg.JSVGComponent;

/**
 * A scroll pane which encompasses a Text pane with a certain content, and 
 * resizes itself so that 
 * 	-the text pane is fully visible,
 * 	-as little space as possible is occupied by its scroll pane that is visible on screen.
 * This is done using the listener pattern applied to the content's text document.
 * 
 * The scroll pane is also aligned with the JSVGComponent's canvas when it 
 * is rendered. When the SVG canvas's rendering transform changes, the scroll pane is 
 * moved to the corresponding location and scale.
 * 
 * ContentFittingJScrollPane is compatible with and can be registered as a JGVTComponentListener.
 */
public class ContentFittingJScrollPane 
		extends JScrollPane 
		implements DocumentListener, JGVTComponentListener {
	
	/**
	 * The text pane which this ContentFittingJScrollPane is wrapped around.
	 * ContentFittingJScrollPane restrains and shapes itself  
	 * by listening for specific events on content.
	 */
	protected SVGFlowRootJTextPane content = null;
	
	/**
	 * The JSVGComponent in the GUI main panel.
	 * This component also has a rendering transform that needs to be applied to 
	 * the ContentFittingJScrollPane.
	 */
	protected JSVGComponent parentComponent = null;
	
	/**
	 * When the scroll pane is created for an SVG document in which the root node 
	 * has a width and height which does not correspond to the default viewport 
	 * size, the scroll pane's content will be appropriately scaled.
	 * Therefore, the scroll pane is to transform itself according to this AffineTransform. 
	 */
	protected AffineTransform renderingTransform = null;
	
	/**
	 * Space taken up by the SVGFlowRootJTextPane's corresponding graphics node.
	 * This rectangle will presumably differ in height, but not in width, as lines are added.
	 */
	protected Rectangle2D originalBounds = null;
	
	/**
	 * The text editor content panes get larger and smaller depending on visibility.
	 * The (minimum) widths of every content pane are proportional to their unscaled 
	 * widths - after having the scale removed by applying the inverse 
	 * renderingTransform to each of them -  because the ratios of 
	 * widths should not change between the creation of a scroll pane and actually focusing an element.
	 * 
	 * Therefore, it stores the pane's unscaled width measured at the first transform change.
	 */
	protected double originalFittingWidth = -1.0;
	
	/**
	 * The rendering transform prior to the last triggered componentTransformChanged() event.
	 */
	protected AffineTransform prevRenderTransform = null;
	
	/**
	 * The component listener that setVisible(true) registers, so it can be removed again.
	 */
	protected ComponentListener fittingListener = null;
	
	/**
	 * Creates a new ContentFittingJScrollPane.
	 * @param theParent the JSVGComponent in the GUI to provide access to the rendering transform 
	 * @param theContent The editor text pane.
	 */
	public ContentFittingJScrollPane(JSVGComponent theParent, SVGFlowRootJTextPane theContent) {
		// When this constructor is used, parentComponent must be non-null. Every sizing method
		// reads its view box transform.
		super(theContent);
		parentComponent = theParent;
		content = theContent;
		initComponent();
	}
	
	/**
	 * Creates a new ContentFittingJScrollPane.
	 * @param theContent The editor text pane.
	 */
	public ContentFittingJScrollPane(SVGFlowRootJTextPane theContent) {
		// parentComponent stays null here, so setParentComponent must be called before the pane is
		// shown or receives events.
		super(theContent);
		content = theContent;
		initComponent();
	}
	
	
	/**
	 * Initialise the component.
	 */
	protected void initComponent() {
		// Scroll bars are never shown, so all sizing code must keep the pane at least as large as
		// its content.
		this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	}
	
	
	/**
	 * Getter for this scroll pane's content panel.
	 * @return the content panel of this scroll pane.
	 */
	public SVGFlowRootJTextPane getContent() {
		return content;
	}
	
	/**
	 * Places this scroll pane at the position of the text pane's corresponding FlowRoot.
	 * 
	 * The code below determines the GraphicsNode of the text pane's corresponding FlowRoot and thence
	 * the position and scale of the text pane in the SVGComponent's graphics node tree.
	 * The node's bounds are transformed by the node's global transform and the rendering
	 * transform, and the resulting bounds are corrected before being applied to this scroll pane. 
	 * 
	 * Note: when we apply the parent node's global transform AND the root's view transform to the FlowRoot's bounds, 
	 * we get an excessive error of ~10px and ~3px in x and y resp., which is corrected for here.
	 */
	public void setLocationEqualToSVGFlowRoot() {
		SVGOMFlowRootElement flowRoot = content.getSVGOMFlowRootElement();
		/*
		 * The GVT root represents only the final outcome. The actual FlowTextNode with its corresponding properties
		 * (position, bounds, …) can be accessed by using the DOM API (BridgeContext.java).
		 */
		GraphicsNode node = parentComponent.getUpdateManager().getBridgeContext().getGraphicsNode(flowRoot);
		if(node == null) {
			System.out.println("node is null!");
			return;
		}
		// The node bounds are captured only once, and every later call reuses them. While
		// getBounds() returns null, a placeholder is used for that call only.
		Rectangle2D bounds = originalBounds;
		if(bounds == null) {
			Rectangle2D nodeBounds = node.getBounds();
			if(nodeBounds != null) {
				bounds = originalBounds = new Rectangle2D.Double(nodeBounds.getX(), 
					nodeBounds.getY(), nodeBounds.getWidth(), nodeBounds.getHeight());
			} else {
				bounds = new Rectangle2D.Double(-5, -6, 2, 4);
			}
		}
		Shape shape = node.getGlobalTransform().createTransformedShape(bounds);
		// next, the rendering potentially occurred since then, so apply this.
		shape = renderingTransform.createTransformedShape(shape);
		Rectangle2D clientBounds = shape.getBounds2D();
		AttributeSet firstParagraphStyle = content.getStyledDocument().
				getParagraphElement(0).getAttributes();
		float spaceAboveParagraph = 0;
		Object spaceAboveAttribute = firstParagraphStyle.getAttribute(StyleConstants.SpaceAbove); 
		if (spaceAboveAttribute != null) {
			spaceAboveParagraph += ((Float) spaceAboveAttribute);
		}
		// Convert from pt to px
		double spaceAboveParInPx = BatikTextReader.convertPointsToPixels(spaceAboveParagraph, BatikTextReader.getScreenDPI(this));
		// Now we know many units we're off because of the space above paragraph
		spaceAboveParInPx *= parentComponent.getViewBoxTransform().getScaleY();
		// The x passed in is the left edge of the client bounds. setCorrectedBounds then subtracts
		// its own correction.
		setCorrectedBounds(clientBounds.getX(), 
				clientBounds.getY() - 10,
				clientBounds.getWidth(), clientBounds.getHeight());
	}

	/**
	 * Computes the scroll pane's bounds so that it fits snugly around is content panel,
	 * i.e. it does not occupy more graphical space than the minimal area required to 
	 * display the text. 
	 * A width correction depending on the view box scale is applied.
	 * When text other than a single newline was inserted, the current height is kept.
	 * @param de The DocumentEvent resulting from the user clicking/typing since previous invocation, or null.
	 * @return The bounds to fit around the content. 
	 */
	protected Rectangle fitBoundsToContent(DocumentEvent de) throws BadLocationException {
		double scale = parentComponent.getViewBoxTransform().getScaleX() *
				/* batik-specific correction for precision errors when dividing by pt.:*/ 1.33;
		// For example, a view box scale of 1 gives 1.33, ceil gives 2, and the correction is 5 px.
		double widthCorrection = Math.ceil(scale) + 3.0;
		Dimension preferredSize = content.getPreferredSize();
		// The width and height include the border insets. This requires the pane to have a border,
		// because getBorder() is dereferenced.
		Insets border = this.getBorder().getBorderInsets(this);
		preferredSize.setSize(
				preferredSize.getWidth() + border.left + border.right,
				preferredSize.getHeight() + border.top + border.bottom);
		// Inserting anything other than a single newline keeps the current height. Only pressing
		// Enter lets the height follow the preferred height.
		if (de != null && de.getType() == DocumentEvent.EventType.INSERT) {
			String insertedText = de.getDocument().getText(de.getOffset(), de.getLength());
			if(insertedText != null && !insertedText.equals("\n")) {
				Dimension currentSize = this.getSize();
				preferredSize.height = currentSize.height;
			}
		}
		Rectangle fittingBounds = this.getBounds();
		// Very basic: the user can change font size to de-snug the text from the pane. 
		// In that case, it is possible to have more width than strictly required for the text itself
		fittingBounds.width = (int) (preferredSize.width + widthCorrection);
		// With a null event the height comes from getBounds(), so it stays unchanged.
		if(de != null) fittingBounds.height = preferredSize.height;
		return fittingBounds;
	}
	
	/**
	 * Shifts newBounds horizontally so that its centre stays where the centre of oldBounds was.
	 * @param oldBounds the bounds before the size change
	 * @param newBounds the bounds after the size change; its x is adjusted
	 */
	protected void centerAlignOnXAxis(Rectangle oldBounds, Rectangle newBounds) {
		// correct x according to size change
		int newWidth = newBounds.width;
		int oldWidth = oldBounds.width;
		if(newWidth > oldWidth) {
			double diff = newWidth-oldWidth;
			// Growing by 20 moves x 10 left. When shrinking by 15, diff/2 is 7.5 and ceil moves x
			// 8 right, so odd differences round toward the right.
			newBounds.x = (int) Math.ceil(newBounds.x-diff/2);
		} else if(newWidth < oldWidth) {
			double diff = oldWidth-newWidth;
			newBounds.x = (int) Math.ceil(newBounds.x+diff/2);
		}
	}
	
	/**
	 * Sets the bounds without requiring a Rectangle object as argument, 
	 * which takes into consideration magnification effects, i.e. 
	 * the bounds grow with increasing scale.
	 * The x correction depends on the horizontal scale; the pane is moved up 
	 * as the vertical scale increases.
	 *   
	 * @param x the uncorrected x position
	 * @param y the uncorrected y position
	 * @param width the uncorrected width
	 * @param height the uncorrected height
	 */
	public void setCorrectedBounds(double x, double y, double width, double height) {
		// workaround for offsets at higher magnification coming from the 1.33 factor
		double scaleX = parentComponent.getViewBoxTransform().getScaleX() *
				/* batik-specific correction for precision errors when dividing by pt.:*/ 1.33;
		double scaleY = parentComponent.getViewBoxTransform().getScaleY();
		double xCorrection = 2.0;
		// For example, a view box scale of 1 gives scaleX 1.33 and a correction of 5. A scale of 3
		// gives 3.99 and a correction of 8. Above 6, the correction equals scaleX.
		if(scaleX <= 2) {
			xCorrection = 5.0;
		} else if(scaleX <= 6) {
			xCorrection = 8.0;
		} else {
			xCorrection = scaleX;
		}
		// For example, scaleY 4 gives 1. scaleY 1 would give -0.5, so 0.5 is used and the pane
		// never moves down.
		double yCorrection = (scaleY/2 - 1 > 0) ? scaleY/2 - 1 : scaleY/2;
		
		this.setBounds(
			(int) Math.round(x - xCorrection), 
			(int) Math.round(y - yCorrection), 
			(int) (width + Math.ceil(scaleX) + 1), 
			(int) (height + 5) // some float rounding errors may still trigger scrollbars. 
		);
	}
	
	
	/**
	 * Sets the parentComponent of this ContentFittingJScrollPane.
	 * @param theParentComponent The new parent component for this pane.
	 */
	public void setParentComponent(JSVGComponent theParentComponent) {
		parentComponent = theParentComponent;
	}

	
	/**
	 * Gets the parentComponent of this ContentFittingJScrollPane.
	 * @return the parent.
	 */
	public JSVGComponent getParentComponent() {
		return parentComponent;
	}
	
	
	@Override
	public void setVisible(boolean aFlag) {
		// Hiding removes the component listener and document listener, and showing registers
		// them once again.
		this.removeComponentListener(fittingListener);
		content.getDocument().removeDocumentListener(this);
		if (aFlag) {
			this.addComponentListener(fittingListener = new ComponentAdapter() {
				
				@Override
				public void componentResized(ComponentEvent ce) {
					double scale = parentComponent.getViewBoxTransform().getScaleX() *
							/* batik-specific correction for precision errors when dividing by pt.:*/ 1.33;
					double widthCorrection = Math.ceil(scale) + 3.0;
					Dimension preferredSize = getPreferredSize();
					// getPreferredSize() here is the scroll pane's own. The resulting setBounds
					// can fire another resize, which settles once the size matches.
					setBounds(getX(), getY(), (int) (preferredSize.width + widthCorrection), preferredSize.height);
					revalidate();
				}
				
				@Override
				public void componentShown(ComponentEvent ce) {
					double scale = parentComponent.getViewBoxTransform().getScaleX() *
							/* batik-specific correction for precision errors when dividing by pt.:*/ 1.33;
					
					double widthCorrection = Math.ceil(scale) + 3.0;
					Dimension preferredSize = getPreferredSize();
					Rectangle newBounds = new Rectangle(getX(), getY(), preferredSize.width, preferredSize.height);
					centerAlignOnXAxis(getBounds(), newBounds);
					// Only the width and x change on show; the current height is kept.
					setBounds(newBounds.x, newBounds.y, (int) (newBounds.width + widthCorrection), getSize().height);
					revalidate();
				}
				
			});
			content.getDocument().addDocumentListener(this);
		}
		super.setVisible(aFlag);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		// The work is deferred so the preferred size is measured after the edit has been
		// processed. If the document changed again meanwhile, the event's offset can be stale, and
		// the resulting BadLocationException is handled below.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	        	try {
	        		// The border insets are added so the old width is comparable with
	        		// fitBoundsToContent, which also includes them.
	        		Rectangle oldBounds = content.getBounds();
	        		Insets border = getBorder().getBorderInsets(ContentFittingJScrollPane.this);
	        		oldBounds.setRect(oldBounds.getX(), oldBounds.getY(), 
	        				oldBounds.getWidth() + border.left + border.right, 
	        				oldBounds.getHeight() + border.top + border.bottom);
					Rectangle fittingBounds = fitBoundsToContent(e);
					centerAlignOnXAxis(oldBounds, fittingBounds);					
					setBounds(fittingBounds);
				} catch (BadLocationException e) {
					UIUtilities.handleException(e, parentComponent, null);
				}
	        	// Focus is returned to the text pane after every resize, even when fitting failed.
	        	content.requestFocusInWindow();
	        }
	    });
	}
	
	
	@Override
	public void insertUpdate(DocumentEvent e) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	        	try {
	        		Rectangle oldBounds = content.getBounds();
	        		Insets border = getBorder().getBorderInsets(ContentFittingJScrollPane.this);
	        		oldBounds.setRect(oldBounds.getX(), oldBounds.getY(), 
	        				oldBounds.getWidth() + border.left + border.right, 
	        				oldBounds.getHeight() + border.top + border.bottom);
					Rectangle fittingBounds = fitBoundsToContent(e);
					centerAlignOnXAxis(oldBounds, fittingBounds);					
					setBounds(fittingBounds);
				} catch (BadLocationException e) {
					UIUtilities.handleException(e, parentComponent, null);
				}
	        	content.requestFocusInWindow();
	        }
	    });
	}
	
	
	@Override
	public void changedUpdate(DocumentEvent e) {
		EventQueue.invokeLater(new Runnable() {
	        public void run() {
	        	try {
	        		Rectangle oldBounds = content.getBounds();
	        		Insets border = getBorder().getBorderInsets(ContentFittingJScrollPane.this);
	        		oldBounds.setRect(oldBounds.getX(), oldBounds.getY(), 
	        				oldBounds.getWidth() + border.left + border.right, 
	        				oldBounds.getHeight() + border.top + border.bottom);
					Rectangle fittingBounds = fitBoundsToContent(e);
					centerAlignOnXAxis(oldBounds, fittingBounds);					
					setBounds(fittingBounds);
				} catch (BadLocationException ble) {
					UIUtilities.handleException(ble, parentComponent, null);
				}
	        	content.requestFocusInWindow();
	        }
	    });
	}

	@Override
	public void componentTransformChanged(ComponentEvent event) {
		// only the custom transform event id is handled here
		if(event.getID() == 1337) {
			JGVTComponent source = (JGVTComponent) event.getComponent();
			// The previous transform must be saved before renderingTransform is overwritten.
			prevRenderTransform = renderingTransform;
			renderingTransform = source.getRenderingTransform();
			
			// The runnable reads renderingTransform when it runs on the event dispatch thread, so
			// a later transform event that arrives before it runs is the one applied.
			// setLocationEqualToSVGFlowRoot dereferences renderingTransform, so it only works
			// after at least one such event has set it.
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
		        public void run() {					
		        	try {
		        		// The order matters: this call sets the pane's x, y and height, and
		        		// fitBoundsToContent(null) then starts from getBounds(), replacing only
		        		// the width.
		        		setLocationEqualToSVGFlowRoot();
		        		Rectangle fittingBounds = fitBoundsToContent(null);
		        		// -1.0 marks that no baseline exists yet, so the first transform change
		        		// records it. For example, a fitting width of 200 px at scale 2 gives an
		        		// inverse scaleX of 0.5 and a baseline of 100.
		        		if(originalFittingWidth == -1.0) {
		        			// createInverse throws NoninvertibleTransformException when the scale
		        			// is zero, and the second catch below handles that.
		        			AffineTransform inverseScale = renderingTransform.createInverse();
		        			originalFittingWidth = fittingBounds.getWidth() * inverseScale.getScaleX();
		        		}
		        		// For a scale-and-translate transform, the inverse scaleX is 1 / scaleX,
		        		// which turns the on-screen width back into the unscaled width.
		        		double currentUnscaledWidth = fittingBounds.getWidth() * renderingTransform.createInverse().getScaleX();
		        		if(currentUnscaledWidth > originalFittingWidth) {
		        			// This shifts x by half the rescaled growth to keep the centre. For
		        			// example, with a baseline of 100, a current width of 110 and scale 2,
		        			// diff is 20 and x moves 10 left. The width itself is left unchanged.
		        			double diff = (currentUnscaledWidth - originalFittingWidth) * renderingTransform.getScaleX();
		        			fittingBounds.setFrame(fittingBounds.getX() - 0.5 * diff,  fittingBounds.getY(), fittingBounds.getWidth(), fittingBounds.getHeight());
		        		} else if(currentUnscaledWidth < originalFittingWidth) {
		        			double diff = (originalFittingWidth - currentUnscaledWidth) * renderingTransform.getScaleX();
		        			fittingBounds.setFrame(fittingBounds.getX() + 0.5 * diff,  fittingBounds.getY(), fittingBounds.getWidth(), fittingBounds.getHeight());
		        		}
		        		setBounds(fittingBounds);
					} catch (BadLocationException ble) {
						UIUtilities.handleException(ble, parentComponent, null);
					} catch (NoninvertibleTransformException nte) {
						UIUtilities.handleException(nte, parentComponent, null);
					}
				}
			});
		}
	}
	
}
