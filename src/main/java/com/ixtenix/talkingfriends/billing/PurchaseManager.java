package com.ixtenix.talkingfriends.billing;

/**
 * The store's billing, as the app keeps it.
 */
public interface PurchaseManager {
}
