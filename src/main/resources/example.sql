-- Runs on the Hive server; here on the stand-in of stubs/
DROP TABLE IF EXISTS example;
CREATE TABLE example (id INT, name VARCHAR(20));
INSERT INTO example VALUES (1, 'one'), (2, NULL);
SELECT id, name FROM example ORDER BY id;
