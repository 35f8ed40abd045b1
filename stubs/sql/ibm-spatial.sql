-- Stands in for the spatial catalogs and functions of the DB2 Spatial Extender (schema db2gse)
-- and of the Informix Spatial DataBlade (schema sde) that ilog.views.maps.datasource.ibm
-- queries, on PostgreSQL 15 with PostGIS. Loaded by start-postgres.sh; can be run again.
SET client_min_messages = warning;
CREATE EXTENSION IF NOT EXISTS postgis;
CREATE SCHEMA IF NOT EXISTS db2gse;
CREATE SCHEMA IF NOT EXISTS sde;
GRANT USAGE ON SCHEMA db2gse, sde TO PUBLIC;
-- The Informix queries name SE_Xmin.. and the ST_ functions without a schema.
ALTER DATABASE spatial SET search_path = "$user", public, sde;

-- Spatial column types: JDBC reports a column of these domains with the domain's name as
-- TYPE_NAME, holding "ST_" as the spatial types of DB2 and Informix do. "double" is reported as
-- DOUBLE (a float8 column is reported as float8, a type these classes skip).
DO $$
DECLARE t text;
BEGIN
  FOREACH t IN ARRAY ARRAY['st_geometry', 'st_point', 'st_linestring', 'st_polygon',
                           'st_multipoint', 'st_multilinestring', 'st_multipolygon'] LOOP
    IF to_regtype('public.' || t) IS NULL THEN
      EXECUTE format('CREATE DOMAIN public.%I AS geometry', t);
    END IF;
  END LOOP;
  IF to_regtype('public."double"') IS NULL THEN
    CREATE DOMAIN public."double" AS float8;
  END IF;
END $$;

-- SRID of the first geometry of a column, 0 when it has none.
CREATE OR REPLACE FUNCTION db2gse.column_srid(s name, t name, c name) RETURNS integer
LANGUAGE plpgsql STABLE AS $$
DECLARE r integer;
BEGIN
  EXECUTE format('SELECT ST_SRID(%I) FROM %I.%I WHERE %I IS NOT NULL LIMIT 1', c, s, t, c)
    INTO r;
  RETURN coalesce(r, 0);
END $$;

-- DB2 Spatial Extender. The columns of tables whose type is one of the domains above.
CREATE OR REPLACE VIEW db2gse.st_geometry_columns AS
SELECT n.nspname::text AS table_schema, c.relname::text AS table_name,
       a.attname::text AS column_name, upper(ty.typname) AS type_name,
       db2gse.column_srid(n.nspname, c.relname, a.attname) AS srs_id
FROM pg_attribute a
JOIN pg_class c ON c.oid = a.attrelid
JOIN pg_namespace n ON n.oid = c.relnamespace
JOIN pg_type ty ON ty.oid = a.atttypid
WHERE c.relkind = 'r' AND a.attnum > 0 AND NOT a.attisdropped
  AND ty.typtype = 'd' AND ty.typbasetype = 'geometry'::regtype
  AND ty.typnamespace = 'public'::regnamespace AND ty.typname LIKE 'st\_%';

-- SRS 0 (no coordinate system given) has the definition UNKNOWN.
CREATE OR REPLACE VIEW db2gse.st_spatial_reference_systems AS
SELECT split_part(srtext, '"', 2) AS coordsys_name, auth_name AS organization,
       auth_srid AS organization_coordsys_id, srtext AS definition, srid AS srs_id
FROM public.spatial_ref_sys
UNION ALL SELECT 'UNKNOWN', NULL, 0, 'UNKNOWN', 0;

CREATE OR REPLACE FUNCTION db2gse.st_asbinary(g geometry) RETURNS bytea
LANGUAGE sql IMMUTABLE AS 'SELECT ST_AsBinary(g)';
CREATE OR REPLACE FUNCTION db2gse.st_srid(g geometry) RETURNS integer
LANGUAGE sql IMMUTABLE AS 'SELECT ST_SRID(g)';
-- The envelope bounds: db2gse.st_minx.. and Informix's sde.se_xmin.. are PostGIS's ST_XMin..
DO $$
DECLARE f text[];
BEGIN
  FOREACH f SLICE 1 IN ARRAY ARRAY[['st_minx', 'se_xmin', 'ST_XMin'],
      ['st_miny', 'se_ymin', 'ST_YMin'], ['st_maxx', 'se_xmax', 'ST_XMax'],
      ['st_maxy', 'se_ymax', 'ST_YMax']] LOOP
    EXECUTE format('CREATE OR REPLACE FUNCTION db2gse.%s(g geometry) RETURNS float8 '
                   'LANGUAGE sql IMMUTABLE AS ''SELECT %s(g)''', f[1], f[3]);
    EXECUTE format('CREATE OR REPLACE FUNCTION sde.%s(g geometry) RETURNS float8 '
                   'LANGUAGE sql IMMUTABLE AS ''SELECT %s(g)''', f[2], f[3]);
  END LOOP;
END $$;
-- 1 when the envelope of g meets the rectangle, given in the coordinates of g (srs unused).
CREATE OR REPLACE FUNCTION db2gse.envelopesintersect(g geometry, x0 float8, y0 float8,
    x1 float8, y1 float8, srs integer) RETURNS integer
LANGUAGE sql IMMUTABLE AS
  'SELECT CASE WHEN g && ST_MakeEnvelope(x0, y0, x1, y1, ST_SRID(g)) THEN 1 ELSE 0 END';

-- Informix Spatial DataBlade: geometry_type is the index of the type in
-- ST_GEOMETRY, ST_POINT, ST_CURVE, ST_LINESTRING, ST_SURFACE, ST_POLYGON, ST_GEOMCOLLECTION,
-- ST_MULTIPOINT, ST_MULTICURVE, ST_MULTILINESTRING, ST_MULTISURFACE, ST_MULTIPOLYGON.
CREATE OR REPLACE VIEW sde.geometry_columns AS
SELECT current_database()::text AS f_table_catalog, table_schema AS f_table_schema,
       table_name AS f_table_name, column_name AS f_geometry_column,
       array_position(ARRAY['ST_GEOMETRY', 'ST_POINT', 'ST_CURVE', 'ST_LINESTRING',
         'ST_SURFACE', 'ST_POLYGON', 'ST_GEOMCOLLECTION', 'ST_MULTIPOINT', 'ST_MULTICURVE',
         'ST_MULTILINESTRING', 'ST_MULTISURFACE', 'ST_MULTIPOLYGON'], type_name) - 1
         AS geometry_type,
       srs_id AS srid
FROM db2gse.st_geometry_columns;

CREATE OR REPLACE VIEW sde.spatial_references (description, auth_name, auth_srid, srtext, srid)
AS SELECT * FROM db2gse.st_spatial_reference_systems;

GRANT SELECT ON ALL TABLES IN SCHEMA db2gse, sde TO PUBLIC;
