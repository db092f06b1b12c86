package com.zenmetor.managed.context;

import jakarta.persistence.EntityManagerFactory;

/**
 * Hands the EntityManagerFactory that Managed opens to the repositories, before the CDI container starts.
 */
public final class PersistenceBootstrap {

    private static volatile EntityManagerFactory entityManagerFactory;

    public static void install(EntityManagerFactory factory) {
        entityManagerFactory = factory;
    }

    public static EntityManagerFactory get() {
        return entityManagerFactory;
    }

    private PersistenceBootstrap() {
    }
}
