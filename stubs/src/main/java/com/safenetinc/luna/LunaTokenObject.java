/*
 * Stand-in for the SafeNet Luna library's handle of an object on a token: holds nothing here.
 */
package com.safenetinc.luna;

public class LunaTokenObject {
}
