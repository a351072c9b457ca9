/*
 * Wraps any Key as an object that is both a Luna private key and a standard PrivateKey, passing
 * algorithm, format and encoding through to the wrapped key.
 */
package dk.dortaren.nsp.nll;

import com.safenetinc.luna.provider.key.LunaPrivateKey;

import java.security.Key;
import java.security.PrivateKey;

/**
 * Privat nøgle i HSM dummy implementaion
 *
 */
public class LunaPrivateKeyStub implements LunaPrivateKey, PrivateKey {


    /**
     * Must be non-null, because every getter dereferences it.
     */
    private final Key ref;
    private static final long serialVersionUID = -5024017453175388587L;

    public LunaPrivateKeyStub(Key key) {
        this.ref = key;
    }


    @Override
    public String getAlgorithm() {
        return ref.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return ref.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return ref.getEncoded();
    }
}
