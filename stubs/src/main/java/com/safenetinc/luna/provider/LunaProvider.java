/*
 * Stand-in for the SafeNet Luna JCA provider: see com.safenetinc.luna.LunaSlotManager.
 * Key store type "Luna" reads the logged-in slot's token; SHA1withRSA signs with its keys while the slot is
 * logged in, and verifies with the JDK's RSA.
 */
package com.safenetinc.luna.provider;

import com.safenetinc.luna.LunaSlotManager;
import com.safenetinc.luna.provider.key.LunaSIMKey;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class LunaProvider extends Provider {

    public LunaProvider() {
        super("LunaProvider", 1.0, "Luna HSM stand-in");
        put("KeyStore.Luna", LunaKeyStoreSIM.class.getName());
        put("Signature.SHA1withRSA", SHA1withRSA.class.getName());
    }

    public static final class SHA1withRSA extends SignatureSpi {
        private final Signature rsa;
        private LunaSIMKey key;

        public SHA1withRSA() throws GeneralSecurityException {
            rsa = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            key = null;
            rsa.initVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            if (!(privateKey instanceof LunaSIMKey)) {
                throw new InvalidKeyException("Not a Luna key");
            }
            key = (LunaSIMKey) privateKey;
            // Unlike the Luna provider, whose private-key operations run inside the HSM, this
            // signs in the JVM with the JDK's SunRsaSign on the key's private key. The slot's
            // login is checked only later, in engineSign.
            rsa.initSign(key.getPrivateKey());
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            rsa.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            rsa.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            LunaSlotManager.Token token = LunaSlotManager.getInstance().getLoggedInToken();
            if (token == null || token.slot != key.getSlot()) {
                throw new SignatureException("Slot " + key.getSlot() + " is not logged in");
            }
            return rsa.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return rsa.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
