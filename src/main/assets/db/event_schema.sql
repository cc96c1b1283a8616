-- The event database schema (DBContextType.EVENT), one database per event, in plain SQL.
-- Statements end with ";" at the end of a line.

-- [core] tables and views of the ORM core and of the first commit's models
-- Every statement can run again on a database that has it already (tables and indexes "IF NOT EXISTS",
-- rows "INSERT OR IGNORE"); EventDatabaseMigrationUtility applies this file to each downloaded or bundled
-- event database: columns missing from existing tables are added, views are dropped and made again.
-- Every model table has pk, oid, created_at, updated_at, updated_by, last_sync; dates are text
-- ("yyyy-MM-dd HH:mm:ss.SSS", date-only "yyyy-MM-dd"), Booleans 1/0.
CREATE TABLE IF NOT EXISTS activities (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, activity_description TEXT, activity_code TEXT, location_name TEXT, location_oid TEXT, start_datetime TEXT, end_datetime TEXT, is_all_day BOOLEAN, track_oid TEXT, parent_activity_oid TEXT, child_sort_order INTEGER, custom_one TEXT, custom_two TEXT, custom_three TEXT, custom_four TEXT, custom_five TEXT);
CREATE TABLE IF NOT EXISTS attendees (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, display_name TEXT, is_public BOOLEAN, first_name TEXT, last_name TEXT, suffix TEXT, account_email TEXT, display_email TEXT, bio TEXT, compass_url TEXT, organization_name TEXT, job_title TEXT, phone_work TEXT, phone_mobile TEXT, phone_other TEXT, phone_other_type TEXT, avatar_url TEXT, address TEXT, address_2 TEXT, city TEXT, state TEXT, country TEXT, zipcode TEXT, website TEXT, website_2 TEXT, twitter_url TEXT, facebook_url TEXT, linkedin_url TEXT, custom_fields TEXT, custom_fields_search_data TEXT, visible_on_attendee_list BOOLEAN, sort_index TEXT, ident TEXT, contact_id TEXT, messaging_id TEXT, generation INTEGER, is_confirmed BOOLEAN, messaging_activated BOOLEAN, sort_key TEXT, organization_oid TEXT);
CREATE TABLE IF NOT EXISTS banners (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, name TEXT, caption TEXT, asset_url TEXT, asset_path TEXT, asset_tablet_path TEXT, asset_tablet_url TEXT, url TEXT);
CREATE TABLE IF NOT EXISTS contacts (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, display_name TEXT, is_public BOOLEAN, first_name TEXT, last_name TEXT, suffix TEXT, account_email TEXT, display_email TEXT, bio TEXT, compass_url TEXT, organization_name TEXT, job_title TEXT, phone_work TEXT, phone_mobile TEXT, phone_other TEXT, phone_other_type TEXT, avatar_url TEXT, address TEXT, address_2 TEXT, city TEXT, state TEXT, country TEXT, zipcode TEXT, website TEXT, website_2 TEXT, twitter_url TEXT, facebook_url TEXT, linkedin_url TEXT, custom_fields TEXT, custom_fields_search_data TEXT, is_saved INTEGER, source TEXT, status TEXT, shared_or_received TEXT, is_linkedin_connection TEXT);
CREATE TABLE IF NOT EXISTS custom_list_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, url TEXT, list_name TEXT, list_item_name TEXT, sort_index INTEGER, platform TEXT);
CREATE TABLE IF NOT EXISTS deleted_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT);
CREATE TABLE IF NOT EXISTS event_settings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, attribute_name TEXT, attribute_value TEXT, is_user_setting BOOLEAN);
CREATE TABLE IF NOT EXISTS launch_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, display_name TEXT, url TEXT, sequence_number INTEGER, icon_name TEXT, auth_required BOOLEAN);
CREATE TABLE IF NOT EXISTS locations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, map_oid TEXT, name TEXT, location_description TEXT, main_sponsor TEXT, latitude REAL, longitude REAL, coordinates TEXT, address TEXT, address_2 TEXT, city TEXT, state TEXT, country TEXT, zipcode TEXT, is_persisted BOOLEAN, website TEXT, website_2 TEXT, phone_mobile TEXT, phone_work TEXT, phone_other TEXT, phone_other_type TEXT, email TEXT, email_2 TEXT, twitter_url TEXT, linkedin_url TEXT, facebook_url TEXT);
CREATE TABLE IF NOT EXISTS locations_organizations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, location_oid TEXT, organization_oid TEXT);
CREATE TABLE IF NOT EXISTS notifications (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, message TEXT, published_at TEXT, nx_url TEXT, notification_state TEXT);
CREATE TABLE IF NOT EXISTS tags (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, tag_type TEXT);
CREATE TABLE IF NOT EXISTS taggings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, tag_oid TEXT);
CREATE TABLE IF NOT EXISTS md_entities (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, model_class_base_name TEXT, db_table_name TEXT, singular_display_name TEXT, plural_display_name TEXT);
CREATE TABLE IF NOT EXISTS md_views (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, view_name TEXT);
CREATE TABLE IF NOT EXISTS md_join_tables (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, table_one_name TEXT, join_table_name TEXT, table_one_column_name TEXT, table_two_column_name TEXT, table_two_name TEXT);
CREATE TABLE IF NOT EXISTS md_entity_relationships (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, parent_entity_name TEXT, child_entity_name TEXT, child_column_name TEXT);
CREATE TABLE IF NOT EXISTS message_history (pk INTEGER PRIMARY KEY AUTOINCREMENT, key_name TEXT UNIQUE, key_value BLOB);

INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-activities', 'Activity', 'activities', 'Session', 'Sessions');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-assets', 'Asset', 'assets', 'Photo', 'Photos');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-attendees', 'Attendee', 'attendees', 'Attendee', 'Attendees');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-banners', 'Banner', 'banners', 'Banner', 'Banners');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-beacon_triggers', 'BeaconTrigger', 'beacon_triggers', 'Beacon Trigger', 'Beacon Triggers');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-bookmarks', 'Bookmark', 'bookmarks', 'Bookmark', 'Bookmarks');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-compass_items', 'CompassItem', 'compass_items', 'Note', 'Notes');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-contacts', 'Contact', 'contacts', 'Contact', 'Contacts');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-custom_list_items', 'CustomListItem', 'custom_list_items', 'Item', 'Items');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-deleted_items', 'sync.DeletedItem', 'deleted_items', 'Deleted Item', 'Deleted Items');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-event_settings', 'EventSetting', 'event_settings', 'Setting', 'Settings');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-group_restrictions', 'GroupRestriction', 'group_restrictions', 'Restriction', 'Restrictions');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-launch_items', 'LaunchItem', 'launch_items', 'Launch Item', 'Launch Items');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-locations', 'Location', 'locations', 'Location', 'Locations');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-locations_organizations', 'LocationOrganization', 'locations_organizations', 'Location Organization', 'Location Organizations');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-maps', 'Map', 'maps', 'Map', 'Maps');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-notifications', 'Notification', 'notifications', 'Notification', 'Notifications');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-organizations', 'Organization', 'organizations', 'Organization', 'Organizations');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-people', 'Person', 'people', 'Person', 'People');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-presenters', 'Presenter', 'presenters', 'Presenter', 'Presenters');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-ratings', 'Rating', 'ratings', 'Rating', 'Ratings');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-reminders', 'Reminder', 'reminders', 'Reminder', 'Reminders');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-schedule_items', 'ScheduleItem', 'schedule_items', 'Schedule Item', 'Schedule Items');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-schedule_item_invitees', 'ScheduleItemInvitee', 'schedule_item_invitees', 'Invitee', 'Invitees');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-surveys', 'Survey', 'surveys', 'Survey', 'Surveys');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-tags', 'Tag', 'tags', 'Topic', 'Topics');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-themes', 'Theme', 'themes', 'Theme', 'Themes');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-tracks', 'Track', 'tracks', 'Track', 'Tracks');
INSERT OR IGNORE INTO md_entities (oid, model_class_base_name, db_table_name, singular_display_name, plural_display_name) VALUES ('md-entity-user_groups', 'UserGroup', 'user_groups', 'Group', 'Groups');
INSERT OR IGNORE INTO md_views (oid, entity_table_name, view_name) VALUES ('md-view-v_all_activities', 'activities', 'v_all_activities');
INSERT OR IGNORE INTO md_views (oid, entity_table_name, view_name) VALUES ('md-view-a_v_schedule_activity_tracks', 'activities', 'a_v_schedule_activity_tracks');
INSERT OR IGNORE INTO md_views (oid, entity_table_name, view_name) VALUES ('md-view-a_v_my_schedule_activity_tracks', 'schedule_items', 'a_v_my_schedule_activity_tracks');
INSERT OR IGNORE INTO md_views (oid, entity_table_name, view_name) VALUES ('md-view-v_map_locations', 'locations', 'v_map_locations');
INSERT OR IGNORE INTO md_views (oid, entity_table_name, view_name) VALUES ('md-view-v_notifications', 'notifications', 'v_notifications');
INSERT OR IGNORE INTO md_join_tables (oid, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-activities-people', 'activities', 'presenters', 'activity_oid', 'person_oid', 'people');
INSERT OR IGNORE INTO md_join_tables (oid, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-people-activities', 'people', 'presenters', 'person_oid', 'activity_oid', 'activities');
INSERT OR IGNORE INTO md_join_tables (oid, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-activities-tags', 'activities', 'taggings', 'entity_record_oid', 'tag_oid', 'tags');
INSERT OR IGNORE INTO md_join_tables (oid, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-tags-activities', 'tags', 'taggings', 'tag_oid', 'entity_record_oid', 'activities');
INSERT OR IGNORE INTO md_join_tables (oid, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-locations-organizations', 'locations', 'locations_organizations', 'location_oid', 'organization_oid', 'organizations');
INSERT OR IGNORE INTO md_join_tables (oid, table_one_name, join_table_name, table_one_column_name, table_two_column_name, table_two_name) VALUES ('md-join-organizations-locations', 'organizations', 'locations_organizations', 'organization_oid', 'location_oid', 'locations');
INSERT OR IGNORE INTO md_entity_relationships (oid, parent_entity_name, child_entity_name, child_column_name) VALUES ('md-rel-tracks-activities', 'tracks', 'activities', 'track_oid');
INSERT OR IGNORE INTO md_entity_relationships (oid, parent_entity_name, child_entity_name, child_column_name) VALUES ('md-rel-locations-activities', 'locations', 'activities', 'location_oid');
INSERT OR IGNORE INTO md_entity_relationships (oid, parent_entity_name, child_entity_name, child_column_name) VALUES ('md-rel-maps-locations', 'maps', 'locations', 'map_oid');
INSERT OR IGNORE INTO md_entity_relationships (oid, parent_entity_name, child_entity_name, child_column_name) VALUES ('md-rel-organizations-people', 'organizations', 'people', 'organization_oid');

-- Views (made again by MigrationSpec.EventViewSpec on every migration).
-- v_notifications: the reminders and notifications shown in the notification list (EventNotification).
CREATE VIEW IF NOT EXISTS v_notifications AS
  SELECT 0 AS pk
     ,NULL AS oid
     ,0 AS sort_order
     ,a.oid AS entity_record_oid
     ,'reminders' AS entity_table_name
     ,a.created_at AS created_at
     ,a.last_sync AS last_sync
     ,a.updated_at AS updated_at
     ,a.updated_by AS updated_by
     ,NULL AS contact_display_name
     ,NULL AS contact_organization_name
     ,NULL AS contact_first_name
     ,NULL AS contact_last_name
     ,NULL AS contact_email
     ,NULL AS contact_job_title
     ,NULL AS contact_avatar_url
     ,NULL as notification_message
     ,NULL as notification_url
     ,b.name as reminder_activity_name
     ,b.oid as reminder_activity_oid
     ,b.start_datetime as reminder_activity_start_datetime
     ,a.fire_date AS received_at
     ,a.notification_state AS notification_state
 FROM reminders a, activities b
 WHERE a.entity_record_oid = b.oid
 AND a.fire_date >= date('now')
 AND a.notification_state IS NOT 'cleared'
 UNION
     SELECT 0 AS pk
     ,NULL AS oid
     ,0 AS sort_order
     ,oid AS entity_record_oid
     ,'notifications' AS entity_table_name
     ,published_at AS created_at
     ,last_sync AS last_sync
     ,updated_at AS updated_at
     ,updated_by AS updated_by
     ,NULL AS contact_display_name
     ,NULL AS contact_organization_name
     ,NULL AS contact_first_name
     ,NULL AS contact_last_name
     ,NULL AS contact_email
     ,NULL AS contact_job_title
     ,NULL AS contact_avatar_url
     ,message as notification_message
     ,nx_url as notification_url
     ,NULL as reminder_activity_name
     ,NULL as reminder_activity_oid
     ,NULL as reminder_activity_start_datetime
     ,published_at AS received_at
     ,notification_state AS notification_state
 FROM notifications
 WHERE notification_state IS NOT 1;
-- v_map_locations: what is at a location of a map: the sessions held there and the organizations there.
CREATE VIEW IF NOT EXISTS v_map_locations AS
 SELECT activities.oid AS oid, 'activities' AS entity_table_name, activities.oid AS entity_record_oid, activities.name AS entity_name,
   locations.oid AS location_oid, locations.map_oid AS map_oid, activities.start_datetime AS start_datetime, activities.end_datetime AS end_datetime
 FROM activities INNER JOIN locations ON locations.oid = activities.location_oid
 UNION ALL
 SELECT locations_organizations.oid AS oid, 'organizations' AS entity_table_name, organizations.oid AS entity_record_oid, organizations.organization_name AS entity_name,
   locations.oid AS location_oid, locations.map_oid AS map_oid, NULL AS start_datetime, NULL AS end_datetime
 FROM locations_organizations
 INNER JOIN locations ON locations.oid = locations_organizations.location_oid
 INNER JOIN organizations ON organizations.oid = locations_organizations.organization_oid;
-- v_all_activities: every session with its location name and main image.
CREATE VIEW IF NOT EXISTS v_all_activities AS
 SELECT activities.pk AS pk, activities.oid AS oid, activities.name AS activity_name, activities.activity_code AS activity_code,
   coalesce(activities.location_name, locations.name) AS location_name,
   activities.start_datetime AS start_datetime, activities.end_datetime AS end_datetime,
   (SELECT assets.asset_path FROM assets WHERE assets.entity_record_oid = activities.oid AND assets.entity_table_name = 'activities' AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_path,
   (SELECT assets.asset_url FROM assets WHERE assets.entity_record_oid = activities.oid AND assets.entity_table_name = 'activities' AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_url
 FROM activities LEFT OUTER JOIN locations ON locations.oid = activities.location_oid;
-- a_v_schedule_activity_tracks: the schedule (VActivitiesSchema), sessions without subsessions that the user's groups may see.
-- One row per session, topic and presenter, so the filter columns (bookmark_oid, track_oid, tag_oid, person_oid) can be
-- matched; EventContentProvider groups the rows by oid.
CREATE VIEW IF NOT EXISTS a_v_schedule_activity_tracks AS
 SELECT activities.pk AS pk, activities.oid AS oid, activities.name AS activity_name, activities.name AS title, activities.activity_code AS activity_code,
   activities.start_datetime AS start_datetime, activities.end_datetime AS end_datetime,
   coalesce(activities.location_name, locations.name) AS location_name, activities.location_oid AS location_oid,
   tracks.oid AS track_oid, tracks.name AS track_name, tracks.color AS track_color,
   (SELECT assets.asset_url FROM assets WHERE assets.entity_record_oid = activities.oid AND assets.entity_table_name = 'activities' AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_url,
   (SELECT bookmarks.oid FROM bookmarks WHERE bookmarks.entity_record_oid = activities.oid LIMIT 1) AS bookmark_oid,
   (SELECT schedule_items.oid FROM schedule_items WHERE schedule_items.entity_record_oid = activities.oid AND schedule_items.entity_table_name = 'activities'
      AND (schedule_items.status IS NULL OR schedule_items.status != 'deleted') LIMIT 1) AS schedule_item_oid,
   taggings.tag_oid AS tag_oid, presenters.person_oid AS person_oid,
   people.display_name AS display_name, people.first_name AS first_name, people.last_name AS last_name
 FROM activities
 LEFT OUTER JOIN locations ON locations.oid = activities.location_oid
 LEFT OUTER JOIN tracks ON tracks.oid = activities.track_oid
 LEFT OUTER JOIN taggings ON taggings.entity_record_oid = activities.oid AND taggings.entity_table_name = 'activities'
 LEFT OUTER JOIN presenters ON presenters.activity_oid = activities.oid
 LEFT OUTER JOIN people ON people.oid = presenters.person_oid
 LEFT OUTER JOIN (SELECT entity_record_oid, COUNT(user_groups.oid) > 0 AS accessible FROM group_restrictions LEFT JOIN user_groups ON (group_restrictions.group_oid = user_groups.oid)
   WHERE entity_table_name = 'activities' GROUP BY group_restrictions.entity_record_oid) group_restriction ON (activities.oid = group_restriction.entity_record_oid)
 WHERE (group_restriction.accessible IS NULL OR group_restriction.accessible = 1) AND activities.parent_activity_oid IS NULL;
-- a_v_my_schedule_activity_tracks: my schedule (VMyScheduleSchema), the schedule items not deleted: sessions
-- (activity_oid set) and appointments (activity_oid empty), with what the list shows of them; EventContentProvider
-- adds the state of the signed-in user's own invitation (my_invitation_state).
CREATE VIEW IF NOT EXISTS a_v_my_schedule_activity_tracks AS
 SELECT schedule_items.pk AS pk, schedule_items.oid AS oid, activities.oid AS activity_oid,
   coalesce(activities.name, schedule_items.name) AS name,
   coalesce(activities.start_datetime, schedule_items.start_datetime) AS start_datetime,
   coalesce(activities.end_datetime, schedule_items.end_datetime) AS end_datetime,
   coalesce(activities.location_name, locations.name, schedule_items.location) AS location_name,
   tracks.oid AS track_oid, tracks.name AS track_name, tracks.color AS track_color,
   (SELECT assets.asset_url FROM assets WHERE assets.entity_record_oid = activities.oid AND assets.entity_table_name = 'activities' AND assets.asset_type = 'IMAGE_MAIN' LIMIT 1) AS asset_url,
   (SELECT bookmarks.oid FROM bookmarks WHERE bookmarks.entity_record_oid = activities.oid LIMIT 1) AS bookmark_oid,
   taggings.tag_oid AS tag_oid, presenters.person_oid AS person_oid,
   schedule_items.is_editable AS is_editable, schedule_items.organizer AS organizer,
   (SELECT count(*) FROM schedule_item_invitees WHERE schedule_item_invitees.schedule_item_oid = schedule_items.oid) AS sent_invitees_count
 FROM schedule_items
 LEFT OUTER JOIN activities ON activities.oid = schedule_items.entity_record_oid AND schedule_items.entity_table_name = 'activities'
 LEFT OUTER JOIN locations ON locations.oid = activities.location_oid
 LEFT OUTER JOIN tracks ON tracks.oid = activities.track_oid
 LEFT OUTER JOIN taggings ON taggings.entity_record_oid = activities.oid AND taggings.entity_table_name = 'activities'
 LEFT OUTER JOIN presenters ON presenters.activity_oid = activities.oid
 WHERE schedule_items.status IS NULL OR schedule_items.status != 'deleted';

-- [models] tables of the models written by the models helper
CREATE TABLE IF NOT EXISTS assets (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, asset_type TEXT, asset_url TEXT, asset_path TEXT, thumbnail_url TEXT, thumbnail_path TEXT, caption TEXT, entity_table_name TEXT, entity_record_oid TEXT);
CREATE TABLE IF NOT EXISTS beacon_triggers (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, url TEXT, notify_when TEXT, start_at TEXT, end_at TEXT, beacon_id_uuid TEXT, beacon_id_major INTEGER, beacon_id_minor INTEGER, proximity TEXT);
CREATE TABLE IF NOT EXISTS bookmarks (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT);
CREATE TABLE IF NOT EXISTS compass_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, share_type TEXT, message TEXT);
CREATE TABLE IF NOT EXISTS group_restrictions (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, group_oid TEXT);
CREATE TABLE IF NOT EXISTS maps (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, map_type TEXT);
CREATE TABLE IF NOT EXISTS organizations (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, organization_name TEXT, lead_retrieval_survey_oid TEXT);
CREATE TABLE IF NOT EXISTS people (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, display_name TEXT, first_name TEXT, last_name TEXT, suffix TEXT, title TEXT, organization_name TEXT, organization_oid TEXT);
CREATE TABLE IF NOT EXISTS presenters (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, activity_oid TEXT, person_oid TEXT, sort_order_key TEXT);
CREATE TABLE IF NOT EXISTS ratings (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, rating INTEGER);
CREATE TABLE IF NOT EXISTS reminders (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, fire_date TEXT, notification_state TEXT);
CREATE TABLE IF NOT EXISTS schedule_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, entity_table_name TEXT, entity_record_oid TEXT, name TEXT, location TEXT, latitude TEXT, longitude TEXT, start_datetime TEXT, end_datetime TEXT, status TEXT, is_editable BOOLEAN, organizer TEXT);
CREATE TABLE IF NOT EXISTS schedule_item_invitees (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, schedule_item_oid TEXT, attendee_oid TEXT, state TEXT);
CREATE TABLE IF NOT EXISTS surveys (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, survey_type TEXT, external_id TEXT);
CREATE TABLE IF NOT EXISTS themes (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, theme_json TEXT);
CREATE TABLE IF NOT EXISTS tracks (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT, name TEXT, color TEXT);
CREATE TABLE IF NOT EXISTS user_groups (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, updated_by TEXT, last_sync TEXT);
CREATE TABLE IF NOT EXISTS feed_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, published TEXT, updated_at TEXT, item_json TEXT);
CREATE TABLE IF NOT EXISTS unfiltered_feed_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, published TEXT, updated_at TEXT, item_json TEXT);
