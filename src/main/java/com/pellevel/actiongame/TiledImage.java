package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImage extends Element {

  public int cols, rows;
  public int tileHeight, tileWidth;

  // Type of resource in the high 16 bits (1 image, 2 sprite sheet),
  // frame index in the low 16 bits
  protected int mode;

  // Image used by the instance to paint tiles
  protected Image image;

  // Sheet used to find tile data
  protected SpriteSheet sheet;

  /**
   * Grid of copies of a single image or sprite sheet frame.
   */
  public TiledImage(Object o, int cols, int rows, int frameIndex) {
    this.cols = cols;
    this.rows = rows;

    // Any other object leaves mode 0 and the tile size 0, so paint draws nothing.
    if (o instanceof Image) {
      mode = 0x10000;
      image = (Image)o;

      tileWidth = image.getWidth();
      tileHeight = image.getHeight();
    }
    // Take the tile size from the sheet's frame
    else if (o instanceof SpriteSheet) {
      mode = 0x20000;
      sheet = (SpriteSheet)o;

      // Width and height come from the third and fourth 16-bit fields of the packed frame.
      tileWidth  = (int)((sheet.packFrame(frameIndex) >> 16) & 0xFFFF);
      tileHeight = (int)(sheet.packFrame(frameIndex) & 0xFFFF);

      // Only the low 16 bits of the index are kept.
      mode |= frameIndex & 0xFFFF;
    }
  }

  public final void paint(Graphics g) {
    switch (mode >> 16) {
      case 1:
        for (int i = 0; i < cols; ++i)
          for (int j = 0; j < rows; ++j) {
            // Tiles are laid edge to edge from posX, posY, with cols across and rows down.
            g.drawImage(image,
                   posX + (tileWidth * i),
                   posY + (tileHeight * j),
                   Graphics.TOP | Graphics.LEFT);
          }
        break;

      case 2:
        final int frame = mode & 0xFFFF;

        for (int i = 0; i < cols; ++i)
          for (int j = 0; j < rows; ++j) {
            sheet.drawFrame(g, frame,
                          posX + (tileWidth * i),
                          posY + (tileHeight * j));
          }
        break;
    }
  }
}
