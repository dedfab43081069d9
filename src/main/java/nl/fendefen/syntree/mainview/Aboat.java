/*
 * Builds and shows a credits window. The constructor assembles text from three name arrays into a
 * read-only text area in the centre and puts an image loaded through UIIcons on the west. A bottom
 * panel holds a Close button on the right and, if it can be decoded, a small embedded image on the
 * left. The window shows itself, so creating an instance is enough to display it.
 */
package nl.fendefen.syntree.mainview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import com.migcomponents.migbase64.Base64;
import nl.fendefen.syntree.mainview.components.UIIcons;

public class Aboat extends JFrame {

    public Aboat() {
        super("About Syntree");
        // BorderLayout regions used below: credits text in CENTER, splash image in WEST, button
        // panel in SOUTH.
        getContentPane().setLayout(new BorderLayout());

        String[] supervisors = new String[] {
            "dr. Supervisor A",
            "dr. Supervisor B"
        };

        String[] developers = new String[] {
            "Developer A",
            "Developer B",
            "Developer C",
            "Developer D",
            "Developer E",
            "Developer F",
            "Developer G",
            "Developer H",
            "Developer I",
            "Developer J",
            "Developer K"
        };

        String[] thanks = new String[] {
            "Contributor A",
            "Contributor B",
            "Contributor C",
            "Contributor D",
            "Contributor E",
            "Contributor F",
            "Gordon Freeman",
            "Contributor G (contributor-g.example)",
            "Contributor H",
            "Contributor I, MiG InfoCom AB (miginfocom.com)",
            "all students of the 2010 BA thesis class in information visualization"
        };

        JTextArea credits = new JTextArea();
        // Each name is followed by a newline, and each section header is set off by blank lines.
        StringBuilder sb = new StringBuilder();

        sb.append("Syntree - an application for drawing & manipulating hierarchical data.\n\n");
        sb.append("Version 0.8 - Beta: Practicals version\n\n");
        sb.append("Developed under supervision of:\n\n");

        for (String s : supervisors)
            sb.append(s + "\n");

        sb.append("\nby:\n\n");

        for (String s : developers)
            sb.append(s + "\n");

        sb.append("\nwith special thanks to:\n\n");

        for (String s : thanks)
            sb.append(s + "\n");

        credits.setText(sb.toString());
        credits.setEditable(false);
        // Uses the content pane's background so the uneditable text area reads as plain label text
        // rather than an input field.
        credits.setBackground(getContentPane().getBackground());
        credits.setBorder(new EmptyBorder(5, 5, 5, 5));

        getContentPane().add(credits, BorderLayout.CENTER);

        BufferedImage splash = UIIcons.addImage("images/syntree-splash.png");

        getContentPane().add(new JLabel(new ImageIcon(splash)), BorderLayout.WEST);

        JButton btn = new JButton("Close");

        btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Only this credits frame is disposed; other windows stay open.
                dispose();
            }
        });

        JPanel pn = new JPanel(new BorderLayout());

        // EAST pins the button to the right edge; the WEST slot of this panel is filled later by
        // the decoded icon.
        pn.add(btn, BorderLayout.EAST);

        getContentPane().add(pn, BorderLayout.SOUTH);

        try {
            // The Base64 text is decoded to bytes and read by ImageIO; any exception here only
            // skips the icon, and the rest of the window is unaffected.
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(
                    Base64.decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAABmJLR0QA/wD/AP+gvaeTAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAB3RJTUUH3wgMCQoaXUbaXAAAAG5JREFUOMulkksSwEAERNucvG8ui0wy+SCIHep1aQBGEFACikQMC0YhxIP56H0KdOBToAsDgFjwUcuIjaiZWahrIWsrXGJGZHSXZ/5B/BOcOSez55KDF1B65d9ndMzJsmFPYFyGWprgPvoV5svSBqA6KpTJOjxSAAAAAElFTkSuQmCC"))
            );

            pn.add(new JLabel(new ImageIcon(im)), BorderLayout.WEST);
        }
        catch (Exception e) {
            // ignore
        }

        // The frame is shown first. pack then sizes it to the preferred sizes of the text and
        // image, and a null argument centres it on the screen.
        setVisible(true);
        pack();
        setLocationRelativeTo(null);
    }

}
