/*
 * Holds the program's settings as string keys mapped to Serializable values in two tables:
 * defaults, built from the constants below, and globals, which starts as a copy of the defaults
 * overlaid with whatever the user's Preferences node holds. init() must run before any get or set,
 * because both tables are null until then. A lookup tries a view-specific key before the plain
 * key, and each of those goes from a HierarchicalModel's own setting to globals and then to
 * defaults. Stored values travel to and from Preferences as Java-serialized bytes written as
 * Base64 text. set() changes memory only, until save() or purge() writes the whole table back.
 */
package nl.fendefen.syntree;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import com.migcomponents.migbase64.Base64;
import nl.fendefen.syntree.mainview.View;

public final class Settings
{
	/**
	 * Branch drawing styles; the constant itself is stored under BRANCH_TYPE_KEY. Java serializes
	 * enum constants by name, so renaming or removing one makes a stored value fail to decode with
	 * an IOException, and that aborts the load of every stored setting in initGlobals.
	 */
	public enum BranchType
	{
		ANGULATED1 ("Angulated-1", "icons/tree_angulated1.png"),
		ANGULATED2 ("Angulated-2", "icons/tree_angulated2.png"),
		DEFAULT    ("Default",     "icons/tree_default.png"),
		DENDROGRAM ("Dendrogram",  "icons/tree_dendrogram.png"),
		LINKEDSISTER ("Linked sister",  "icons/tree_linkedsister.png"),
		TRIANGLE   ("Triangle",    "icons/branch_triangle.png");

		private String title;
		private String icon;
		/**
		 * title is display text and icon an image path; both are fixed per constant and only read
		 * through the two accessors.
		 */
		BranchType(String title, String icon) { this.title = title; this.icon = icon; }
		public String title() { return title; }
		public String icon() { return icon; }
	}

	/**
	 * Table type for both setting maps; values are limited to Serializable so that each one can
	 * pass through to64 when saved.
	 */
	public static class SettingMap extends HashMap<String, Serializable>
	{
		private static final long serialVersionUID = 8085646895105032724L;
	}

	/**
	 * Both are null until init(). After init, defaults is never reassigned, while globals takes
	 * changes through set and is replaced by purge.
	 */
	private static SettingMap defaults = null;
	private static SettingMap globals  = null;

	public static final String VERSION  = "0.8";
	public static final String CODENAME = "Beta";
	public static final String DEVEMAIL = "developer@mail.example";
	public static final String SUBTITLE = "Practicals version";

	/**
	 * Each *_KEY string is both the map key and the Preferences key the value is saved under.
	 * Changing a key string leaves the stored value under the old name, and the new key starts
	 * from its default.
	 */
	public static final String SELECTED_COLOUR_KEY = "selection-colour";
	private static final Color SELECTED_COLOUR = Color.cyan;

	public static final String STARTUP_DIAG_KEY = "startup-diag";
	private static final boolean STARTUP_DIAG = true;

	public static final String FONT_ALIGNMENT_KEY = "font-alignment";
	private static final int FONT_ALIGNMENT = StyleConstants.ALIGN_CENTER;

	public static final String FONT_BACKGROUND_KEY = "font-background";
	private static final Color FONT_BACKGROUND = Color.white;

	public static final String FONT_BOLD_KEY = "font-bold";
	private static final boolean FONT_BOLD = false;

	public static final String FONT_COLOUR_KEY = "font-colour";
	private static final Color FONT_COLOUR = Color.black;

	public static final String FONT_FACE_KEY = "font-face";
	private static final String FONT_FACE = "Verdana";

	public static final String FONT_ITALIC_KEY = "font-italic";
	private static final boolean FONT_ITALIC = false;

	public static final String FONT_SIZE_KEY = "font-size";
	/**
	 * Boxed as Integer; defaultStyle casts it with (Integer), so any value set under this key must
	 * stay an Integer.
	 */
	private static final int FONT_SIZE = 32;

