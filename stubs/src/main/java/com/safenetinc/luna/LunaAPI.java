/*
 * Stand-in for the SafeNet Luna library's API handle: see LunaSlotManager.
 * Finalize() ends all sessions and makes the library unusable until Initialize().
 */
package com.safenetinc.luna;

public class LunaAPI {
    private final LunaSlotManager slotManager;
    volatile boolean initialized = true;

    LunaAPI(LunaSlotManager slotManager) {
        this.slotManager = slotManager;
    }

    public void Finalize() {
        initialized = false;
        slotManager.logout();
    }

    public void Initialize() {
        initialized = true;
    }
}
