CREATE SEQUENCE notes__note_id
-- runway:next
CREATE TABLE notes__note (
    id BIGINT PRIMARY KEY,
    body VARCHAR(1000) NOT NULL,
    created_at DATETIME(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6)
)
