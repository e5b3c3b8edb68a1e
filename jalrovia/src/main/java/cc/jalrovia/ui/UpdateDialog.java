/*
 * Builds a scrollable body holding the target version, the current version and the release notes,
 * shows it in a modal dialog with two buttons, and reports whether the first was chosen. The notes
 * are measured at a fixed 360-pixel wrap width, so their full height is known before layout, and
 * that height decides whether the scroller gets capped.
 */
package cc.jalrovia.ui;

import cc.jalrovia.remote.Manifest;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * The launcher self-update confirmation: the version gap plus what changed.
 */
public final class UpdateDialog {
    /** True when the user chooses 「现在更新」. */
    public static boolean confirm(Window parent, String current, Manifest.Launcher launcher) {
        var body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBackground(Ui.CARD);
        body.setBorder(new EmptyBorder(18, 22, 8, 22));

        var title = new JLabel("有新版本 v" + launcher.version());
        title.setFont(Ui.font(18, true));
        title.setForeground(Ui.INK);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(title);

        body.add(Box.createVerticalStrut(4));
        var from = new JLabel("当前 v" + current + "，下载完会自动重启 OMCL");
        from.setFont(Ui.font(12, false));
        from.setForeground(Ui.MUTED);
        from.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(from);

        body.add(Box.createVerticalStrut(14));
        var notes = new JTextArea(
                launcher.changelog() == null ? "(这次没有写更新说明)" : launcher.changelog());
        notes.setEditable(false);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setOpaque(false);
        notes.setFocusable(false);
        notes.setFont(Ui.font(13, false));
        notes.setForeground(Ui.INK);
        notes.setBorder(null);
        // Giving the area a 360 width before asking for its preferred size makes the wrapped line
        // count count, so the height covers every wrapped line.
        notes.setSize(360, Short.MAX_VALUE); // wrap-aware preferred height
        // The notes keep their whole height; the scroller below shows at most 240 px of them.
        var size = new Dimension(360, notes.getPreferredSize().height);
        notes.setPreferredSize(size);
        notes.setMaximumSize(size);
        notes.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(notes);

        var scroller = new JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(null);
        scroller.getViewport().setBackground(Ui.CARD);
        // cut is how far the notes exceed 240 pixels. Notes 400 tall give cut 160, and the
        // scroller becomes the body height minus 160, widened by the scrollbar so the bar does not
        // cover text. Shorter notes leave the scroller at the body's own size.
        int cut = Math.max(0, size.height - 240);
        var view = body.getPreferredSize();
        if (cut > 0) scroller.setPreferredSize(new Dimension(
                view.width + scroller.getVerticalScrollBar().getPreferredSize().width, view.height - cut));

        var options = new Object[]{"现在更新", "下次再说"};
        int choice = JOptionPane.showOptionDialog(parent, scroller, "OMCL 更新",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
        // Only the first button returns true; the second button or closing the window, which
        // yields a negative choice, returns false.
        return choice == 0;
    }
}
