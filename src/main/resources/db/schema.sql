CREATE TABLE IF NOT EXISTS sys_unit (
    id VARCHAR(64) PRIMARY KEY,
    parentId VARCHAR(64),
    name VARCHAR(255),
    unitcode VARCHAR(64),
    unitlevel INT,
    location INT,
    hasChildren BOOLEAN
);

CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(64) PRIMARY KEY,
    loginname VARCHAR(64),
    username VARCHAR(64),
    unitid VARCHAR(64),
    sex VARCHAR(16),
    idcard VARCHAR(32),
    birthday VARCHAR(10),
    mobile VARCHAR(32),
    personType VARCHAR(32),
    userState VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS sys_user_role (
    userId VARCHAR(64),
    roleId VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS user_source LIKE sys_user;
ALTER TABLE user_source ADD COLUMN IF NOT EXISTS pullTime DATETIME;

CREATE TABLE IF NOT EXISTS user_history LIKE sys_user;
ALTER TABLE user_history ADD COLUMN IF NOT EXISTS changeType VARCHAR(16), ADD COLUMN IF NOT EXISTS changeTime DATETIME;

CREATE OR REPLACE VIEW `user` AS SELECT * FROM sys_user;

CREATE OR REPLACE VIEW user_history_latest AS
SELECT h.* FROM user_history h
WHERE NOT EXISTS (SELECT 1 FROM user_history n
                  WHERE n.loginname = h.loginname
                    AND (n.changeTime > h.changeTime OR (n.changeTime = h.changeTime AND n.id > h.id)));
