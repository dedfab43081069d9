package nl.fendefen.syntree.mainview.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nl.fendefen.syntree.hierarchicalmodel.exporters.BatikAbstractExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.freehep.graphicsio.emf.BatikEMFExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics.BatikJPEGExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics.BatikPNGExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.rastergraphics.BatikTIFFExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.ExportPresetOptionsPanel;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.ImageSizeUnitsPanel;
import nl.fendefen.syntree.hierarchicalmodel.exporters.ui.PreviewOptionsPanel;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikEPSExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikPDFExportFileType;
import nl.fendefen.syntree.hierarchicalmodel.exporters.vectorgraphics.BatikPSExportFileType;
import nl.fendefen.syntree.mainview.UIUtilities;

import org.freehep.graphicsbase.util.export.ExportFileType;
import org.freehep.graphicsio.exportchooser.OptionPanel;
import org.freehep.graphicsbase.swing.ErrorDialog;
import org.freehep.graphicsbase.swing.layout.TableLayout;

/**
 * The UIExportDialog is the dialog that allows exporting a graphical component to an image file.
 * 
 * The dialog allows:
 * - exporting a graphical component to an image file.
 * - configuring the export settings
 * - choosing the file path and previewing the image to be exported.
 * 
 */
public class UIExportDialog extends JOptionPane {

	/** The base key for the UIExportDialog in the properties used for storing dialog settings. */
	protected static final String rootKey = UIExportDialog.class.getName();

	/** The saving type. */
	public static final String SAVE_AS_TYPE = rootKey + ".SaveAsType";

	/** The saving file. */
	protected static final String SAVE_AS_FILE = rootKey + ".SaveAsFile";

	/** The creator of the file to be exported. */
	protected String creator = null;

	/** The browse button, opening a JFileChooser. */
	protected JButton browse = null;

	/** The file name field. */
	protected JTextField fileName = null;

	/** The file path field. */
	protected JTextField filePath = null;

	/** The panel for previewing the image to be exported. */
	protected UIBatikPreviewComponent previewComponent = null;

	/** The preview options panel where user options like aspect ratio are selected. */
	protected PreviewOptionsPanel previewOptions = null;

	/** A scroll pane for the preview panel in case the image is larger than the dialog. */
	protected JScrollPane previewScrollPane = null;

	/** The panel that allows selecting an image type. */
	protected ExportPresetOptionsPanel presetOptionsPanel = null;

	/** The panel that allows configuring the image options for export. */
	protected OptionPanel exportOptions = null;

	/** The component to be exported. */
	protected Component component = null;

	/** Whether the user's home directory may be read; the file fields are disabled otherwise. */
	protected boolean trusted = true;

	/** The properties that should be used for storing dialog settings. */
	protected Properties props = new Properties();

	/** The directory from which to search files. */
	protected String baseDir = null;

	/** A checkbox denoting whether the exported image should be opened after exporting. */
	protected JCheckBox openExportedFile = null;

	/** A checkbox denoting whether the folder should be opened after exporting the image. */
	protected JCheckBox openContainingFolder = null;

	/** The file path memory. */
	private String filePathMemory = new String();

	/** The UI image sizer. */
	private ImageSizeUnitsPanel imageSize = null;

	/**
	 * Instantiates a new UI export dialog.
	 */
	public UIExportDialog() {
		this(null);
	}

	/**
	 * Instantiates a new UI export dialog.
	 * 
	 * @param creator
	 *            specifies the creator of the dialog
	 */
	public UIExportDialog(String creator) {
		this(creator, true, null);
	}

