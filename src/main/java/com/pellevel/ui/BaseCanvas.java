package com.pellevel.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Base of the screens: a full-screen canvas. The game draws its own
 * soft key labels and needs the whole 176x208 area.
 */
public abstract class BaseCanvas extends Canvas {

  protected BaseCanvas() {
    setFullScreenMode(true);
  }
}
