package com.pellevel.actiongame;

/**
 * Receives events: 1 key press, 2 key release, 3 pointer press,
 * 4 drag, 5 pointer release and 9 a finished animation.
 */
public interface EventHandler {
  int handleEvent(int command, int arg1, int arg2, Object arg3);
}