	/**
	 * The Constructor for the UIExportDialog.
	 * 
	 * @param creator
	 *            specifies the creator of the dialog
	 * @param addAllExportFileTypes
	 *            whether all available file types should be added to the export dialogue (PDF, JPEG,...)
	 * @param notToAdd
	 *            the names of the export file type, or subclasses thereof, that should not be added to the export dialogue
	 */
	public UIExportDialog(String creator, boolean addAllExportFileTypes, String[] notToAdd) {
		// The message starts as null and is set to the built panel later in initComponent. -1 is
		// JOptionPane.PLAIN_MESSAGE, so no icon is shown.
		super(null, -1, JOptionPane.OK_CANCEL_OPTION);
		this.creator = creator;
		initComponent(addAllExportFileTypes, notToAdd);
	}

	/**
	 * Inits the dialog.
	 * 
	 * @param addAllExportFileTypes
	 *            if all the export file types should be added to the set of options on the UI
	 * @param notToAdd
	 *            the names of the export file type, or subclasses thereof, that should not be added to the export dialogue
	 */
	protected void initComponent(boolean addAllExportFileTypes, String[] notToAdd) {
		browse = new JButton("Browse...");
		fileName = new JTextField(30);
		filePath = new JTextField(30);
		this.setBorder(BorderFactory.createEmptyBorder(7, 10, 10, 10));

		// initialize the baseDir variable to the user's home directory
		try {
			// Under a security manager this read can throw. In that case baseDir stays null and
			// trusted=false, which later disables the name, path and browse controls.
			baseDir = System.getProperty("user.home");
		} catch (SecurityException x) {
			trusted = false;
		}

		// listener
		ChangeFilePathListener changeFilePathListener = new ChangeFilePathListener();

		// layout of preview panel and preset options panel
		JPanel panel = new JPanel(new TableLayout());
		panel.setBorder(BorderFactory.createEmptyBorder());

		// preview panel
		previewComponent = new UIBatikPreviewComponent(
				null,
				BatikAbstractExportFileType.class.getName() + "." + "PaperSize",
				BatikAbstractExportFileType.class.getName() + "." + "PaperOrientation");
		previewComponent.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				try {
					// Resizing regenerates the preview with the false flag. Only the initial call
					// passes true, and that call's scale factor is used.
					previewComponent.generatePreview(component, props, false);
					previewComponent.repaint();
				} catch (Exception e) {
					UIUtilities.handleException(e, SwingUtilities.getWindowAncestor(ce.getComponent()), null);
				}
			}
		});
		previewScrollPane = new JScrollPane(previewComponent);
		previewScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		previewScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		previewScrollPane.setBorder(BorderFactory.createEmptyBorder());
		previewScrollPane.getViewport().setOpaque(true);
		previewScrollPane.getViewport().setBackground(new Color(128, 128, 128));
		previewScrollPane.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		panel.add(previewScrollPane, "0 1 1 1 [0 0 10 10] {0.4 1.0} wh");

		// preview options panel
		previewOptions = new PreviewOptionsPanel(props, BatikAbstractExportFileType.class.getName(), null,
				component, previewComponent, previewScrollPane);
		panel.add(previewOptions, "0 0 1 1 [3 0 5 10] {0.4 0.0} w");

		// path elements
		if (trusted) {
			// file name
			JPanel fileDetails = new JPanel(new TableLayout());
			fileDetails.add(new JLabel("Name:"), "0 1 1 1 [0 0 0 2] l");
			fileDetails.add(fileName, "1 1 1 1 [0 0 4 0] w");

			// file path
			fileDetails.add(new JLabel("Path:"), "0 2 1 1 [0 0 0 0] l");
			fileDetails.add(filePath, "1 2 1 1 [1 0 0 0] w");
			fileDetails.add(browse, "2 2 1 1 [0 5 0 0] l");
			panel.add(fileDetails, "0 2 2 1 [0 0 10 0] w");
		}

		browse.addActionListener(changeFilePathListener);

		exportOptions = new OptionPanel(null);
		// create the preset options panel
		presetOptionsPanel = new ExportPresetOptionsPanel(props, BatikAbstractExportFileType.class.getName());
		presetOptionsPanel.addTypeListener(new TypeComboBoxListener());
		exportOptions.add(presetOptionsPanel, "0 0 1 1 (0 0) [0 0 10 0] wh");

		panel.add(exportOptions, "1 0 1 2 [0 0 10 0] {0.6 1.0} wh");

		OptionPanel openOptionPanel = new OptionPanel(null);
		openContainingFolder = new JCheckBox("Open folder containing exported file");
		openExportedFile = new JCheckBox("Open file after export, in associated application (if any)");

		// Opening the containing folder is preselected only on Mac and Windows.
		if (System.getProperty("os.name").toLowerCase().contains("mac")
				||
				System.getProperty("os.name").toLowerCase().contains("windows")) {
			openContainingFolder.setSelected(true);
		}

		// Without Desktop support, both open-after-export options are disabled and explain why in
		// a tooltip.
		if (!Desktop.isDesktopSupported()) {
			openContainingFolder.setEnabled(false);
			openExportedFile.setEnabled(false);
			openContainingFolder
					.setToolTipText("Unfortunately, this option is not supported by SynTree on this operating system.");
			openExportedFile
					.setToolTipText("Unfortunately, this option is not supported by SynTree on this operating system.");
		}

		openOptionPanel.add(openContainingFolder, "0 0 1 1 [0 0 -3 0] wh");
		openOptionPanel.add(openExportedFile, "0 1 1 1 [0 0 0 0] wh");

		panel.add(openOptionPanel, "0 3 1 1 [0 0 8 0] w");

		setMessage(panel);

		if (addAllExportFileTypes) {
			addAllExportFileTypes(notToAdd);
		}
	}

	public String getFilePathMemory() {
		return filePathMemory;
	}

	public void setFilePathMemory(String filePathMemory) {
		this.filePathMemory = filePathMemory;
	}

	public void showExportDialog(Component parent, String title, Component target, Rectangle2D aoi, String defFile) {
		// set pre-defined export size
		props.setProperty("size-x", "" + (int) Math.ceil(aoi.getX()));
		props.setProperty("size-y", "" + (int) Math.ceil(aoi.getY()));
		props.setProperty("size-w", "" + (int) Math.ceil(aoi.getWidth()));
		props.setProperty("size-h", "" + (int) Math.ceil(aoi.getHeight()));
		// set image size (for vector graphics)
		props.setProperty(
				BatikAbstractExportFileType.class.getName() + "." + "ImageSize",
				((int) (-aoi.getX() + aoi.getWidth())) + ", "
						+ ((int) (-aoi.getY() + aoi.getHeight())));

		showExportDialog(parent, title, target, defFile);
	}

	public void showExportDialog(Component parent, String title, Component target, String defFile) {
		// The component must be set before the preview calls below. At construction time it is
		// still null, and that is the value previewOptions received.
		component = target;

		Color defaultBackground = UIManager.getColor("Panel.background");

		// convert RGB to HSV
		float[] hsbVals = Color.RGBtoHSB(defaultBackground.getRed(),
				defaultBackground.getGreen(), defaultBackground.getBlue(), null);
		// darken V
		Color darkerBackground = Color.getHSBColor(hsbVals[0], hsbVals[1], 0.925f * hsbVals[2]);
		// Brightness is scaled by 0.925. For example, a background with V=0.93 gets about 0.86.
		presetOptionsPanel.setBackground(darkerBackground);
		OptionPanel sizeOptions = new OptionPanel(null);
		sizeOptions.setBackground(darkerBackground);
		// image width and height panels
		if (imageSize == null) {
			imageSize = new ImageSizeUnitsPanel(props, BatikAbstractExportFileType.class.getName(), true, 96);
			imageSize.addSizeChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent ce) {
					try {
						previewComponent.generatePreview(component, props, false);
						previewComponent.repaint();
					} catch (Exception e) {
						UIUtilities.handleException(e, SwingUtilities.getWindowAncestor(UIExportDialog.this), null);
					}
				}
			});
			sizeOptions.add(imageSize, "0 0 1 1 [5 10 5 10] w");

			exportOptions.add(sizeOptions, "0 1 1 1 [0 0 0 0] w");
		} else {
			imageSize.applyChangedOptions(props);
		}
		imageSize.setLockButtonToolTipText("Image width - height ratio (i.e. aspect ratio) is locked");
		imageSize.setOpaque(false);

		presetOptionsPanel.showExportPresetOptionsPanel();

		if (trusted) {
			// get file name from properties
			if (filePathMemory.isEmpty()) {
				String saveFile = props.getProperty(SAVE_AS_FILE);
				if (saveFile != null) {
					baseDir = new File(saveFile).getParent();
					defFile = saveFile;
				} else {
					defFile = baseDir + File.separator + defFile;
				}

				File f = new File(defFile);
				// Strips the last extension only. "tree.pdf" gives "tree", "a.tar.gz" gives
				// "a.tar", a name without a dot is kept whole, and ".pdf" gives an empty name.
				int extensionStart = f.getName().lastIndexOf(".");
				String name = null;
				if (extensionStart > -1) {
					name = f.getName().substring(0, extensionStart);
				} else {
					name = f.getName();
				}

				fileName.setText(name);
				filePath.setText(f.getParent());
			} else {
				filePath.setText(filePathMemory);
			}
		} else {
			fileName.setEnabled(false); // gray-out file name field
			filePath.setEnabled(false); // gray-out file path field
			browse.setEnabled(false); // gray-out browse button
		}

		// create the dialog
		final JDialog dlg = createDialog(SwingUtilities.getWindowAncestor(parent), title);

		// set the icon of the dialog
		Image[] iconArray = new Image[] {
				UIIcons.addImage("icons/syntree_new.png"),
				UIIcons.addImage("icons/syntree-new-new.png")
		};
		List<Image> iconList = Arrays.asList(iconArray);
		dlg.setIconImages(iconList);

		// recalculate preview size on export dialog resize
		dlg.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent ce) {
				try {
					previewComponent.generatePreview(component, props, false);
					previewComponent.repaint();
					previewOptions.revalidate();
				} catch (Exception e) {
					UIUtilities.handleException(e, SwingUtilities.getWindowAncestor(dlg), null);
				}
			}
		});

		dlg.setResizable(true);
		// The dialog is packed before the first preview so the preview is generated at its
		// laid-out size.
		dlg.pack();

		// position and show dialog
		dlg.setLocationRelativeTo(SwingUtilities.getWindowAncestor(parent));

		try {
			// create preview image
			double scaleFactor = previewComponent.generatePreview(component, props, true);

			// set image size according to the initial preview scaling
			String sizeKey = BatikAbstractExportFileType.class.getName() + "."
					+ "ImageSize";
			String size = props.getProperty(sizeKey);
			if (size != null) {
				String[] sizes = size.split(", ");
				// The stored ImageSize is divided by the preview scale. For example, "190, 96"
				// with a scale of 0.5 gives 380 x 192. A malformed value throws here and is
				// reported through the catch below.
				int fitWidth = (int) Math.round(Integer.parseInt(sizes[0]) / scaleFactor);
				int fitHeight = (int) Math.round(Integer.parseInt(sizes[1]) / scaleFactor);
				imageSize.setSize(fitWidth, fitHeight);
			}
		} catch (Exception e) {
			UIUtilities.handleException(e, SwingUtilities.getWindowAncestor(dlg), null);
		}

		// The dialog from createDialog is modal, so this call blocks until the user closes it. The
		// initial preview and the size fit above must therefore run before it.
		dlg.setVisible(true);
	}

	/**
	 * Sets the user properties.
	 * 
	 * @param properties
	 *            the properties that contain user input
	 */
	public void setUserProperties(Properties properties) {
		// showExportDialog writes the size keys into whichever object is set here, so set it
		// before showing the dialog.
		props = properties;
	}

	/**
	 * Adds the export file type.
	 * 
	 * @param fileType
	 *            the file type to be added
	 */
	public void addExportFileType(ExportFileType fileType) {
		presetOptionsPanel.getExportFileTypeList().addElement(fileType);
	}

	/**
	 * Adds all export file types.
	 * 
	 * @param notToAdd
	 *            a list of classes that should not be added (currently not used)
	 */
	public void addAllExportFileTypes(String[] notToAdd) {
		addExportFileType(new BatikPDFExportFileType());
		addExportFileType(new BatikPSExportFileType());
		addExportFileType(new BatikEPSExportFileType());
		addExportFileType(new BatikJPEGExportFileType());
		addExportFileType(new BatikPNGExportFileType());
		addExportFileType(new BatikTIFFExportFileType());
		addExportFileType(new BatikEMFExportFileType());
	}

	/**
	 * Filter export file type group.
	 * Removes the file types whose class name is in the given list.
	 * 
	 * @param exportFileTypesGroup
	 *            the export file types group
	 * @param removeFrom
	 *            the class names of the file types to be removed
	 */
	protected void filterExportFileTypeGroup(List<ExportFileType> exportFileTypesGroup, String[] removeFrom) {

		ExportFileType fileType = null;

		// create removal list
		ArrayList indicesToRemove = new ArrayList();
		for (int i = 0; i < exportFileTypesGroup.size(); i++) {
			fileType = exportFileTypesGroup.get(i);

			// iterate over the list of "removeFrom" classes to see if the file type to be removed
			// corresponds to one of the removeFrom objects and can therefore be removed
			boolean stop = false;
			for (int j = 0; j < removeFrom.length && !stop; j++) {
				// Matches the exact runtime class name only, so a subclass of a listed type is
				// kept. An empty removeFrom removes nothing.
				if (fileType.getClass().getName().equals(removeFrom[j])) {
					indicesToRemove.add(i);
					stop = true;
				}
			}
		}

		// walk backwards ensuring indices remain valid
		for (int i = indicesToRemove.size(); i > 0; i--) {
			// intValue() selects List.remove(int) rather than remove(Object). The indices were
			// collected in ascending order, so removing from the end keeps the earlier ones valid.
			exportFileTypesGroup.remove(((Integer) indicesToRemove.get(i - 1)).intValue());
		}
	}

	/**
	 * Current type that is selected in the dialog.
	 * 
	 * @return the export file type
	 */
	protected ExportFileType currentType() {
		return (ExportFileType) presetOptionsPanel.getSelectedExportFileType();
	}

	/**
	 * Allows selection of the file.
	 * 
	 * @return the absolute path to the file
	 */
	protected String selectFile() {
		JFileChooser dlg = new JFileChooser();
		// An empty memory makes the chooser start in the user's home directory.
		dlg.setCurrentDirectory(new File(filePathMemory.equals("") ? System.getProperty("user.home") : filePathMemory));

		String f = filePath.getText() + File.separator + fileName.getText();
		// A file is preselected only when the name field is non-empty.
		if (f != null && !fileName.getText().equals(""))
			dlg.setSelectedFile(new File(f));
		dlg.setFileFilter(currentType().getFileFilter());
		// Returns null when the chooser is cancelled or closed.
		if (dlg.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
			return dlg.getSelectedFile().getAbsolutePath();
		else
			return null;
	}

	/**
	 * Write file.
	 * 
	 * @param theComponent
	 *            the component
	 * @param theParent
	 *            the parent of the component
	 * @param t
	 *            the type of file to create
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected boolean writeFile(Component theComponent, Component theParent, ExportFileType t) throws IOException {
		ExportFileType currentType = currentType();

		// The option panel choices are copied into props before export, since the exporter reads
		// its settings from props.
		currentType().applyChangedOptions(exportOptions, props);
		File exportFile = new File(filePath.getText() + File.separator + fileName.getText());

		// Appends the type's first listed extension. For example, "tree" becomes "tree.pdf".
		if (!currentType.fileHasValidExtension(exportFile)) {
			exportFile = new File(filePath.getText() + File.separator + fileName.getText() + "."
					+ currentType.getExtensions()[0]);
		}

		try (FileOutputStream outputStream = new FileOutputStream(exportFile)) {
			t.exportToFile(outputStream, theComponent, theParent, props, creator);
			outputStream.flush();
		} catch (FileNotFoundException fnfe) {
			UIUtilities.handleException(fnfe, component, null);
			return false;
		} catch (IOException e) {
			UIUtilities.handleException(e, component, null);
			return false;
		}

		// This records the name as typed, without the extension appended above. The open-file
		// branch re-appends the extension before opening.
		props.put(SAVE_AS_FILE, filePath.getText() + File.separator + fileName.getText());
		props.put(SAVE_AS_TYPE, currentType().getFileFilter().getDescription());

		return true;
	}

	@Override
	public void setValue(Object value) {

		// Only OK starts validation and export; any other value goes straight to super.setValue.
		// Each early return skips super.setValue, so the value is not changed and the dialog
		// created by createDialog stays open for the user to correct the input.
		if (value instanceof Integer && ((Integer) value).intValue() == JOptionPane.OK_OPTION) {

			// verify a type was selected through combox box
			ExportFileType currentType;
			try {
				// Any exception while reading the selection, including a failed cast of a non-type
				// entry, is treated as no format chosen.
				currentType = currentType();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Please select an image format for the selected image type category.");
				return;
			}

			// verify the file name
			// take out slashes
			fileName.setText(fileName.getText().replace("/", ""));

			if (fileName.getText().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please enter a file name.");
				return;
			}

			// verify the file path
			if (filePath.getText().isEmpty() || !(new File(filePath.getText()).exists())) {
				JOptionPane.showMessageDialog(this, "Please enter a valid file path or use the \"Browse\" button.");
				return;
			}

			// verify if the file name exists in the user-given file path
			File f = new File(filePath.getText() + File.separator + fileName.getText());
			if (!currentType.fileHasValidExtension(f)) {
				f = new File(filePath.getText() + File.separator + fileName.getText() + "."
						+ currentType.getExtensions()[0]);
			}
			if (f.exists()) {

				JOptionPane confirmationPane = new JOptionPane("Replace existing file?", JOptionPane.QUESTION_MESSAGE,
						JOptionPane.OK_CANCEL_OPTION);

				NavigatableDialog dialog = new NavigatableDialog(this, confirmationPane, "File exists");

				// The pane uses OK_CANCEL_OPTION, and its OK value equals JOptionPane.YES_OPTION
				// (both 0), so this comparison accepts OK.
				int ok = (Integer) dialog.getResult();
				if (ok != JOptionPane.YES_OPTION) {
					return;
				}

			}

			// write the file on a separate thread
			new Thread(
					new Runnable() {
						@Override
						public void run() {

							try {
								if (!writeFile(component, SwingUtilities.getWindowAncestor(component),
										currentType()))
									return;

								// launch appropriate viewing application
								if (openContainingFolder.isSelected()) {
									if (Desktop.isDesktopSupported()) {
										try {
											String exportedAs = (String) props.get(SAVE_AS_FILE);
											// Keeps everything before the last separator. For
											// example, "/home/u/out/tree" opens "/home/u/out".
											String fileName = exportedAs.substring(0, exportedAs.lastIndexOf(File.separator));
											Desktop.getDesktop().open(new File(fileName));
										} catch (IOException ex) {
											UIUtilities
													.handleException(
															new Exception(
																	"Error: Could not open folder containing exported file.\n"
																			+ "The Operating System's file explorer could not be determined."),
															SwingUtilities.getWindowAncestor(UIExportDialog.this), null);
										}
									} else {
										UIUtilities
												.handleException(
														new Exception(
																"Error: Could not show exported file.\n"
																		+ "SynTree does not support opening the exported file on this operating system."),
														SwingUtilities.getWindowAncestor(UIExportDialog.this), null);
									}
								}

								if (openExportedFile.isSelected()) {
									if (Desktop.isDesktopSupported()) {
										try {
											String extension = "." + currentType().getExtensions()[0];
											String fileName = (String) props.get(SAVE_AS_FILE);

											// The same extension rule as in writeFile: "…/tree"
											// becomes "…/tree.pdf" when the selected type's first
											// extension is pdf.
											if (!fileName.endsWith(extension)) {
												fileName = fileName + extension;
											}

											Desktop.getDesktop().open(new File(fileName));
										} catch (IOException ex) {
											UIUtilities.handleException(
													new Exception(
															"Error: Could not show exported file.\n"
																	+ "The Operating System (OS) has no application associated to view files of type '"
																	+ currentType().getExtensions()[0]
																	+ "'.\nAssociate one (usually through the OS's file explorer) to enable this function."),
													SwingUtilities.getWindowAncestor(UIExportDialog.this), null);
										}
									} else {
										UIUtilities
												.handleException(
														new Exception(
																"Error: Could not show exported file.\n"
																		+ "SynTree does not support opening the exported file on this operating system."),
														SwingUtilities.getWindowAncestor(UIExportDialog.this), null);
									}
								}

							} catch (final Throwable x) {
								// Throwable is caught so any failure on the export thread is shown
								// in a dialog rather than ending that thread unnoticed.
								ErrorDialog.showErrorDialog(UIExportDialog.this, "Error writing graphics file", x);
							}
						}
					}).start();
		}

		super.setValue(value);
	}

	/**
	 * Opens a file chooser when the browse button is pressed and applies the chosen file
	 * to the file name and path fields.
	 */
	class ChangeFilePathListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == browse) {
				// Null means the chooser was cancelled; the fields are then left unchanged.
				String newPath = selectFile();
				if (newPath != null) {
					File f = new File(newPath);

					if (currentType() != null) {
						f = currentType().adjustFilename(f, currentType().getFileExtension(f), props);
					}

					fileName.setText(f.getName());
					// remember the new file path
					filePath.setText(f.getParent());
					// From now on, showExportDialog fills the path from this value instead of the
					// stored file, and the chooser opens here.
					filePathMemory = f.getParent();
				}
			}
		}
	}

	/**
	 * Adjusts the file name to the selected export file type when the selection changes.
	 */
	class TypeComboBoxListener implements ActionListener {

		/** The previous type. */
		private ExportFileType previousType = null;

		@Override
		public void actionPerformed(ActionEvent ae) {
			// check if we have selected a valid export type
			if (presetOptionsPanel.getSelectedExportFileType() instanceof ExportFileType) {

				// On the first event the current type stands in as the previous one, so the first
				// adjustment uses its extension.
				if (previousType == null) {
					previousType = currentType();
				}

				// adjust the filename to reflect changed file format
				File f1 = new File(filePath.getText() + File.separator + fileName.getText());
				File f2 = currentType().adjustFilename(f1, previousType.getFileExtension(f1), props);

				// The name is only rewritten while the file fields are enabled.
				if (!f1.equals(f2) && filePath.isEnabled()) {
					fileName.setText(f2.getName());
				}

				previousType = currentType();
				props.setProperty(BatikAbstractExportFileType.EMBED_FONTS, Boolean.TRUE.toString());
			} else {
				// A selection that is not an export type is rejected by restoring the previous
				// type.
				presetOptionsPanel.setSelectedExportFileType(previousType);
			}
		}
	}

	/**
	 * When no file path is remembered, showExportDialog overwrites this name with one derived from
	 * the stored or default file.
	 */
	public void suggestFileName(String baseName) {
		fileName.setText(baseName);
	}

	/**
	 * Gets the file name.
	 * @return the file name
	 */
	public String getFileName() {
		return fileName.getText();
	}

}
