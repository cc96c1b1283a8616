-- The rows of the bundled event "sample-conference" (see bundledEvents in app_schema.sql), in plain SQL.
-- DatabaseManager.inflateBundledEventDb runs db/event_schema.sql's tables, then this file, then its views.
-- Statements end with ";" at the end of a line. Session times are the event's local time (America/New_York),
-- on the day the database is made (date('now')) and the day after.

INSERT INTO event_settings (oid, created_at, attribute_name, attribute_value, is_user_setting) VALUES ('sample-setting-attendee-order', '2015-01-01 00:00:00.000', 'attendeeOrder', 'lname', 0);
INSERT INTO event_settings (oid, created_at, attribute_name, attribute_value, is_user_setting) VALUES ('sample-setting-attendee-display', '2015-01-01 00:00:00.000', 'attendeeDisplay', 'fnln', 0);
INSERT INTO event_settings (oid, created_at, attribute_name, attribute_value, is_user_setting) VALUES ('sample-setting-schema-version', '2015-01-01 00:00:00.000', 'schemaVersion', '1', 0);

INSERT INTO launch_items (oid, created_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('sample-launch-schedule', '2015-01-01 00:00:00.000', 'schedule', 'Schedule', 'nx://schedule', 1, 'schedule', 0);
INSERT INTO launch_items (oid, created_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('sample-launch-my-schedule', '2015-01-01 00:00:00.000', 'my_schedule', 'My Schedule', 'nx://mySchedule', 2, 'my_schedule', 0);
INSERT INTO launch_items (oid, created_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('sample-launch-attendees', '2015-01-01 00:00:00.000', 'attendees', 'Attendees', 'nx://attendees', 3, 'attendees', 1);
INSERT INTO launch_items (oid, created_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('sample-launch-activity', '2015-01-01 00:00:00.000', 'activity_feed', 'Activity', 'nx://eventCompass', 4, 'activity_feed', 0);
INSERT INTO launch_items (oid, created_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('sample-launch-notes', '2015-01-01 00:00:00.000', 'notes', 'Notes', 'nx://notes', 5, 'notes', 1);
INSERT INTO launch_items (oid, created_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('sample-launch-contacts', '2015-01-01 00:00:00.000', 'contacts', 'Contacts', 'nx://contacts', 6, 'contacts', 1);

INSERT INTO tracks (oid, created_at, name, color) VALUES ('sample-track-business', '2015-01-01 00:00:00.000', 'Business', '#1E88E5');
INSERT INTO tracks (oid, created_at, name, color) VALUES ('sample-track-technology', '2015-01-01 00:00:00.000', 'Technology', '#43A047');

INSERT INTO tags (oid, created_at, name, tag_type) VALUES ('sample-tag-keynote', '2015-01-01 00:00:00.000', 'Keynote', 'topic');
INSERT INTO tags (oid, created_at, name, tag_type) VALUES ('sample-tag-hands-on', '2015-01-01 00:00:00.000', 'Hands-on', 'topic');

INSERT INTO locations (oid, created_at, name, location_description, address, city, state, country, zipcode, is_persisted) VALUES ('sample-location-ballroom', '2015-01-01 00:00:00.000', 'Grand Ballroom', 'Ground floor, main entrance.', '100 Main Street', 'Springfield', 'IL', 'USA', '62701', 1);
INSERT INTO locations (oid, created_at, name, location_description, address, city, state, country, zipcode, is_persisted) VALUES ('sample-location-room-a', '2015-01-01 00:00:00.000', 'Room A', 'First floor, east wing.', '100 Main Street', 'Springfield', 'IL', 'USA', '62701', 1);

INSERT INTO organizations (oid, created_at, organization_name) VALUES ('sample-organization-acme', '2015-01-01 00:00:00.000', 'Acme Corporation');
INSERT INTO locations_organizations (oid, created_at, location_oid, organization_oid) VALUES ('sample-location-organization-acme', '2015-01-01 00:00:00.000', 'sample-location-room-a', 'sample-organization-acme');

INSERT INTO people (oid, created_at, display_name, first_name, last_name, title, organization_name, organization_oid) VALUES ('sample-person-ada', '2015-01-01 00:00:00.000', 'Ada Lovelace', 'Ada', 'Lovelace', 'Chief Analyst', 'Acme Corporation', 'sample-organization-acme');
INSERT INTO people (oid, created_at, display_name, first_name, last_name, title, organization_name) VALUES ('sample-person-alan', '2015-01-01 00:00:00.000', 'Alan Turing', 'Alan', 'Turing', 'Researcher', 'Springfield University');

INSERT INTO activities (oid, created_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('sample-activity-opening', '2015-01-01 00:00:00.000', 'Opening Keynote', 'Welcome and the year ahead.', 'K1', 'sample-location-ballroom', date('now') || ' 09:00:00.000', date('now') || ' 10:00:00.000', 0, 'sample-track-business');
INSERT INTO activities (oid, created_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('sample-activity-workshop', '2015-01-01 00:00:00.000', 'Building Mobile Apps', 'A hands-on workshop; bring a laptop.', 'W1', 'sample-location-room-a', date('now') || ' 10:30:00.000', date('now') || ' 12:00:00.000', 0, 'sample-track-technology');
INSERT INTO activities (oid, created_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('sample-activity-panel', '2015-01-01 00:00:00.000', 'Industry Panel', 'Where the industry goes next.', 'P1', 'sample-location-ballroom', date('now', '+1 day') || ' 09:00:00.000', date('now', '+1 day') || ' 10:00:00.000', 0, 'sample-track-business');
INSERT INTO activities (oid, created_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid, parent_activity_oid, child_sort_order) VALUES ('sample-activity-panel-statements', '2015-01-01 00:00:00.000', 'Opening Statements', 'Each panelist in five minutes.', 'P1a', 'sample-location-ballroom', date('now', '+1 day') || ' 09:00:00.000', date('now', '+1 day') || ' 09:30:00.000', 0, 'sample-track-business', 'sample-activity-panel', 1);
INSERT INTO activities (oid, created_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid, parent_activity_oid, child_sort_order) VALUES ('sample-activity-panel-questions', '2015-01-01 00:00:00.000', 'Questions', 'The audience asks.', 'P1b', 'sample-location-ballroom', date('now', '+1 day') || ' 09:30:00.000', date('now', '+1 day') || ' 10:00:00.000', 0, 'sample-track-business', 'sample-activity-panel', 2);
INSERT INTO activities (oid, created_at, name, activity_description, activity_code, location_oid, start_datetime, end_datetime, is_all_day, track_oid) VALUES ('sample-activity-closing', '2015-01-01 00:00:00.000', 'Closing Remarks', 'Thanks and farewell.', 'K2', 'sample-location-ballroom', date('now', '+1 day') || ' 16:00:00.000', date('now', '+1 day') || ' 16:30:00.000', 0, 'sample-track-business');

INSERT INTO presenters (oid, created_at, activity_oid, person_oid, sort_order_key) VALUES ('sample-presenter-opening-ada', '2015-01-01 00:00:00.000', 'sample-activity-opening', 'sample-person-ada', '1');
INSERT INTO presenters (oid, created_at, activity_oid, person_oid, sort_order_key) VALUES ('sample-presenter-workshop-alan', '2015-01-01 00:00:00.000', 'sample-activity-workshop', 'sample-person-alan', '1');
INSERT INTO presenters (oid, created_at, activity_oid, person_oid, sort_order_key) VALUES ('sample-presenter-panel-ada', '2015-01-01 00:00:00.000', 'sample-activity-panel', 'sample-person-ada', '1');
INSERT INTO presenters (oid, created_at, activity_oid, person_oid, sort_order_key) VALUES ('sample-presenter-panel-alan', '2015-01-01 00:00:00.000', 'sample-activity-panel', 'sample-person-alan', '2');

INSERT INTO taggings (oid, created_at, entity_table_name, entity_record_oid, tag_oid) VALUES ('sample-tagging-opening', '2015-01-01 00:00:00.000', 'activities', 'sample-activity-opening', 'sample-tag-keynote');
INSERT INTO taggings (oid, created_at, entity_table_name, entity_record_oid, tag_oid) VALUES ('sample-tagging-closing', '2015-01-01 00:00:00.000', 'activities', 'sample-activity-closing', 'sample-tag-keynote');
INSERT INTO taggings (oid, created_at, entity_table_name, entity_record_oid, tag_oid) VALUES ('sample-tagging-workshop', '2015-01-01 00:00:00.000', 'activities', 'sample-activity-workshop', 'sample-tag-hands-on');

INSERT INTO attendees (oid, created_at, updated_at, display_name, is_public, first_name, last_name, organization_name, job_title, visible_on_attendee_list, sort_index, ident, is_confirmed) VALUES ('sample-attendee-grace', '2015-01-01 00:00:00.000', '2015-01-01 00:00:00.000', 'Grace Hopper', 1, 'Grace', 'Hopper', 'Acme Corporation', 'Engineer', 1, 'Hopper Grace', 'grace', 1);
INSERT INTO attendees (oid, created_at, updated_at, display_name, is_public, first_name, last_name, organization_name, job_title, visible_on_attendee_list, sort_index, ident, is_confirmed) VALUES ('sample-attendee-linus', '2015-01-01 00:00:00.000', '2015-01-01 00:00:00.000', 'Linus Torvalds', 1, 'Linus', 'Torvalds', 'Springfield University', 'Student', 1, 'Torvalds Linus', 'linus', 1);

-- Beacons at the venue (BeaconMonitoringService): start_at and end_at are the event's local time; proximity is near, moderate or far.
INSERT INTO beacon_triggers (oid, created_at, name, url, notify_when, start_at, end_at, beacon_id_uuid, beacon_id_major, beacon_id_minor, proximity) VALUES ('sample-beacon-entrance', '2015-01-01 00:00:00.000', 'Entrance', 'nx://beaconNotification?message=Welcome%20to%20Sample%20Conference!', 'always', date('now', '-1 day') || ' 00:00:00', date('now', '+2 days') || ' 23:59:59', 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', 1, 1, 'far');
INSERT INTO beacon_triggers (oid, created_at, name, url, notify_when, start_at, end_at, beacon_id_uuid, beacon_id_major, beacon_id_minor, proximity) VALUES ('sample-beacon-ballroom', '2015-01-01 00:00:00.000', 'Grand Ballroom', 'nx://detail?tableName=activities&oid=sample-activity-opening', 'always', date('now', '-1 day') || ' 00:00:00', date('now', '+2 days') || ' 23:59:59', 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', 1, 2, 'moderate');
INSERT INTO beacon_triggers (oid, created_at, name, url, notify_when, start_at, end_at, beacon_id_uuid, beacon_id_major, beacon_id_minor, proximity) VALUES ('sample-beacon-room-a', '2015-01-01 00:00:00.000', 'Room A', 'https://www.example.com/acme', 'foreground', date('now', '-1 day') || ' 00:00:00', date('now', '+2 days') || ' 23:59:59', 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', 1, 3, 'near');
INSERT INTO beacon_triggers (oid, created_at, name, url, notify_when, start_at, end_at, beacon_id_uuid, beacon_id_major, beacon_id_minor, proximity) VALUES ('sample-beacon-registration', '2015-01-01 00:00:00.000', 'Registration', 'nx://beaconNotification?message=Pick%20up%20your%20badge', 'always', date('now', '-1 day') || ' 00:00:00', date('now', '-1 day') || ' 12:00:00', 'B9407F30-F5F8-466E-AFF9-25556B57FE6D', 1, 4, 'far');
