create table settings (
    id varchar(64) primary key,
    created datetime(6),
    time_zone varchar(64),
    smtp_enabled boolean not null,
    syslog_enabled boolean not null,
    log_retention_policy varchar(32),
    user_language_tag varchar(32),
    max_failed_login_attempts integer not null,
    failed_login_attempts_timeout_minutes integer not null
);

create table administrator_settings (
    id varchar(64) primary key,
    created datetime(6),
    is_enabled boolean not null
);

create table organization_settings (
    id varchar(64) primary key,
    created datetime(6),
    logo mediumtext,
    name varchar(255),
    api_key varchar(128)
);

create table enrollment_portal_settings (
    id varchar(64) primary key,
    created datetime(6),
    enabled boolean not null
);

create table admin_log (
    id varchar(64) primary key,
    created datetime(6),
    actor varchar(32),
    message varchar(1024)
);

create table administrator (
    id varchar(64) primary key,
    created datetime(6),
    username varchar(255) not null unique,
    failed_login_attempts integer not null,
    locked_until datetime(6)
);
