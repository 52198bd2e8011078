package com.pellevel.actiongame;

/**
 * Plain data holder.
 */
public final class LevelData {
  /**
   * palettes is static, so every instance shares one table.
   */
  public static int[][] palettes;

  public byte mode;

  public int level;

  public int[][] paths;

  public short[][] tileGrid;

  public int[] indices;

  public String[] names;

  public byte[] data;
  public int count;

  public Object[] objects;

  public byte[] flags;
}
