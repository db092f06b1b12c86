package com.zenmetor.managed.context;

import com.zenmetor.managed.api.Clock;
import com.zenmetor.managed.api.ConfigProperties;
import com.zenmetor.managed.api.KeyMaterial;
import com.zenmetor.managed.api.MailerFactory;
import com.zenmetor.managed.api.RandomSource;
import com.zenmetor.managed.service.Authenticator;
import com.zenmetor.managed.service.IdentityProvider;
import com.zenmetor.managed.service.KeyPairStore;
import com.zenmetor.managed.service.Mailer;
import com.zenmetor.managed.service.Notifier;
import com.zenmetor.managed.service.SnapshotSource;
import com.zenmetor.managed.service.Sweeper;
import com.zenmetor.managed.service.TaskQueue;

import jakarta.persistence.EntityManagerFactory;

/**
 * What Managed builds at its start, handed to the CDI beans through ContextInstaller.
 */
public record ApplicationContext(
        KeyPairStore store,
        IdentityProvider identityProvider,
        EntityManagerFactory entityManagerFactory,
        MailerFactory mailerFactory,
        Sweeper sweeper,
        Mailer mailer,
        SnapshotSource snapshotSource,
        TaskQueue taskQueue,
        ConfigProperties config,
        RandomSource random,
        KeyMaterial keyPair,
        Authenticator authenticator,
        Notifier notifier,
        Clock clock) {
}
