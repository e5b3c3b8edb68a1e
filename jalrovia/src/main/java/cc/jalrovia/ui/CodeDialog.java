/*
 * Shows a non-modal device-code login dialog with the code in large read-only text, the
 * verification URL below it, and buttons to copy the code or cancel. The constructor lays
 * everything out in one centered vertical column and copies the code to the system clipboard as
 * its last step. The copy button repeats that copy. The cancel button runs the caller's callback
 * and then disposes the dialog. Clipboard errors are swallowed, so the dialog is still built when
 * no clipboard is available.
 */
package cc.jalrovia.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/** 设备码登录窗口(Swing 版):显示代码和网址。代码已经自动复制到剪贴板,网页里直接粘贴就行。 */
public final class CodeDialog extends JDialog {

  public CodeDialog(Frame owner, String code, String verificationUrl, Runnable onCancel) {
    // The false flag makes the dialog non-modal, so showing it does not block input to the owner
    // window.
    super(owner, "正版登录", false);

    JPanel root = new JPanel();
    root.setBackground(Ui.BG);
    root.setBorder(new EmptyBorder(20, 24, 18, 24));
    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));

    JLabel hint = Ui.label("在浏览器里输入这个代码完成登录", 15, true, Ui.BRAND_DK);
    hint.setAlignmentX(CENTER_ALIGNMENT);
    root.add(hint);
    root.add(Box.createVerticalStrut(4));
    JLabel copied = Ui.label("代码已自动复制到剪贴板,网页里直接粘贴即可", 12, false, Ui.OK);
    copied.setAlignmentX(CENTER_ALIGNMENT);
    root.add(copied);
    root.add(Box.createVerticalStrut(14));

    JTextField codeBox = new JTextField(code);
    codeBox.setEditable(false);
    codeBox.setHorizontalAlignment(JTextField.CENTER);
    codeBox.setFont(new Font(Font.MONOSPACED, Font.BOLD, 30));
    codeBox.setForeground(Ui.INK);
    codeBox.setBackground(Ui.INPUT_BG);
    codeBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Ui.INPUT_LINE),
        new EmptyBorder(10, 12, 10, 12)));
    // BoxLayout stretches children up to their maximum size, so this cap keeps the field at most
    // 320x60 instead of the full panel width.
    codeBox.setMaximumSize(new Dimension(320, 60));
    codeBox.setAlignmentX(CENTER_ALIGNMENT);
    // Pre-selecting the text lets the user copy it by hand if the automatic copy failed.
    codeBox.selectAll();
    root.add(codeBox);
    root.add(Box.createVerticalStrut(10));

    JButton copy = new JButton("复制代码");
    copy.setFont(Ui.font(13, true));
    copy.setAlignmentX(CENTER_ALIGNMENT);
    // The label changes once and is never reset; a second click copies again but shows the same
    // text.
    copy.addActionListener(e -> { toClipboard(code); copy.setText("已复制 ✓"); });
    root.add(copy);
    root.add(Box.createVerticalStrut(14));

    JLabel urlHint = Ui.label("网页(已自动打开,没打开就手动访问):", 11, false, Ui.MUTED);
    urlHint.setAlignmentX(CENTER_ALIGNMENT);
    root.add(urlHint);
    root.add(Box.createVerticalStrut(3));
    JTextField urlBox = new JTextField(verificationUrl);
    urlBox.setEditable(false);
    urlBox.setHorizontalAlignment(JTextField.CENTER);
    urlBox.setFont(Ui.font(12, false));
    urlBox.setForeground(Ui.BRAND);
    urlBox.setBackground(Ui.INPUT_BG);
    urlBox.setBorder(new EmptyBorder(7, 10, 7, 10));
    urlBox.setMaximumSize(new Dimension(360, 34));
    urlBox.setAlignmentX(CENTER_ALIGNMENT);
    root.add(urlBox);
    root.add(Box.createVerticalStrut(14));

    JButton cancel = new JButton("取消登录");
    cancel.setFont(Ui.font(13, false));
    cancel.setAlignmentX(CENTER_ALIGNMENT);
    // The callback runs before dispose. Closing from the title bar only disposes (see
    // DISPOSE_ON_CLOSE below) and does not call onCancel.
    cancel.addActionListener(e -> { onCancel.run(); dispose(); });
    root.add(cancel);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setContentPane(root);
    pack();
    setResizable(false);
    setLocationRelativeTo(owner);

    // The copy happens at construction time, not when the dialog is first shown.
    toClipboard(code);
  }

  /**
   * Any exception, such as a missing or busy clipboard, is ignored. Passing null as the owner
   * means no notice is sent when another program takes the clipboard.
   */
  private static void toClipboard(String s) {
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
    } catch (Exception ignored) {}
  }
}
