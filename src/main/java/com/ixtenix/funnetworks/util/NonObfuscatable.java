package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose field names are read and written as JSON, so their names must stay as they are.
 */
public interface NonObfuscatable {
}
