/*
 * Shows a floating card below an anchor component holding a fixed-size QR area and a status line.
 * It uses a Swing Popup that show creates and hide releases. The card and its labels are built
 * once and reused across show and hide cycles. loading, setCode and setStatus change the labels
 * and repaint, whether or not the popup is visible. The popup field doubles as the visibility
 * flag.
 */
package cc.jalrovia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;

/**
 * 登录里的「微信扫码」弹窗:在锚点组件下方显示二维码和状态文字。
 *
 * <p>关闭时机由调用方掌握,这里只做展示。
 */
public final class QrPopup {

  private static final int CODE = 180;
  /**
   * Card width is 212: the 180 code area plus 16 pixels of padding on each side.
   */
  private static final int W = CODE + 32;

  private final JComponent anchor;
  final JPanel card = new JPanel(); // package 可见
  private final JLabel code = new JLabel("", SwingConstants.CENTER);
  private final JLabel status = Ui.label(" ", 11, false, Ui.MUTED);
  private Popup popup;

  public QrPopup(JComponent anchor) {
    this.anchor = anchor;
    card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
    card.setBackground(Ui.CARD);
    card.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Ui.LINE), BorderFactory.createEmptyBorder(12, 16, 10, 16)));

    JLabel ask = Ui.label("微信扫码可登录", 13, true, Ui.INK);
    ask.setAlignmentX(Component.CENTER_ALIGNMENT);
    card.add(ask);
    card.add(Box.createVerticalStrut(8));

    code.setAlignmentX(Component.CENTER_ALIGNMENT);
    code.setPreferredSize(new Dimension(CODE, CODE));
    code.setMinimumSize(code.getPreferredSize());
    code.setMaximumSize(code.getPreferredSize());
    code.setOpaque(true);
    code.setBackground(Color.WHITE);
    code.setFont(Ui.font(12, false));
    code.setForeground(Ui.MUTED);
    card.add(code);
    card.add(Box.createVerticalStrut(8));

    status.setAlignmentX(Component.CENTER_ALIGNMENT);
    card.add(status);

    // Preferred size is fixed at 212x258 (180+58+20), so the card's size is the same whether the
    // code area holds placeholder text or an image.
    card.setPreferredSize(new Dimension(W, CODE + 58 + 20));
  }

  public void show() {
    // getLocationOnScreen throws when the anchor is not showing, so that case returns early, as
    // does a second show while already visible.
    if (popup != null || !anchor.isShowing()) return;
    var loc = anchor.getLocationOnScreen();
    // Example: an anchor at x=500 with width 100 gives x = 500 - 106 + 50 = 444, which centers the
    // card under the anchor's midpoint at 550.
    int x = loc.x - W / 2 + anchor.getWidth() / 2; // 锚点下方居中
    int y = loc.y + anchor.getHeight() + 6;
    // A new Popup is requested on each show, so the position follows wherever the anchor is now.
    popup = PopupFactory.getSharedInstance().getPopup(anchor, card, x, y);
    popup.show();
  }

  public void hide() {
    // Clearing the field lets the next show create a fresh popup and makes showing() report false.
    if (popup != null) { popup.hide(); popup = null; }
  }

  public boolean showing() {
    return popup != null;
  }

  /** 用占位文字替换二维码。 */
  public void loading(String text) {
    code.setIcon(null);
    code.setText(text);
    status.setText(" ");
    // Popup 显示之后更新内容,需要手动重绘。
    card.repaint();
  }

  public void setCode(BufferedImage png) {
    code.setText("");
    // Any source size is scaled to 180x180 to fill the fixed code area. A null image throws here.
    code.setIcon(new ImageIcon(png.getScaledInstance(CODE, CODE, Image.SCALE_SMOOTH)));
    card.repaint();
  }

  public void setStatus(String text, Color color) {
    // A blank or null text becomes a single space so the label keeps its line height and the
    // layout doesn't shift.
    status.setText(text == null || text.isBlank() ? " " : text);
    status.setForeground(color);
    card.repaint();
  }
}
