package com.pellevel.actiongame;

/** Simple integer event buffer with synchronized operations (pop / push). */
public final class IntQueue {
  private int[] buffer;
  private int count;
  private int head;
  private int tail;

  public IntQueue(int bufferSize) {
    if (bufferSize <= 0) {
      // Non-positive sizes fall back to 16.
      bufferSize = 16;
    }
    buffer = new int[bufferSize];
    clear();
  }

  public final void clear() {
    count = tail = head = 0;
  }

  /** @return The oldest integer in the queue or 0 if none exists. */
  public final int pop() {
    // Locks on the buffer so input callbacks and the loop thread can share the queue.
    synchronized (buffer) {
      if (count <= 0) {
        return 0;
      }

      final int value = buffer[head++];

      // Ring buffer; count tells full from empty when head equals tail.
      if (head >= buffer.length) {
        head = 0;
      }
      --count;

      return value;
    }
  }

  /** Adds an integer to the queue; returns false if the queue is full. */
  public final boolean push(int v) {
    synchronized (buffer) {
      if (count >= buffer.length) {
        return false;
      }

      buffer[tail++] = v;

      if (tail >= buffer.length) {
        tail = 0;
      }
      ++count;
    }

    return true;
  }

}
