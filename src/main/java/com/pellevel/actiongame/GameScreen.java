package com.pellevel.actiongame;

import java.util.Random;

import javax.microedition.lcdui.Display;

import com.pellevel.ui.BaseCanvas;

/**
 * Base canvas for a game scene: runs the main loop, queues input
 * events and provides collision helpers for sprites.
 */
public abstract class GameScreen extends BaseCanvas implements EventHandler{

  public static int[] tempInts;
  public static Object[] tempObjects;

  /**
   * Static, so every screen instance shares these layers.
   */
  public static Node
    worldLayer,
    effectLayer,
    hudLayer,
    menuLayer,
    overlayLayer;

  /** Shared PRNG, seeded with the current time. */
  public static final Random random =
    new Random(System.currentTimeMillis());

  /***
   * Returns an absolute value.
   * 
   * @param value Any integer.
   * @return {@code -value} or {@code value} for negative or non-negative inputs, respectively.
   */
  public static final int abs(int value) {
    return (value > 0) ? value : -value;
  }

  /***
   * Checks a sprite against a moving platform and, on contact, carries
   * the sprite along with the platform's horizontal movement.
   * 
   * @param s The sprite to work with.
   * @param dx Horizontal movement of the platform in this tick.
   * @param dy Vertical movement of the platform in this tick.
   * @param ox X-location of the object.
   * @param oy Y-location of the object.
   * @param ow Width of the object.
   * @param oh Height of the object.
   * @return An integer indicating the type of contact, as follows:
   *     {@code 0} If none;
   *     {@code 1} If the falling sprite landed on the top edge;
   *     {@code 2} If the sprite was already resting on the top edge.
   */
  public static final int moveHorizontal(Sprite s,
                                         int dx,
                                         int dy,
                                         int ox, int oy,
                                         int ow, int oh) {
    // Flag 3: collisions are disabled for this sprite
    if (s.getFlag(3) == 1)
      return 0;

    final int x = s.getX(), y = s.getY();
    // Offset from the sprite's position to the bottom edge of its first box.
    final int hh = s.bounds[1] + s.bounds[3];

    // Stretch the test area over the platform's vertical movement
    int affecting = 0, cy = oy - dy,
        ch = oh + abs(dy);

    // Sprite is falling
    if (s.moveY > 0) {
      // The stretched area must start at the higher of the platform's old and new tops, so it
      // covers the whole move.
      final int y2 = (dy < 0) ? oy : cy;
      if (overlaps(x + s.bounds[0], y + s.bounds[1],
                   s.bounds[2], s.bounds[3], ox, y2, ow, ch)) {
        // Position that puts the box bottom exactly on the platform's current top.
        final int hy = oy - hh;
        // The sprite lands only if its box bottom was at or above the platform's previous top
        // before this tick's fall and is at or below the current top now.
        if (y - s.moveY <= cy - hh &&
            y >= hy) {
          affecting = 1;
          s.setPosition(x, hy);

          // Flag 12: supported by a platform in this tick
          s.setFlag(12, 1);
        }
      }
    }

    // Check if directly standing on the platform
    else if (s.moveY == 0 &&
       overlaps(x + s.bounds[0],
                y + hh + dy, s.bounds[2], 1,
                ox - dx, oy, ow + abs(dx), 1)) {
      // The standing test uses a one-pixel strip under the box, shifted by the platform's vertical
      // move, against the platform's top row widened by its horizontal move.
      affecting = 2;
      s.setPosition(x, oy - hh);
      s.setFlag(12, 1);
    }

    // Immediately apply horizontal scrolling here
    // so relative offsets are correct afterward
    if (affecting != 0) {
      // Storing the carried dx in pendingX lets resolveCollisions add it to the movement it
      // passes to segmentSide.
      s.pendingX = dx;
      // Only the horizontal carry is applied here, because setPosition above already placed the
      // sprite vertically.
      s.move(dx, 0);

      // Flag 16: airborne
      s.setFlag(16, 0);
    }

    return affecting;
  }

