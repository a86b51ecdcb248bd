-- Upgrade of the soundeditor database from 2.7.0 to 2.8.0.
ALTER TABLE repetition_group ADD COLUMN volume_cumulative BOOLEAN NOT NULL DEFAULT FALSE;
