/*
 * Stand-in for the SafeNet Luna library's login roles: see LunaSlotManager.
 */
package com.safenetinc.luna;

public enum UserRole {
    CRYPTO_USER
}
