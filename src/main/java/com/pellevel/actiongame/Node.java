package com.pellevel.actiongame;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned element with a size, which is also an ordered list of
 * nodes (a layer). A node may sit in several lists at once.
 */
public class Node extends Element {
  /** Receives the node's events; none by default. */
  protected EventHandler listener;

  protected int nodeWidth, nodeHeight;
  protected boolean visible = true;

  /** Value given by the owner of the node; nothing in the engine reads it. */
  protected int speed;

  // Entries of the list, in insertion order
  protected final Vector nodes = new Vector();

  public int getX() {
    return posX;
  }

  public int getY() {
    return posY;
  }

  public void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public void move(int dx, int dy) {
    posX += dx;
    posY += dy;
  }

  public void setSize(int w, int h) {
    nodeWidth = w;
    nodeHeight = h;
  }

  public int getWidth() {
    return nodeWidth;
  }

  public int getHeight() {
    return nodeHeight;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  /** Advances the node itself by one tick; a plain node has nothing to advance. */
  public void advance(long elapsed) {
  }

  /**
   * Advances every node of the list once, in list order. Nodes added
   * meanwhile wait for the next tick.
   */
  public void update(long now) {
    for (int i = 0, count = nodes.size(); i < count; ++i) {
      get(i).advance(now);
    }
  }

  /** Paints the entries in order, each translated to its position. */
  public void paint(Graphics g) {
    for (int i = 0; i < nodes.size(); ++i) {
      final Node node = get(i);
      g.translate(node.posX, node.posY);
      node.paint(g);
      g.translate(-node.posX, -node.posY);
    }
  }

  public int size() {
    return nodes.size();
  }

  public Node get(int index) {
    return (Node)nodes.elementAt(index);
  }

  /** Appends a node; it is not taken out of any other list. */
  public void add(Node node) {
    nodes.addElement(node);
  }

  /** Removes an entry; later entries move down by one. */
  public void removeAt(int index) {
    nodes.removeElementAt(index);
  }
}
