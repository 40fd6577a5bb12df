/*
 * Adapts a card in a javax.smartcardio terminal to the Smartcard interface, connecting once at
 * construction and passing encryption and certificate reads to a MicrokeyCard, with card errors
 * rethrown as IOException.
 */
package com.melrilix.cltls.smartcards.smartcardio;

import com.melrilix.cltls.core.Smartcard;
import com.melrilix.cltls.core.util.Util;

import java.io.IOException;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

import org.spongycastle.crypto.tls.Certificate;

public class Microkey implements Smartcard {

	CardTerminal cardTerminal;
	MicrokeyCard microkeyCard;
	Certificate clientCertificate = null;
	
	public Microkey(CardTerminal cardTerminal) throws CardException{
		this.cardTerminal = cardTerminal;
		Card card = cardTerminal.connect("*");
		microkeyCard = new MicrokeyCard(card);
	}

	@Override
	public byte[] encryptBlock(byte[] encrptBlock, int offset, int len) throws IOException {
		try {
			// Only bytes offset through offset+len-1 are sent, so offset 4 and len 3 send bytes 4,
			// 5 and 6.
			return microkeyCard.encrypt(Arrays.copyOfRange(encrptBlock, offset, offset + len));
		} catch (CardException e) {
			throw new IOException();
		}
	}

	@Override
	public Certificate getClientCertificate() throws IOException {
		// The first call reads the card, and later calls return the cached certificate; if the
		// read fails, the field stays null and the next call tries again.
		if( clientCertificate == null ) {
			byte[] certificateBytes;
			try {
				certificateBytes = microkeyCard.getCertificateBytes();
			} catch (CardException e) {
				throw new IOException();
			}
			clientCertificate = Util.loadCertificate(certificateBytes);
		}
		return clientCertificate;
	}
}
