/*
 * Wraps a tree view in a pane with toolbar buttons and menus for centring, fit-to-screen, zoom,
 * panning, a second tree view, lowering end-nodes, visibility, orientation and sliders, plus an
 * optional export button. Zooming replaces the view's rendering transform: retranslate() scales
 * while keeping the drawing's centre in place, and scale() fits the whole tree to the visible
 * area. The button actions are small inner classes built on TPAction, which stores the pane and
 * sets icon and tooltip. The pane also centres the view when the view reports its first update.
 */
package nl.fendefen.syntree.treediagram;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ImageExporter;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SVGExporter;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.ViewPane;
import nl.fendefen.syntree.mainview.components.ActionSupport;
import nl.fendefen.syntree.mainview.components.OrientMenu;
import nl.fendefen.syntree.mainview.components.SlidersMenu;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;
import nl.fendefen.syntree.mainview.components.VisMenu;

/**
 * The TreePane class, merely a wrapper around a TreeView,
 * provides the toolbar buttons and menus that control
 * the view and style of the TreeView.
 */
public class TreePane extends ViewPane implements PropertyChangeListener {

	private TreeView tv;
	private MainFrame mf;
	private HierarchicalController control;

	private class CentrateAction extends TPAction {
		public CentrateAction(TreePane tp) {
			super(tp, "Centrate", "icons/centre-align-doc.png", "Align to center");
		}

		public void actionPerformed(ActionEvent ae) {
			tp.centrate();
		}
	}

	private class ScaleAction extends TPAction {
		public ScaleAction(TreePane tp) {
			super(tp, "Scale", "icons/zoom_fit.png", "Fit to screen");
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			tp.scale();
		}
	}

	private class SplitPaneAction extends TPAction {
		public SplitPaneAction(TreePane tp) {
			super(tp, "Two tree views", "icons/windows.png", "Split the tree view into two tree views");

			// The action is marked togglable, and its selected state starts from whether a second
			// view already exists, so the button shows pressed when it does.
			putValue("ActionSupport-togglable", true);
			putValue(Action.SELECTED_KEY, tp.mf.hasExtraView());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The selected state is set to the inverse of the current state before toggling, so it
			// matches the state that follows toggleExtraView.
			putValue(Action.SELECTED_KEY, !tp.mf.hasExtraView());
			tp.mf.toggleExtraView();
		}
	}
	
	private class LowerNodesAction extends TPAction {
		public LowerNodesAction(TreePane tp) {
			super(tp, "Lower end-nodes", "icons/tree_lower_endnodes.png", "Align all end-nodes (leaves) to the bottom");
			
			putValue("ActionSupport-togglable", true);
			putValue(Action.SELECTED_KEY, tv.isLowerEndNodes());
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// The flip runs through the controller's invokeLater, and the current value is read
			// inside run(), when the task executes, not when the button is clicked.
			control.invokeLater(new Runnable() {
				public void run() {
					tv.setSetting("tv-lower-endnodes", !tv.isLowerEndNodes());
				}
			});
		}
	}
	
	private abstract class TPAction extends AbstractAction {
		protected TreePane tp;

		public TPAction(TreePane tp, String name, String icon, String descr) {
			this.tp = tp;

			if (icon != null)
				putValue(Action.LARGE_ICON_KEY, UIIcons.addImageIcon(icon));

			putValue(Action.SHORT_DESCRIPTION, descr);
			setEnabled(true);
		}
	}

	private boolean firstUpdate = true;

