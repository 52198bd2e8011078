package com.pellevel.actiongame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CameraTest {
	// A 480x212 map seen through a 176x208 view, bounded as MainCanvas.loadMap does
	static Camera camera() {
		final Camera camera = new Camera();
		camera.setViewSize(176, 208);
		camera.setBounds(0, 2, 480, 208);
		camera.setSpeed(25);
		return camera;
	}

	static Sprite sprite(int x, int y) {
		final Sprite sprite = new Sprite();
		sprite.bounds = new int[] { 0, 0, 24, 32, 5 };
		sprite.setPosition(x, y);
		return sprite;
	}

	@Test
	public void placingClampsToTheBounds() {
		final Camera camera = camera();
		camera.setPosition(-50, 40);
		assertEquals(0, camera.getX());
		assertEquals(2, camera.getY());
		camera.setPosition(1000, 0);
		assertEquals(480 - 176, camera.getX());
	}

	@Test
	public void followingSnapsWithoutLimitThenStepsByTheLimit() {
		final Camera camera = camera();
		final Sprite player = sprite(300, 139);
		camera.setLimit(Integer.MAX_VALUE);
		camera.follow(player, 8);
		// Facing right (8) puts the sprite's centre at 3/8 of the view
		assertEquals(312 - 66, camera.getX());
		assertEquals(2, camera.getY());

		// Facing left (4) wants the centre at 3/4 of the view, 66 pixels away, reached 6 at a time
		camera.setLimit(6);
		camera.follow(player, 4);
		assertEquals(312 - 66 - 6, camera.getX());
	}

	@Test
	public void moveToShakesWhileFollowingAndHeadsToAPointOtherwise() {
		final Camera camera = camera();
		camera.follow(sprite(300, 139), 8);
		camera.moveTo(0, -2);
		assertEquals(0, camera.getY());
		camera.follow(sprite(300, 139), 8);
		assertEquals(2, camera.getY());

		camera.setPosition(0, 2);
		camera.moveTo(100, 2);
		assertEquals(25, camera.getX());
		camera.moveTo(1000, 2);
		camera.moveTo(1000, 2);
		camera.moveTo(1000, 2);
		camera.moveTo(1000, 2);
		assertEquals(125, camera.getX());
	}
}