	public static final String FONT_STRIKETHROUGH_KEY = "font-strikethrough";
	private static final boolean FONT_STRIKETHROUGH = false;

	public static final String FONT_SUBSCRIPT_KEY = "font-subscript";
	private static final boolean FONT_SUBSCRIPT = false;

	public static final String FONT_UNDERLINE_KEY = "font-underline";
	private static final boolean FONT_UNDERLINE = false;

	/* global tree view settings */
	public static final String GHOST_BACKGROUND_COLOUR_KEY = "tv-ghost-bg-colour";
	private static final Color GHOST_BACKGROUND_COLOUR = Color.lightGray;

	public static final String LABEL_MIN_SIZE_KEY = "tv-label-min-size";
	/**
	 * Boxed as Float (20 becomes 20.0f), so readers must cast to Float and not Integer; the same
	 * holds for every float constant below.
	 */
	private static final float LABEL_MIN_SIZE = 20;

	public static final String LINE_COLOUR_KEY = "tv-line-colour";
	private static final Color LINE_COLOUR = Color.gray;

	public static final String LINE_WARNING_COLOUR_KEY = "tv-line-warning-colour";
	private static final Color LINE_WARNING_COLOUR = Color.red;

	public static final String LINE_WIDTH_KEY = "tv-line-width";
	private static final int LINE_WIDTH = 3;

	public static final String MARK_MIN_RADIUS_KEY = "tv-mark-min-radius";
	private static final float MARK_MIN_RADIUS = 20;

	public static final String NODE_BACKGROUND_COLOUR_KEY = "tv-node-bg-colour";
	private static final Color NODE_BACKGROUND_COLOUR = Color.white;

	public static final String NODE_HOVER_COLOUR_KEY = "tv-node-hover-colour";
	private static final Color NODE_HOVER_COLOUR = Color.lightGray;

	public static final String POS_SELECTED_COLOUR_KEY = "tv-pos-selected-colour";
	private static final Color POS_SELECTED_COLOUR = Color.lightGray;

	public static final String SHOW_DEPLINES_KEY = "tv-show-deplines";
	private static final boolean SHOW_DEPLINES = true;

	public static final String BRANCH_TYPE_KEY = "tv-branch-type";
	private static final BranchType BRANCH_TYPE = BranchType.DEFAULT;

	public static final String STRIKE_COLOUR_KEY = "tv-strike-colour";
	private static final Color STRIKE_COLOUR = Color.red;

	public static final String LINE_AUX_MIN_OFFSET_KEY = "tv-line-aux-offset";
	private static final float LINE_AUX_MIN_OFFSET = 20;

	public static final String SELECTER_TIMEMIN_KEY = "tv-selecter-timemin";
	/**
	 * Boxed as Long, so a cast to Integer on the looked-up value would fail.
	 */
	private static final long SELECTER_TIMEMIN = 250L;

	public static final String TREEPOS_INVERTED_KEY    = "tv-inverted";
	private static final boolean TREEPOS_INVERTED = false;

	public static final String TREEPOS_HORIZONTAL_KEY  = "tv-horizontal";
	private static final boolean TREEPOS_HORIZONTAL = false;

	public static final String TREEPOS_LOWER_ENDNODES_KEY = "tv-lower-endnodes";
	private static final boolean TREEPOS_LOWER_ENDNODES = false;

	public static final String TREEPOS_SET_CONSTANT_ANGLE_KEY = "tv-set-constant-angle";
	private static final boolean TREEPOS_SET_CONSTANT_ANGLE = false;

	public static final String TREEPOS_SET_MAX_ANGLE_KEY = "tv-set-max-angle";
	private static final boolean TREEPOS_SET_MAX_ANGLE = false;

	public static final String TREEPOS_SET_MAX_HEIGHT_KEY = "tv-set-max-height";
	private static final boolean TREEPOS_SET_MAX_HEIGHT = false;

	public static final String TREEPOS_CONSTANT_ANGLE_KEY = "tv-constant-angle";
	private static final float TREEPOS_CONSTANT_ANGLE = 90;

