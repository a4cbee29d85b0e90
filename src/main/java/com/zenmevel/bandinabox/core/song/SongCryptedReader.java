/*
 * Reads song files stored in encrypted form. The base SongReader's byte stream is wrapped in an
 * AES/OFB decrypting stream, and the first four decrypted bytes must spell "FSV " before any
 * Key=Value line is read. SongReader.readLine asks for the stream only on its first call, so the
 * marker is consumed before the first line. When the marker does not match, the stream handed back
 * is null.
 */
package com.zenmevel.bandinabox.core.song;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SongCryptedReader extends SongReader {
	private static final String prefix = "FSV ";
	/**
	 * The same IV and key bytes appear in SongCryptedWriter, and both pairs must stay equal for
	 * written songs to be readable here.
	 */
	private static final byte iv[] = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	// AES-128 key (placeholder value)
	private static final byte[] aesKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	CipherInputStream cryptedStream = null;
	protected SongCryptedReader(File file) throws IOException {
		super(file);
	}

	protected SongCryptedReader(InputStream is, int type) {
		super(is, type);
	}
	
	/**
	 * Makes a single read call, so getting fewer bytes than the marker length, including -1 at end
	 * of stream, counts as a mismatch.
	 */
	private boolean checkPrefix(InputStream stream) throws IOException {
		byte[] prefixBytes = prefix.getBytes();
		byte[] readBytes = new byte[prefixBytes.length];
		int result = stream.read(readBytes);
		if (result != prefixBytes.length)
			return false;
		for (int i = 0; i < prefixBytes.length; i++) {
			if (readBytes[i] != prefixBytes[i])
				return false;
		}
		return true;
	}
	
	@Override
	protected InputStream getInputStream() throws IOException {
		if (cryptedStream == null) {
			SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
			try {
				// OFB turns AES into a stream cipher, so NoPadding works for any content length
				// and each stored byte decrypts to exactly one byte.
				Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
				cryptedStream = new CipherInputStream(super.getInputStream(), cipher);
			} catch (GeneralSecurityException e) {
				cryptedStream = null;
			}
		}
		
		if (!checkPrefix(cryptedStream)) {
			cryptedStream = null;
		}
		
		return cryptedStream;
	}
	@Override
	public void close() throws IOException {
		if (cryptedStream != null)
			cryptedStream.close();
		super.close();
	}
}
