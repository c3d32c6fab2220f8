/*
 * Names three drag outcomes: IGNORE, SELECT and MOVE, in that order.
 */
package app.ui;

public enum DragAction { IGNORE, SELECT, MOVE }