	public TreePane(TreeView tv) {
		super(tv, "[view: tree diagram]");
		this.tv = tv;
		this.control = tv.getController();
		this.mf = tv.getMainframe();
		// The view is centred once it reports its first update through this property, which
		// propertyChange handles.
		this.tv.addPropertyChangeListener("prop-first-update", this);
		this.tv.setTreePane(this);

		JButton update = new UIToolbarButton("Update");
		JButton dumpSVG = new UIToolbarButton("Dump SVG");
		AbstractButton centrate = ActionSupport.makeButton(new CentrateAction(this));
		AbstractButton scale = ActionSupport.makeButton(new ScaleAction(this));
		AbstractButton extraView = ActionSupport.makeButton(new SplitPaneAction(this));

		if (Settings.ENABLE_DUMP_SVG)
			super.addButton(dumpSVG);
		super.addZoomButton(scale);

		super.addZoomButton(centrate);
		super.addZoomButton(ActionSupport.makeButton(this.tv.getPanAction()));
		super.addButton(extraView);
		super.addButton(ActionSupport.makeButton(new LowerNodesAction(this)));
		super.addMenu(new VisMenu(this.tv));
		super.addMenu(new OrientMenu(this.tv));
		super.addMenu(new SlidersMenu(this.tv));
		
		this.setBackground(Color.WHITE);

		// hack ensuring a large window view
		setPreferredSize(new Dimension(getSize().width, 600));
		System.out.println("Preferred size set!");
		
		//Experimental updater button, not added to the toolbar
		update.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				tv.update(tv.getModel(), null);
			}	
		});
		
		//Exports the tree view in the format of the chosen file filter
		dumpSVG.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				JFileChooser fc = new JFileChooser();
				FileNameExtensionFilter filterSVG = new FileNameExtensionFilter("SVG image", "svg");
				FileNameExtensionFilter filterPNG = new FileNameExtensionFilter("PNG image", "png");
				FileNameExtensionFilter filterJPG = new FileNameExtensionFilter("JPEG image", "jpg", "jpeg");
				FileNameExtensionFilter filterPDF = new FileNameExtensionFilter("PDF document", "pdf");
				fc.setFileFilter(filterSVG);
				fc.addChoosableFileFilter(filterPNG);
				fc.addChoosableFileFilter(filterJPG);
				fc.addChoosableFileFilter(filterPDF);
				
				if(fc.showSaveDialog(TreePane.this) == JFileChooser.APPROVE_OPTION){
					File f = fc.getSelectedFile();
					try {
						// The exporter is picked by comparing the chosen filter object with the
						// four created above; if another filter is active, such as the chooser's
						// accept-all filter, no branch matches and nothing is written. The file is
						// used as selected, without adding an extension.
						if(fc.getFileFilter() == filterSVG)
							SVGExporter.documentToFile(tv.doc, f);
						else if(fc.getFileFilter() == filterPNG)
							ImageExporter.SVGtoPNG(tv, f);
						else if(fc.getFileFilter() == filterJPG)
							ImageExporter.SVGtoJPEG(tv, f);
						else if(fc.getFileFilter() == filterPDF)
							ImageExporter.SVGtoPDF(tv, f);
					} catch (Exception e) {
						UIUtilities.handleException(e, TreePane.this, tv.getModel());
					}
				}
			}
		});
	}

	private void centrate() {
		tv.centrate();
	}

	private void retranslate(AffineTransform zoomTransform) {

		AffineTransform at = tv.getRenderingTransform();

		// dx and dy move the translation by half the difference between the current and the new
		// scaled size, keeping the centre fixed. With a cached width of 400 at scale 1 zoomed to
		// 1.25, tvWidth is 400 and dx is 200 - 250 = -50, so the drawing moves 50 pixels left as
		// it grows by 100.
		double tvWidth = tv.getCachedWidth() * at.getScaleX();
		double tvHeight = tv.getCachedHeight() * at.getScaleY();
		// find translation
		double dx = (tvWidth / 2) - tv.getCachedWidth() * (zoomTransform.getScaleX()) / 2;
		double dy = (tvHeight / 2) - tv.getCachedHeight() * (zoomTransform.getScaleY()) / 2;

		// translate accordingly
		at.setToTranslation(at.getTranslateX() + dx, at.getTranslateY() + dy);
		at.concatenate(zoomTransform);
		tv.setRenderingTransform(at);
	}

	public void scale() {
		Dimension d = tv.getSize();
		// The smaller of the two ratios makes the whole tree fit: an 800 by 600 view and a 400 by
		// 400 tree give min(2, 1.5) = 1.5. The new transform has no translation, so centrate then
		// places the tree.
		double scale = Math.min(d.getWidth() / tv.getCachedWidth(), d.getHeight()
				/ tv.getCachedHeight());
		AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
		tv.setRenderingTransform(at);
		centrate();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("prop-first-update")) {
			tv.centrate();
		}
	}

	@Override
	public void zoomIn() {
		AffineTransform at = tv.getRenderingTransform();
		retranslate(AffineTransform.getScaleInstance(at.getScaleX() * 1.25, at.getScaleY() * 1.25));
	}

	@Override
	public void zoomOut() {
		AffineTransform at = tv.getRenderingTransform();
		// One zoom in followed by one zoom out leaves 1.25 × 0.75 = 0.9375 of the starting scale,
		// not the original.
		retranslate(AffineTransform.getScaleInstance(at.getScaleX() * 0.75, at.getScaleY() * 0.75));
	}

	@Override
	public void zoomRestore() {
		// Sets the absolute scale 0.75 whatever the current zoom, keeping the centre through
		// retranslate.
		retranslate(AffineTransform.getScaleInstance(0.75, 0.75));
	}
}
