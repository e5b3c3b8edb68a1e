/*
 * Turns text into a square black-and-white QR code image. ZXing encodes the text as UTF-8 with a
 * one-module quiet zone into a bit matrix, and each set module becomes a black pixel and every
 * other module a white one.
 */
package cc.jalrovia.qr;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.Map;

/** 文字 → 二维码位图。 */
public final class QrImage {

    private QrImage() {}

    /** px × px 的黑白二维码;内容为空或装不进二维码抛 IllegalArgumentException。 */
    public static BufferedImage of(String text, int px) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("二维码内容为空");
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
        } catch (WriterException e) {
            // The WriterException becomes the documented IllegalArgumentException, carrying the
            // text's length in chars and the original cause.
            throw new IllegalArgumentException("内容装不进二维码(" + text.length() + " 字): " + e.getMessage(), e);
        }
        // The image is sized from the matrix, not from px, so it follows whatever size ZXing
        // returns.
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        return img;
    }
}