  /**
   * Determines the edge of an object being hit by a moving box.
   * <p>
   * The movement is tested first against the horizontal edge facing
   * the vertical movement, then against the vertical edge facing the
   * horizontal movement.
   *
   * @param dx Horizontal translation in the next frame.
   * @param dy Vertical translation in the next frame.
   * @param x Initial x-position of the moving hit box.
   * @param y Initial y-position of the moving hit box.
   * @param w Width of the moving hit box.
   * @param h Height of the moving hit box.
   * @param tx x-position of the test object.
   * @param ty y-position of the test object.
   * @param tw Width of the test object.
   * @param th Height of the test object.
   *
   * @return An integer representing the edge hit, as follows:
   *         {@code 0} for the top edge;
   *         {@code 1} for the bottom edge;
   *         {@code 2} for the left edge;
   *         {@code 3} for the right edge; and
   *         {@code -1} for no collision.
   */
  public static final int segmentSide(int dx, int dy,
                                      int x, int y,
                                      int w, int h,
                                      int tx, int ty,
                                      int tw, int th) {
    // Check against each edge of the object
    if (overlaps(x, y, w, h, tx, ty, tw, th)) {
      final int hL = tx, hR = tx + tw;
      final int hT = ty, hB = ty + th;

      // The edges are grown by the box size so the box's top-left corner can be traced as a point.
      // The left side is hit once x passes tx - w.
      final int dxL = hL - w;
      final int dxR = hR;

      // Stays Integer.MAX_VALUE when there is no vertical movement
      int hD = Integer.MAX_VALUE;

      if (dy != 0) {
        // Top of object when moving down, bottom when moving up
        final int vY = (dy > 0) ? hT - h : hB;

        // These compare the x where the path meets the horizontal edge with the edge's two ends,
        // all scaled by dy to avoid division. For example, dx 2, dy 4 and an edge 8 below gives xR
        // 16, an x shift of 16 / 4 = 4.
        final int xR = (vY - y) * dx;
        final int xL = (dxL - x) * dy;
        final int xE = (dxR - x) * dy;

        // The XOR is true when xR lies strictly between the two ends, whichever is larger, so it
        // works for either sign of dy. Equality counts a corner as a hit.
        if ((xR > xL) ^ (xR > xE) || (xR == xL) || (xR == xE))
          return (dy > 0) ? 0 : 1;

        // Top of the side span, grown by the box height like the horizontal edges.
        hD = hT - h;

        if (dx != 0) {
          // Left side of object when moving right, right side when moving left
          final int vX = (dx > 0) ? hL - w : hR;

          // Same test with the axes swapped, scaled by dx instead.
          final int yR = (vX - x) * dy;
          final int yT = (hD - y) * dx;
          final int yB = (hB - y) * dx;

          // Collision found: Sprite hit block's side
          if ((yR > yT) ^ (yR > yB) || (yR == yT) || (yR == yB))
            return (dx > 0) ? 2 : 3;
        }
      }
      // The boxes overlap but no path test hit. With no vertical movement the side comes from dx
      // (a dx of 0 gives the right side); otherwise top or bottom comes from dy.
      return (hD == Integer.MAX_VALUE) ? ((dx > 0) ? 2 : 3) : ((dy > 0) ? 0 : 1);
    }
    // Returns -1 whenever the boxes do not overlap now, whatever the movement.
    return -1;
  }

  /***
   * Checks a sprite against the top edge of a platform it can stand on.
   * 
   * @param s The sprite to work with.
   * @param ox X-location of the object.
   * @param oy Y-location of the object.
   * @param ow Width of the object.
   * @param oh Height of the object.
   * @return An integer indicating the type of contact, as follows:
   *     {@code 0} If none;
   *     {@code 1} If the falling sprite landed on the top edge;
   *     {@code 2} If the sprite was already resting on the top edge.
   */
  public static final int moveVertical(Sprite s,
                               int ox, int oy,
                               int ow, int oh) {
    final int x = s.getX(), y = s.getY();
    int affecting = 0;
    // Position that puts the bottom of the first box on the platform's top.
    final int hy = oy - s.bounds[1] - s.bounds[3];
    final int j;

    // j is the net vertical movement this tick, and positive means falling.
    if ((j = s.moveY + s.pendingY) > 0 &&
      overlaps(x + s.bounds[0],
               y + s.bounds[1], s.bounds[2],
               s.bounds[3], ox, oy, ow, oh)) {

      // Landing needs the previous position (y minus moveY) at or above the standing position and
      // the current one at or below it.
      if (y - s.moveY <= hy &&
          y >= hy) {
        affecting = 1;
      }
    }
    else if (j == 0 &&
       overlaps(x + s.bounds[0], y + s.bounds[1] + s.bounds[3], s.bounds[2], 1,
               ox, oy, ow, 1)) {
      
      // With no net vertical movement, a one-pixel strip under the box touching the platform's top
      // row counts as standing.
      affecting = 2;
    }
    if (affecting != 0) {

      // Immediately adjust sprite to standing position
      s.setPosition(x, hy);
      // Flag 16 is cleared for both landing and standing.
      s.setFlag(16, 0);
    }
    return affecting;
  }

