-- The row of the location itself (the container without a parent) and the row of its recycle bin.
-- <driver>, <host> and <databasename> are filled in before each statement runs.
INSERT INTO containers (id, parent, name) VALUES ('<driver>:<host>/<databasename>', NULL, '<databasename>');
INSERT INTO containers (id, parent, name) VALUES ('Recycle Bin', '<driver>:<host>/<databasename>', 'Recycle Bin');
