package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Supports tile-based animation, using a 16-bit coordinate frame scheme.
 * <p>
 * (Note: If specific boundary data isn't given, then a sprite sheet is 
 * treated as a collection of simple rectangular frames.)
 */
public final class SpriteSheet {

  public Image image;

  protected short[] frames;

  /**
   * Builds a sheet from packed frame rectangles (x, y, width and height
   * per frame). A negative count copies the rest of the array from the offset.
   */
  public SpriteSheet(Image manifestImage,
                     short[] manifestBoundaries,
                     int indexOffset,
                     int count) {
    image = manifestImage;
    // Each frame takes four shorts, so offset and count are scaled by 4. indexOffset 2 with count
    // 3 copies shorts 8 to 19.
    indexOffset <<= 2;

    int size = (count < 0) ? manifestBoundaries.length - indexOffset : (count << 2);
    frames = new short[size];

    System.arraycopy(manifestBoundaries, indexOffset, frames, 0, size);
  }

  /**
   * Builds a sprite sheet out of evenly-spaced animation frames.
   *
   * @param manifestImage The raw image to use for static pages.
   * @param manifestFrameWidth The width of the animation frames.
   * @param manifestFrameHeight The height of the animation frames.
   */
  public SpriteSheet(Image manifestImage,
                     int manifestFrameWidth,
                     int manifestFrameHeight) {
    image = manifestImage;

    // Integer division drops partial frames at the right and bottom edges.
    final int rows = manifestImage.getHeight() / manifestFrameHeight;
    final int cols = (manifestImage.getWidth() / manifestFrameWidth);
    final int size = rows * cols;
    final int width = manifestImage.getWidth();
    frames = new short[size << 2];

    int base = 0,
        x = 0,
        y = 0;
    for (int i = 0; i < size; ++i) {

      frames[base] = (short)x;
      frames[base + 1] = (short)y;

      frames[base + 2] = (short)manifestFrameWidth;
      frames[base + 3] = (short)manifestFrameHeight;

      x += manifestFrameWidth;

      // advance to the next row when the next frame would not fit
      if (x + manifestFrameWidth > width) {
        y += manifestFrameHeight;
        x = 0;
      }

      base += 0x0004;
    }
  }

  /** Public draw function. */
  public final void drawFrame(Graphics g, int index, int x, int y) {

    // Clip to the area designated for this frame while translating
    int clipX = g.getClipX(),
        clipY = g.getClipY(),
        clipWidth  = g.getClipWidth(),
        clipHeight = g.getClipHeight();

    // Turns the frame index into a short offset; each frame holds x, y, width and height.
    index <<= 2;
    // clipRect intersects the saved clip, so the frame stays inside both.
    g.clipRect(x, y, frames[index + 2], frames[index + 3]);
    
    // Shifting the image by the frame's position puts that frame's top-left at (x, y).
    g.drawImage(image, x - frames[index], y-frames[index + 1], Graphics.TOP | Graphics.LEFT);

    // Restores the clip saved before clipping so later drawing is unaffected.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /** Packs a frame's x, y, width and height into one long, 16 bits each. */
  public final long packFrame(int frame) {
    frame <<= 2;

    // For example, x 16, y 32, width 8 and height 8 pack to 0x0010002000080008.
    return ((long)frames[frame] << 48) |
           (((long)frames[frame + 1] << 32) & 0xFFFF00000000L) |
           ((long)frames[frame+2] << 16) & 0xFFFFFFFFFFFF0000L |
           (frames[frame+3] & 0xFFFF);
  }
}
