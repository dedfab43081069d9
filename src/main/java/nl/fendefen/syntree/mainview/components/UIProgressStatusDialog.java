/*
 * Holds a modeless progress dialog that a worker thread drives through setProgress, setNote and
 * showException, while the Cancel button and the window's close box set a shared volatile flag
 * that the worker polls with isCanceled. Every change to a component goes through onEDT, which
 * runs it on the event dispatch thread and waits, so the fields built in the constructor exist
 * before any later call uses them. Progress and note updates show the dialog only after a delay
 * measured from construction, whereas a reported exception shows it at once, and an error (as
 * opposed to a warning) also marks the task as canceled.
 */
package nl.fendefen.syntree.mainview.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A modeless progress dialog in the manner of {@link javax.swing.ProgressMonitor}, with an icon, a
 * note, a detail area listing reported exceptions, and Cancel and Close buttons. Its components are
 * built and changed on the event dispatch thread, so a worker thread may drive it.
 */
public class UIProgressStatusDialog {

    private JDialog dialog;
    private JLabel iconLabel;
    private JLabel noteLabel;
    private JProgressBar progressBar;
    private JTextArea details;
    private JScrollPane detailsPane;
    private JButton cancelButton;
    private JButton closeButton;

    /**
     * Set on the event dispatch thread by Cancel, the close box or showException, and read by the
     * worker through isCanceled; volatile makes each write visible across the two threads.
     */
    private volatile boolean canceled = false;
    /**
     * Written by the calling thread before the bar is updated, so getProgress returns the new
     * value without waiting for the event dispatch thread.
     */
    private volatile int progress;
    private int errors = 0;
    private int warnings = 0;
    /**
     * The popup delays are counted from this moment, not from the first progress report.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * popupIfDue waits for the larger of this and millisToPopup, so with these defaults the dialog
     * appears no sooner than 2000 ms after construction.
     */
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;

    /**
     * Maps a message prefix of {@link UIMessagePane} ("Info: ", "Warning: ", "Error: ",
     * "Question: ") to its dialog icon; any other prefix gives the information icon.
     */
    public static Icon getIcon(String messageType) {
        // Stays the information icon unless one of the three other prefixes matches exactly.
        String path = UIIcons.DIALOG_INFORMATION_ICON;
        if (UIMessagePane.WARNING.equals(messageType)) {
            path = UIIcons.DIALOG_WARNING_ICON;
        } else if (UIMessagePane.ERROR.equals(messageType)) {
            path = UIIcons.DIALOG_ERROR_ICON;
        } else if (UIMessagePane.QUESTION.equals(messageType)) {
            path = UIIcons.DIALOG_QUESTION_ICON;
        }
        return UIIcons.addImageIcon(path);
    }

    public UIProgressStatusDialog(final Component parent, final Object message, final String note, final Icon icon, final int min, final int max) {
        // Set before the components are built, so getProgress already returns min.
        progress = min;
        onEDT(new Runnable() {
            public void run() {
                dialog = new JDialog(JOptionPane.getFrameForComponent(parent), String.valueOf(message), false);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        canceled = true;
                        cancelButton.setEnabled(false);
                    }
                });

                JPanel top = new JPanel(new BorderLayout(10, 6));
                top.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                iconLabel = new JLabel(icon);
                top.add(iconLabel, BorderLayout.WEST);
                noteLabel = new JLabel(note);
                top.add(noteLabel, BorderLayout.CENTER);
                progressBar = new JProgressBar(min, max);
                progressBar.setStringPainted(true);
                // wide enough for the longest note, so the dialog need not grow
                progressBar.setPreferredSize(new Dimension(420, progressBar.getPreferredSize().height));
                top.add(progressBar, BorderLayout.SOUTH);

                details = new JTextArea(8, 50);
                details.setEditable(false);
                detailsPane = new JScrollPane(details);
                // Hidden until showException first has a trace to list.
                detailsPane.setVisible(false);

                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                cancelButton = new JButton("Cancel", UIIcons.addImageIcon(UIIcons.PROGRESS_DIALOG_CANCEL));
                cancelButton.addActionListener(e -> {
                    canceled = true;
                    cancelButton.setEnabled(false);
                });
                buttons.add(cancelButton);
                closeButton = new JButton(UIMessagePane.CLOSE_BUTTON_LABEL);
                // Starts disabled; a caller reaches it through getCloseButton.
                closeButton.setEnabled(false);
                closeButton.addActionListener(e -> dialog.dispose());
                buttons.add(closeButton);

                JPanel bottom = new JPanel(new BorderLayout());
                bottom.add(detailsPane, BorderLayout.CENTER);
                bottom.add(buttons, BorderLayout.SOUTH);

                dialog.getContentPane().add(top, BorderLayout.NORTH);
                dialog.getContentPane().add(bottom, BorderLayout.CENTER);
                // Packs first so that setLocationRelativeTo centres the dialog at its final size.
                dialog.pack();
                dialog.setLocationRelativeTo(parent);
            }
        });
    }

    private static void onEDT(Runnable r) {
        // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
        // so code already there runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            // Blocks the worker until the update has run, so calls made afterwards see it.
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog once both delays have passed since it was created.
     */
    private void popupIfDue() {
        long elapsed = System.currentTimeMillis() - startTime;
        // With the defaults, a setProgress at 1500 ms elapsed gives max(500, 2000) = 2000 and
        // leaves the dialog hidden; one at 2100 ms shows it. A canceled or already visible dialog
        // is left as it is.
        if (!canceled && !dialog.isVisible() && elapsed >= Math.max(millisToDecideToPopup, millisToPopup)) {
            dialog.setVisible(true);
        }
    }

    public void setMillisToDecideToPopup(int millis) {
        millisToDecideToPopup = millis;
    }

    public void setMillisToPopup(int millis) {
        millisToPopup = millis;
    }

    public void setNote(final String note) {
        onEDT(() -> {
            noteLabel.setText(note);
            popupIfDue();
        });
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(final int value) {
        // Stored before the hand-off, as in the constructor.
        progress = value;
        onEDT(() -> {
            progressBar.setValue(value);
            popupIfDue();
        });
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Lists the exception in the detail area. A message that starts with
     * {@link UIMessagePane#WARNING} counts as a warning and lets the export go on; anything else
     * counts as an error and cancels it.
     */
    public void showException(final Exception e) {
        // An exception without a message counts as an error.
        final boolean warning = e.getMessage() != null && e.getMessage().startsWith(UIMessagePane.WARNING);
        if (warning) {
            warnings++;
        } else {
            errors++;
            // The worker sees the error through isCanceled and stops.
            canceled = true;
        }
        // The trace is captured on the calling thread; only the finished text crosses to the event
        // dispatch thread.
        final StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        onEDT(() -> {
            iconLabel.setIcon(getIcon(warning ? UIMessagePane.WARNING : UIMessagePane.ERROR));
            details.append(trace.toString());
            detailsPane.setVisible(true);
            // Packs again because the detail area has just become visible, then shows the dialog
            // regardless of the popup delays.
            dialog.pack();
            dialog.setVisible(true);
        });
    }

    public boolean hasErrors() {
        return errors > 0;
    }

    public boolean hasWarnings() {
        return warnings > 0;
    }

    public JButton getCloseButton() {
        return closeButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }
}
