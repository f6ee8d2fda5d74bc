CREATE TABLE notes__stats (
    name varchar(64) PRIMARY KEY,
    hits bigint NOT NULL
)
