-- Upgrade of the soundeditor database from 2.5.1 to 2.6.0.
ALTER TABLE anti_harmonic_factor MODIFY COLUMN factor DOUBLE;
