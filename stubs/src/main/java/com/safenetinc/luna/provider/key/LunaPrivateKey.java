/*
 * Stand-in for the SafeNet Luna library's private key type: see com.safenetinc.luna.LunaSlotManager.
 */
package com.safenetinc.luna.provider.key;

import java.security.PrivateKey;

public interface LunaPrivateKey extends PrivateKey {
}
