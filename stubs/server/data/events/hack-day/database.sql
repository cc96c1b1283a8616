-- Hack Day as the event center keeps it: an event that runs today (server.json's days_from_today),
-- its sessions at times relative to when the server builds the database (SQLite's 'now', UTC, the
-- event's time zone). Statements end with ";" at the end of a line.

CREATE TABLE IF NOT EXISTS launch_items (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, display_name TEXT, url TEXT, sequence_number INTEGER, icon_name TEXT, auth_required BOOLEAN);
CREATE TABLE IF NOT EXISTS activities (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT, name TEXT, activity_description TEXT, activity_code TEXT, start_datetime TEXT, end_datetime TEXT, is_all_day BOOLEAN);

INSERT INTO launch_items (oid, created_at, updated_at, name, display_name, url, sequence_number, icon_name, auth_required) VALUES ('hackday-launch-schedule', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'schedule', 'Schedule', 'nx://schedule', 1, 'schedule', 0);

-- ended two hours ago
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, start_datetime, end_datetime, is_all_day) VALUES ('hackday-activity-kickoff', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Kick-off', 'Teams form around ideas.', 'H1', datetime('now', '-3 hours') || '.000', datetime('now', '-2 hours') || '.000', 0);
-- ended half an hour ago; Ada checked in on another device (users.json)
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, start_datetime, end_datetime, is_all_day) VALUES ('hackday-activity-lunch', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Team Lunch', 'Pizza in the reading room.', 'H2', datetime('now', '-90 minutes') || '.000', datetime('now', '-30 minutes') || '.000', 0);
-- starts in ten minutes: its check-in window is open
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, start_datetime, end_datetime, is_all_day) VALUES ('hackday-activity-build', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Build Session', 'Heads down, with mentors around.', 'H3', datetime('now', '+10 minutes') || '.000', datetime('now', '+70 minutes') || '.000', 0);
-- starts in four hours
INSERT INTO activities (oid, created_at, updated_at, name, activity_description, activity_code, start_datetime, end_datetime, is_all_day) VALUES ('hackday-activity-demos', '2026-11-01 09:00:00.000', '2026-11-01 09:00:00.000', 'Demos', 'Every team shows what it built.', 'H4', datetime('now', '+4 hours') || '.000', datetime('now', '+5 hours') || '.000', 0);
