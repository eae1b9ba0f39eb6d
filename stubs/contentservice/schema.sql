-- Stands in for the schema of the content database the content service delivers: the tables and
-- columns the app's SQL reads. ContentService runs this, then data.sql, into a plain SQLite file.

CREATE TABLE drug_idx (drug_id INTEGER NOT NULL, title TEXT NOT NULL);
CREATE TABLE drug_generic_name (drug_id INTEGER NOT NULL, title TEXT NOT NULL);
CREATE TABLE int_drug_ingredients (drug_id INTEGER NOT NULL, screening_item_id INTEGER NOT NULL);
CREATE TABLE int_screen_items (screening_item_id INTEGER PRIMARY KEY, ingredient_name TEXT NOT NULL,
  gm_id INTEGER NOT NULL, gm_af_code INTEGER NOT NULL, route INTEGER NOT NULL);
CREATE TABLE int_xref (screening_item_id_1 INTEGER NOT NULL, screening_item_id_2 INTEGER NOT NULL,
  doc_id INTEGER NOT NULL);
CREATE TABLE int_warn_mono (doc_id INTEGER PRIMARY KEY, severity INTEGER NOT NULL,
  evidence INTEGER NOT NULL, onset INTEGER NOT NULL, monograph TEXT);
CREATE TABLE int_mono (doc_id INTEGER PRIMARY KEY, monograph TEXT);
CREATE TABLE dict_onset (id INTEGER PRIMARY KEY, descrip TEXT);
CREATE TABLE dict_severity (id INTEGER PRIMARY KEY, descrip TEXT);
CREATE TABLE dict_evidence (id INTEGER PRIMARY KEY, descrip TEXT);
-- padlockdate: content expiry as yyyyMMMdd (e.g. 2027Dec31), or "always" once found expired.
CREATE TABLE app_about (version TEXT, padlockdate TEXT);
CREATE TABLE app_state (key TEXT, value TEXT);
-- Column order matters: CustomerAccessDaoImpl.fetchEnterpriseUserDetails reads "select *" by index.
-- Dates are MM/dd/yyyy, as SubscriptionDetails parses them.
CREATE TABLE enterprise_users (start_date TEXT, end_date TEXT, password TEXT, is_expired INTEGER DEFAULT 0);
CREATE TABLE selected_drugs (drug_id INTEGER);
-- Filler only: ContentMetadataUtil.isAppHasContent deletes a content file under 1 MB.
CREATE TABLE padding (filler BLOB);
