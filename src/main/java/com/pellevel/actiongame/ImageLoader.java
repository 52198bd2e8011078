package com.pellevel.actiongame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

/**
 * Loads PNG images from the resources. A name without a leading '/'
 * is taken from the root.
 */
public final class ImageLoader {

  public static Image load(String name) {
    return loadPaletted(name, (byte)0, null);
  }

  /**
   * Loads an image, recoloured and transformed.
   *
   * @param transform A MIDP sprite transform: 0 none, 2 mirror.
   * @param palette Colours (0xRRGGBB) that replace the first entries of
   *     the PNG's palette in order; null keeps it.
   * @return The image, or null if it could not be read.
   */
  public static Image loadPaletted(String name, byte transform, int[] palette) {
    final byte[] png;
    try {
      png = read(name.startsWith("/") ? name : "/" + name);
    } catch (IOException e) {
      return null;
    }

    if (palette != null) {
      recolor(png, palette);
    }
    Image image = Image.createImage(png, 0, png.length);

    if (transform != 0) {
      image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
    }
    return image;
  }

  private static byte[] read(String name) throws IOException {
    final InputStream in = ImageLoader.class.getResourceAsStream(name);
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final byte[] buffer = new byte[1024];

    try {
      // A missing resource gives a null stream, which throws here
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
    }
    return out.toByteArray();
  }

  // Writes the palette over the PLTE chunk's entries and renews its CRC.
  private static void recolor(byte[] png, int[] palette) {
    // Chunks follow the 8-byte signature: length, type, data, CRC
    for (int at = 8; at + 8 <= png.length;) {
      final int length = ((png[at] & 0xFF) << 24) | ((png[at + 1] & 0xFF) << 16) |
                         ((png[at + 2] & 0xFF) << 8) | (png[at + 3] & 0xFF);

      if (png[at + 4] == 'P' && png[at + 5] == 'L' && png[at + 6] == 'T' && png[at + 7] == 'E') {
        for (int i = 0; i < palette.length && i * 3 < length; ++i) {
          png[at + 8 + i * 3] = (byte)(palette[i] >> 16);
          png[at + 9 + i * 3] = (byte)(palette[i] >> 8);
          png[at + 10 + i * 3] = (byte)palette[i];
        }

        final CRC32 crc = new CRC32();
        crc.update(png, at + 4, length + 4);
        final int sum = (int)crc.getValue();
        for (int i = 0; i < 4; ++i) {
          png[at + 8 + length + i] = (byte)(sum >> (24 - (i << 3)));
        }
        return;
      }
      at += length + 12;
    }
  }
}
