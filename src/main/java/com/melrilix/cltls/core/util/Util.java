package com.melrilix.cltls.core.util;

import java.io.IOException;

import org.spongycastle.crypto.tls.Certificate;

public class Util {

	/**
	 * Reads one DER-encoded X.509 certificate as a TLS chain of one; bytes that hold none give an
	 * IOException.
	 */
	public static Certificate loadCertificate(byte[] certificateBytes) throws IOException {
		try {
			return new Certificate(new org.spongycastle.asn1.x509.Certificate[] {
					org.spongycastle.asn1.x509.Certificate.getInstance(certificateBytes) });
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}
}