  /**
   * Performs collision detection and implementation for two sprite layers.
   */
  public static final void collideLayers(Node layerA, Node layerB) {
    if (layerA == null || layerB == null)
      return;

    // Sizes are read once. Every entry is cast, so both layers must hold only Sprites.
    final int sizeA = layerA.size(), sizeB = layerB.size();

    for (int i = 0; i < sizeA; ++i) {
      Sprite spriteA = (Sprite)layerA.get(i);

      for (int j = 0; j < sizeB; ++j) {
        Sprite spriteB = (Sprite)layerB.get(j);
        // Each pair is tested once, and collideSprites records the contact on both sprites.
        collideSprites(spriteA, spriteB);
      }
    }
  }

  /**
   * Compares two sprites for collision and updates their hit data.
   * 
   * @param a The first of two sprites to compare.
   * @param b The second sprite in the bounding box comparison.
   */
  public static final void collideSprites(Sprite a, Sprite b) {

    // Acquire the offsets of the boxes active in the current frames
    final int[] edgesA = a.getEdgeIndices();
    // Offsets into bounds (five values per box) of the boxes active in the current frame.
    final int[] edgesB = b.getEdgeIndices();
    final int
      lengthA = edgesA.length,
      lengthB = edgesB.length;
    final int aX = a.getX(), aY = a.getY();
    final int bX = b.getX(), bY = b.getY();

    for (int i = 0; i < lengthA; ++i) {
      // Check the box type
      switch (a.bounds[edgesA[i] + 4] & 0xff) {
        // Type 1 box of a against type 5 boxes of b
        case 1:
          for (int j = 0; j < lengthB; ++j) {
            if ((b.bounds[edgesB[j] + 4] & 0xff) != 5)
              continue;

            if (overlaps(aX + a.bounds[edgesA[i]],
                    aY + a.bounds[edgesA[i] + 1],
                      a.bounds[edgesA[i] + 2],
                      a.bounds[edgesA[i] + 3],
                      bX + b.bounds[edgesB[j]],
                      bY + b.bounds[edgesB[j] + 1],
                      b.bounds[edgesB[j] + 2],
                      b.bounds[edgesB[j] + 3])) {

              // Flag 17 marks the sprite whose type 5 box was hit;
              // both sprites record the contact
              b.setFlag(17, 1);
              // Each entry holds the other sprite's box offset and type, then this sprite's own
              // box offset and type.
              b.addContact(a,
                       edgesA[i], 1,
                       edgesB[j], 5);
              a.addContact(b,
                       edgesB[j], 5,
                       edgesA[i], 1);
            }
          }
          break;

        // Type 5 box of a against type 1 boxes of b
        case 5:
          // Mirror of case 1 with the roles swapped, so flag 17 again goes to the sprite owning
          // the type 5 box.
          for (int j = 0; j < lengthB; ++j) {
            if ((b.bounds[edgesB[j] + 4] & 0xff) != 1)
              continue;
            final int aW = a.bounds[edgesA[i] + 2];
            final int aH = a.bounds[edgesA[i] + 3];
            final int aL = a.bounds[edgesA[i]];
            final int aT = a.bounds[edgesA[i] + 1];
            final int bW = b.bounds[edgesB[j] + 2];
            final int bH = b.bounds[edgesB[j] + 3];
            final int bL = b.bounds[edgesB[j]];
            final int bT = b.bounds[edgesB[j] + 1];

            if (overlaps(aX + aL, aY + aT, aW, aH,
                         bX + bL, bY + bT, bW, bH)) {

              a.setFlag(17, 1);
              a.addContact(b,
                       edgesB[j], 1,
                       edgesA[i], 5);
              b.addContact(a,
                       edgesA[i], 5,
                       edgesB[j], 1);
            }
          }
          break;
      }
    }

    for (int i = 0; i < lengthB; ++i) {

      // Type 4 boxes of b act as moving platforms for a
      if ((b.bounds[edgesB[i] + 4] & 0xff) == 4) {
        // b's per-tick displacement (moveX, moveY) is the platform's movement. a is carried along
        // and, when it lands, snapped on top.
        final int res = moveHorizontal(a, b.moveX, b.moveY,
          bX + b.bounds[edgesB[i]],
          bY + b.bounds[edgesB[i] + 1],
          b.bounds[edgesB[i] + 2],
          b.bounds[edgesB[i] + 3]);

        // Only a fresh landing is recorded; a resting contact moves the sprite but adds no entry.
        if (res == 1)
          a.addContact(b,
                   edgesB[i], 4,
                   0, 0);
      }

    }
  }

