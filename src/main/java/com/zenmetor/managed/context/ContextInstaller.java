/*
 * Holds one ApplicationContext in a volatile static field. get returns null until install runs,
 * and each later install replaces the context for every reader.
 */
package com.zenmetor.managed.context;

public final class ContextInstaller {

    private static volatile ApplicationContext context;

    public static void install(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext get() {
        return context;
    }

    private ContextInstaller() {
    }
}
