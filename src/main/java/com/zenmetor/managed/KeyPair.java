package com.zenmetor.managed;

import com.zenmetor.managed.api.KeyMaterial;

/**
 * Holds a pair of public and private key.
 */
public class KeyPair implements KeyMaterial {
	
	private static final int KEY_SIZE = 64;
	private final byte[] publicKey;
	private final byte[] privateKey;
	
	KeyPair(byte[] publicKey, byte[] privateKey) {
		// Arrays are copied in and out, so no holder can change the key bytes.
		this.publicKey = publicKey.clone();
		this.privateKey = privateKey.clone();
	}
	
	/**
	 * @return the current public key
	 */
	public byte[] getPublicKey() {
		return this.publicKey.clone();
	}
	
	/**
	 * @return the current private key
	 */
	public byte[] getPrivateKey() {
		return this.privateKey.clone();
	}
}
