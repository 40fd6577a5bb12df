/*
 * Tests a Microkey and a MicrokeyCard against a StandInTerminal that serves the certificate and
 * key from a PKCS12 file. The Microkey tests check that the certificate chain is reused, that
 * encryption covers only the given byte range, and that card errors surface as IOExceptions. The
 * fields failing and reply steer every answer the terminal gives, and setUp rebuilds them before
 * each test.
 */
package com.melrilix.cltls.smartcards.smartcardio;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import org.junit.Before;
import org.junit.Test;
import org.spongycastle.crypto.tls.Certificate;
import org.spongycastle.util.encoders.Hex;

public class MicrokeyTest {

	static final String KEY_STORE = "src/test/resources/card.p12";
	static final String PASSWORD = "password";

	X509Certificate certificate;
	StandInTerminal terminal;
	MicrokeyCard microkeyCard;
	boolean failing;
	byte[] reply;

	@Before
	public void setUp() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(KEY_STORE), PASSWORD.toCharArray());
		// The first alias's certificate is the expected value that the tests compare card output
		// against.
		certificate = (X509Certificate) keyStore.getCertificate(keyStore.aliases().nextElement());
		// Fails every command while failing is set, and answers every command with reply while it is set.
		terminal = new StandInTerminal(KEY_STORE, PASSWORD) {
			@Override
			byte[] answer(CommandAPDU command) throws CardException {
				if (failing) {
					throw new CardException("card failed");
				}
				// A null reply falls through to the terminal's normal answer, so tests only set
				// reply to force a specific response.
				return reply != null ? reply : super.answer(command);
			}
		};
		microkeyCard = new MicrokeyCard(terminal.connect("*"));
	}

	@Test
	public void clientCertificateIsReadOnceFromTheCard() throws Exception {
		Microkey microkey = new Microkey(terminal);
		Certificate chain = microkey.getClientCertificate();
		assertArrayEquals(certificate.getEncoded(), chain.getCertificateAt(0).getEncoded());
		// A second call must return the very same chain object, not a fresh read.
		assertSame(chain, microkey.getClientCertificate());
	}

	@Test
	public void encryptBlockEncryptsTheRange() throws Exception {
		// Offset 2 and length 5 select exactly "hello" from "..hello..".
		byte[] encrypted = new Microkey(terminal).encryptBlock("..hello..".getBytes(), 2, 5);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, certificate.getPublicKey());
		// Decrypting with the certificate's public key succeeds only if the card used the matching
		// private key.
		assertEquals("hello", new String(cipher.doFinal(encrypted)));
	}

	@Test
	public void selectAppletReadsTheStatusWord() throws Exception {
		assertTrue(microkeyCard.selectApplet());
		// Any status word other than 9000 must make selection return false.
		reply = Hex.decode("6A82");
		assertFalse(microkeyCard.selectApplet());
	}

	@Test
	public void getIdGivesSixteenHexDigits() throws Exception {
		assertTrue(microkeyCard.getId().matches("[0-9a-f]{16}"));
	}

	@Test
	public void disconnectEndsTheConnection() throws Exception {
		microkeyCard.disconnect();
		assertThrows(IllegalStateException.class, microkeyCard::selectApplet);
	}

	@Test
	public void cardFailuresGiveIOExceptions() throws Exception {
		Microkey microkey = new Microkey(terminal);
		failing = true;
		assertThrows(IOException.class, microkey::getClientCertificate);
		assertThrows(IOException.class, () -> microkey.encryptBlock(new byte[8], 0, 8));
		failing = false;
		// Two data bytes followed by a success status are not a usable certificate and must still
		// be rejected.
		reply = Hex.decode("00009000");
		assertThrows(IOException.class, microkey::getClientCertificate);
		reply = Hex.decode("6F00");
		assertThrows(IOException.class, () -> microkey.encryptBlock(new byte[8], 0, 8));
		// Clearing reply restores normal answers, and the earlier failures must not have left a
		// cached chain behind.
		reply = null;
		assertArrayEquals(certificate.getEncoded(), microkey.getClientCertificate().getCertificateAt(0).getEncoded());
	}
}
