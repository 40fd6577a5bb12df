/*
 * Stand-in for a card reader holding a Microkey card. The card holds the first private RSA key of a
 * PKCS#12 key store and its certificate, and answers MicrokeyCard's commands from them.
 */
package com.melrilix.cltls.smartcards.smartcardio;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.smartcardio.*;

import org.spongycastle.util.encoders.Hex;

public class StandInTerminal extends CardTerminal {

	static final byte[] AID = Hex.decode("C28D705D1E36");

	Key key;
	byte[] certificate;
	boolean connected;

	public StandInTerminal(String keyStoreFile, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, password.toCharArray());
		}
		for (String alias : Collections.list(keyStore.aliases())) {
			key = keyStore.getKey(alias, password.toCharArray());
			if (key instanceof RSAPrivateKey) {
				certificate = keyStore.getCertificate(alias).getEncoded();
				return;
			}
		}
		throw new KeyStoreException("no private RSA key");
	}

	/**
	 * Answers one command as the card does: data, then SW1 SW2.
	 */
	byte[] answer(CommandAPDU command) throws CardException {
		byte[] data;
		try {
			int ins = command.getINS(), p1 = command.getP1(), from = command.getP2() * 200;
			if (ins == 0xA4) {
				return Arrays.equals(command.getData(), AID) ? Hex.decode("9000") : Hex.decode("6A82");
			} else if (ins == 0x1D) {
				data = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(certificate), 8);
			} else if (ins == 0xEB) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				data = cipher.doFinal(command.getData());
			} else if (ins == 0xCE && p1 == 0) {
				int blocks = (certificate.length + 199) / 200;
				data = new byte[] { (byte) (blocks >> 8), (byte) blocks };
			} else if (ins == 0xCE && p1 == 1) {
				data = Arrays.copyOfRange(certificate, from, Math.min(from + 200, certificate.length));
			} else {
				return Hex.decode("6D00");
			}
		} catch (GeneralSecurityException e) {
			return Hex.decode("6F00");
		}
		byte[] response = Arrays.copyOf(data, data.length + 2);
		response[data.length] = (byte) 0x90;
		return response;
	}

	final CardChannel channel = new CardChannel() {
		public Card getCard() { return card; }
		public int getChannelNumber() { return 0; }
		public ResponseAPDU transmit(CommandAPDU command) throws CardException {
			if (!connected) {
				throw new IllegalStateException("Card has been disconnected");
			}
			return new ResponseAPDU(answer(command));
		}
		// Byte-buffer transmit is unsupported here, while the javax.smartcardio channel sends the
		// command from the buffer and writes the card's reply into the response buffer.
		public int transmit(ByteBuffer command, ByteBuffer response) { throw new UnsupportedOperationException(); }
		public void close() {}
	};

	final Card card = new Card() {
		public ATR getATR() { return new ATR(Hex.decode("3B00")); }
		public String getProtocol() { return "T=1"; }
		public CardChannel getBasicChannel() { return channel; }
		public CardChannel openLogicalChannel() { throw new UnsupportedOperationException(); }
		public void beginExclusive() {}
		public void endExclusive() {}
		public byte[] transmitControlCommand(int code, byte[] command) { throw new UnsupportedOperationException(); }
		public void disconnect(boolean reset) { connected = false; }
	};

	public String getName() { return "Stand-in Microkey reader"; }
	/**
	 * Ignores the protocol argument and gives back the same Card object on every call, whereas
	 * javax.smartcardio's connect checks the protocol name and throws IllegalArgumentException for
	 * an invalid one.
	 */
	public Card connect(String protocol) { connected = true; return card; }
	public boolean isCardPresent() { return true; }
	public boolean waitForCardPresent(long timeout) { return true; }
	public boolean waitForCardAbsent(long timeout) { return false; }
}
