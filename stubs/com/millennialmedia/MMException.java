// Stand-in for the Millennial Media SDK's MMException (an outside ad service).
package com.millennialmedia;

public class MMException extends Exception {
	public MMException(String message) {
		super(message);
	}
}
