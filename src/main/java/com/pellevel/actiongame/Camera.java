package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;

/**
 * The view onto the world: its top-left corner in world coordinates,
 * kept inside bounds. It either follows a sprite or heads to a point.
 */
public class Camera {
  protected int x, y;
  protected int viewWidth, viewHeight;
  protected int boundX, boundY, boundWidth, boundHeight;

  // Pixels per step when heading to a point, and at most per follow step
  protected int speed, limit = Integer.MAX_VALUE;

  // Sprite being followed; null once the camera is placed by hand
  protected Sprite target;

  public void setViewSize(int w, int h) {
    viewWidth = w;
    viewHeight = h;
  }

  public void setBounds(int x, int y, int w, int h) {
    boundX = x;
    boundY = y;
    boundWidth = w;
    boundHeight = h;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  /** Places the view and stops following. */
  public void setPosition(int x, int y) {
    target = null;
    this.x = clamp(x, boundX, boundWidth - viewWidth);
    this.y = clamp(y, boundY, boundHeight - viewHeight);
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  /**
   * Moves toward the view that puts the sprite's centre at 3/place of
   * the view width, and vertically in the middle, by at most the limit.
   */
  public void follow(Sprite sprite, int place) {
    target = sprite;
    x = clamp(x + step(sprite.centerX() - viewWidth * 3 / place - x, limit),
              boundX, boundWidth - viewWidth);
    y = clamp(y + step(sprite.centerY() - (viewHeight >> 1) - y, limit),
              boundY, boundHeight - viewHeight);
  }

  /**
   * While following, shifts the view by (x, y) for this tick, beyond the
   * bounds if need be (a shake). Otherwise heads to the point (x, y) by
   * speed pixels.
   */
  public void moveTo(int x, int y) {
    if (target != null) {
      this.x += x;
      this.y += y;
    } else {
      this.x = clamp(this.x + step(x - this.x, speed), boundX, boundWidth - viewWidth);
      this.y = clamp(this.y + step(y - this.y, speed), boundY, boundHeight - viewHeight);
    }
  }

  /** Sets the translation to show the world from the view's corner. */
  public void paint(Graphics g) {
    g.translate(-x - g.getTranslateX(), -y - g.getTranslateY());
  }

  // Keeps value within [min, min + range]; a negative range gives min
  private static int clamp(int value, int min, int range) {
    return GameScreen.max(min, GameScreen.min(value, min + range));
  }

  // Distance limited to [-max, max]
  private static int step(int distance, int max) {
    return GameScreen.max(-max, GameScreen.min(distance, max));
  }
}
