/*
 * Gives each calling thread its own JPA entity manager with an open transaction, through which the
 * settings rows and administrators are read and merged. begin() creates the manager from
 * PersistenceBootstrap and starts its transaction. Every getter and save goes through
 * entityManager(), which throws IllegalStateException on a thread that has not begun. close()
 * commits, or rolls back when the transaction is marked rollback-only, then closes the manager.
 * Because the bean is application-scoped and shared, the ThreadLocal keeps one thread's
 * transaction apart from another's.
 */
package com.zenmetor.managed.service;

import com.zenmetor.managed.context.PersistenceBootstrap;
import com.zenmetor.managed.model.Administrator;
import com.zenmetor.managed.model.AdministratorSettings;
import com.zenmetor.managed.model.EnrollmentPortalSettings;
import com.zenmetor.managed.model.OrganizationSettings;
import com.zenmetor.managed.model.Settings;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;

/**
 * The settings rows and the administrators. begin() opens a transaction for the calling thread and close()
 * commits it; the repository can be begun again after that.
 */
@ApplicationScoped
public class SettingsRepository implements AutoCloseable {

    /**
     * Set by begin() and cleared by close(); call close() before beginning again on the same
     * thread.
     */
    private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

    public void begin() {
        final var manager = PersistenceBootstrap.get().createEntityManager();
        manager.getTransaction().begin();
        entityManager.set(manager);
    }

    @Override
    public void close() {
        final var manager = entityManager.get();
        if (manager == null) {
            return;
        }
        // The slot is cleared before committing, so a commit that throws still leaves the thread
        // free to begin() again, and the finally closes the manager in either case.
        entityManager.remove();
        try {
            final var transaction = manager.getTransaction();
            if (transaction.getRollbackOnly()) {
                transaction.rollback();
            } else {
                transaction.commit();
            }
        } finally {
            manager.close();
        }
    }

    /** The entity manager of the calling thread's transaction. */
    public EntityManager entityManager() {
        final var manager = entityManager.get();
        if (manager == null) {
            throw new IllegalStateException("begin() was not called");
        }
        return manager;
    }

    public <T> T save(T entity) {
        // merge returns the managed copy while the argument itself stays unmanaged; the merged
        // state is written when close() commits.
        return entityManager().merge(entity);
    }

    private <T> T first(Class<T> type) {
        final var query = entityManager().getCriteriaBuilder().createQuery(type);
        query.from(type);
        // No ordering is applied, so this suits one-row tables; an empty table gives null.
        return entityManager().createQuery(query).setMaxResults(1).getResultStream().findFirst().orElse(null);
    }

    public Settings getSettings() {
        return first(Settings.class);
    }

    public void saveSettings(Settings settings) {
        save(settings);
    }

    public AdministratorSettings getAdministratorSettings() {
        return first(AdministratorSettings.class);
    }

    public void saveAdministratorSettings(AdministratorSettings settings) {
        save(settings);
    }

    public OrganizationSettings getOrganizationSettings() {
        return first(OrganizationSettings.class);
    }

    public void saveOrganizationSettings(OrganizationSettings settings) {
        save(settings);
    }

    public EnrollmentPortalSettings getEnrollmentPortalSettings() {
        return first(EnrollmentPortalSettings.class);
    }

    public void saveEnrollmentPortalSettings(EnrollmentPortalSettings settings) {
        save(settings);
    }

    public Administrator findAdministrator(String username) {
        return entityManager()
                .createQuery("select a from Administrator a where a.username = :username", Administrator.class)
                .setParameter("username", username)
                .getResultStream().findFirst().orElse(null);
    }
}
