-- Stand-in for the source system (the organisation's data centre), an outside server that can't be had here.
-- It creates the source system's tables, with no rows, in the database that source.jdbc.url names
-- (by default vnutz_source). Put in the units and users of the source system yourself.
CREATE TABLE IF NOT EXISTS unit (
    id VARCHAR(64) PRIMARY KEY,
    parentId VARCHAR(64),
    name VARCHAR(255),
    unitcode VARCHAR(64),
    unitlevel INT,
    location INT
);

CREATE TABLE IF NOT EXISTS `user` (
    id VARCHAR(64) PRIMARY KEY,
    unitid VARCHAR(64),
    loginname VARCHAR(64),
    username VARCHAR(64),
    sex VARCHAR(16),
    idcard VARCHAR(32),
    birthday VARCHAR(10),
    mobile VARCHAR(32),
    personType VARCHAR(32),
    userState VARCHAR(32),
    updateTime DATETIME
);
