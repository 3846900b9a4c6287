// Stand-in for the Facebook Audience Network SDK's Ad (an outside ad service).
package com.facebook.ads;

public interface Ad {
}
