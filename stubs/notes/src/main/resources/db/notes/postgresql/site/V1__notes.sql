CREATE SEQUENCE notes__note_id
-- runway:next
CREATE TABLE notes__note (
    id bigint PRIMARY KEY,
    body varchar(1000) NOT NULL,
    created_at timestamptz NOT NULL DEFAULT now()
)
