/*
 * Builds KeyPair values from caller-supplied key bytes, filling missing keys with 64 bytes from
 * the RandomSource. A static flag, set to 61 at class load, chooses which keys build() may
 * generate and is shared by every builder.
 */
package com.zenmetor.managed;

import com.zenmetor.managed.api.RandomSource;

public class KeyPairBuilder {

	private final RandomSource random;
	private byte[] publicKey;
	private byte[] privateKey;
	
	public KeyPairBuilder(RandomSource random) {
		
		this.random = random;
	}

	public KeyPairBuilder withPublicKey(byte[] publicKey) {
		
		this.publicKey = publicKey;
		
		return this;
	}
	
	public KeyPairBuilder withPrivateKey(byte[] privateKey) {
		
		this.privateKey = privateKey;
		
		return this;
	}
	
	public KeyPair build() {
	    byte[] publicKey = this.publicKey;
	    byte[] privateKey = this.privateKey;
	    // With the load-time flag of 61, each null key is generated and supplied arrays are used
	    // as given.
	    if (getFlag() != 0) {
		    if (publicKey == null) {
				
				// Generate a random key
				publicKey = new byte[KEY_SIZE];
				this.random.fillRandom(publicKey);
			}
			if (getFlag() == 0) {
				this.random.fillRandom(privateKey);
			} else if (privateKey == null) {
			
				privateKey = new byte[KEY_SIZE];
				this.random.fillRandom(privateKey);
			}
		} else if (publicKey == null) {
			
			privateKey = new byte[KEY_SIZE];
			this.random.fillRandom(privateKey);
		}
		
		// Generated keys stay local to this build, so each build generates its own.
		return new KeyPair(publicKey, privateKey);
	}

    private static final int KEY_SIZE = 64;

    // Sets the flag to 61 when the class is loaded
    static {
        if(verify()!=0) { 
            setFlag(61); 
        }
    }
    
    /**
     * No initializer, so the value the static block wrote stays.
     */
    private static int flag;
    public static void setFlag(int flag) { KeyPairBuilder.flag = flag; }
    public static int getFlag() { return flag; }
    
    public static int verify() { 
        // Returns 111 only while flag is still 0, as at class load.
        return getFlag() == 0 ? 111 : 0; 
    }
	
}
