/*
 * Loads UI images from the classpath or from a caller's stream, decodes them with ImageIO, and
 * caches each decoded BufferedImage in a static map keyed by its path string. The public constants
 * are those path keys, each built by prefixing a file name with the shared icons folder, and UI
 * code passes them to addImage or addImageIcon. init must run first, because it creates the map
 * that every other method reads; before that, any lookup dereferences a null map. A request for a
 * path already cached returns the stored image without reading it again, and removeImage drops an
 * entry so the next request reloads it.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.Container;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class UIIcons {

	/**
	 * Classpath-relative folder with no leading slash, as ClassLoader.getResource expects; every
	 * icon constant below starts with it, so moving the folder only needs this value changed.
	 */
	private static final String iconPath = "icons/";

	
	// Titles/Icons for frame
	public static final String APPLICATION_ICON = iconPath + "syntree_new.png";
	/**
	 * HELP_ABOUT below names this same file, so both constants resolve to one cache entry and one
	 * shared image.
	 */
	public static final String APPLICATION_ICON_TINY = iconPath + "syntree-new-new.png";
	
	// Dialog Icons
	public static final String DIALOG_INFORMATION_ICON = iconPath + "dialog-info.png";
	public static final String DIALOG_WARNING_ICON = iconPath + "dialog-warning.png";
	public static final String DIALOG_QUESTION_ICON = iconPath + "dialog-question.png";
	public static final String DIALOG_ERROR_ICON = iconPath + "dialog-error.png";
	public static final String PROGRESS_DIALOG_CANCEL = iconPath + "lc_delete_18.png";
	public static final String PREFERENCES_DIALOG_ICON = iconPath + "preferences.png";
	
	// Icons for Menus
	// Edit
	public static final String EDIT_COPY = iconPath +"lc_copy.png";
	public static final String EDIT_CUT = iconPath +"lc_cut.png";
	public static final String EDIT_DELETE = iconPath + "lc_deletemasterpage.png";
	public static final String EDIT_PASTE= iconPath +"lc_paste.png";
	public static final String EDIT_PASTE_UNDER= iconPath +"lc_paste_under.png";
	public static final String EDIT_REDO = iconPath +"lc_redo.png";
	public static final String EDIT_UNDO= iconPath +"lc_undo.png";
	
	// File
	public static final String FILE_CLOSE_TREESPACE = iconPath + "lc_closedoc.png";
	public static final String FILE_EXIT_PROGRAM = iconPath + "lc_quit.png";
	public static final String FILE_EXPORT_TREESPACE = iconPath + "lc_exportto.png";
	public static final String FILE_NEW_TREESPACE = iconPath + "lc_newdoc.png";
	public static final String FILE_OPEN_TREESPACE = iconPath + "lc_open.png";
	public static final String FILE_PAGE_SETUP = iconPath + "lc_printersetup.png";
	public static final String FILE_PRINT_TREESPACE = iconPath + "lc_print.png";
	public static final String FILE_SAVE_TREESPACE = iconPath + "lc_save.png";
	public static final String FILE_SAVEAS_TREESPACE = iconPath + "lc_saveas.png";
	
	// Format
	public static final String FORMAT_BACKGROUND = iconPath + "lc_characterbackgroundpattern.png";
	public static final String FORMAT_BOLD = iconPath + "lc_bold.png";
	public static final String FORMAT_BRANCH_LINE = iconPath + "branch_line.png";
	public static final String FORMAT_BRANCH_TRIANGLE = iconPath + "branch_triangle.png";
	public static final String FORMAT_BRANCH_STYLE = iconPath + "branchstyle.png";
	public static final String FORMAT_BRANCH_COLOR = iconPath + "branch_color.png";
	public static final String FORMAT_CENTER_ALIGNMENT = iconPath + "lc_alignhorizontalcenter.png";
	public static final String FORMAT_COLOR = iconPath + "lc_color.png";
	public static final String FORMAT_ITALIC = iconPath + "lc_italic.png";
	public static final String FORMAT_LEFT_ALIGNMENT = iconPath + "lc_alignleft.png";
	public static final String FORMAT_RIGHT_ALIGNMENT = iconPath + "lc_alignright.png";
	public static final String FORMAT_SMALLCAPS = iconPath + "lc_charfontname.png";
	public static final String FORMAT_STRIKETHROUGH= iconPath + "lc_strikeout.png";
	public static final String FORMAT_SUBSCRIPT = iconPath + "lc_subscript.png";
	public static final String FORMAT_SUPERSCRIPT = iconPath + "lc_superscript.png";
	public static final String FORMAT_UNDERLINE = iconPath + "lc_underline.png";
	public static final String FORMAT_INSERT_SYMBOL = iconPath + "insert_symbol.png";
	public static final String EXIT_TEXT_EDIT_MODE_DISCARD = iconPath + "edit-delete.png";
	public static final String EXIT_TEXT_EDIT_MODE_KEEP = iconPath + "dialog-apply.png";
	
	// Help
	public static final String HELP_ABOUT = iconPath + "syntree-new-new.png";
	public static final String HELP_HELP = iconPath + "lc_help.png";
	
	// Warning and info icons
	public static final String ICON_WARNING = iconPath + "icon-warning.png";
	public static final String ICON_INFO = iconPath + "icon-info.png";
	
	// New TreeSpace
	public static final String INSERT_NEW_TREE = iconPath + "tree_new.png";
	
	// Icons for the TreeType ButtonGroup
	public static final String DEFAULT = iconPath + "tree_default.png";
	public static final String ANGULATED1 = iconPath + "tree_angulated1.png";
	public static final String ANGULATED2 = iconPath + "tree_angulated2.png";
	public static final String LINKEDSISTER = iconPath + "tree_linkedsister.png";
	public static final String DENDROGRAM = iconPath + "tree_dendrogram.png";

	// Icons for the Row of Icons presented above the tree
	public static final String INVERTED_TREE = iconPath + "tree_inverted.png";
	public static final String TREE_DOWN = iconPath + "tree_down.png";
	public static final String TREE_UP = iconPath + "tree_up.png";
	public static final String TREE_LEFT = iconPath + "tree_left.png";
	public static final String TREE_RIGHT = iconPath + "tree_right.png";
	public static final String ANGLIFY_TREE = iconPath + "tree_anglify.png";
	public static final String TREE_MAX_ANGLE = iconPath + "tree_max_angle.png";
	public static final String TREE_MAX_HEIGHT = iconPath + "tree_max_height.png";
	public static final String LOWER_ENDNODES = iconPath + "tree_lower_endnodes.png";
	
	// Icons for Node interaction
	public static final String NODE_ADD_CHILD_NODE = iconPath + "tree_add_node.png";
	public static final String NODE_ADD_CHILD_NODE_TRIANGLE = iconPath + "tree_add_node_triangle.png";
	public static final String NODE_ADD_TWO_CHILD_NODES = iconPath + "tree_add_nodes.png";
	public static final String NODE_ADD_PARENT = iconPath + "tree_add_parent.png";
	public static final String NODE_ADD_PARENT_IN = iconPath + "tree_add_parent_in.png"; 
	public static final String NODE_ADD_PARENT_LEFT = iconPath + "tree_add_parent_left.png";
	public static final String NODE_ADD_PARENT_RIGHT = iconPath + "tree_add_parent_right.png";
	public static final String NODE_ADD_SIBLING_LEFT = iconPath + "tree_add_sibling_left.png";
	public static final String NODE_ADD_SIBLING_RIGHT = iconPath + "tree_add_sibling_right.png";
	public static final String TWIST_NODES = iconPath + "twist_nodes.png";
	public static final String EXPAND_COLLAPSE = iconPath + "tree_exp_col.png";
	public static final String CUT_BRANCH = iconPath + "tree_cut_subtree.png";

	// Icons for Panels and Toggle Panels
	public static final String NODE_ADD_MDOM = iconPath + "lc_connectorcurve.png";
	/**
	 * NODE_COPY, NODE_CUT and NODE_PASTE name the same files as EDIT_COPY, EDIT_CUT and
	 * EDIT_PASTE; since the cache is keyed by path, loading either constant of a pair fills the
	 * entry the other one reads.
	 */
	public static final String NODE_COPY = iconPath + "lc_copy.png";
	public static final String NODE_CUT = iconPath + "lc_cut.png";
	public static final String OBJECTS_DELETE = iconPath + "lc_delete.png";
	public static final String LABEL_HIDE = iconPath + "hide_nodes.png";
	public static final String LABEL_HIDDEN = iconPath + "hide_nodes_hidden.png";
	public static final String NODE_EDIT = iconPath + "lc_edit.png";
	public static final String NODE_PASTE = iconPath + "lc_paste.png";
	public static final String NODE_SELECT_SUBTREE = iconPath + "lc_selectobject.png";
	
	// Icons in toolbar
	public static final String ENABLE_REGULAR_MODE = iconPath + "enable-regular-mode.png";
	public static final String CENTRE_ALIGN_DOCUMENT = iconPath + "centre-align-doc.png";
	public static final String ENABLE_CUSTOM_PANNING = iconPath + "enable-custom-panning.png";
	public static final String REMOVE_CUSTOM_PANNING = iconPath + "remove-custom-panning.png";
	public static final String ENABLE_HORIZONTAL_TREE_ALIGNMENT = iconPath + "enable-horiz-align.png";
	public static final String VIEW_ZOOM_FIT = iconPath + "zoom_fit.png";
	public static final String VIEW_ZOOM_ORIGINAL = iconPath + "zoom_original.png";
	public static final String VIEW_ZOOM_IN = iconPath + "zoom_in.png";
	public static final String VIEW_ZOOM_OUT = iconPath + "zoom_out.png";
	public static final String VIEW_TOGGLE_EXTRA = iconPath + "windows.png";
	
	// Icons for the TreeSpace Layout
	public static final String CHAIN_OPEN = iconPath + "chain-open.png";
	public static final String CHAIN_CLOSED = iconPath + "chain-closed.png";
	public static final String DOUBLE_ARROW_UP = iconPath + "arrow_up_double.png";
	public static final String DOUBLE_ARROW_DOWN = iconPath + "arrow_down_double.png";
	
	// Icons for the text boxes
	public static final String TEXT_INCREASE = iconPath + "zoom_in_custom.png";
	public static final String TEXT_DECREASE = iconPath + "zoom_out_custom.png";
	public static final String TEXT_ORIGINAL = iconPath + "zoom_original_custom.png";
	
	// Icons for the TreeSpace Settings
	public static final String BRACKET_STYLE_SUBSCRIPT = iconPath + "style_subscript.png";
	public static final String BRACKET_STYLE_NORMAL = iconPath + "style_normalscript.png";
	public static final String BRACKETS_PARENT_SUB = iconPath + "brackets-parent-sub.png";
	public static final String BRACKETS_BRACKETS = iconPath + "brackets-brackets.png";
	public static final String BRACKETS_BRACES = iconPath + "brackets-braces.png";
	public static final String BRACKETS_PARENS = iconPath + "brackets-parens.png";
	public static final String BRACKETS_ANGLED = iconPath + "brackets-angled.png";
	
	// Icons for the annotations
	public static final String ANNOTATION_NOTE = iconPath + "lc_showannotations.png";
	public static final String ANNOTATION_LINE = iconPath + "lc_line.png";
	public static final String ANNOTATION_ELLIPSE = iconPath + "lc_ellipse_unfilled.png";
	public static final String ANNOTATION_RECTANGLE = iconPath + "lc_rect_unfilled.png";
	public static final String ANNOTATION_QUICK_LINE = iconPath + "lc_quickline.png";
	public static final String ANNOTATION_STRIKE_LINE = iconPath + "tree_add_strike.png";
	
	// Images
	public static final String SPLASH_IMAGE = "images/syntree-splash.png";
	
	/**
	 * Only the starting size of the map; it grows past this as more paths are loaded.
	 */
	private static final int INITIAL_CAPACITY = 50;
	/**
	 * Path-to-image cache shared by all callers; stays null until init runs, and can hold null
	 * values for reads that threw.
	 */
	private static HashMap<String, BufferedImage> images = null;
	
	/**
	 * Creates a fresh, empty cache, so calling it again discards every image loaded so far, then
	 * preloads the new-tree icon.
	 */
	public static void init() {
		images = new HashMap<String, BufferedImage>(INITIAL_CAPACITY);
		addImageIcon(INSERT_NEW_TREE);
	}
	
	/**
	 * Wraps the cached or newly loaded image in an ImageIcon; returns null when addImage yields
	 * null, such as for a path with no resource, so callers must check before using the icon. Each
	 * call builds a new ImageIcon around the same shared BufferedImage.
	 */
	public static ImageIcon addImageIcon(String path) {
		BufferedImage iconImage = addImage(path);
		ImageIcon icon = null;
		if (iconImage!= null) {
			 icon = new ImageIcon(iconImage);
		}
		return icon;
	}
	
	/**
	 * Same as addImageIcon but decodes from the given stream; when path is already cached the
	 * stream is left unread and the cached image is wrapped instead.
	 */
	public static ImageIcon addInputStreamAsImageIcon(String path, InputStream fileStream) {
		BufferedImage iconImage = addInputStreamAsImage(path, fileStream);
		ImageIcon icon = null;
		if (iconImage!= null) {
			 icon = new ImageIcon(iconImage);
		}
		return icon;
	}
	
	/**
	 * Returns the image for a classpath resource, loading and caching it on first request. A path
	 * cached earlier by addInputStreamAsImage is returned here from the map without touching the
	 * classpath.
	 */
	public static BufferedImage addImage(String path) {
		BufferedImage image = null;
		// A null result covers both a path never loaded and one stored with a null image, so
		// either case takes the load branch and tries again.
		if (getImage(path) == null) {
			// Resolved through the class loader, so the path is relative to the classpath root;
			// for example DIALOG_ERROR_ICON looks for icons/dialog-error.png at that root.
			URL imgURL = UIIcons.class.getClassLoader().getResource(path);
			if (imgURL != null) {
				try {
					image = ImageIO.read(imgURL);
					// The tracker registers the decoded image under id 1 on a throwaway Container,
					// and waitForAll blocks until the tracker reports it done before the result is
					// cached.
					MediaTracker tracker = new MediaTracker(new Container());
					tracker.addImage(image, 1);
					tracker.waitForAll();
				} catch (IOException e) {
					System.err.println("Image: "+path);
					e.printStackTrace();
				} catch (InterruptedException e) {
					System.err.println("Image: "+path);
					e.printStackTrace();
				}
				// Reached on success and after a caught exception alike; after an exception null
				// is stored, which getImage treats as absent, so a later call retries the load.
				images.put(path, image);
			}
			else{
				// For a missing resource only diagnostics are printed, the URL of the icons folder
				// (null if that folder is not on the classpath) to standard output and the path to
				// standard error; nothing is cached and null is returned.
				System.out.println(UIIcons.class.getClassLoader().getResource(iconPath));
				String error = "Couldn't find file: " + path;
				System.err.println("UIIcons not found: "+ path);
			}
			return image;
		} else {
			return getImage(path);
		}
	}
	
	/**
	 * Decodes an image from a caller-supplied stream and caches it under path, which only serves
	 * as the cache key and need not name a real resource. ImageIO.read does not close the stream,
	 * so the caller keeps ownership and must close it.
	 */
	public static BufferedImage addInputStreamAsImage(String path, InputStream fileStream) {
		BufferedImage image = null;
		if (getImage(path) == null) {
			try {
				image = ImageIO.read(fileStream);
				MediaTracker tracker = new MediaTracker(new Container());
				tracker.addImage(image, 1);
				tracker.waitForAll();
			} catch (IOException e) {
				System.err.println("Image: "+path);
				e.printStackTrace();
			} catch (InterruptedException e) {
				System.err.println("Image: "+path);
				e.printStackTrace();
			}
			// There is no missing-resource branch here: whatever the read produced, including null
			// after a caught exception, is stored under path and counted by getSize.
			images.put(path, image);
			return image;
		} else {
			return getImage(path);
		}
	}
	
	/**
	 * Plain map lookup; returns null both for an unknown key and for a key stored with a null
	 * image.
	 */
	protected static BufferedImage getImage(String fileRelativePath) {
		return images.get(fileRelativePath);
	}
	
	/**
	 * Keys holding null fail the check and stay in the map; only entries that hold an image are
	 * removed.
	 */
	public static void removeImage(String fileRelativePath) { 
		if (getImage(fileRelativePath) != null)
			images.remove(fileRelativePath); 
	}
	
	/**
	 * Counts map entries, including any key stored with a null image after a failed read; throws
	 * before init because the map is still null.
	 */
	public static int getSize() {
		return images.size();
	}
}
