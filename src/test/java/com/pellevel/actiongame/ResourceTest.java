/*
 * Exercises ImageLoader and TileMap against files the test writes into the classpath root, with
 * MicroEmulator's device started so lcdui images work. A two-pixel PNG is loaded as is, mirrored,
 * and recoloured with a given palette; a data file and a map file built with DataOutputStream are
 * read back field by field; and a tile node is painted into a small image to check how it repeats
 * its image and restores the translation.
 */
package com.pellevel.actiongame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** ImageLoader, TileMap and painting, on MicroEmulator's images. */
public class ResourceTest {
	/**
	 * Root of the test classpath, where written files can be loaded by resource path.
	 */
	static File classes;

	@BeforeClass
	public static void startEmulator() throws Exception {
		// The images need MicroEmulator's device, which the MIDlet's start sets up
		Headless.main(new String[] { "--appclassloader", "system", "app.tables.MK3Midlet", "--propertiesjad", "MK3.jad" });
		// Files go here so that both "two.png" and "/two.png" find the same PNG.
		classes = new File(ResourceTest.class.getResource("/").toURI());

		// A 2x1 indexed image: a red pixel, then a blue one
		final BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
			new IndexColorModel(8, 2, new byte[] { -1, 0 }, new byte[] { 0, 0 }, new byte[] { 0, -1 }));
		// Sets the pixel at x 1 to index 1, leaving x 0 at index 0, so the row reads red then
		// blue.
		image.getRaster().setSample(1, 0, 0, 1);
		ImageIO.write(image, "png", new File(classes, "two.png"));
	}

	static int[] pixels(Image image) {
		// Reads all pixels row by row and masks off alpha so they compare as plain RGB.
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; ++i) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	public void loadsFromTheRootMirrorsAndReplacesThePalette() {
		assertArrayEquals(new int[] { 0xFF0000, 0x0000FF }, pixels(ImageLoader.load("two.png")));
		assertArrayEquals(new int[] { 0x0000FF, 0xFF0000 }, pixels(ImageLoader.loadPaletted("/two.png", (byte)2, null)));
		// A supplied palette replaces the colours index for index: the red pixel at index 0
		// becomes 0x123456 and the blue one at index 1 becomes black.
		assertArrayEquals(new int[] { 0x123456, 0x000000 },
			pixels(ImageLoader.loadPaletted("/two.png", (byte)0, new int[] { 0x123456, 0 })));
	}

	@Test
	public void readsItsMapLayoutAndTilesObjectsWithTheResources() throws Exception {
		final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(classes, "test.dat")));
		// The leading short is read as the data version, checked below through GameData.version.
		out.writeShort(1);
		out.writeUTF("/two");
		out.write(new byte[] { 0, 0 });
		out.writeShort(0);
		out.close();
		final TileMap map = new TileMap();
		map.load("/test.dat");
		assertEquals(1, GameData.version);
		map.loadSegment(0);

		// After width, height and background colour, each block follows its count, and the asserts
		// show how each count is read: one 4-int object record, one 3-int segment, five tile-grid
		// ints and two spawn-point ints.
		final int[] layout = { 320, 212, 0x102030, 1, 0x32000010, 0x6001, 7, 0, 1, 0x050C80A0, 0, 0x00001000,
			5, 0, 171, 320, 41, 3, 2, 16, 171 };
		final DataOutputStream map0 = new DataOutputStream(new FileOutputStream(new File(classes, "test.map")));
		for (int value : layout) {
			map0.writeInt(value);
		}
		map0.close();
		map.loadMap("/test.map");
		assertEquals(320, map.width);
		assertEquals(212, map.pixelHeight);
		assertEquals(0x102030, map.backgroundColor);
		assertArrayEquals(new int[] { 0x32000010, 0x6001, 7, 0 }, map.objectData);
		assertArrayEquals(new int[] { 0x050C80A0, 0, 0x00001000 }, map.segments);
		assertArrayEquals(new int[] { 0, 171, 320, 41, 3 }, map.tileGrid);
		assertArrayEquals(new int[] { 16, 171 }, map.spawnPoints);

		// 5 by 2 pixels of a 2 by 1 image: three copies across, two down, from the node's position
		final Drawable tile = TileMap.createTile(4, 6, 5, 2, 50, 0, 0, 0);
		final Node list = new Node();
		list.add(tile);
		final Image screen = Image.createImage(10, 8);
		final Graphics g = screen.getGraphics();
		// Painting through the list must leave this translation as it found it, which is checked
		// right after.
		g.translate(1, 0);
		list.paint(g);
		assertEquals(1, g.getTranslateX());
		final int[] rgb = pixels(screen);
		// The tile starts at x 5, its own 4 plus the translation of 1, so x 4 stays white; each
		// row repeats red, blue from the tile's left edge, as x 7 to 9 of row 7 show. Indices are
		// y * 10 + x.
		assertArrayEquals(new int[] { 0xFFFFFF, 0xFF0000, 0x0000FF, 0xFF0000, 0x0000FF, 0xFF0000 },
			new int[] { rgb[6 * 10 + 4], rgb[6 * 10 + 5], rgb[6 * 10 + 6], rgb[7 * 10 + 7], rgb[7 * 10 + 8], rgb[7 * 10 + 9] });
		// Row 5 lies just above the tile, which starts at y 6, so it stays unpainted.
		assertEquals(0xFFFFFF, rgb[5 * 10 + 5]);
	}
}
