/*
 * Interface with no methods; ApplicationContext holds one as keyPair.
 */
package com.zenmetor.managed.api;

public interface KeyMaterial {
}
