-- Roadmap Preview 2027 (unpublished) as the event center keeps it.

CREATE TABLE IF NOT EXISTS launch_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, display_name TEXT, url TEXT, sequence_number INTEGER, icon_name TEXT, auth_required BOOLEAN);
CREATE TABLE IF NOT EXISTS activities (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, start_datetime TEXT, end_datetime TEXT, is_all_day BOOLEAN);

INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('roadmap-launch-schedule', '2026-11-20 09:00:00.000', '2026-11-20 09:00:00.000', 'schedule', 'Schedule', 'nx://schedule', 1, 'schedule', 0);
INSERT INTO activities (oid, created_at, updated_at, name, start_datetime, end_datetime, is_all_day) VALUES ('roadmap-activity-tbd', '2026-11-20 09:00:00.000', '2026-11-20 09:00:00.000', 'Sessions to be announced', '2027-09-01 09:00:00.000', '2027-09-01 17:00:00.000', 0);
