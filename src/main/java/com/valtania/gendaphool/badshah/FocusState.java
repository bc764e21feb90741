package com.valtania.gendaphool.badshah;

/**
 * Whether an AudioService holds audio focus.
 */
public enum FocusState {
    HAS_FOCUS,
    NO_FOCUS
}
