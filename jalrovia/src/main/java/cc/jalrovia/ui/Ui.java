/*
 * Holds the launcher's shared palette, two fonts resolved once when the class initialises, and a
 * set of Swing widgets that paint their own rounded shapes in those colours. Every painted widget
 * copies the Graphics, turns on antialiasing, draws, and disposes the copy. The panels, the button
 * and the field then hand over to the superclass so text and children land on top, while the plain
 * JComponent widgets draw everything themselves. Stateful widgets keep their current colours or
 * values in fields and call repaint so the next paint uses them. Static helpers build
 * preconfigured labels, links, help dots and QR handles.
 */
package cc.jalrovia.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.util.Set;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Shared look for the launcher: one light-theme palette and custom-painted widgets.
 */
public final class Ui {
    public static final Color BG = new Color(0xF6F5F1);        // page background
    public static final Color CARD = Color.WHITE;           // card surface
    public static final Color LINE = new Color(0xE7E4DC);        // card border
    public static final Color TRACK = new Color(0xF1EFE9);        // track / disabled fill
    public static final Color INK = new Color(0x1E241F);        // primary text
    public static final Color MUTED = new Color(0x6E7369);        // secondary text

    public static final Color BRAND = new Color(0x3C7A4E);        // control foreground, on-state
    public static final Color BRAND_DK = new Color(0x2C5C3A);       // pressed / active
    public static final Color BRAND_TINT = new Color(0xEDF2EA);     // leaf fill inside the logo
    public static final Color BRAND_TINT_LINE = new Color(0xCDDCD0);

    public static final Color BTN = new Color(0x4A8F5E);        // primary fill
    public static final Color OFF = new Color(0xB4B8AE);        // disabled primary

    /**
     * ACCENT_BG and ACCENT_LINE are the notice tone of Banner, whose text then uses WARN.
     */
    public static final Color ACCENT = new Color(0xD9743F);
    public static final Color ACCENT_BG = new Color(0xFBF0E8);
    public static final Color ACCENT_LINE = new Color(0xF0DDCD);

    public static final Color WARN = new Color(0x8A5A1E);        // notice text
    public static final Color ERR = new Color(0xA63A2E);        // error text
    public static final Color ERR_BG = new Color(0xFBECE9);
    public static final Color ERR_LINE = new Color(0xECC8C0);
    public static final Color OK = new Color(0x39A85A);        // success

    public static final Color INPUT_BG = new Color(0xFAF9F5);
    public static final Color INPUT_LINE = new Color(0xCBDAC9);

    /** CJK-capable UI font family, probed at startup. */
    public static final String FONT = pickFont();

    /* The Monocraft font, loaded from the jar; falls back to a bold
       monospaced font when the resource is missing or unreadable. */
    public static final Font PIXEL = loadPixel();

    /**
     * Registering the font with the local graphics environment also makes its family name usable
     * in new Font(name, ...) calls. Font.createFont returns a 1-point plain font, so callers must
     * derive a size from it, while the fallback is already 22-point bold. Any exception, including
     * a malformed font file, is swallowed and leads to the fallback, and try-with-resources closes
     * the stream on every path.
     */
    private static Font loadPixel() {
        try (var in = Ui.class.getResourceAsStream("Monocraft.ttf")) {
            if (in != null) {
                var f = Font.createFont(Font.TRUETYPE_FONT, in);
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
                return f;
            }
        } catch (Exception ignored) {}
        return new Font(Font.MONOSPACED, Font.BOLD, 22);
    }

