-- Upgrade of the soundeditor database from 2.3.1 to 2.4.0.
ALTER TABLE track ADD COLUMN enable_channel_limits BOOLEAN NOT NULL DEFAULT FALSE;
