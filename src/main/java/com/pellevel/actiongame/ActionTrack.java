package com.pellevel.actiongame;

/**
 * Steps through a track of actions, four ints a step: movement, action,
 * variant and the number of ticks the step lasts. The track repeats.
 */
public class ActionTrack {
  /** The running step; null before the first one. */
  public int[] current;

  /** True on the tick the track wraps back to its first step. */
  public boolean finished;

  protected final int[] steps;
  protected int position, ticksLeft;

  /** The steps are shared, never written. */
  public ActionTrack(int[] steps) {
    this.steps = steps;
  }

  /**
   * Counts one tick of the running step.
   *
   * @return True when a new step has become current.
   */
  public boolean next() {
    finished = false;
    if (current != null && --ticksLeft > 0) {
      return false;
    }

    if (position >= steps.length) {
      position = 0;
      finished = true;
    }
    if (current == null) {
      current = new int[4];
    }
    System.arraycopy(steps, position, current, 0, 4);
    ticksLeft = current[3];
    position += 4;
    return true;
  }

  /** Rewinds to the start of the track. */
  public void reset() {
    current = null;
    finished = false;
    position = 0;
  }
}
