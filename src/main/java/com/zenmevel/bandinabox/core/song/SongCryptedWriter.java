/*
 * Writes song files in the form SongCryptedReader expects. The base SongWriter's stream is wrapped
 * in an AES/OFB encrypting stream, and the marker "FSV " is written through it, so the marker is
 * stored encrypted ahead of the content. flush and close act on the cipher stream first and on the
 * base writer after.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SongCryptedWriter extends SongWriter {
	private static final String prefix = "FSV ";
	private static final byte iv[] = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	// AES-128 key (placeholder value)
	private static final byte[] aesKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	CipherOutputStream cryptedStream = null;
	protected SongCryptedWriter(File file) throws IOException {
		super(file);
	}

	protected SongCryptedWriter(OutputStream os, int type) throws Exception {
		super(os, type);
	}
	
	/**
	 * Returns whether the marker write succeeded; any exception is swallowed and reported as
	 * false.
	 */
	private boolean writePrefix(OutputStream stream) {
		boolean ok = false;
		try {
			stream.write(prefix.getBytes());
			ok = true;
		} catch (Exception e) {
			;
		}
		return ok;
	}
	
	@Override
	protected OutputStream getOutputStream() {
		if (cryptedStream == null) {
			SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
				// ENCRYPT_MODE with the same key and IV as the reader's DECRYPT_MODE produces the
				// same OFB keystream, which is what lets the reader undo it.
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				cryptedStream = new CipherOutputStream(super.getOutputStream(), cipher);
			} catch (GeneralSecurityException e) {
				cryptedStream = null;
			}
		}
		
		writePrefix(cryptedStream);
		return cryptedStream;
	}
	
	@Override
	public void flush() throws IOException {
		cryptedStream.flush();
		super.flush();
	}

	@Override
	public void close() throws IOException {
		// CipherOutputStream.close finishes the cipher and closes the wrapped stream, so it runs
		// before the base writer's close.
		cryptedStream.close();
		super.close();
	}
}
