-- Upgrade of the soundeditor database from 3.1.0 to 3.2.0.
ALTER TABLE graph_segment ADD COLUMN exponent DOUBLE;
