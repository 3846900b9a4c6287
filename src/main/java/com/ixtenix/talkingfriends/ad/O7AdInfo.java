package com.ixtenix.talkingfriends.ad;

/**
 * The advertising id and whether it may be used.
 */
public class O7AdInfo {
	public String ID;
	public boolean isLAT;
	public boolean canUse;
}
