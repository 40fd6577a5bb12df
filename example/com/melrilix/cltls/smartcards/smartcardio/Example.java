/*
 * Exercises a Microkey card through a StandInTerminal opened from the key store file and password
 * arguments. It prints the subject of the card's first client certificate, has the card encrypt
 * the third argument's UTF-8 bytes, and decrypts them with that certificate's public key. A raw
 * MicrokeyCard connection then selects the applet and reads the id.
 */
package com.melrilix.cltls.smartcards.smartcardio;

import com.melrilix.cltls.core.Smartcard;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.spongycastle.asn1.x509.Certificate;

/**
 * Uses a Microkey card in the stand-in terminal. Arguments: key store file, password, text.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		StandInTerminal terminal = new StandInTerminal(args[0], args[1]);
		Smartcard smartcard = new Microkey(terminal);
		Certificate certificate = smartcard.getClientCertificate().getCertificateAt(0);
		System.out.println("subject: " + certificate.getSubject());

		byte[] text = args[2].getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = smartcard.encryptBlock(text, 0, text.length);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The card encrypts with its private key, so the certificate's public key turns the result
		// back into the text.
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(certificate.getSubjectPublicKeyInfo().getEncoded())));
		System.out.println("decrypted: " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));

		MicrokeyCard microkeyCard = new MicrokeyCard(terminal.connect("*"));
		System.out.println("select: " + microkeyCard.selectApplet());
		System.out.println("id: " + microkeyCard.getId());
		microkeyCard.disconnect();
	}
}