  /**
   * Resolves collision events based on hit data.
   * <p>
   * Assumes arrangement of the bounding array as a packed series of
   * quints (rectangular coordinates: top-left x, y, width, and height;
   * followed by a constant indicating the type of the box).
   *
   * @param a The hitting object, whose hit data must be up-to-date.
   * @param hitData A sequential block of collision data to react with.
   *
   * @see #moveVertical
   * @see #segmentSide
   */
  public static final void resolveCollisions(Sprite a, int[] hitData) {
    // Flag 3: collisions are disabled for this sprite
    if (a.getFlag(3) == 0x0) {
      // hitData holds boxes of five values each, so its length must be a multiple of five.
      final int hitsLen = hitData.length;
      int landed = 0, // Landed on a solid block
        platformContact = 0;   // Result of the platform check
      int movement;
      // Only the first box in bounds is tested against the hit data.
      final int x = a.bounds[0];
      final int y = a.bounds[1];
      final int w = a.bounds[2];
      final int h = a.bounds[3];

      for(int i = 0; i < hitsLen; i += 5) {

        final int tX;
        final int tY;

        switch (hitData[i + 4] & 0xff) {

          // Platform that can be stood on from above
        case 4:
          // Only the first platform contact counts, and later type 4 boxes are skipped. A resting
          // contact (2) also skips addBox.
          if (platformContact != 0 ||
              (platformContact = moveVertical(a, hitData[i], hitData[i + 1],
                           hitData[i + 2], hitData[i + 3])) != 1)
            continue;

          a.addBox(hitData[i], hitData[i + 1],
                      hitData[i + 2], hitData[i + 3],
                      hitData[i + 4]);
          break;

          // Solid block
        case 3:
          tX = a.getX();
          tY = a.getY();

          // The movement includes the platform carry in pendingX and the extra vertical movement in
          // pendingY.
          switch (movement = segmentSide(a.moveX + a.pendingX,
                            a.moveY + a.pendingY,
                            tX + x, tY + y, w, h,
                            hitData[i], hitData[i + 1],
                            hitData[i + 2], hitData[i + 3])) {
            // Landing on top
          case 0:
            // Puts the box bottom on the block's top. For example, block top 100, box y 4 and
            // height 20 give sprite y 76.
            a.setPosition(tX, hitData[i + 1] - h - y);
            a.setFlag(8, 1);
            a.setFlag(16, 0);
            landed = 1;
            break;

            // Hitting the bottom with the head
          case 1:
            // Puts the box top on the block's bottom edge.
            a.setPosition(tX, hitData[i + 1] + hitData[i + 3] - y);
            a.setFlag(9, 1);
            break;

            // Running into the block's left side
          case 2:
            // Puts the box right edge on the block's left edge.
            a.setPosition(hitData[i] - w - x, tY);
            a.setFlag(10, 1);
            break;

            // Running into the block's right side
          case 3:
            a.setPosition(hitData[i] + hitData[i + 2] - x, tY);
            a.setFlag(11, 1);
            break;

            // Collision not detected; do nothing
          default:
            break;
          }
          // Any edge hit is recorded after the sprite has been moved clear.
          if (movement != -1) {
            a.addBox(hitData[i], hitData[i + 1],
                        hitData[i + 2], hitData[i + 3],
                        hitData[i + 4]);
          }
          break;

          default:
            // Detect collision with bounding box
            final int boxX = a.getX() + x;
            final int boxY = a.getY() + y;

            // Other box types only record the overlap and never move the sprite.
            if (overlaps(boxX, boxY, w, h,
                         hitData[i], hitData[i + 1],
                         hitData[i + 2], hitData[i + 3])) {
              a.addBox(hitData[i], hitData[i + 1],
                          hitData[i + 2], hitData[i + 3],
                          hitData[i + 4]);
            }
            break;
        }
      }

      // Flag 16: airborne; set when nothing below supports the sprite
      if (a.getFlag(16) == 0 &&
          a.getFlag(12) == 0x0 &&
          landed == 0 &&
          platformContact == 0 &&
          findHitIndex(a.getX() + x, a.getY() + y + h, w, 1,
                   hitData, 3) == -1) {
        // Reached only after a one-pixel strip under the box found no solid block (type 3).
        a.setFlag(16, 1);
      }
      // Flag 12 lasts one tick; moveHorizontal sets it again on the next platform contact.
      a.setFlag(12, 0x0);
    }
  }

