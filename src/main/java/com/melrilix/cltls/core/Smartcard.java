package com.melrilix.cltls.core;

import java.io.IOException;

import org.spongycastle.crypto.tls.Certificate;

public interface Smartcard {

	/**
	 * Has the card encrypt len bytes of encrptBlock from offset with its private key.
	 */
	public byte[] encryptBlock(byte[] encrptBlock, int offset, int len) throws IOException;

	public Certificate getClientCertificate() throws IOException;
}
