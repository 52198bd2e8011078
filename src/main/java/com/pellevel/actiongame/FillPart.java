/*
 * Paints a solid rectangle of one colour, fillWidth by fillHeight pixels, at its position within
 * the current translation.
 */
package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;

/** A solid colour rectangle. */
public class FillPart extends Element {
  protected int color, fillWidth, fillHeight;

  public FillPart(int rgb, int w, int h) {
    color = rgb;
    fillWidth = w;
    fillHeight = h;
  }

  public void paint(Graphics g) {
    // Graphics.setColor ignores the high byte, so rgb acts as 0xRRGGBB.
    g.setColor(color);
    g.fillRect(posX, posY, fillWidth, fillHeight);
  }
}
