/*
 * Points the Luna provider's KeyStore.Luna entry at a queue-backed stub filled from the given
 * entries, and overrides login to return true, so vault init can run against in-memory objects.
 */
package dk.dortaren.nsp.nll;

import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;

public class LunaCredentialVaultStub extends LunaCredentialVault {

    public LunaCredentialVaultStub() {
        this(null);
    }

    public LunaCredentialVaultStub(List<Map.Entry<String, Object>> entries) {
        // Throws NullPointerException if no provider named LunaProvider is registered.
        Provider provider = Security.getProvider("LunaProvider");

        provider.put("KeyStore.Luna", LunaKeyStoreStub.class.getName());
        LunaKeyStoreStub.init(entries);

    }

    @Override
    public synchronized boolean init() {
        return super.init();

    }

    protected synchronized boolean login() {
        return true;
    }

}