	public static final String TREEPOS_MAX_ANGLE_KEY      = "tv-max-angle";
	private static final float TREEPOS_MAX_ANGLE = 120;

	public static final String TREEPOS_MAX_HEIGHT_PERC_KEY   = "tv-max-height";
	private static final float TREEPOS_MAX_HEIGHT_PERC = 200;

	public static final String TREEPOS_OFFSETX_KEY     = "tv-offset-x";
	private static final float TREEPOS_OFFSETX = 5;

	public static final String TREEPOS_OFFSETY_KEY     = "tv-offset-y";
	private static final float TREEPOS_OFFSETY = 5;

	public static final String TREEPOS_HORIZONTAL_MARGIN_KEY = "tv-horizontal-margin";
	private static final float TREEPOS_HORIZONTAL_MARGIN = 55;

	public static final String TREEPOS_HORIZONTAL_PERC_KEY = "tv-horizontal-perc";
	private static final float TREEPOS_HORIZONTAL_PERC = 100;

	public static final String TREEPOS_VERTICAL_MARGIN_KEY = "tv-vertical-margin";
	private static final float TREEPOS_VERTICAL_MARGIN = 55;

	public static final String TREEPOS_VERTICAL_PERC_KEY = "tv-vertical-perc";
	private static final float TREEPOS_VERTICAL_PERC = 100;
	/* end of global tree view settings */

	/* global bracket view settings */
	public static final String BRACKET_OPT_BACKGROUND_COLOUR_KEY     = "bv-bracket-opt-background-colour";
	private static final Color  BRACKET_OPT_BACKGROUND_COLOUR = Color.yellow;

	public static final String BRACKET_PARENT_SUBSCRIPT_KEY          = "bv-bracket-parent-subscript";
	private static final boolean BRACKET_PARENT_SUBSCRIPT = true;

	public static final String BRACKET_PREG_BRACKGROUND_COLOUR_KEY   = "bv-bracket-preg-background-colour";
	private static final Color  BRACKET_PREG_BACKGROUND_COLOUR = Color.green;

	public static final String BRACKET_TYPE_CLOSE_KEY                = "bv-bracket-type-close";
	private static final String BRACKET_TYPE_CLOSE = "]";

	public static final String BRACKET_TYPE_OPEN_KEY                 = "bv-bracket-type-open";
	private static final String BRACKET_TYPE_OPEN = "[";

	public static final String SHOW_NODE_BACKGROUND_COLOUR_ENABLED_KEY = "bv-show-node-background-colour-enabled";
	private static final boolean SHOW_NODE_BACKGROUND_COLOUR = true;

	public static final String SHOW_BRANCHES_BACKGROUND_COLOUR_ENABLED_KEY = "bv-show-branches-background-colour-enabled";
	private static final boolean SHOW_BRANCHES_BACKGROUND_COLOUR = true;

	public static final String BRACKET_PARENT_SUPER_KEY              = "bv-parent-super";
	private static final boolean BRACKET_PARENT_SUPER = false;

	public static final String BRACKET_PARENT_SUB_KEY                = "bv-parent-sub";
	private static final boolean BRACKET_PARENT_SUB = true;

	public static final String BRACKET_PARENT_BOLD_KEY               = "bv-parent-bold";
	private static final boolean BRACKET_PARENT_BOLD = false;

	public static final String BRACKET_PARENT_ITALIC_KEY             = "bv-parent-italic";
	private static final boolean BRACKET_PARENT_ITALIC = false;
	/* end of global bracket view settings */

	public static final String KEY_UNDO_KEY = "key-undo";
	/**
	 * KeyStroke defaults are serializable objects, so they are saved through to64 like any other
	 * value.
	 */
	private static final KeyStroke KEY_UNDO = KeyStroke.getKeyStroke("control Z");

	public static final String KEY_REDO_KEY = "key-redo";
	private static final KeyStroke KEY_REDO = KeyStroke.getKeyStroke("control Y");

