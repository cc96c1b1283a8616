-- DevCon 2027 as the event center keeps it. The app downloads the rows as of server.json's
-- snapshot_at and gets the later ones (and the deletions of server.json) through the delta sync.
-- Statements end with ";" at the end of a line. Dates are UTC hub dates ("yyyy-MM-dd HH:mm:ss.SSS");
-- session times are the event's local time.

CREATE TABLE IF NOT EXISTS event_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, attribute_name TEXT, attribute_value TEXT, is_user_setting BOOLEAN);
CREATE TABLE IF NOT EXISTS launch_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, display_name TEXT, url TEXT, sequence_number INTEGER, icon_name TEXT, auth_required BOOLEAN);
CREATE TABLE IF NOT EXISTS banners (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, caption TEXT, url TEXT, entity_table_name TEXT, entity_record_oid TEXT);
CREATE TABLE IF NOT EXISTS tracks (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, color TEXT);
CREATE TABLE IF NOT EXISTS locations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, map_oid TEXT, name TEXT, location_description TEXT, address TEXT, city TEXT, state TEXT, country TEXT, zipcode TEXT, is_persisted BOOLEAN);
CREATE TABLE IF NOT EXISTS organizations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, organization_name TEXT);
CREATE TABLE IF NOT EXISTS people (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, display_name TEXT, first_name TEXT, last_name TEXT, title TEXT, organization_name TEXT, organization_oid TEXT);
CREATE TABLE IF NOT EXISTS activities (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, activity_description TEXT, activity_code TEXT, location_oid TEXT, start_datetime TEXT, end_datetime TEXT, is_all_day BOOLEAN, track_oid TEXT);
CREATE TABLE IF NOT EXISTS presenters (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, activity_oid TEXT, person_oid TEXT, sort_order_key TEXT);
CREATE TABLE IF NOT EXISTS maps (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, map_type TEXT);
CREATE TABLE IF NOT EXISTS assets (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, asset_type TEXT, asset_url TEXT, asset_path TEXT, thumbnail_url TEXT, thumbnail_path TEXT, entity_table_name TEXT, entity_record_oid TEXT);
CREATE TABLE IF NOT EXISTS surveys (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, survey_type TEXT, external_id TEXT);
CREATE TABLE IF NOT EXISTS activities_surveys (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, activity_oid TEXT, survey_oid TEXT);
CREATE TABLE IF NOT EXISTS md_join_tables (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, table_one_name TEXT, join_table_name TEXT, table_one_column_name TEXT, table_two_column_name TEXT, table_two_name TEXT);
CREATE TABLE IF NOT EXISTS group_restrictions (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, entity_table_name TEXT, entity_record_oid TEXT, group_oid TEXT);

INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) VALUES ('devcon-setting-attendee-order', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'attendeeOrder', 'lname', 0);
INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) VALUES ('devcon-setting-attendee-display', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'attendeeDisplay', 'fnln', 0);
INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) VALUES ('devcon-setting-survey-scode', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'sessionSurveyScodeStub', 'DEVCON-SESSIONS', 0);
INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) VALUES ('devcon-setting-survey-question', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'sessionSurveySessionNameQuestionStub', 'session_name', 0);
INSERT INTO event_settings (oid, created_at, updated_at, attribute_name, attribute_value, is_user_setting) VALUES ('devcon-setting-twitter-query', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'default_inbound_twitter_query', '#devcon27', 0);

INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('devcon-launch-schedule', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'schedule', 'Schedule', 'nx://schedule', 1, 'schedule', 0);
INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('devcon-launch-my-schedule', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'my_schedule', 'My Schedule', 'nx://mySchedule', 2, 'my_schedule', 0);
INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('devcon-launch-attendees', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'attendees', 'Attendees', 'nx://attendees', 3, 'attendees', 1);
INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('devcon-launch-activity', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'activity_feed', 'Activity', 'nx://eventCompass', 4, 'activity_feed', 0);
INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('devcon-launch-contacts', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'contacts', 'Contacts', 'nx://contacts', 5, 'contacts', 1);
INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('devcon-launch-messages', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'messages', 'Messages', 'nx://inbox', 6, 'messages', 1);

