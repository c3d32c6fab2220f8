package app.ui;

/** Seen only in EnumMappings' tables; its constants' names are not in the tree, only their count. */
public enum Kind {
    FIRST, SECOND, THIRD
}
