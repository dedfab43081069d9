/*
 * Frames a view component under a one-row header: zoom buttons at the left, the title and a
 * message slot in the middle between two white triangles, and a bar for view-specific buttons and
 * menus at the right. The three zoom buttons call the abstract zoomIn, zoomRestore and zoomOut, so
 * each subclass decides what zooming means for its view. Subclasses fill the two button bars
 * through addButton, addZoomButton and addMenu, and post or clear a status line with
 * displayMessage and removeMessage. When the view passed to the constructor is null, no header is
 * built and the message methods then do nothing.
 */
package nl.fendefen.syntree.mainview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import nl.fendefen.syntree.Settings;
import nl.fendefen.syntree.mainview.components.UIIcons;
import nl.fendefen.syntree.mainview.components.UIToolbarButton;

/**
 *         <p>
 *         The ViewPane class represents a view in the main frame of the application.
 *         <p>
 *         The ViewPane contains toolbar with controls on the top, and
 *         the view splitView to the center.
 */
public abstract class ViewPane extends JPanel {
    /**
     * The component shown in the center; a null view makes the constructor stop before any layout
     * is set.
     */
    private JComponent view;

    private JPanel aboveBar;

    /**
     * Each button forwards its click to one of the abstract zoom methods.
     */
    private JButton btnZoomOut, btnZoomIn, btnZoomStd;

    /**
     * Icon and text of the status message shown after the title; both stay null when the view is
     * null.
     */
    private JLabel image, message;

    /**
     * The button bar for view-specific buttons and menus, at the right of the
     * top of the ViewPane.
     */
    protected JPanel viewButtonBar;


    /**
     * Holds the zoom buttons and then a vertical separator, so anything added through
     * addZoomButton lands after that separator.
     */
    protected JPanel zoomButtonBar;

    protected JPanel textPanel;

    /**
     * Middle of the header: the title and message panel between two Slope triangles.
     */
    protected JPanel viewTitle;

    /**
     * Constants for the displayMessage function.
     */
    public static final int MESSAGE_INFO = 0, MESSAGE_WARNING = 1;