	// other constants
	public static Color UI_BTN_BG    = new Color(0.9f, 0.9f, 0.9f);
	public static Color UI_BTN_HOVER = Color.lightGray;

	/**
	 * The angle ticks run from 20 to 180 in steps of 20, the same span as UI_ANGLE_MIN and
	 * UI_ANGLE_MAX.
	 */
	public static int[] UI_WHTABLE_TICKS = {0,100,200,300,400,500};
	public static int[] UI_ANGTABLE_TICKS = {20,40,60,80,100,120,140,160,180};
	public static int UI_WIDTH_MIN = 0;
	public static int UI_WIDTH_MAX = 300;
	public static int UI_HEIGHT_MIN = 0;
	public static int UI_HEIGHT_MAX = 300;
	public static int UI_ANGLE_MIN = 20;
	public static int UI_ANGLE_MAX = 180;

	public static String BV_HARD_SPACE = "_";

	public static boolean DO_SAVE_NAG = true;

	public static boolean BV_DISABLE_CHGUPD = false;
	public static boolean ENABLE_DUMP_SVG = false;

	public static boolean TREEVIEW_KEYLISTENER = true;
	/* end other constants */

	// builds a fresh map holding the default value of every setting
	private static SettingMap makeDefaults()
	{
		// A new map on each call, so callers may add to or replace entries without touching
		// another caller's copy.
		SettingMap ret = new SettingMap();
		ret.put(SELECTED_COLOUR_KEY, SELECTED_COLOUR);
		ret.put(STARTUP_DIAG_KEY, STARTUP_DIAG);
		ret.put(FONT_ALIGNMENT_KEY, FONT_ALIGNMENT);
		ret.put(FONT_BACKGROUND_KEY, FONT_BACKGROUND);
		ret.put(FONT_BOLD_KEY, FONT_BOLD);
		ret.put(FONT_COLOUR_KEY, FONT_COLOUR);
		ret.put(FONT_FACE_KEY, FONT_FACE);
		ret.put(FONT_ITALIC_KEY, FONT_ITALIC);
		ret.put(FONT_SIZE_KEY, FONT_SIZE);
		ret.put(FONT_STRIKETHROUGH_KEY, FONT_STRIKETHROUGH);
		ret.put(FONT_SUBSCRIPT_KEY, FONT_SUBSCRIPT);
		ret.put(FONT_UNDERLINE_KEY, FONT_UNDERLINE);
		ret.put(GHOST_BACKGROUND_COLOUR_KEY, GHOST_BACKGROUND_COLOUR);
		ret.put(LABEL_MIN_SIZE_KEY, LABEL_MIN_SIZE);
		ret.put(LINE_COLOUR_KEY, LINE_COLOUR);
		ret.put(LINE_WARNING_COLOUR_KEY, LINE_WARNING_COLOUR);
		ret.put(LINE_WIDTH_KEY, LINE_WIDTH);
		ret.put(MARK_MIN_RADIUS_KEY, MARK_MIN_RADIUS);
		ret.put(NODE_BACKGROUND_COLOUR_KEY, NODE_BACKGROUND_COLOUR);
		ret.put(NODE_HOVER_COLOUR_KEY, NODE_HOVER_COLOUR);
		ret.put(POS_SELECTED_COLOUR_KEY, POS_SELECTED_COLOUR);
		ret.put(SHOW_DEPLINES_KEY, SHOW_DEPLINES);
		ret.put(BRANCH_TYPE_KEY, BRANCH_TYPE);
		ret.put(STRIKE_COLOUR_KEY, STRIKE_COLOUR);
		ret.put(LINE_AUX_MIN_OFFSET_KEY, LINE_AUX_MIN_OFFSET);

		ret.put(SELECTER_TIMEMIN_KEY, SELECTER_TIMEMIN);

		ret.put(TREEPOS_INVERTED_KEY, TREEPOS_INVERTED);
		ret.put(TREEPOS_HORIZONTAL_KEY, TREEPOS_HORIZONTAL);
		ret.put(TREEPOS_LOWER_ENDNODES_KEY, TREEPOS_LOWER_ENDNODES);

		ret.put(TREEPOS_SET_CONSTANT_ANGLE_KEY, TREEPOS_SET_CONSTANT_ANGLE);
		ret.put(TREEPOS_SET_MAX_ANGLE_KEY, TREEPOS_SET_MAX_ANGLE);
		ret.put(TREEPOS_SET_MAX_HEIGHT_KEY, TREEPOS_SET_MAX_HEIGHT);

		ret.put(TREEPOS_CONSTANT_ANGLE_KEY, TREEPOS_CONSTANT_ANGLE);
		ret.put(TREEPOS_MAX_ANGLE_KEY, TREEPOS_MAX_ANGLE);
		ret.put(TREEPOS_MAX_HEIGHT_PERC_KEY, TREEPOS_MAX_HEIGHT_PERC);
		ret.put(TREEPOS_OFFSETX_KEY, TREEPOS_OFFSETX);
		ret.put(TREEPOS_OFFSETY_KEY, TREEPOS_OFFSETY);

		ret.put(TREEPOS_HORIZONTAL_MARGIN_KEY, TREEPOS_HORIZONTAL_MARGIN);
		ret.put(TREEPOS_HORIZONTAL_PERC_KEY, TREEPOS_HORIZONTAL_PERC);
		ret.put(TREEPOS_VERTICAL_MARGIN_KEY, TREEPOS_VERTICAL_MARGIN);
		ret.put(TREEPOS_VERTICAL_PERC_KEY, TREEPOS_VERTICAL_PERC);

		ret.put(BRACKET_OPT_BACKGROUND_COLOUR_KEY, BRACKET_OPT_BACKGROUND_COLOUR);
		ret.put(BRACKET_PARENT_SUBSCRIPT_KEY, BRACKET_PARENT_SUBSCRIPT);
		ret.put(BRACKET_PREG_BRACKGROUND_COLOUR_KEY, BRACKET_PREG_BACKGROUND_COLOUR);

		ret.put(BRACKET_TYPE_CLOSE_KEY, BRACKET_TYPE_CLOSE);
		ret.put(BRACKET_TYPE_OPEN_KEY, BRACKET_TYPE_OPEN);

		ret.put(SHOW_NODE_BACKGROUND_COLOUR_ENABLED_KEY, SHOW_NODE_BACKGROUND_COLOUR);
		ret.put(SHOW_BRANCHES_BACKGROUND_COLOUR_ENABLED_KEY, SHOW_BRANCHES_BACKGROUND_COLOUR);

		ret.put(BRACKET_PARENT_SUPER_KEY, BRACKET_PARENT_SUPER);
		ret.put(BRACKET_PARENT_SUB_KEY, BRACKET_PARENT_SUB);
		ret.put(BRACKET_PARENT_BOLD_KEY, BRACKET_PARENT_BOLD);
		ret.put(BRACKET_PARENT_ITALIC_KEY, BRACKET_PARENT_ITALIC);

		ret.put(KEY_UNDO_KEY, KEY_UNDO);
		ret.put(KEY_REDO_KEY, KEY_REDO);

		return ret;
	}

