-- Upgrade of the soundeditor database from 2.8.0 to 3.0.0.
ALTER TABLE anti_harmonic_factor DROP COLUMN ahbase_id;
