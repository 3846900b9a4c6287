package com.ixtenix.funnetworks.game;

/**
 * The store's game services, as the app keeps them.
 */
public interface GameCenter {
}
