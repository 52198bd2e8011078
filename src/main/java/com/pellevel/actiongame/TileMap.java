package com.pellevel.actiongame;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A map: its size and colour, the objects drawn on it, the sprites it
 * spawns, its collision boxes and spawn points. The tile images are
 * shared by every map.
 */
public class TileMap {
  public int width, height, pixelWidth, pixelHeight;
  public int backgroundColor;

  /** Four ints per object: type and position, frame and size, offset, resource index. */
  public int objectCount;
  public int[] objectData;

  /** Three ints per spawn: flags and position, unused, type with track and parameter set. */
  public int segmentCount;
  public int[] segments;

  /** Collision boxes, five ints each: x, y, width, height and type. */
  public int[] tileGrid;

  /** Spawn points as x, y pairs. */
  public int[] spawnPoints;

  // Resource entries read by load, and what loadSegment made of them
  protected static GameData[] entries;
  protected static Object[] resources;

  /**
   * Reads the resource table: per entry a name (without ".png"), a
   * transform byte and a type byte (0 image, 1 sheet of the listed
   * frames, 2 sheet of even frames), then the frames as a short-prefixed
   * list of shorts. Sets GameData.version to the number of entries.
   */
  public void load(String path) {
    final DataInputStream in = new DataInputStream(TileMap.class.getResourceAsStream(path));
    try {
      GameData.version = in.readShort();
      entries = new GameData[GameData.version];
      resources = new Object[GameData.version];

      for (int i = 0; i < GameData.version; ++i) {
        final GameData entry = entries[i] = new GameData();
        entry.name = in.readUTF();
        entry.kind = in.readByte();
        entry.type = in.readByte();
        entry.tiles = new short[in.readShort()];
        for (int j = 0; j < entry.tiles.length; ++j) {
          entry.tiles[j] = in.readShort();
        }
      }
      in.close();
    } catch (IOException e) {
    }
  }

  /** Loads the image of one resource entry. */
  public void loadSegment(int index) {
    final GameData entry = entries[index];
    final Image image = ImageLoader.loadPaletted(entry.name + ".png", entry.kind, null);

    switch (entry.type) {
      case 1:
        resources[index] = new SpriteSheet(image, entry.tiles, 0, entry.tiles.length / 4);
        break;
      case 2:
        resources[index] = new SpriteSheet(image, entry.tiles[0], entry.tiles[1]);
        break;
      default:
        resources[index] = image;
        break;
    }
  }

  /**
   * Reads a map: width, height and background colour, then the
   * objects, spawns, boxes and spawn points, each an int count followed
   * by that many ints (objects and spawns count entries, the others
   * ints).
   */
  public void loadMap(String path) {
    final DataInputStream in = new DataInputStream(TileMap.class.getResourceAsStream(path));
    try {
      pixelWidth = width = in.readInt();
      pixelHeight = height = in.readInt();
      backgroundColor = in.readInt();
      objectData = readInts(in, (objectCount = in.readInt()) * 4);
      segments = readInts(in, (segmentCount = in.readInt()) * 3);
      tileGrid = readInts(in, in.readInt());
      spawnPoints = readInts(in, in.readInt());
      in.close();
    } catch (IOException e) {
    }
  }

  private static int[] readInts(DataInputStream in, int count) throws IOException {
    final int[] values = new int[count];
    for (int i = 0; i < count; ++i) {
      values[i] = in.readInt();
    }
    return values;
  }

  /**
   * Builds the node of one map object: the frame of resource index,
   * repeated over w by h pixels at (x, y). The caller sorts objects into
   * layers, and offset is not used.
   */
  public static Drawable createTile(int x, int y, int w, int h,
                                    int baseLayer, int frame,
                                    int offset, int index) {
    final TiledImage image = new TiledImage(resources[index], 1, 1, frame);
    image.cols = (w + image.tileWidth - 1) / image.tileWidth;
    image.rows = (h + image.tileHeight - 1) / image.tileHeight;

    final Drawable tile = new Drawable();
    tile.setPart(image);
    tile.setPosition(x, y);
    tile.setSize(w, h);
    return tile;
  }
}
