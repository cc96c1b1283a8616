-- Partner Summit 2027 as the event center keeps it (see devcon-2027/database.sql for the form).

CREATE TABLE IF NOT EXISTS event_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, attribute_name TEXT, attribute_value TEXT, is_user_setting BOOLEAN);
CREATE TABLE IF NOT EXISTS launch_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, display_name TEXT, url TEXT, sequence_number INTEGER, icon_name TEXT, auth_required BOOLEAN);
CREATE TABLE IF NOT EXISTS locations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, location_description TEXT, city TEXT, country TEXT, is_persisted BOOLEAN);
CREATE TABLE IF NOT EXISTS activities (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, activity_description TEXT, location_oid TEXT, start_datetime TEXT, end_datetime TEXT, is_all_day BOOLEAN);

-- The guide asks for this password before it shows the event (AppLockDialog).
INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) VALUES ('partners-setting-password', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'eventPassword', 'harbour', 0);

INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('partners-launch-schedule', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'schedule', 'Agenda', 'nx://schedule', 1, 'schedule', 0);
INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('partners-launch-attendees', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'attendees', 'Partners', 'nx://attendees', 2, 'attendees', 1);

INSERT INTO locations (oid, created_at, updated_at, name, location_description, city, country, is_persisted) VALUES ('partners-location-harbour', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Harbour Hall', 'By the water.', 'Berlin', 'Germany', 1);

INSERT INTO activities (oid, created_at, updated_at, name, activity_description, location_oid, start_datetime, end_datetime, is_all_day) VALUES ('partners-activity-roadmap', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Roadmap Briefing', 'What ships next year.', 'partners-location-harbour', '2027-05-20 10:00:00.000', '2027-05-20 11:30:00.000', 0);
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, location_oid, start_datetime, end_datetime, is_all_day) VALUES ('partners-activity-dinner', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Partner Dinner', 'On the terrace.', 'partners-location-harbour', '2027-05-20 19:00:00.000', '2027-05-20 22:00:00.000', 0);
