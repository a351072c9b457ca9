/*
 * Stand-in for the SafeNet Luna library's session manager: see LunaSlotManager.
 */
package com.safenetinc.luna;

public class LunaSessionManager {

    /**
     * Ends the sessions of the slot: it is logged out.
     */
    public static void closeAllSessions(int slot) {
        LunaSlotManager slotManager = LunaSlotManager.getInstance();
        synchronized (slotManager) {
            LunaSlotManager.Token token = slotManager.getLoggedInToken();
            if (token != null && token.slot == slot) {
                slotManager.logout();
            }
        }
    }
}
