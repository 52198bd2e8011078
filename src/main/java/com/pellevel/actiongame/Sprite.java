package com.pellevel.actiongame;

import javax.microedition.lcdui.Graphics;

/**
 *  Animated drawable with collision boxes, state flags and
 *  a record of the sprites it touched in the current tick.
 */
public class Sprite extends Drawable {

  /** Set once a non-looping animation has played to its end. */
  protected boolean animationDone;

  /** Animation data, one packed array per animation. */
  public int[][] frameTable;

  /** Current collision data of the sprite. */
  public int[] hitData = new int[50];

  // Number of the last box recorded in hitData
  public int hitCount;

  /** Index of the current animation. */
  public int animIndex;

  // Offset of the last frame in the current animation
  protected int lastAnimPos;

  // Whether the current animation repeats
  protected boolean looping;

  // Current animation data
  protected int[] currentAnim;

  /** Offset in animation data being read/cycled. */
  public int animPos;
  protected int frameTicks;

  /** Extra movement picked up in the current tick. */
  public int pendingX, pendingY;

  /** State bitmask. */
  public int stateBits;
  protected int frameDuration, frameStep;

  /** Horizontal displacement applied in the last tick. */
  public int lastMoveX;

  /** Horizontal displacement per tick of the current animation. */
  public int moveX;

  /** Vertical displacement per tick of the current animation. */
  public int moveY;

  /** Collision boxes, five values each: x, y, width, height and type. */
  public int[] bounds;

  /**
   * Sprites touched in the current tick, with four values each in
   * {@link #contactData}.
   */
  public Sprite[] contacts;
  public int[] contactData;
  public int contactCount;

  /** Default constructor. */
  public Sprite() {
    // Room for 10 contacts of four values each; hitData likewise holds 10 boxes of five.
    contactData = new int[40];
    contacts = new Sprite[10];
    reset();
  }

  // Called once per tick before the animation advances
  public void onTick() {
  }

  /**
   * Records contact with another sprite.
   *
   * @see #contacts
   */
  public final int addContact(Sprite other,
                   int otherBox, int otherType,
                   int ownBox, int ownType) {

    // contactCount is -1 after advance, so the first contact goes to index 0. After 10 entries,
    // further contacts are dropped and -1 is returned.
    ++contactCount;

    // Check for sprite table overflow
    if (contactCount <= 0x09) {
      final int toIndex = contactCount << 2;

      contacts[contactCount] = other;

      contactData[toIndex] = otherBox;
      contactData[toIndex + 1] = otherType;
      contactData[toIndex + 2] = ownBox;
      contactData[toIndex + 3] = ownType;

      return contactCount;
    }

    contactCount = 9;
    return -1;
  }

  // Records a box the sprite collided with
  public final int addBox(int x, int y, int w, int h, int edge) {
    // Same scheme as addContact: index 0 comes first and at most 10 boxes are kept.
    ++hitCount;

    if (hitCount <= 9) {
      final int index = hitCount * 5;
      hitData[index]  = x;
      hitData[index + 1]= y;
      hitData[index + 2]= w;
      hitData[index + 3]= h;
      hitData[index + 4]= edge;

      return hitCount;
    }
    hitCount = 9;

    return -1;
  }

  /**
   * Starts an animation from the frame table and loads its first
   * frame as current data.
   * 
   * @param animIndex Index of the animation in the frame table.
   * @param repeat True if the animation should loop.
   */
  public final void playAnim(int animIndex, boolean repeat) {
    if (frameTable == null ) {
      return;
    }

    frameStep = 1;
    this.animIndex = animIndex;
    looping = repeat;
    // resetFrame reads currentAnim, so it must be set first.
    currentAnim = frameTable[animIndex];
    // Word 0 holds per-tick x movement in the low 16 bits and y in the high 16, both signed.
    // 0xFFFE0003 gives 3 and -2.
    moveX = (short)(currentAnim[0] & 0xFFFF);
    moveY = (short)((currentAnim[0] >> 16) & 0xFFFF);

    resetFrame();

    lastAnimPos = 1;
    int frameLength = 1;
    
    // find the offset of the last frame in this animation
    while ((frameLength += ((currentAnim[frameLength] >> 8)*2)+2) < currentAnim.length) {
      lastAnimPos = frameLength;
    }
  }

  public final void paint(Graphics g) {
    int tx = 0, ty = 0;
    int partId = 0;

    if (parts != null && visible && currentAnim != null) {
      for (int i=0, cnt = (currentAnim[animPos] >> 8); i<cnt; ++i) {

        // each part of the frame: packed part id, then packed x/y offset
        if (currentAnim != null) {
          // Part word holds the parts index in bits 12-19 and the frame index in bits 20-29.
          partId = currentAnim[animPos + 1 + (i << 1)];
          // Offset word holds signed x in bits 0-11 and signed y in bits 12-23. 0x00FFF005 gives x
          // 5, y -1.
          int data = currentAnim[animPos + 2 + (i << 1)];

          tx = g.getTranslateX();
          ty = g.getTranslateY();
          g.translate((data << 20) >> 20, (data << 8) >> 20);
          
        }
        final int type = (partId >> 12) & 0xFF;
        paintPart(g, parts[type], (partId >> 20) & 0x03FF, type);

        // Return to original location
        g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
      }
    }
  }