  /**
   * Resolves collision events based on hit data.
   * 
   * @param layer The hitting objects, whose hit data must be up-to-date.
   * @param hitData A sequential block of collision data to react with.
   * @see #resolveCollisions
   */
  public static final void resolveLayerCollisions(Node layer, int[] hitData) {
    int size = layer.size();
    Sprite s;

    for (int i = 0; i < size; ++i) {
      // Every entry is cast to Sprite, and all sprites react to the same hitData.
      s = (Sprite)layer.get(i);
      resolveCollisions(s, hitData);
    }
  }

  /**
   * Handles one queued input event.
   */
  public abstract int handleEvent(int command,
                                int arg1, int arg2,
                                Object arg3);

  // Dispatches the queued input events
  protected final void processEvents() {
    int queueTemp = 0;
    // pop returns 0 when empty, so an event packing to 0 would end the loop. Pushed types are 1 to
    // 5, never 0. Events left when stopped stay queued.
    while (!stopped &&
          (queueTemp = eventQueue.pop()) != 0) {
      // This reverses packEvent: the low 8 bits are the type, and bits 8-19 and 20-31 are
      // sign-extended back. packEvent(3, 100, 200) gives 3, 100 and 200, while a value above 2047
      // comes back negative.
      handleEvent(queueTemp & 0xff, (queueTemp << 12) >> 20, 
                     (queueTemp >> 20), this);
    }
  }
  protected void init() {}

  /**
   * Finds the first box of the given type that overlaps a rectangle.
   * 
   * @param x Minimum x-axis location of the rectangle.
   * @param y Minimum y-axis location of the rectangle.
   * @param w Width of the rectangle.
   * @param h Height of the rectangle.
   * @param hitData Packed boxes, five values each.
   * @param collideType Box type to match.
   * @return Offset of the box in {@code hitData}, or {@code -1}.
   *
   * @see #overlaps
   */
  public static final int findHitIndex(int x, int y,
                                       int w, int h,
                                       int[] hitData,
                                       int collideType) {
    final int length = hitData.length;

    for (int i = 0; i < length; i += 5) {
      // Types are compared exactly, without the & 0xff mask used elsewhere.
      if (hitData[i + 4] == collideType) {
        if (overlaps(x, y, w, h,
              hitData[i], hitData[i + 1],
              hitData[i + 2], hitData[i + 3]))
          return i;
      }
    }

    // Also returns -1 for an empty hitData.
    return -1;
  }

  /**
   * Intervals are half-open, so boxes that only touch do not overlap. A box at x 0 with width 10
   * and one at x 10 give false.
   */
  public static final boolean overlaps(int x1, int y1,
                          int w1, int h1,
                          int x2, int y2,
                          int w2, int h2) {
    return ((x1 + w1 > x2) ^ (x1 >= x2 + w2)) &&
           ((y1 + h1 > y2) ^ (y1 >= y2 + h2));
  }

  /**
   * Reports whether the main boxes of two sprites overlap.
   *
   * @param spriteA The first sprite to compare.
   * @param spriteB The second sprite to determine overlap regarding.
   *
   * @see #overlaps
   */
  public static final boolean spritesOverlap(Sprite spriteA,
                            Sprite spriteB) {
    // Only the first box of each sprite is compared.
    return overlaps(
      spriteA.getX() + spriteA.bounds[0],
      spriteA.getY() + spriteA.bounds[1],
      spriteA.bounds[2], spriteA.bounds[3],
      spriteB.getX() + spriteB.bounds[0],
      spriteB.getY() + spriteB.bounds[1],
      spriteB.bounds[2], spriteB.bounds[3]);
  }

