-- Kangas Sound Editor 4.1.0: the soundeditor database, new install.
CREATE DATABASE soundeditor;
USE soundeditor;
CREATE TABLE track (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, enable_channel_limits BOOLEAN NOT NULL DEFAULT FALSE);
CREATE TABLE anti_harmonic_factor (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, factor DOUBLE);
CREATE TABLE repetition_group (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, volume_cumulative BOOLEAN NOT NULL DEFAULT FALSE);
CREATE TABLE graph_segment (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, exponent DOUBLE);
CREATE TABLE composition (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, master_fname VARCHAR(255));
CREATE TABLE recorded_sound (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, compute_method VARCHAR(32));
