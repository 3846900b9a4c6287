package com.ixtenix.unity.popup.library;

/**
 * Told when the floating view was dropped on the trash and removed.
 */
public interface FloatingViewListener
{
    void onFinishFloatingView();
}
