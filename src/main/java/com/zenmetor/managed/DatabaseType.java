/*
 * Lists SQLITE, MARIADB, MYSQL and NONE as the database kinds.
 */
package com.zenmetor.managed;

enum DatabaseType {
    SQLITE, MARIADB, MYSQL, NONE
}
