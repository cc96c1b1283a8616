-- The app database (DBContextType.APP): schema and the bundled rows, in plain SQL.
-- Statements end with ";" at the end of a line. Read by DatabaseManager.inflateAndMigrateBundledAppDb.

-- [core] tables of the ORM core (app_settings, users, events, ...)
CREATE TABLE IF NOT EXISTS app_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, attribute_name TEXT, attribute_value TEXT, is_user_setting BOOLEAN);
CREATE TABLE IF NOT EXISTS users (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, event_oid TEXT, access_token TEXT, user_json TEXT, last_user_json TEXT, associated_events TEXT, ident TEXT);
CREATE TABLE IF NOT EXISTS events (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, short_name TEXT, event_description TEXT, time_zone TEXT, start_date TEXT, end_date TEXT, sync_url TEXT, database_url TEXT, database_size TEXT, asset_packages TEXT, event_directory_icon_url TEXT, event_url TEXT, api_url TEXT, event_thumb_url TEXT, features TEXT, invite_only BOOLEAN, locality TEXT, venue TEXT, published BOOLEAN, is_private BOOLEAN, is_hidden BOOLEAN DEFAULT 0, cc_branding BOOLEAN, checkin_disabled BOOLEAN, rating_disabled BOOLEAN, activity_scheduling_disabled BOOLEAN, is_downloaded BOOLEAN DEFAULT 0, event_secret TEXT, feeds TEXT, last_update TEXT, hashtags TEXT);

-- The bundled rows. Dates are taken when the database is made (date('now'), UTC), so the bundled
-- event runs from yesterday to the day after tomorrow of the first start.
-- bundledEvents: the events whose databases come with the app (db/events/<oid>.sql), unpacked on the
-- first start by BundledEventUnpacker: [{"event": {<the event's JSON, as Event.fromJSON reads it>}}].
INSERT OR IGNORE INTO app_settings (oid, created_at, attribute_name, attribute_value, is_user_setting) VALUES ('app-setting-bundled-events', strftime('%Y-%m-%d %H:%M:%f', 'now'), 'bundledEvents',
 '[{"event":{"oid":"sample-conference","name":"Sample Conference","short_name":"Sample Conf","event_description":"A sample event that comes with the app.","time_zone":"America/New_York","start_date":"' || date('now', '-1 day') || '","end_date":"' || date('now', '+2 days') || '","features":["social_feed","internal_sharing","surveys","attendee_list_visibility","beacon_triggers"],"invite_only":false,"locality":"Springfield","venue":"Springfield Convention Center","published":true,"is_private":false,"is_hidden":false,"cc_branding":false,"checkin_disabled":false,"rating_disabled":false,"activity_scheduling_disabled":false,"hashtags":"#sampleconf"}}]',
 0);
-- Events listed in the event directory before the first sync: one to come and one past.
INSERT OR IGNORE INTO events (oid, created_at, name, short_name, event_description, time_zone, start_date, end_date, features, invite_only, locality, venue, published, is_private, is_hidden, cc_branding, checkin_disabled, rating_disabled, activity_scheduling_disabled, is_downloaded, last_update)
 VALUES ('sample-summit', strftime('%Y-%m-%d %H:%M:%f', 'now'), 'Sample Summit', 'Summit', 'A sample event to download.', 'America/Chicago', date('now', '+30 days'), date('now', '+32 days'), '["social_feed"]', 0, 'Riverside', 'Riverside Hall', 1, 0, 0, 0, 0, 0, 0, 0, '1970-01-01 00:00:00.000');
INSERT OR IGNORE INTO events (oid, created_at, name, short_name, event_description, time_zone, start_date, end_date, features, invite_only, locality, venue, published, is_private, is_hidden, cc_branding, checkin_disabled, rating_disabled, activity_scheduling_disabled, is_downloaded, last_update)
 VALUES ('sample-expo', strftime('%Y-%m-%d %H:%M:%f', 'now'), 'Sample Expo', 'Expo', 'A sample event that is over.', 'Europe/London', date('now', '-60 days'), date('now', '-58 days'), '[]', 0, 'Oldtown', 'Oldtown Fairground', 1, 0, 0, 0, 0, 0, 0, 0, '1970-01-01 00:00:00.000');

-- [models] tables of the models written by the models helper
CREATE TABLE IF NOT EXISTS survey_respondent_access_tokens (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, event_oid TEXT, access_token TEXT, is_anonymous BOOLEAN);
