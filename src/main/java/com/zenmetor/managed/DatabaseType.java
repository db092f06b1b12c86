package com.zenmetor.managed;

// Managed picks the Hibernate and Flyway settings by this declaration order.
enum DatabaseType {
    SQLITE, MARIADB, MYSQL, NONE
}
