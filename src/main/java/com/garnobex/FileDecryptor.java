/*
 * Decrypts AES-encrypted content held entirely in memory. decryptStream drains the input through
 * readStream, passes the bytes to decryptBytes and wraps the plaintext in a ByteArrayInputStream.
 * The whole payload is therefore buffered twice before any byte is returned.
 */
package com.garnobex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileDecryptor {
	public static byte[] decryptBytes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The key must be 16, 24 or 32 bytes, otherwise init throws InvalidKeyException.
		SecretKeySpec keySpec = new SecretKeySpec(key,"AES");
		// Plain "AES" leaves the mode and padding to the provider's default.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return cipher.doFinal(data);
	}

	public static InputStream decryptStream(byte[] key, InputStream input) throws InvalidKeyException, NoSuchAlgorithmException,
	BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return new ByteArrayInputStream(decryptBytes(key, readStream(input)));
	}

	/**
	 * Reads to end of stream and closes it. On IOException the trace is printed, the stream is
	 * closed and null is returned.
	 */
	public static byte[] readStream(InputStream in) {
		byte[] byteArray = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int bytesRead = -1;
			// Copies in 1024-byte blocks until read returns -1; a short read writes only bytesRead
			// bytes.
			while ((bytesRead = in.read(b)) != -1) {
				out.write(b, 0, bytesRead);
			}
			in.close();
			out.close();
			byteArray = out.toByteArray();
		}catch( IOException e ) {
			e.printStackTrace();
			try {
				in.close();
			} catch (IOException closeError) {
			}
		}
		return byteArray;
	}
}