    /** First installed family from a list of CJK fonts, otherwise the logical
        SansSerif font. */
    private static String pickFont() {
        // The candidate list is checked in order, so its order is the priority: with both YaHei
        // variants installed, the UI variant is returned.
        Set<String> installed = Set.of(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        for (String name : new String[]{"PingFang SC", "Microsoft YaHei UI", "Microsoft YaHei",
                "Hiragino Sans GB", "Heiti SC"}) {
            if (installed.contains(name)) return name;
        }
        return Font.SANS_SERIF;
    }

    /**
     * A new Font is built on each call from the family chosen at startup, so callers may keep or
     * discard it freely.
     */
    public static Font font(int size, boolean bold) {
        return new Font(FONT, bold ? Font.BOLD : Font.PLAIN, size);
    }

    public static JLabel label(String text, int size, boolean bold, Color color) {
        var l = new JLabel(text);
        l.setFont(font(size, bold));
        l.setForeground(color);
        return l;
    }

    /** Rounded surface card. */
    public static class Card extends JPanel {
        private final Color bg, line;

        public Card() { this(CARD, LINE); }

        /**
         * Colours are fixed at construction, and the 14/16 empty border acts as inner padding for
         * whatever is added to the card.
         */
        public Card(Color bg, Color line) {
            this.bg = bg;
            this.line = line;
            setOpaque(false);
            setBorder(new EmptyBorder(14, 16, 14, 16));
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(bg);
            // Shrinking width and height by one keeps the outline's right and bottom edges inside
            // the component. The fill uses the same shape so the border traces its edge exactly.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
            g2.setColor(line);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 20, 20);
            g2.dispose();
            // The panel is non-opaque, so the superclass paint does not fill a rectangular
            // background over the rounded card; it only paints children afterwards.
            super.paintComponent(g);
        }
    }

