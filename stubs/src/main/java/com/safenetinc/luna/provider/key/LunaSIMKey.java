/*
 * Stand-in for the SafeNet Luna library's key object: see com.safenetinc.luna.LunaSlotManager.
 * The key stays in its slot: it exports no encoding and signs only through LunaProvider, while its slot is
 * logged in.
 */
package com.safenetinc.luna.provider.key;

import java.security.PrivateKey;

public class LunaSIMKey implements LunaPrivateKey {
    private final int slot;
    private final PrivateKey key;

    public LunaSIMKey() {
        this(0, null);
    }

    public LunaSIMKey(int slot, PrivateKey key) {
        this.slot = slot;
        this.key = key;
    }

    public int getSlot() {
        return slot;
    }

    public PrivateKey getPrivateKey() {
        return key;
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