    /**
     * Constructor for creating a new view.
     *
     * @param view    View.
     * @param title   Title of the view.
     */
    public ViewPane(JComponent view, String title) {
        this.view = view;

        // Returning here leaves every header field null.
        if (this.view == null)
            return;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        setBackground(Color.WHITE);

        // Zero gaps keep the zoom buttons packed edge to edge.
        zoomButtonBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));

        aboveBar = new JPanel(new BorderLayout()); // flowlayout gives weird spacing, we don't wat that :-P
        aboveBar.setBackground(Color.WHITE);
        // A one-pixel light gray line along the bottom separates the header from the view.
        aboveBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.lightGray));

        btnZoomOut = new UIToolbarButton(UIIcons.addImageIcon("icons/zoom_out.png"));
        btnZoomOut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                zoomOut();
            }
        });

        btnZoomIn = new UIToolbarButton(UIIcons.addImageIcon("icons/zoom_in.png"));
        btnZoomIn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                zoomIn();
            }
        });

        btnZoomStd = new UIToolbarButton(UIIcons.addImageIcon("icons/zoom_original.png"));
        btnZoomStd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                zoomRestore();
            }
        });

        // The flag picks which half of the square is filled; slopeRight goes at the west end of
        // the title and slopeLeft at the east end.
        Slope slopeLeft = new Slope(true, Color.white);
        Slope slopeRight = new Slope(false, Color.white);

        // On screen the order is zoom in, original size, zoom out.
        zoomButtonBar.add(btnZoomIn);
        zoomButtonBar.add(btnZoomStd);
        zoomButtonBar.add(btnZoomOut);

        zoomButtonBar.add(new JSeparator(JSeparator.VERTICAL));

        aboveBar.add(zoomButtonBar, BorderLayout.WEST);

        viewTitle = new JPanel(new BorderLayout());
        viewTitle.setBackground(Color.white);

        viewTitle.add(slopeRight, BorderLayout.WEST);

        textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        textPanel.add(new JLabel(title));
        textPanel.setBackground(Color.WHITE);

        image = new JLabel();
        message = new JLabel("");

        textPanel.add(image);
        textPanel.add(message);

        viewTitle.add(textPanel, BorderLayout.CENTER);
        viewTitle.add(slopeLeft, BorderLayout.EAST);

        aboveBar.add(viewTitle, BorderLayout.CENTER);

        // Buttons and menus from addButton and addMenu are packed here, at the east end of the
        // header.
        viewButtonBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        aboveBar.add(viewButtonBar, BorderLayout.EAST);

        add(aboveBar, BorderLayout.NORTH); // use for controls
        add(view, BorderLayout.CENTER); // use for splitView view
    }


    /**
     * Adds a button to the toolbar.
     * @param btn Button to add.
     */
    protected void addButton(Component btn) {
        viewButtonBar.add(btn);
    }

    /**
     * Adds a button to the zoom bar (the left of two bars)
     * @param btn Button to add.
     */
    protected void addZoomButton(Component btn) {
        zoomButtonBar.add(btn);
    }

    /**
     * Puts the menu in its own borderless JMenuBar so it can open its popup from inside the
     * toolbar; menu and bar get the toolbar button border and background.
     */
    protected void addMenu(JMenu menu) {
        menu.setBorder(UIToolbarButton.BTNBORDER);
        menu.setBackground(Settings.UI_BTN_BG);

        JMenuBar mb = new JMenuBar();
        mb.setBorder(BorderFactory.createEmptyBorder());
        mb.setBackground(Settings.UI_BTN_BG);
        mb.add(menu);

        viewButtonBar.add(mb);
    }

    /**
     * A severity equal to MESSAGE_WARNING gets the warning icon and any other value the info icon;
     * null text leaves the current message in place.
     */
    public void displayMessage(String message, int severity) {
        if (this.message == null || message == null)
            return;

        image.setIcon(UIIcons.addImageIcon(severity == MESSAGE_WARNING ? "icons/icon-warning.png" : "icons/icon-info.png"));
        this.message.setText(message);
    }

    /**
     * Clears both icon and text; does nothing when the header was never built.
     */
    public void removeMessage() {
        if (this.message == null)
            return;

        image.setIcon(null);
        message.setText("");
    }

    /**
     * Called by the zoom in, zoom out and original size buttons.
     */
    public abstract void zoomIn();
    public abstract void zoomOut();
    public abstract void zoomRestore();

    /**
     * White right-angled triangle at one end of the title area, drawn in a square as tall as its
     * parent.
     */
    private class Slope extends JPanel {

        private static final long serialVersionUID = 1L;

        private int height;

        private int width;

        private boolean left = true;

        private Color colour;

        private boolean inheritHeight = true;

        public Slope(boolean left, Color colour) {
            this.left = left;
            this.colour = colour;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

            if (inheritHeight) {
                // Width equals height, so a title area 24 pixels tall gives a 24 by 24 slope.
                height = width = getParent().getSize().height;
            }

            // The size is set while painting, from the parent's height at that moment.
            this.setPreferredSize(new Dimension(width, height));
            this.setSize(new Dimension(width, height));

            // The left variant fills corners top-left, bottom-left and top-right; the other fills
            // top-left, bottom-right and top-right, leaving the remaining half showing the panel
            // background.
            if (left) {
                int[] xg = { 0, 0, width };
                int[] yg = { 0, height, 0 };

                Polygon p = new Polygon(xg, yg, 3);

                g.setColor(colour);
                g.fillPolygon(p);
            } else {
                int[] xg = { 0, width, width };
                int[] yg = { 0, height, 0 };

                Polygon p = new Polygon(xg, yg, 3);

                g.setColor(colour);
                g.fillPolygon(p);
            }
        }
    }
}