	/**
	 * Reverses to64: decodes the Base64 text, then rebuilds the serialized object.
	 */
	private static Serializable from64(String strd) throws IOException, ClassNotFoundException
	{
		byte[] bytes = Base64.decode(strd);
		// Turns a null decode result into an IOException, so callers handle text that isn't Base64
		// the same way as a broken serialized stream.
		if (bytes == null) throw new IOException("Not Base64: " + strd);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bis);
		// ClassNotFoundException propagates when the bytes name a class that is not on the
		// classpath.
		return (Serializable) ois.readObject();
	}

	/**
	 * Java-serializes obj into memory and returns the bytes as Base64 text, so any Serializable
	 * setting fits in a String-valued Preferences entry. An object with a non-serializable field
	 * fails here with NotSerializableException, which is an IOException.
	 */
	private static String to64(Serializable obj) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream    oos = new ObjectOutputStream(bos);

		oos.writeObject(obj);
		return Base64.encodeToString(bos.toByteArray(), false);
	}

	private static java.util.prefs.Preferences getPrefs()
	{
		// Settings live in the current user's Preferences tree, under a node named after this
		// package; node() creates that node if it is absent.
		return java.util.prefs.Preferences.userRoot().node(Settings.class.getPackage().getName());
	}

	private static SettingMap initGlobals() throws BackingStoreException, ClassNotFoundException, IOException
	{
		Serializable val;

		// Starting from a full defaults map means keys missing from the store keep their defaults,
		// while stored keys outside the defaults are added as well.
		SettingMap ret = makeDefaults();

		java.util.prefs.Preferences prefs = getPrefs();
		for (String s: prefs.keys())
		{
			// One entry that fails to decode throws out of the loop, so the partly built map is
			// dropped and init keeps its earlier globals.
			val = from64(prefs.get(s, null));
			ret.put(s, val);
		}

		return ret;
	}

	private static void saveGlobals(SettingMap set) throws IOException, BackingStoreException
	{
		java.util.prefs.Preferences prefs = getPrefs();

		// Every key is written, including those still at their default. Keys already in the store
		// but absent from the map are left as they are.
		for (String s: set.keySet())
		{
			prefs.put(s, to64(set.get(s)));
		}

		// sync forces the puts out to the backing store now rather than at some later point.
		prefs.sync();
	}

	/**
	 * Requires init(), or globals is null and this throws NullPointerException. A key that is
	 * absent from globals, or mapped there to null, falls back to defaults; a key known to neither
	 * yields null.
	 */
	public static Object get(String key)
	{
		Object ret = globals.get(key);
		if (ret == null) ret = defaults.get(key);

		return ret;
	}

	/**
	 * The model's own setting wins over globals. A null model, or a null from getSetting, falls
	 * through to get(key).
	 */
	public static Object get(String key, HierarchicalModel model)
	{
		Object ret = null;

		if (model != null) ret = model.getSetting(key);
		if (ret == null) ret = get(key);

		return ret;
	}

	// looks up a view-specific override ("key-<viewId>") first, then falls back to the plain key
	public static Object get(String key, HierarchicalModel model, View view)
	{
		Object ret = null;

		// For FONT_SIZE_KEY and a view whose getId() gives 2, "font-size-2" is tried in the model,
		// globals and defaults, and "font-size" follows only when all three miss. Defaults hold no
		// suffixed keys, so a suffixed value comes only from the model or from globals.
		if (view != null) ret = get(key + "-" + view.getId(), model);
		if (ret == null)  ret = get(key, model);

		return ret;
	}

	private static void putPrefBytes(java.util.prefs.Preferences prefs, String key, byte[] val)
	{
		int cnt = 0, len = 4096;
		int from, to;

		do // first chunk gets saved too so cnt is zero conditional
		{
			from = cnt * len;
			to   = (cnt+1) * len; to = to > val.length ? val.length : to;

			if (from > to) break;

			byte[] tmp = Arrays.copyOfRange(val, from, to);
			prefs.putByteArray(key+"."+cnt++, tmp);
		}
		while (from < to);

		prefs.putInt(key, cnt);
	}

	private static byte[] readPrefBytes(java.util.prefs.Preferences prefs, String key)
		throws BackingStoreException, IOException
	{
		int cnt = prefs.getInt(key, -1);

		if (cnt == -1) return null;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < cnt; i++)
		{
			bos.write(prefs.getByteArray(key+"."+i, null));
		}

		return bos.toByteArray();
	}

	/**
	 * Copies the ten character-level font settings into s, each resolved through the model first.
	 * The casts fix each setting's type: alignment and size Integer, the five flags Boolean, the
	 * colours Color and the face String. Any other type set under one of these keys makes this
	 * throw ClassCastException. After init every one of these keys has a default, so none resolves
	 * to null.
	 */
	public static void defaultStyle(MutableAttributeSet s, HierarchicalModel m)
	{
		s.addAttribute(StyleConstants.Alignment, ((Integer) get(Settings.FONT_ALIGNMENT_KEY, m)).intValue());
		s.addAttribute(StyleConstants.FontFamily,(String)  get(Settings.FONT_FACE_KEY, m));
		s.addAttribute(StyleConstants.FontSize,  ((Integer) get(Settings.FONT_SIZE_KEY, m)).intValue());
		s.addAttribute(StyleConstants.Foreground,(Color)   get(Settings.FONT_COLOUR_KEY, m));
		s.addAttribute(StyleConstants.Subscript, ((Boolean) get(Settings.FONT_SUBSCRIPT_KEY, m)).booleanValue());
		s.addAttribute(StyleConstants.Bold,      ((Boolean) get(Settings.FONT_BOLD_KEY, m)).booleanValue());
		s.addAttribute(StyleConstants.Italic,    ((Boolean) get(Settings.FONT_ITALIC_KEY, m)).booleanValue());
		s.addAttribute(StyleConstants.StrikeThrough, ((Boolean) get(Settings.FONT_STRIKETHROUGH_KEY, m)).booleanValue());
		s.addAttribute(StyleConstants.Underline, ((Boolean) get(Settings.FONT_UNDERLINE_KEY, m)).booleanValue());
		s.addAttribute(StyleConstants.Background,(Color)   get(Settings.FONT_BACKGROUND_KEY, m));
	}

	/**
	 * Paragraph-level counterpart of defaultStyle; it sets only the alignment, resolved through
	 * the model the same way.
	 */
	public static void defaultParaStyle(MutableAttributeSet s, HierarchicalModel m)
	{
		s.addAttribute(StyleConstants.Alignment, ((Integer) get(Settings.FONT_ALIGNMENT_KEY, m)).intValue());
	}

	/**
	 * Must run once before get or set. Checked failures are printed and swallowed, so startup goes
	 * on with the defaults.
	 */
	public static void init()
	{
		try
		{
			// defaults is assigned first, so a failure while reading stored preferences leaves
			// defaults set and globals at its previous value, or at a copy of the defaults if it
			// had none.
			defaults = makeDefaults();
			globals  = initGlobals();
		}
		catch (ClassNotFoundException e) { e.printStackTrace(); }
		catch (BackingStoreException e)  { e.printStackTrace(); }
		catch (IOException e)            { e.printStackTrace(); }

		// Reached when initGlobals threw on the first call. A fresh map, rather than the defaults
		// object itself, keeps later set() calls from changing defaults.
		if (globals == null) globals = makeDefaults();
	}

	/**
	 * Resets every in-memory setting to its default and writes all defaults to the store. Stored
	 * keys outside the defaults stay in the store and return at the next init.
	 */
	public static void purge()
	{
		System.out.println("Settings.purge");
		try
		{
			globals  = makeDefaults();
			saveGlobals(globals);
		}
		catch (IOException e)            { e.printStackTrace(); }
		catch (BackingStoreException e)  { e.printStackTrace(); }
	}

	/**
	 * Persists the current globals; a value given to set() does not survive a restart until this
	 * runs.
	 */
	public static void save()
	{
		System.out.println("Settings.save");
		try
		{
			saveGlobals(globals);
		}
		catch (IOException e)            { e.printStackTrace(); }
		catch (BackingStoreException e)  { e.printStackTrace(); }
	}

	/**
	 * Changes memory only. The next get of this key sees the value unless a model setting or a
	 * view-specific key shadows it.
	 */
	public static void set(String key, Serializable value)
	{
		globals.put(key, value);
	}

	/**
	 * Accepts any object but silently ignores one that is not Serializable, including null, since
	 * instanceof is false for null.
	 */
	public static void set(String key, Object val)
	{
		if (!(val instanceof Serializable))
			return;

		// With the static type now Serializable, this call binds to the overload above instead of
		// recursing into this one.
		Serializable value = (Serializable) val;
		set(key, value);
	}
}
