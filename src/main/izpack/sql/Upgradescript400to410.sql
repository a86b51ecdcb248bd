-- Upgrade of the soundeditor database from 4.0.0 to 4.1.0.
ALTER TABLE recorded_sound ADD COLUMN compute_method VARCHAR(32);
