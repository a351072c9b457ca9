/*
 * Runs LunaCredentialVault init against the stub keystore, with key and certificate under one
 * shared alias or under two aliases, each in both input orders. The stub hands out each alias's
 * entries in insertion order and casts them as they leave, so with a shared alias the input order
 * decides whether init works. Three tests expect both a certificate and a private key in the
 * system credential pair. The test that queues the certificate first under a shared alias instead
 * expects a ClassCastException from the key cast.
 */
package dk.dortaren.nsp.nll;

import com.safenetinc.luna.provider.LunaCertificateX509;
import com.safenetinc.luna.provider.key.LunaSIMKey;

import dk.dortaren.nsp.nll.security.LunaX509Certificate;
import dk.sosi.seal.vault.CredentialPair;

import java.security.cert.CertificateParsingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class TestLunaCredentialVault {

	@Test
	public void testLunaCredentialVaultUsingStubHvorKeyOgCertHavdeSammeAliasMedOprindeligSortering() throws CertificateParsingException {

		// The certificate has null contents; these tests only check that the pair's members are
		// non-null.
		LunaCertificateX509 lunaCertificateX509 = new LunaCertificateX509Stub();

        List<Map.Entry<String, Object>> input = new ArrayList<>();

        LunaPrivateKeyStub key = new LunaPrivateKeyStub(new LunaSIMKey());
        LunaX509Certificate cert = new LunaX509Certificate(lunaCertificateX509);

        
        // Key queued before certificate: the key lookup takes the key off the head, then the
        // certificate lookup takes the certificate.
        input.add(new AbstractMap.SimpleEntry<String, Object>("alias", key));
		input.add(new AbstractMap.SimpleEntry<String, Object>("alias", cert));
		// The constructor registers the stub keystore and resets its static map with these
		// entries, so each test starts from its own queues.
		LunaCredentialVault lunaCredentialVault = new LunaCredentialVaultStub(input);
		
		lunaCredentialVault.setCertAlias("alias");
		lunaCredentialVault.setKeyAlias("alias");
		// The stub's login returns true without looking at any credentials.
		lunaCredentialVault.setPassword("bliver_ikke_brugt");
		lunaCredentialVault.setSlot(1);
		lunaCredentialVault.init();
		
		CredentialPair systemCredentialPair = lunaCredentialVault.getSystemCredentialPair();
		Assert.assertNotNull("Forventede et certifikat", systemCredentialPair.getCertificate());
		Assert.assertNotNull("Forventede en privat nøgle", systemCredentialPair.getPrivateKey());
	}

	@Test
	public void testLunaCredentialVaultUsingStubHvorKeyOgCertHavdeSammeAliasMedSorteringEfterOpgradering() throws CertificateParsingException {

		LunaCertificateX509 lunaCertificateX509 = new LunaCertificateX509Stub();

        List<Map.Entry<String, Object>> input = new ArrayList<>();

        LunaPrivateKeyStub key = new LunaPrivateKeyStub(new LunaSIMKey());
        LunaX509Certificate cert = new LunaX509Certificate(lunaCertificateX509);

        
        // Certificate queued first under the shared alias, so the key lookup removes the
        // certificate and its cast to Key fails.
        input.add(new AbstractMap.SimpleEntry<String, Object>("alias", cert));
		input.add(new AbstractMap.SimpleEntry<String, Object>("alias", key));
		LunaCredentialVault lunaCredentialVault = new LunaCredentialVaultStub(input);
		
		lunaCredentialVault.setCertAlias("alias");
		lunaCredentialVault.setKeyAlias("alias");
		lunaCredentialVault.setPassword("bliver_ikke_brugt");
		lunaCredentialVault.setSlot(1);
		
		try {
		lunaCredentialVault.init();
			// Reached only if init returns normally, which this ordering must not allow.
			Assert.fail("Forventede en fejl pga. sorteringen af PrivateKey og Certificate");
		} catch (ClassCastException ex) {
			// Both class names must appear in the message, tying the failure to the Key cast in
			// the stub keystore.
			Assert.assertTrue("Forventer fejl, hvor case af Certificate til Key fejler.", ex.getMessage().contains("dk.dortaren.nsp.nll.security.LunaX509Certificate") && ex.getMessage().contains("java.security.Key"));
		}
	}	
	
	@Test
	public void testLunaCredentialVaultUsingStubHvorKeyOgCertHarFoskelligtAliasMedOprindeligSortering() throws CertificateParsingException {

		LunaCertificateX509 lunaCertificateX509 = new LunaCertificateX509Stub();

        List<Map.Entry<String, Object>> input = new ArrayList<>();

        LunaPrivateKeyStub key = new LunaPrivateKeyStub(new LunaSIMKey());
        LunaX509Certificate cert = new LunaX509Certificate(lunaCertificateX509);

        
        // Separate aliases give each object its own one-element queue, so insertion order no
        // longer matters.
        input.add(new AbstractMap.SimpleEntry<String, Object>("key_alias", key));
		input.add(new AbstractMap.SimpleEntry<String, Object>("cert_alias", cert));
		LunaCredentialVault lunaCredentialVault = new LunaCredentialVaultStub(input);
		
		lunaCredentialVault.setCertAlias("cert_alias");
		lunaCredentialVault.setKeyAlias("key_alias");
		lunaCredentialVault.setPassword("bliver_ikke_brugt");
		lunaCredentialVault.setSlot(1);
		
		lunaCredentialVault.init();
		
		CredentialPair systemCredentialPair = lunaCredentialVault.getSystemCredentialPair();
		Assert.assertNotNull("Forventede et certifikat", systemCredentialPair.getCertificate());
		Assert.assertNotNull("Forventede en privat nøgle", systemCredentialPair.getPrivateKey());
	}
	
	@Test
	public void testLunaCredentialVaultUsingStubHvorKeyOgCertHarFoskelligtAliasMedSorteringEfterOpgradering() throws CertificateParsingException {

		LunaCertificateX509 lunaCertificateX509 = new LunaCertificateX509Stub();

        List<Map.Entry<String, Object>> input = new ArrayList<>();

        LunaPrivateKeyStub key = new LunaPrivateKeyStub(new LunaSIMKey());
        LunaX509Certificate cert = new LunaX509Certificate(lunaCertificateX509);

        
        // Same objects in reverse order; init still succeeds because each alias has its own queue.
        input.add(new AbstractMap.SimpleEntry<String, Object>("cert_alias", cert));
		input.add(new AbstractMap.SimpleEntry<String, Object>("key_alias", key));
		LunaCredentialVault lunaCredentialVault = new LunaCredentialVaultStub(input);
		
		lunaCredentialVault.setCertAlias("cert_alias");
		lunaCredentialVault.setKeyAlias("key_alias");
		lunaCredentialVault.setPassword("bliver_ikke_brugt");
		lunaCredentialVault.setSlot(1);
		
		lunaCredentialVault.init();
		
		CredentialPair systemCredentialPair = lunaCredentialVault.getSystemCredentialPair();
		Assert.assertNotNull("Forventede et certifikat", systemCredentialPair.getCertificate());
		Assert.assertNotNull("Forventede en privat nøgle", systemCredentialPair.getPrivateKey());
	}
}
