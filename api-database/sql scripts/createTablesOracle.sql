-- Tables of an SQL location. Each statement ends on a line with only a slash.
CREATE TABLE containers (
  id VARCHAR(255) NOT NULL,
  parent VARCHAR(255),
  name VARCHAR(255) NOT NULL,
  order_list BLOB,
  attributes BLOB,
  PRIMARY KEY (id),
  FOREIGN KEY (parent) REFERENCES containers (id) ON DELETE CASCADE
)
/
CREATE TABLE elements (
  id VARCHAR(255) NOT NULL,
  parent VARCHAR(255) NOT NULL,
  name VARCHAR(255) NOT NULL,
  version INTEGER NOT NULL,
  data BLOB,
  attributes BLOB,
  PRIMARY KEY (id),
  FOREIGN KEY (parent) REFERENCES containers (id) ON DELETE CASCADE
)
/
CREATE TABLE files (
  name VARCHAR(255) NOT NULL,
  id VARCHAR(255),
  parent VARCHAR(255) NOT NULL,
  data BLOB,
  PRIMARY KEY (name),
  FOREIGN KEY (parent) REFERENCES containers (id) ON DELETE CASCADE
)
/
CREATE TABLE extended_recycle_bin (
  element_id_ VARCHAR(255),
  container_id_ VARCHAR(255),
  file_name_ VARCHAR(255),
  user_ VARCHAR(255),
  date_ TIMESTAMP,
  original_container_ VARCHAR(255)
)
/
