/*
 * Part of the stand-in for the bank's servers (stubs/server, not the bank's code): the PNG images
 * it draws - captcha codes (a built-in 5x7 digit font, so no system fonts are needed), QR codes
 * (zxing) and the plain one-colour images of the mortgage plans.
 */
package bankstub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pictures {

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	private static final String[] DIGITS = {
		"01110100011001110101110011000101110", // 0
		"00100011000010000100001000010001110", // 1
		"01110100010000100010001000100011111", // 2
		"11111000100010000010000011000101110", // 3
		"00010001100101010010111110001000010", // 4
		"11111100001111000001000011000101110", // 5
		"00110010001000011110100011000101110", // 6
		"11111000010001000100010000100001000", // 7
		"01110100011000101110100011000101110", // 8
		"01110100011000101111000010001001100", // 9
	};

	private Pictures() {
	}

	/** The code drawn in black on a light ground, 6 px per font dot, with a few grey lines across. */
	static byte[] captcha(String code) {
		int scale = 6;
		int w = code.length() * 6 * scale + 2 * scale;
		int h = 9 * scale;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		fill(img, 0, 0, w, h, 0xF2F2E6);
		Random random = new Random(code.hashCode());
		for (int n = 0; n < 4; n++) {
			int y0 = random.nextInt(h);
			int y1 = random.nextInt(h);
			for (int x = 0; x < w; x++) {
				int y = y0 + (y1 - y0) * x / w;
				img.setRGB(x, Math.max(0, Math.min(h - 1, y)), 0xA0A0A0);
			}
		}
		for (int c = 0; c < code.length(); c++) {
			String glyph = DIGITS[code.charAt(c) - '0'];
			int ox = scale + c * 6 * scale;
			int oy = scale + random.nextInt(scale);
			for (int row = 0; row < 7; row++) {
				for (int col = 0; col < 5; col++) {
					if (glyph.charAt(row * 5 + col) == '1') {
						fill(img, ox + col * scale, oy + row * scale, scale, scale, 0x202020);
					}
				}
			}
		}
		return png(img);
	}

	/** A QR code of text, size x size pixels, black on white. */
	static byte[] qr(String text, int size) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 2);
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			return png(img);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A plain image of one colour with a darker frame. */
	static byte[] plain(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int dark = ((rgb >> 1) & 0x7F7F7F);
		fill(img, 0, 0, w, h, dark);
		int f = Math.max(2, Math.min(w, h) / 24);
		fill(img, f, f, w - 2 * f, h - 2 * f, rgb);
		return png(img);
	}

	private static void fill(BufferedImage img, int x0, int y0, int w, int h, int rgb) {
		for (int y = Math.max(0, y0); y < Math.min(img.getHeight(), y0 + h); y++) {
			for (int x = Math.max(0, x0); x < Math.min(img.getWidth(), x0 + w); x++) {
				img.setRGB(x, y, rgb);
			}
		}
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
