package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;

/**
 * A part that paints itself at its position, relative to the current
 * translation.
 */
public abstract class Element {
  protected int posX, posY;

  public abstract void paint(Graphics g);
}
