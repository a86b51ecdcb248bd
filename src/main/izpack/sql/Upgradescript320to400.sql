-- Upgrade of the soundeditor database from 3.2.0 to 4.0.0.
ALTER TABLE composition ADD COLUMN master_fname VARCHAR(255);
