/*
 * Holds a per-instance name, tiles and byte fields, while version and table are static and shared
 * by all instances.
 */
package com.pellevel.actiongame;

/**
 * Plain data holder.
 */
public final class GameData {

    public static int version;

    public String name;
    public short[] tiles;

    public byte type;
    public byte kind;
    public byte width;

    public static int[][] table;
}
