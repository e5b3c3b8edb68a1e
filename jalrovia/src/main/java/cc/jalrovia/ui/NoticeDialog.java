/*
 * Renders a remote notice either as a modal dialog or as a standalone panel. buildContent stacks
 * the title and one component per block in a vertically scrolling column, with a confirm button
 * below it; the dialog constructor wires that button, the close box and ESC to dispose. Each block
 * is turned into a link label, a QR image or a wrapped text area according to its type. A
 * rendering exception, or a QR payload that cannot be encoded, falls back to a text block, so one
 * bad block does not abort the whole notice. Link clicks open the system browser only when the
 * desktop supports browsing.
 */
package cc.jalrovia.ui;

import cc.jalrovia.qr.QrImage;
import cc.jalrovia.remote.Notice;
import cc.jalrovia.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * 远程公告弹窗。
 *
 * <p>渲染器按块构建 Swing 组件,渲染失败的块降级为文字。
 *
 * <p>纯展示:modal 阻塞调用方,「我知道了」即关闭。按 ESC 等同。
 */
public final class NoticeDialog extends JDialog {

  private static final int QR_PX = 190;
  /** 文字块的固定宽度。 */
  private static final int TEXT_WIDTH = 388;

  public NoticeDialog(Window owner, Notice notice) {
    // APPLICATION_MODAL blocks input to every window of the application until this dialog is
    // disposed.
    super(owner, notice.title, Dialog.ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setContentPane(buildContent(notice, e -> dispose()));
    pack();
    // Width is clamped to 400..460 and height capped at 580. For example, a packed 520x700 becomes
    // 460x580 and the scroll pane takes up the overflow, while a packed 300x200 becomes 400x200.
    setSize(Math.min(Math.max(getWidth(), 400), 460), Math.min(getHeight(), 580));
    setLocationRelativeTo(owner);
    // ESC 关闭
    getRootPane().registerKeyboardAction(e -> dispose(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /** 标题 + 内容段落(可滚动)+ 「我知道了」按钮,装入单个面板。 */
  public static JPanel buildContent(Notice notice, ActionListener onClose) {
    JPanel content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    content.setBackground(Ui.CARD);
    content.setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));

    JLabel title = new JLabel(notice.title);
    title.setFont(Ui.font(19, true));
    title.setForeground(Ui.INK);
    title.setAlignmentX(LEFT_ALIGNMENT);
    content.add(title);
    content.add(Box.createVerticalStrut(14));

    for (Notice.Block b : notice.blocks) {
      Component c = render(b);
      if (c == null) continue;
      // BoxLayout offsets children whose alignmentX differ, so every block is forced to left
      // alignment to match the title.
      if (c instanceof JComponent jc) jc.setAlignmentX(LEFT_ALIGNMENT);
      content.add(c);
      content.add(Box.createVerticalStrut(12));
    }

    JScrollPane scroll = new JScrollPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(null);
    // Scrolls 16 pixels per arrow or wheel step instead of the much smaller default.
    scroll.getVerticalScrollBar().setUnitIncrement(16);
    scroll.getViewport().setBackground(Ui.CARD);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttons.setBackground(Ui.CARD);
    buttons.setBorder(BorderFactory.createEmptyBorder(0, 24, 18, 24));
    Ui.PrimaryButton ok = new Ui.PrimaryButton("我知道了");
    // A null listener leaves the button with no action, for callers that embed the panel and close
    // it another way.
    if (onClose != null) ok.addActionListener(onClose);
    buttons.add(ok);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(Ui.CARD);
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    return panel;
  }

  /** 渲染单块;异常块降级为文字。 */
  private static Component render(Notice.Block b) {
    try {
      // A null type makes the String switch throw NullPointerException, which is caught below and
      // shown as the fallback text. Unknown types render the block's text.
      return switch (b.type()) {
        case "link" -> link(b);
        case "qr" -> qr(b);
        default -> text(b.text());
      };
    } catch (Exception e) {
      Log.info("公告块渲染失败(" + b.type() + "): " + e.getMessage());
      return text("(这一条内容暂时显示不了)");
    }
  }

  private static Component text(String s) {
    // 先按固定宽度排版,再取换行后的高度作为固定尺寸。
    JTextArea a = new JTextArea(s == null ? "" : s);
    a.setEditable(false);
    a.setLineWrap(true);
    a.setWrapStyleWord(true);
    a.setOpaque(false);
    a.setFocusable(false);
    a.setFont(Ui.font(14, false));
    a.setForeground(Ui.INK);
    a.setBorder(null);
    // The huge height lets the wrapped view lay out at exactly TEXT_WIDTH. All three sizes are
    // pinned because BoxLayout would otherwise stretch the area up to its maximum size.
    a.setSize(TEXT_WIDTH, Short.MAX_VALUE);
    int h = a.getPreferredSize().height;
    Dimension d = new Dimension(TEXT_WIDTH, h);
    a.setPreferredSize(d);
    a.setMaximumSize(d);
    a.setMinimumSize(d);
    return a;
  }

  private static Component link(Notice.Block b) {
    // A null or blank text falls back to the URL. If both are null, escape throws and render shows
    // the fallback text.
    String label = (b.text() == null || b.text().isBlank()) ? b.url() : b.text();
    // Escaping keeps notice text from being read as markup by the HTML-rendering label.
    JLabel l = new JLabel("<html><u>" + escape(label) + "</u></html>");
    l.setFont(Ui.font(14, false));
    l.setForeground(Ui.BRAND);
    l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    l.addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) { browse(b.url()); }
    });
    return l;
  }

  private static Component qr(Notice.Block b) {
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    p.setOpaque(false);

    BufferedImage img;
    try {
      img = QrImage.of(b.text(), QR_PX);
    } catch (IllegalArgumentException e) {
      // 内容装不进二维码时降级为文字块
      Log.info("公告二维码内容过长，降级为文字: " + e.getMessage());
      // A non-null caption is put on its own line before the payload, so the fallback text still
      // carries the caption.
      return text((b.caption() == null ? "" : b.caption() + "\n") + b.text());
    }
    JLabel q = new JLabel(new ImageIcon(img));
    q.setAlignmentX(LEFT_ALIGNMENT);
    // 加边框,与卡片背景区分
    q.setBorder(BorderFactory.createLineBorder(Ui.LINE));
    p.add(q);

    // Unlike the fallback above, a blank caption is skipped here.
    if (b.caption() != null && !b.caption().isBlank()) {
      p.add(Box.createVerticalStrut(6));
      JLabel cap = new JLabel(b.caption());
      cap.setFont(Ui.font(12, false));
      cap.setForeground(Ui.MUTED);
      cap.setAlignmentX(LEFT_ALIGNMENT);
      p.add(cap);
    }
    return p;
  }

  private static void browse(String url) {
    try {
      // A null URL or a desktop without browse support makes the click a silent no-op.
      if (url != null && Desktop.isDesktopSupported()
          && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        // URI.create throws IllegalArgumentException on a malformed URL; the catch below logs it
        // instead of propagating it into the mouse handler.
        Desktop.getDesktop().browse(URI.create(url));
      }
    } catch (Exception e) {
      Log.info("打开链接失败: " + e.getMessage());
    }
  }

  /** 链接文字会被包进 HTML 标签,转义掉正文里可能出现的 < > &。 */
  private static String escape(String s) {
    // "&" must be replaced first, so "<" ends as "&lt;" and not "&amp;lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