INSERT INTO banners (oid, created_at, updated_at, name, caption, url, entity_table_name, entity_record_oid) VALUES ('devcon-banner-keynote', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Keynote', 'Do not miss the opening keynote', 'nx://detail?tableName=activities&oid=devcon-activity-keynote', 'activities', 'devcon-activity-keynote');

INSERT INTO tracks (oid, created_at, updated_at, name, color) VALUES ('devcon-track-platform', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Platform', '#1E88E5');
INSERT INTO tracks (oid, created_at, updated_at, name, color) VALUES ('devcon-track-mobile', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Mobile', '#43A047');

INSERT INTO locations (oid, created_at, updated_at, map_oid, name, location_description, address, city, state, country, zipcode, is_persisted) VALUES ('devcon-location-hall', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'devcon-map-hall', 'Main Hall', 'Ground floor.', '1 Convention Plaza', 'Springfield', 'IL', 'USA', '62701', 1);
INSERT INTO locations (oid, created_at, updated_at, name, location_description, address, city, state, country, zipcode, is_persisted) VALUES ('devcon-location-lab', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Lab 2', 'Second floor, west wing.', '1 Convention Plaza', 'Springfield', 'IL', 'USA', '62701', 1);

INSERT INTO organizations (oid, created_at, updated_at, organization_name) VALUES ('devcon-org-acme', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Acme Corporation');

INSERT INTO people (oid, created_at, updated_at, display_name, first_name, last_name, title, organization_name, organization_oid) VALUES ('devcon-person-margaret', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Margaret Hamilton', 'Margaret', 'Hamilton', 'Director of Software', 'Acme Corporation', 'devcon-org-acme');
INSERT INTO people (oid, created_at, updated_at, display_name, first_name, last_name, title, organization_name) VALUES ('devcon-person-dennis', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Dennis Ritchie', 'Dennis', 'Ritchie', 'Researcher', 'Bell Street Labs');

INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('devcon-activity-keynote', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Opening Keynote', 'Where software goes next.', 'K1', 'devcon-location-hall', '2027-03-10 09:00:00.000', '2027-03-10 10:00:00.000', 0, 'devcon-track-platform');
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('devcon-activity-workshop', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Offline-first Apps', 'A hands-on workshop. Bring a laptop.', 'W1', 'devcon-location-lab', '2027-03-10 10:30:00.000', '2027-03-10 12:00:00.000', 0, 'devcon-track-mobile');
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('devcon-activity-lunch', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Lunch', 'Lunch in the foyer.', 'L1', 'devcon-location-hall', '2027-03-10 12:00:00.000', '2027-03-10 13:00:00.000', 0, NULL);
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('devcon-activity-panel', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Language Design Panel', 'Five languages, one stage.', 'P1', 'devcon-location-hall', '2027-03-11 09:00:00.000', '2027-03-11 10:00:00.000', 0, 'devcon-track-platform');
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('devcon-activity-hackathon', '2026-12-05 10:00:00.000', '2026-12-05 10:00:00.000', 'Hackathon Demos', 'The teams show what they built.', 'H1', 'devcon-location-lab', '2027-03-11 14:00:00.000', '2027-03-11 16:00:00.000', 0, 'devcon-track-mobile');
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('devcon-activity-briefing', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Speaker Briefing', 'For the speakers: the stage, the timing, the questions.', 'S1', 'devcon-location-lab', '2027-03-10 08:00:00.000', '2027-03-10 08:45:00.000', 0, NULL);

INSERT INTO presenters (oid, created_at, updated_at, activity_oid, person_oid, sort_order_key) VALUES ('devcon-presenter-keynote-margaret', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'devcon-activity-keynote', 'devcon-person-margaret', '1');
INSERT INTO presenters (oid, created_at, updated_at, activity_oid, person_oid, sort_order_key) VALUES ('devcon-presenter-panel-dennis', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'devcon-activity-panel', 'devcon-person-dennis', '1');
INSERT INTO presenters (oid, created_at, updated_at, activity_oid, person_oid, sort_order_key) VALUES ('devcon-presenter-panel-margaret', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'devcon-activity-panel', 'devcon-person-margaret', '2');
INSERT INTO presenters (oid, created_at, updated_at, activity_oid, person_oid, sort_order_key) VALUES ('devcon-presenter-briefing-margaret', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'devcon-activity-briefing', 'devcon-person-margaret', '1');

-- The speaker briefing is for the group of the speakers only (users.json: event_group_oids).
INSERT INTO group_restrictions (oid, created_at, updated_at, entity_table_name, entity_record_oid, group_oid) VALUES ('devcon-restriction-briefing', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'activities', 'devcon-activity-briefing', 'devcon-group-speakers');

INSERT INTO surveys (oid, created_at, updated_at, name, survey_type, external_id) VALUES ('devcon-survey-sessions', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Session feedback', 'STANDARD', 'c6a1f3a0-5b1e-4d7e-9a61-2f4b8d0e7c11');
INSERT INTO activities_surveys (oid, created_at, updated_at, activity_oid, survey_oid) VALUES ('devcon-keynote-survey', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'devcon-activity-keynote', 'devcon-survey-sessions');
INSERT INTO md_join_tables (oid, created_at, updated_at, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-activities-surveys', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'activities', 'activities_surveys', 'activity_oid', 'survey_oid', 'surveys');

-- The keynote's photo (its gallery: nx://gallery?tableName=activities&oid=devcon-activity-keynote).
INSERT INTO assets (oid, created_at, updated_at, asset_type, asset_url, asset_path, thumbnail_url, thumbnail_path, entity_table_name, entity_record_oid) VALUES ('devcon-asset-keynote-main', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'IMAGE_MAIN', '{server}/files/photos/keynote-1.png', 'photos/keynote-main.png', '{server}/files/photos/keynote-1.png', 'photos/keynote-main-thumb.png', 'activities', 'devcon-activity-keynote');

-- The venue map: a package the guide downloads and unpacks ({server}: this server's address); an
-- IMAGE map, the picture the Main Hall location opens.
INSERT INTO maps (oid, created_at, updated_at, name, map_type) VALUES ('devcon-map-hall', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Main Hall', 'IMAGE');
INSERT INTO assets (oid, created_at, updated_at, asset_type, asset_url, asset_path, entity_table_name, entity_record_oid) VALUES ('devcon-asset-map-hall', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'MAP', '{server}/files/maps/devcon-hall.zip', 'maps/devcon-hall.zip', 'maps', 'devcon-map-hall');

-- after the snapshot
-- Changed after the snapshot: the app sees the change through the delta sync.
UPDATE activities SET activity_description = 'A hands-on workshop, now with a sync lab. Bring a laptop.', updated_at = '2026-12-06 15:00:00.000' WHERE oid = 'devcon-activity-workshop';
