#!/bin/bash
# Installs (if missing) and starts MariaDB on this machine, creates the accounts the code connects as
# and loads the schema into a database.
#   db/start.sh            -> database masterdb, schema loaded when the database is new
#   db/start.sh NAME       -> the same for database NAME
#   db/start.sh NAME reset -> NAME dropped and loaded anew (the tests' database)
set -e
DB=${1:-masterdb}
HERE=$(cd "$(dirname "$0")/.." && pwd)
SCHEMA=$HERE/001_rs/src/main/resources/db/schema.sql
PASS=DB_PASSWORD_PLACEHOLDER   # the password written in renameconnection/ChangeConnection.java

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe --user=mysql --lower-case-table-names=1 --sql-mode="" >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<SQL
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('$PASS');
CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY '$PASS';
GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
CREATE USER IF NOT EXISTS 'app_user'@'localhost' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS 'app_user'@'127.0.0.1' IDENTIFIED BY '$PASS';
GRANT ALL PRIVILEGES ON *.* TO 'app_user'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'app_user'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
if [ "$2" = "reset" ]; then mysql -uroot -e "DROP DATABASE IF EXISTS \`$DB\`"; fi
if ! mysql -uroot -e "USE \`$DB\`" 2>/dev/null; then
  mysql -uroot -e "CREATE DATABASE \`$DB\` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci"
  if [ -f "$SCHEMA" ]; then mysql -uroot "$DB" < "$SCHEMA"; fi
  echo "database $DB created"
fi