  /** Returns the distinct offsets into {@link #bounds} of the boxes active in the current frame. */
  public final int[] getEdgeIndices() {
    int[] offsets = new int[4];
    // The box-index word follows the frame's parts.
    final int boxWord = (currentAnim[animPos + ((currentAnim[animPos] >> 8)*2) + 1]);
    int dropped = 0;

    // one signed byte per box index; negative bytes mark unused slots
    for(int i = 3; i >= 0; --i) {
      // Byte i is counted from the most significant end, sign-extended, then times 5 for its
      // offset in bounds. 0x0001FFFF gives offsets 0 and 5.
      offsets[i] = ((boxWord << (i << 3)) >> 24) * 5;

      if (offsets[i] < 0)
        ++dropped;
    }

    // Create a smaller array, without negative indices
    int[] active = new int[4 - dropped];
    int count = 0;

    for (int i = 0; i < 4; ++i) {
      if (offsets[i] >= 0) {
        active[count] = offsets[i];
        ++count;
      }
    }

    // Prune non-unique edges by setting to -1;
    // then create a final, unique array
    dropped = 0;

    for (int later = 1, n = active.length; later < n; ++later) {
      for (int back = 1; later - back >= 0; ++back) {
        // Later duplicates are dropped, and first occurrences keep their order.
        if (active[later] == active[later - back]) {
          active[later] = -1;
          ++dropped;
          break;
        }
      }
    }

    offsets = new int[active.length - dropped];
    int next = 0;
    for (int i = 0; i < active.length; ++i) {
      if (active[i] != -1) {
        offsets[next] = active[i];
        ++next;
      }
    }

    return offsets;
  }

  /**
   * Returns the state of a flag of the given type in the sprite's
   * bitmask.
   */
  public final int getFlag(int type) {
    // The unsigned shift lets flag 31 read as 0 or 1.
    return (stateBits >>> type) & 1;
  }

  /** Calculates the center of the sprite. */
  public final int centerX() {
    // Halving rounds down for odd widths.
    return posX + bounds[0] + (bounds[2] >> 1);
  }

  /** Calculates the center of the sprite. */
  public final int centerY() {
    return posY + bounds[1] + (bounds[3] >> 1);
  }

  /** Indicates whether the sprite has completed its animation. */
  public final boolean animDone() {
    return animationDone;
  }

  // Reports a finished animation to the listener
  protected final void notifyEvent(int id) {
    if (listener != null)
      listener.handleEvent(9, id, 0, this);

  }

  /** Resets a sprite to its default set of properties. */
  public final void reset() {
    setFlag(0, 0);
  }

  public final void resetFrame() {
    frameTicks = 0;
    animationDone = false;
    animPos = 1;
    // The header's low 8 bits give the first frame's duration.
    frameDuration = currentAnim[animPos] & 0xFF;
  }

  public final void setFrames(int[][] frameData) {
    frameTable = frameData;

    // setup first animation and run
    playAnim(0, false);
  }

  /**
   * Changes or inverts flags in a sprite.
   * Behavior is determined by the given mode of operation:
   * 0 turns the flag off, 1 turns it on, and any other value
   * reverses it.
   *
   * @see #getFlag
   */
  public final void setFlag(int toChange, int changeType) {

    switch (changeType) {
      // turn off flag
      case 0:
        stateBits &= ~(1 << toChange);
        break;

      // turn on flag
      case 1:
        stateBits |= 1 << toChange;
        break;

      // reverse state
      default:
        if (((stateBits >>> toChange) & 1) == 0) {
          stateBits |= 1 << toChange;
        } else {
          stateBits &= ~(1 << toChange);
        }
        break;
    }
  }

  /** Updates the sprite and its animation by one tick. */
  public final void advance(long elapsed) {
    // Flag 0: the sprite is frozen
    if (getFlag(0) != 1) {

      // Flag 1: skip the sprite's own tick logic
      if (getFlag(1) != 1) {
        onTick();
      }

      // Reset per-tick movement, hits and contacts
      pendingY = 0;
      // Cleared after onTick, so contacts and hits are collected fresh each tick. A value of -1
      // makes the next add use index 0.
      pendingX = 0;
      hitCount = -1;
      contactCount = -1;
      super.advance(elapsed);

      if (animationDone || currentAnim == null) {
        return;
      }

      if (!advanceFrame(frameStep)) {
        if (looping) {
          // restart the animation, keeping this tick's step
          resetFrame();
          // Counts this tick against the restarted first frame.
          frameTicks += frameStep;
        } else {
          // nothing left, change state to finished
          animationDone = true;
          notifyEvent(animIndex);
        }
      }

      // Animation movement is applied even on the tick the animation ends.
      move(moveX, moveY);
      lastMoveX = moveX;
    }
  }

  /**
   * Advances the animation timer, moving to the next frame once the
   * current one has run its duration.
   *
   * @return False if a non-looping animation has ended, or the last
   *     frame has been passed.
   */
  public final boolean advanceFrame(int period) {

    if (frameTicks >= frameDuration) {
      // ensure we don't advance past the end of the animation
      if (animPos >= lastAnimPos ) {
        // The last frame's time is used up; looping sprites restart on this result.
        return false;
      }

      // load next frame:
      animPos += ((currentAnim[animPos] >> 8) *2) + 2;
      frameDuration = currentAnim[animPos] & 0xFF;
      frameTicks = 0;
    }

    // run current frame
    frameTicks += period;

    // the last frame of a non-looping animation has run out
    if (!looping &&
        (animPos >= lastAnimPos) &&
        frameTicks >= frameDuration) {
      // Ends a non-looping animation on the same tick its last frame runs out, not one tick later.
      return false;
    }

    return true;
  }

}
