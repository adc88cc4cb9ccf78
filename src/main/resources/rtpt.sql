-- Table of JDBCCenterConfigurationSource: one row per key and environment.
CREATE TABLE IF NOT EXISTS rtpt (
    item_key         VARCHAR(255) NOT NULL,
    item_value       TEXT,
    item_env         VARCHAR(64)  NOT NULL,
    item_info        VARCHAR(512),
    item_create_time BIGINT       NOT NULL COMMENT 'epoch milliseconds',
    UNIQUE KEY uk_rtpt_key_env (item_key, item_env)
) DEFAULT CHARSET = utf8mb4;