  // Queue keyboard and pointer events
  protected final void keyPressed(int pressed) {
    // Key codes keep only 12 bits, and the handler sees them sign-extended from bit 11.
    eventQueue.push(packEvent(1, pressed, 0));
  }

  protected final void keyReleased(int released) {
    eventQueue.push(packEvent(2, released, 0));
  }

  /**
   * Returns a packed integer representing (up to) three arguments.
   */
  public final int packEvent(int argHi, int argMd, int argLo) {
    // Type goes in bits 0-7, argMd in 8-19 and argLo in 20-31; wider values are truncated.
    return (argHi & 0xff) |
           ((argMd & 0xfff) << 8) |
           ((argLo & 0xfff) << 20);
  }

  public static final int max(int a, int b) {
    return (a > b) ? a : b;
  }

  public static final int min(int a, int b) {
    return (a < b) ? a : b;
  }

  protected final void pointerDragged(int x, int y) {
    // Event types are 1 key press, 2 key release, 3 pointer press, 4 drag and 5 pointer release.
    eventQueue.push(packEvent(4, x, y));
  }

  protected final void pointerPressed(int x, int y) {
    eventQueue.push(packEvent(3, x, y));
  }

  protected final void pointerReleased(int x, int y) {
    eventQueue.push(packEvent(5, x, y));
  }

  /**
   * Returns a random value between the two bounds.
   */
  public static final int randomRange(int nMin, int nMax) {
    if ( nMin > nMax ) {
      int swap = nMin;
      nMin = nMax;
      nMax = swap;
    } 

    // The mask clears the sign bit so the remainder is never negative. The result lies in [nMin,
    // nMax), and the bounds must differ because their difference is the divisor.
    return nMin + ((random.nextInt() & 0x7FFFFFFF) % (nMax - nMin));
  }

  protected int framePeriod, targetFps;
  protected IntQueue eventQueue;
  protected boolean stopped;

  /** Contains main game loop. */
  public final void runGameLoop(Display display) {
    // The queue exists before the canvas is shown, so input callbacks find it.
    eventQueue = new IntQueue(16);
    init();
    // Display this as the current screen, unless it already is: MicroEmulator notifies a screen
    // shown again that it is hidden, which would pause the game
    if (!isShown()) display.setCurrent(this);

    long loopStarted = System.currentTimeMillis();
    boolean slowDown = false;

    while (!stopped) {
      processEvents();

      // No update while still sleeping off a long frame period
      if (this.targetFps >= 0 &&
        slowDown == false) {
        // Receives the scheduled start of this frame, not the current time. A negative fps never
        // reaches here.
        update(loopStarted);
      }

      final long delta =
        System.currentTimeMillis();

      // Sleep for the rest of the frame period, at most 50 ms at a time
      if (framePeriod > 0) {
        final int sleep =
          max(0, framePeriod -
          (int)(delta - loopStarted));

        // Long waits are split into 50 ms sleeps. loopStarted is kept, so the remaining time
        // shrinks, and the next pass skips update.
        if (sleep > 50) {
          sleepMs(50);
          slowDown = true;
        } else {
          sleepMs(sleep);
          // The next frame starts where this sleep should end. When already late the sleep is 0
          // and timing restarts from now.
          loopStarted = delta + sleep;
          slowDown = false;
        }
      } else
        slowDown = false;
    }
  }

  /**
   * Sets the frame rate used in {@link #runGameLoop}. A negative rate
   * gives a fixed period of 50, zero disables pacing, and any other
   * rate gives a period of 1000000 / fps.
   */
  public final void setFps(int fps) {
    targetFps = fps;
    framePeriod = (fps < 0 )? 50 :
                  ((fps == 0)? 0 : (1000000 / fps));
  }

  public static final void sleepMs(int ms) {
    try {
      // An interruption ends the sleep early and is ignored.
      Thread.sleep(ms);
    } catch(InterruptedException e){}
  }

  protected abstract void update(long now);
}
