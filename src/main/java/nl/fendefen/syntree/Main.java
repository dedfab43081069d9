/*
 * Starts the Syntree editor. It applies one-time global setup, reads command-line flags and an
 * optional file, and opens an editor window for the loaded model or for a fresh default tree.
 * Windows share static state: a count of open windows and the bracket-view switch. When closing
 * brings the count below one, settings are saved and the JVM exits. globalInit must run before any
 * window is built, and main calls it first.
 */
package nl.fendefen.syntree;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import nl.fendefen.syntree.bracketstructure.BracketView;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalClipboard;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalController;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalModel;
import nl.fendefen.syntree.hierarchicalmodel.HierarchicalNode;
import nl.fendefen.syntree.hierarchicalmodel.exporters.SerialExporter;
import nl.fendefen.syntree.mainview.MainFrame;
import nl.fendefen.syntree.mainview.UIUtilities;
import nl.fendefen.syntree.mainview.components.FormatActions;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.treediagram.TreeView;

public class Main
{
	/**
	 * Guards globalInit so repeated calls do nothing. The count tracks how many windows addWindow
	 * has opened minus how many closeWindow has closed.
	 */
	private static boolean inited = false;
	private static boolean noBv = false;
	private static int windows = 0;

	public static void globalInit()
	{
		// Init stuff
		if (inited)
			return;

		try
		{
			// Look-and-feel failures are printed and ignored, so startup continues with the
			// default look.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch (ClassNotFoundException e) { e.printStackTrace(); }
		catch (InstantiationException e) { e.printStackTrace(); }
		catch (IllegalAccessException e) { e.printStackTrace(); }
		catch (UnsupportedLookAndFeelException e) { e.printStackTrace(); }

		UIIcons.init();
		Settings.init();
		FormatActions.init();

		// Sends every uncaught exception on any thread to the shared error handler, with no parent
		// component or message.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable throwable)
			{
				System.err.println("Uncaught!");
				if (throwable == null)
					System.err.println("Throwable is null!!");
				else
					UIUtilities.handleException(throwable, null, null);
			}
		});

		inited = true;
	}



	private static void startupDialog()
	{
		String startupMsg = "" +
				"Welcome to Syntree v0.8 - Beta!\n" +
				"\n" +
				"Note that this is an extremely bleeding edge, alpha version.\n" +
				"It is almost completely broken, so don't use this for anything\n" +
				"other than to have fun at our (the developers) expense.\n" +
				"\n" +
				"When you're done laughing at the many mistakes in this program,\n" +
				"you can help us fix them by pointing them out. To do this press the\n" +
				"red/white exclamation-mark button labeled 'Bug report'. A dialog will\n" +
				"appear containing further instructions. This dialog may also appear when\n"+
				"Syntree runs into an error and happens to catch it by itself.\n" +
				"\n" +
				"Good luck!\n";

		JCheckBox box = new JCheckBox("Don't show this again");

		// Passing an Object array makes the option pane stack the text above the checkbox.
		JOptionPane.showMessageDialog(null, new Object[] { startupMsg, box });
		
		// Stores true when the box is left unticked, so the dialog keeps appearing until the user
		// opts out.
		Settings.set("startup-diag", !box.isSelected());
	}



	public static void main(String[] argv)
	{
		globalInit();

		Vector<String> args = new Vector<String>();
		args.addAll(Arrays.asList(argv));

		// Each flag is removed from the list wherever it appears, so after this block the first
		// remaining argument is treated as a file path. Remove drops only one occurrence, so a
		// repeated flag stays in the list and can be taken as that path.
		if (args.remove("--purge-settings"))
			Settings.purge();
		if (args.remove("--no-bracket-view"))
			noBv = true;
		if (args.remove("--no-save-nag"))
			Settings.DO_SAVE_NAG = false;
		if (args.remove("--bv-no-change-update"))
			Settings.BV_DISABLE_CHGUPD = true;
		if (args.remove("--tv-enable-dump-svg"))
			Settings.ENABLE_DUMP_SVG = true;
		if (args.remove("--tv-keylistener"))
			Settings.TREEVIEW_KEYLISTENER = true;

		HierarchicalModel model = null;
		if (args.size() > 0)
		{
			File f = new File(args.get(0));
			if (f.exists())
				model = SerialExporter.fileToModel(f);
			// The model is null when the file is missing or fileToModel yields null; that case
			// falls back to a new default tree. A loaded model is linked to its file and marked
			// unchanged.
			if (model != null)
			{
				model.file(f);
				model.setUpToDate(true);
			}
		}

		if (model != null)
			addWindow(model, new HierarchicalClipboard());
		else
			addWindow(new HierarchicalClipboard());

		if ((Boolean) Settings.get(Settings.STARTUP_DIAG_KEY))
			startupDialog();
	}



	/**
	 * A fresh document is a root with two empty child nodes, wrapped in a new model.
	 */
	public static void addWindow(HierarchicalClipboard clipboard)
	{
		HierarchicalModel model = new HierarchicalModel();
		HierarchicalNode root = new HierarchicalNode(model);
		root.addChild(new HierarchicalNode(model));
		root.addChild(new HierarchicalNode(model));

		model.addTree(root);

		addWindow(model, clipboard);
	}

	public static void addWindow(HierarchicalModel model, HierarchicalClipboard clipboard)
	{
		// The controller is created first because the frame and the tree view both take it. The
		// controller then gets its frame back through setMf, which closes the loop between them.
		HierarchicalController control = new HierarchicalController(model, clipboard);
		MainFrame mf = new MainFrame(control);
		TreeView tv = new TreeView(0, control, mf);
		control.setMf(mf);

		tv.init();

		BracketView bv = null;
		// With --no-bracket-view set, the frame is initialised with a null bracket view.
		if (!noBv)
			bv = new BracketView(2, mf, control);

		++windows;

		mf.init(tv, bv);
		mf.setVisible(true);

		mf.setLocationRelativeTo(null);
	}

	/**
	 * Every window must call this once when it closes. Only the last close saves settings and
	 * exits the JVM.
	 */
	public static void closeWindow()
	{
		windows--;
		if (windows < 1)
		{
			Settings.save();
			System.exit(0);
		}
	}
}
