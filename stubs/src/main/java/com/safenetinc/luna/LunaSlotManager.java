/*
 * Stand-in for the SafeNet Luna library's slot manager, with the HSM itself simulated: see the README.
 * System property luna.slots lists PKCS12 token files, comma-separated; slot N (from 1) is the N-th file, its
 * token label the file's name without extension, its password the file's password. With the optional system
 * property luna.sessionSeconds a login ends by itself that many seconds after it was made.
 */
package com.safenetinc.luna;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class LunaSlotManager {
    private static final LunaSlotManager INSTANCE = new LunaSlotManager();

    private final LunaAPI lunaAPI = new LunaAPI(this);
    private Token token;

    /**
     * The opened token of the logged-in slot, which the Luna key store reads.
     */
    public static final class Token {
        public final int slot;
        public final KeyStore store;
        public final char[] password;
        private final long end;

        private Token(int slot, KeyStore store, char[] password, long end) {
            this.slot = slot;
            this.store = store;
            this.password = password;
            this.end = end;
        }
    }

    public static LunaSlotManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean login(int slot, UserRole role, String password) {
        if (!lunaAPI.initialized || !isTokenPresent(slot) || password == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(slotFiles()[slot - 1])) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            String seconds = System.getProperty("luna.sessionSeconds");
            long end = seconds == null ? Long.MAX_VALUE : System.currentTimeMillis() + 1000 * Long.parseLong(seconds);
            token = new Token(slot, store, password.toCharArray(), end);
            return true;
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * @return the logged-in slot's token, or null when no session is open.
     */
    public synchronized Token getLoggedInToken() {
        return token != null && System.currentTimeMillis() < token.end ? token : null;
    }

    public boolean isLoggedIn() {
        return getLoggedInToken() != null;
    }

    public synchronized void logout() {
        token = null;
    }

    public int getNumberOfSlots() {
        return slotFiles().length;
    }

    public boolean isTokenPresent(int slot) {
        return slot >= 1 && slot <= getNumberOfSlots() && slotFiles()[slot - 1].isFile();
    }

    public String getTokenLabel(int slot) {
        return slotFiles()[slot - 1].getName().replaceFirst("\\.[^.]*$", "");
    }

    public LunaAPI getLunaAPI() {
        return lunaAPI;
    }

    private static File[] slotFiles() {
        String slots = System.getProperty("luna.slots", "").trim();
        if (slots.isEmpty()) {
            return new File[0];
        }
        String[] names = slots.split(",");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(names[i].trim());
        }
        return files;
    }
}