    /** Solid green call-to-action with a hover and pressed shade. */
    public static class PrimaryButton extends JButton {
        public PrimaryButton(String text) {
            super(text);
            setFont(font(17, true));
            setForeground(Color.WHITE);
            // With the content area and border not painted, the look-and-feel draws no button face
            // of its own, leaving only the rounded fill from paintComponent.
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setBorder(new EmptyBorder(14, 20, 14, 20));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Checks run in priority order: disabled beats pressed, and pressed beats hover, so a
            // pressed button under the mouse shows BRAND_DK.
            g2.setColor(!isEnabled() ? OFF
                    : getModel().isPressed() ? BRAND_DK
                    : getModel().isRollover() ? BRAND : BTN);
            // No outline is drawn here, so the fill can use the full size without the minus-one
            // inset.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 18, 18);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** Rounded-corner text field on a quiet fill, so it reads as a field
        rather than sinking into the card. */
    public static class RoundField extends JTextField {
        public RoundField(int columns) {
            super(columns);
            setFont(font(15, false));
            setForeground(INK);
            // Being non-opaque stops the text field UI from painting its own square background
            // over the rounded fill.
            setOpaque(false);
            setBorder(new EmptyBorder(11, 12, 11, 12));
            setCaretColor(INK);
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A disabled field switches to the TRACK fill, but the outline stays INPUT_LINE in
            // both states.
            g2.setColor(isEnabled() ? INPUT_BG : TRACK);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(INPUT_LINE);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** Rows of children at their preferred size that wrap like words, with
        the panel's height following the wrapped rows. */
    public static class WrapRow extends JPanel {
        private final int hgap, vgap;
        /**
         * Starts at -1, which no real height equals, so the first doLayout always revalidates
         * once.
         */
        private int reportedHeight = -1;

        public WrapRow(int hgap, int vgap) {
            this.hgap = hgap;
            this.vgap = vgap;
            setOpaque(false);
            setLayout(new Wrap());
        }

        @Override
        public Dimension getMaximumSize() { // never ask for more height than the rows need
            // Capping the maximum height at the preferred height keeps a stretching parent such as
            // BoxLayout from giving the rows extra vertical space.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        /** Components can come and go after the first layout: whenever the wrapped
            height actually changes, ask our parent to re-measure — otherwise a
            scroll pane keeps the old height and new rows paint into the void. */
        @Override
        public void doLayout() {
            // revalidate queues another layout pass; on that pass the height equals
            // reportedHeight, so the revalidate-layout cycle stops after one round.
            super.doLayout();
            int h = getPreferredSize().height;
            if (h != reportedHeight) {
                reportedHeight = h;
                revalidate();
            }
        }

        /**
         * An inner, non-static class so it can read the enclosing hgap and vgap. It keeps no
         * per-component state because arrange reads the container's children on every call, which
         * is why add and remove are no-ops.
         */
        private final class Wrap implements LayoutManager {
            public void addLayoutComponent(String n, Component c) {}
            public void removeLayoutComponent(Component c) {}
            /**
             * Minimum equals preferred so a parent cannot squeeze the panel below the height its
             * wrapped rows need.
             */
            public Dimension minimumLayoutSize(Container p) { return preferredLayoutSize(p); }
            public Dimension preferredLayoutSize(Container p) {
                // Before the first layout there is no width to wrap against, so
                // measure unbounded; layoutContainer wraps once the width is known.
                int w = p.getWidth() > 0 ? p.getWidth() : Integer.MAX_VALUE;
                return arrange(p, w, false);
            }
            /**
             * Uses the real width even when it is zero; then max becomes 0 and every visible child
             * ends up on its own row.
             */
            public void layoutContainer(Container p) { arrange(p, p.getWidth(), true); }

            /**
             * One pass both measures and, when place is true, positions children, so the measured
             * size and the placement always agree. Example with zero insets, width 200, hgap 8,
             * vgap 6 and three 90x30 children: the first goes at x 0, the second fits at 98 since
             * 188 is within 200, and the third would reach 286, so it wraps to (0, 36). used is
             * 188 and the result is 188x66.
             */
            private Dimension arrange(Container p, int width, boolean place) {
                Insets in = p.getInsets();
                int max = Math.max(0, width - in.left - in.right);
                int x = 0, y = 0, rowH = 0, used = 0;
                for (Component c : p.getComponents()) {
                    if (!c.isVisible()) continue;
                    Dimension d = c.getPreferredSize();
                    // Wrapping needs x > 0, so a child wider than the whole row still goes first
                    // on a row and no empty row is produced.
                    if (x > 0 && x + d.width > max) {
                        x = 0;
                        y += rowH + vgap;
                        rowH = 0;
                    }
                    if (place) c.setBounds(in.left + x, in.top + y, d.width, d.height);
                    x += d.width + hgap;
                    rowH = Math.max(rowH, d.height);
                    // x already includes a trailing hgap after the last child, so it is subtracted
                    // before widening the used width.
                    used = Math.max(used, x - hgap);
                }
                // With no visible children, y and rowH stay 0 and the size is just the insets.
                return new Dimension(in.left + in.right + used, in.top + in.bottom + y + rowH);
            }
        }
    }

    /** Soft status pill with a colour dot. */
    public static class Pill extends JPanel {
        private final JLabel text;
        /**
         * These colours are mutable so update can restyle the pill in place; the label is kept for
         * the same reason.
         */
        private Color dot, bg, line;

        public Pill(String text, Color dot, Color fg, Color bg, Color line) {
            this.dot = dot;
            this.bg = bg;
            this.line = line;
            setOpaque(false);
            setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
            setBorder(new EmptyBorder(5, 10, 5, 10));
            this.text = label(text, 12, false, fg);
            add(this.text);
        }

        public void update(String words, Color dot, Color fg, Color bg, Color line) {
            this.dot = dot;
            this.bg = bg;
            this.line = line;
            text.setText(words);
            text.setForeground(fg);
            repaint();
        }

        /** Make the whole pill, label included, run the given action on click. */
        public void onClick(Runnable run) {
            // One listener instance is shared by the panel and the label. Each call adds another
            // listener, so calling onClick twice runs both actions on each click.
            var l = new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { run.run(); }
            };
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            text.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(l);
            text.addMouseListener(l); // the label sits in the middle; it must not swallow the click
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(bg);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(line);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(dot);
            // The 7-pixel dot is centred vertically: at height 26 it starts at y 10 and spans to
            // 17.
            g2.fillOval(10, getHeight() / 2 - 3, 7, 7);
            g2.dispose();
            super.paintComponent(g);
        }

        @Override
        public Insets getInsets() {
            // This override replaces the insets that would come from the EmptyBorder, so layout
            // uses these values. The left 24 clears the dot, which ends at x 17.
            return new Insets(5, 24, 5, 10); // room for the dot on the left
        }
    }

    /** Slim rounded progress bar. */
    public static class SlimProgress extends JComponent {
        /**
         * max starts at 1 so painting before the first set call divides by a non-zero value and
         * shows an empty bar.
         */
        private int value, max = 1;
        public SlimProgress() { setPreferredSize(new Dimension(10, 8)); }
        public void set(int value, int max) {
            this.value = value;
            // A zero or negative max is clamped to 1, so the ratio below never divides by zero.
            this.max = Math.max(1, max);
            repaint();
        }
        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(TRACK);
            g2.fillRoundRect(0, 0, getWidth(), 8, 8, 8);
            // The filled width scales with value/max: at width 200, value 3 and max 4 it is 150.
            int w = (int) (getWidth() * ((double) value / max));
            g2.setColor(BTN);
            // The fill is never narrower than 8, so even zero progress shows a small rounded nub.
            // The track and fill are always 8 pixels tall whatever the component height.
            g2.fillRoundRect(0, 0, Math.max(8, w), 8, 8, 8);
            g2.dispose();
        }
    }

    /** The OMCL mark: the bundled logo.png clipped to a rounded square, or a
        drawn leaf when the image is missing. */
    public static class Logo extends JComponent {
        /**
         * Loaded once when the Logo class initialises and shared by every instance. It is null
         * when the resource is absent, unreadable, or in a format no ImageIO reader recognises.
         */
        static final Image ART = loadArt();

        private static Image loadArt() {
            try (var in = Ui.class.getResourceAsStream("logo.png")) {
                return in == null ? null : ImageIO.read(in);
            } catch (Exception e) {
                return null;
            }
        }

        public Logo() { setPreferredSize(new Dimension(40, 40)); }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

            if (ART != null) {
                // The image is always drawn at 40x40 whatever the component size, scaled with the
                // bicubic hint and clipped to the rounded square. A null observer suffices because
                // ImageIO returns a fully loaded image.
                g2.setClip(new RoundRectangle2D.Float(0, 0, 40, 40, 12, 12));
                g2.drawImage(ART, 0, 0, 40, 40, null);
                g2.dispose();
                return;
            }

            // fallback: a leaf on a rounded square, veins drawn on top
            g2.setColor(BRAND);
            g2.fillRoundRect(0, 0, 40, 40, 12, 12);
            g2.setColor(BRAND_TINT);
            // The outline is symmetric about x 20, running from the tip at y 7 down to y 33, with
            // its widest span from x 12 to 28 at y 20.
            var leaf = new GeneralPath();
            leaf.moveTo(20, 7);
            leaf.curveTo(25, 11.5f, 28, 15f, 28, 20);
            leaf.curveTo(28, 25.5f, 25, 30.5f, 20, 33f);
            leaf.curveTo(15, 30.5f, 12, 25.5f, 12, 20);
            leaf.curveTo(12, 15f, 15, 11.5f, 20, 7);
            leaf.closePath();
            g2.fill(leaf);

            g2.setColor(BRAND);
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Each pass draws a mirrored pair of arcs on either side of x 20. For i 0 the arc
            // boxes are 7 wide at y 11; for i 2 they are 5 wide at y 21, so the veins narrow
            // toward the bottom.
            for (int i = 0; i < 3; i++) {
                int y = 11 + i * 5;
                int w = 5 - i;
                g2.drawArc(20 - w - 2, y, w + 2, 9, 90, 120);
                g2.drawArc(20, y, w + 2, 9, 90, -120);
            }
            g2.dispose();
        }
    }

    /** Inline rounded message strip, hidden until shown in a notice tone or an
        error tone. */
    public static class Banner extends JPanel {
        /**
         * bg and line are set only by show; the banner starts hidden, so Swing does not paint it
         * before they exist.
         */
        private Color bg, line;
        private final JLabel text;

        public Banner() {
            setOpaque(false);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(9, 12, 9, 12));
            text = new JLabel();
            text.setFont(font(13, false));
            add(text, BorderLayout.CENTER);
            setVisible(false);
        }

        public void notice(String words) { show(words, WARN, ACCENT_BG, ACCENT_LINE, false); }

        public void error(String words) { show(words, ERR, ERR_BG, ERR_LINE, true); }

        /**
         * Hiding keeps the last text. revalidate lets the parent layout reclaim the banner's
         * space.
         */
        public void clear() {
            setVisible(false);
            revalidate();
            repaint();
        }

        /**
         * revalidate is needed because becoming visible, or taking longer text, changes the space
         * the parent must give the banner.
         */
        private void show(String words, Color fg, Color bg, Color line, boolean bold) {
            this.bg = bg;
            this.line = line;
            text.setText(words);
            text.setForeground(fg);
            // The font is rebuilt on each show so an error renders bold and a following notice
            // returns to plain.
            text.setFont(font(13, bold));
            setVisible(true);
            revalidate();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(bg);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
            g2.setColor(line);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** A "?" that explains itself on hover. */
    public static class HelpDot extends JComponent {
        /**
         * D is the circle diameter; the preferred size is D + 1 because drawOval's outline reaches
         * x and y 15.
         */
        private static final int D = 15;
        /**
         * Package-private; code outside the package gets a dot through the help factory.
         */
        HelpDot(String why) {
            setPreferredSize(new Dimension(D + 1, D + 1));
            setMaximumSize(getPreferredSize());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // "&" is escaped before "<" so the "&lt;" entities are not escaped a second time. The
            // html wrapper makes the tooltip render as HTML with a fixed 220px width, so long text
            // wraps.
            setToolTipText("<html><div style='width:220px;font-size:11px;line-height:1.5'>"
                    + why.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>")
                    + "</div></html>");
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(TRACK);
            g2.fillOval(0, 0, D, D);
            g2.setColor(LINE);
            g2.drawOval(0, 0, D, D);
            g2.setColor(MUTED);
            g2.setFont(font(10, true));
            FontMetrics fm = g2.getFontMetrics();
            String q = "?";
            // x centres the glyph by its width, with a 1-pixel nudge right. The baseline (D +
            // ascent - descent) / 2 puts the glyph's visual middle at the circle's centre: with
            // ascent 10 and descent 3 it is 11.
            g2.drawString(q, (D - fm.stringWidth(q)) / 2 + 1, (D + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }

    /** A help dot whose tooltip shows the given text. */
    public static HelpDot help(String why) {
        return new HelpDot(why);
    }

    /** A QR-style handle; the callbacks run when the mouse enters and leaves it. */
    public static QrDot qr(Runnable over, Runnable leave) {
        return new QrDot(over, leave);
    }

    /** Small QR-like glyph: three finder squares and two modules, darker on hover. */
    public static class QrDot extends JComponent {
        /**
         * The three finder squares sit at offsets 0 and 13, and the two modules fill the
         * lower-right corner up to pixel 22, hence the preferred size of D + 1.
         */
        private static final int D = 22;
        private boolean hover;
        QrDot(Runnable over, Runnable leave) {
            setPreferredSize(new Dimension(D + 1, D + 1));
            setMaximumSize(getPreferredSize());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                // The hover flag and its repaint are set before the callback runs, so the glyph
                // darkens even if the callback is slow or throws.
                @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); over.run(); }
                @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); leave.run(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(hover ? Color.BLACK : INK);
            finder(g2, 0, 0);
            finder(g2, 13, 0);
            finder(g2, 0, 13);
            g2.fillRect(13, 13, 4, 4);
            g2.fillRect(18, 18, 4, 4);
            g2.dispose();
        }

        private void finder(Graphics2D g2, int x, int y) {
            // The stroke only affects drawRect; the filled inner square and the later fillRect
            // modules ignore it.
            g2.setStroke(new BasicStroke(2f));
            g2.drawRect(x + 1, y + 1, 7, 7);
            g2.fillRect(x + 3, y + 3, 3, 3);
        }
    }

    /** A pill of textual choices, one selected at a time. */
    public static class Segmented extends JComponent {
        private final String[] labels;
        /**
         * Starts at 0 with no bounds check, so the first label shows as selected until told
         * otherwise.
         */
        private int selected = 0;
        private IntConsumer onSelect;
        /**
         * The hit rectangles are filled only during painting; before the first paint they are null
         * and clicks select nothing.
         */
        private final Rectangle[] hit;

        public Segmented(String... labels) {
            this.labels = labels;
            this.hit = new Rectangle[labels.length];
            setFont(font(13, true));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Each label gets 64 pixels, so three labels ask for 192x34, and the maximum is pinned
            // to that same size.
            setPreferredSize(new Dimension(64 * labels.length, 34));
            setMaximumSize(getPreferredSize());
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    for (int i = 0; i < hit.length; i++) {
                        if (hit[i] != null && hit[i].contains(e.getPoint())) {
                            select(i);
                            break;
                        }
                    }
                }
            });
        }

        public void onSelect(IntConsumer run) { this.onSelect = run; }

        public int selected() { return selected; }

        /**
         * Changes the selection without the equality check or the callback, for syncing the
         * control from outside without triggering onSelect.
         */
        public void setSelectedQuietly(int index) {
            selected = index;
            repaint();
        }

        public void select(int index) {
            // Re-selecting the current index is a no-op, so clicking the active segment never
            // fires the callback.
            if (index == selected) { return; }
            selected = index;
            repaint();
            if (onSelect != null) { onSelect.accept(index); }
        }

        @Override
        protected void paintComponent(Graphics g) {
            var g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g2.setColor(TRACK);
            // An arc equal to the height rounds the ends fully, into a capsule.
            g2.fillRoundRect(0, 0, w - 1, h - 1, h, h);
            g2.setColor(LINE);
            g2.drawRoundRect(0, 0, w - 1, h - 1, h, h);
            // Integer division leaves any remainder unused at the right end: at width 193 with
            // three labels each segment is 64, and the last pixel belongs to no hit box.
            int seg = w / labels.length;
            g2.setFont(getFont());
            var fm = g2.getFontMetrics();
            for (int i = 0; i < labels.length; i++) {
                int sx = i * seg;
                hit[i] = new Rectangle(sx, 0, seg, h);
                if (i == selected) {
                    g2.setColor(BRAND);
                    // The selected highlight is inset 2 pixels inside its segment and uses the
                    // same full rounding as the track.
                    g2.fillRoundRect(sx + 2, 2, seg - 4, h - 5, h - 5, h - 5);
                }
                g2.setColor(i == selected ? Color.WHITE : MUTED);
                int lw = fm.stringWidth(labels[i]);
                // The baseline formula matches HelpDot's vertical centring, with a 1-pixel lift; x
                // centres the label inside its segment.
                g2.drawString(labels[i], sx + (seg - lw) / 2, (h + fm.getAscent() - fm.getDescent()) / 2 - 1);
            }
            g2.dispose();
        }
    }

    /** A small text link that runs the given action when clicked. */
    public static JLabel link(String text, Runnable onClick) {
        // Uses the BRAND colour at size 11; each click on the label runs the action again, with
        // nothing guarding against repeats.
        var l = label(text, 11, false, BRAND);
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                onClick.run();
            }
        });
        return l;
    }
}
