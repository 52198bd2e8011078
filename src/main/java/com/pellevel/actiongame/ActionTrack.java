package com.pellevel.actiongame;

/**
 * Steps through a track of actions, four ints a step: movement, action,
 * variant and the number of ticks the step lasts. After its last step the
 * track starts again from the first.
 */
public class ActionTrack {
  /** The running step; null before the first one. */
  public int[] current;

  /** True once the last step has run, until the track starts again. */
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
    if (current != null && --ticksLeft > 0) {
      return false;
    }

    // The last step has run: the track ends here and starts afresh on the next call
    if (position >= steps.length) {
      reset();
      finished = true;
      return false;
    }

    finished = false;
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
