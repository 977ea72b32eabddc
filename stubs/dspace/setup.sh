#!/usr/bin/env bash
# Stand-in for a DSpace 1.6 installation's database: run as root, it installs and starts
# PostgreSQL on localhost, (re)creates the dspace database empty with the real DSpace 1.6
# schema, and adds the DSpace user admin@example.org.
set -euo pipefail
cd "$(dirname "$0")/../.."

if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

export PGOPTIONS='-c client_min_messages=warning'
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DROP DATABASE IF EXISTS dspace;
DROP ROLE IF EXISTS dspace;
CREATE ROLE dspace LOGIN PASSWORD 'dspace';
CREATE DATABASE dspace OWNER dspace ENCODING 'UTF8' TEMPLATE template0;
SQL

# the DSpace 1.6 schema: the migrations V1.1 to V1.6 shipped inside dspace-api 5.5
sql=target/dspace-sql/org/dspace/storage/rdbms/sqlmigration/postgres
mvn -q -B dependency:unpack -Dartifact=org.dspace:dspace-api:5.5:jar \
	-Dmdep.unpack.includes='org/dspace/storage/rdbms/sqlmigration/postgres/V1.*' -DoutputDirectory=target/dspace-sql
export PGPASSWORD=dspace
for step in 1 2 3 4 5 6; do
	psql -q -h localhost -U dspace -d dspace -v ON_ERROR_STOP=1 -f "$sql"/V1.${step}__*.sql >/dev/null
done
psql -q -h localhost -U dspace -d dspace -v ON_ERROR_STOP=1 -c \
	"INSERT INTO eperson (eperson_id, email, firstname, lastname, can_log_in) VALUES (getnextid('eperson'), 'admin@example.org', 'Admin', 'DSpace', true)"
echo "DSpace 1.6 database ready"
