CREATE TABLE notes__stats (
    name VARCHAR(64) PRIMARY KEY,
    hits BIGINT NOT NULL
)
