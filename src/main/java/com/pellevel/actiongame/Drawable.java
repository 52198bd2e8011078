package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A node painted from one or more parts: images, sprite sheets or
 * other elements.
 */
public class Drawable extends Node {
  /** Objects to paint the node from. */
  protected Object[] parts;

  // Part type per entry of parts: 0 image, 1 sprite sheet,
  // 2 element, -1 unsupported
  protected int[] types;

  public void paint(Graphics g) {
    // painting assumes there is only one part..
    if (parts != null) {
      // Draws frame 0 of the first part only, at the current translation.
      paintPart(g, parts[0], 0, 0);
    }
  }

  // Renders an object according to its part type
  protected final void paintPart(Graphics g,
                                 Object o,
                                 int partIndex,
                                 int ft) {
    // ft indexes types, not parts. An unsupported type (-1) draws nothing, and a negative frame
    // index skips sheets.
    if (types[ft] == 1) {
      if (partIndex >= 0) {
        ((SpriteSheet)o).drawFrame(g, partIndex, 0, 0);
      }
    } else if (types[ft] == 0) {
        g.drawImage((Image)o, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else if (types[ft] == 2) {
      ((Element)o).paint(g);
    }
  }

  // Returns the appropriate type constants for the given class.
  protected final int typeOf(Object o) {
    if (o instanceof SpriteSheet) {
      return 1;
    }

    if (o instanceof Image) {
      return 0;
    }

    if (o instanceof Element) {
      return 2;
    }

    // Unsupported type
    return -1;
  }

  /** Sets a single painting asset. */
  public final void setPart(Object o) {
    types = new int[1];
    types[0] = typeOf(o);
    parts = new Object[1];
    parts[0] = o;
  }

  /** Sets painting assets. */
  public final void setImages(Object[] images) {
    final int len = images.length;
    
    types = new int[len];
    for (int i=0; i < len; ++i) {
      types[i] = typeOf(images[i]);
    }
    // The array is kept, not copied, and types are computed now, so replacing an entry later
    // leaves its type stale.
    parts = images;
  }
}
