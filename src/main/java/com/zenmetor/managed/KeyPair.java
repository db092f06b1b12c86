package com.zenmetor.managed;

import com.zenmetor.managed.h.KeyMaterial;

/**
 * Holds a pair of public and private key.
 */
public class KeyPair implements KeyMaterial {
	
	private static final int KEY_SIZE = 64;
	private final byte[] publicKey;
	private final byte[] privateKey;
	
	KeyPair(byte[] publicKey, byte[] privateKey) {
		// Arrays are kept and returned without copying, so any holder can change the key bytes.
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}
	
	/**
	 * @return the current public key
	 */
	public byte[] getPublicKey() {
		return this.publicKey;
	}
	
	/**
	 * @return the current private key
	 */
	public byte[] getPrivateKey() {
		return this.privateKey;
	}
}
