/*
 * Stand-in for the SafeNet Luna key store: see com.safenetinc.luna.LunaSlotManager.
 * load(null, null) reads the logged-in slot's token; with no login the store is empty. Keys come out as
 * LunaSIMKey, certificates as LunaCertificateX509. The store is read-only.
 */
package com.safenetinc.luna.provider;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.X509.AsnCertificate;
import com.safenetinc.luna.provider.key.LunaSIMKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every write method throws here, whereas the Luna key store can save keys and certificates on the
 * token as objects.
 */
public class LunaKeyStoreSIM extends KeyStoreSpi {
    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Certificate> certificates = new HashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        keys.clear();
        certificates.clear();
        LunaSlotManager.Token token = LunaSlotManager.getInstance().getLoggedInToken();
        if (token == null) {
            return;
        }
        try {
            for (String alias : Collections.list(token.store.aliases())) {
                if (token.store.isKeyEntry(alias)) {
                    keys.put(alias, new LunaSIMKey(token.slot, (PrivateKey) token.store.getKey(alias, token.password)));
                }
                X509Certificate certificate = (X509Certificate) token.store.getCertificate(alias);
                if (certificate != null) {
                    certificates.put(alias, new LunaCertificateX509(null, new AsnCertificate(certificate)));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not read the token in slot " + token.slot, e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        return keys.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = certificates.get(alias);
        return keys.containsKey(alias) && certificate != null ? new Certificate[] {certificate} : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
            if (entry.getValue().equals(cert)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public Enumeration<String> engineAliases() {
        Set<String> aliases = new TreeSet<>(keys.keySet());
        aliases.addAll(certificates.keySet());
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return keys.containsKey(alias) || certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return Collections.list(engineAliases()).size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return certificates.containsKey(alias) && !keys.containsKey(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("The Luna key store is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("The Luna key store is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("The Luna key store is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("The Luna key store is read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The Luna key store is read-only");
    }
}
