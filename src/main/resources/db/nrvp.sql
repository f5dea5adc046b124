CREATE TABLE IF NOT EXISTS nrvp_redundant (
    did VARCHAR(64) NOT NULL PRIMARY KEY,
    lock_enabled TINYINT NULL
);
