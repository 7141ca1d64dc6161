/*
 * Holds the SQLite DDL for the activity store as ordered statement arrays, one per schema version.
 * V1 creates activities and participants with their checks, indexes and capacity triggers, and V2
 * adds notifications plus browse indexes. Each array's statements depend on tables created
 * earlier, so V1 must be applied before V2.
 */
package se.galvenex.smpconnect.persistence;

final class Schema {
    /**
     * VERSION matches the newest script array, V2.
     */
    static final int VERSION = 2;
    private Schema() {}

    /**
     * activities and participants refer to each other: an activity's (id, creator_uuid) must match
     * a participants row, and since that key is deferred, both rows can be inserted in one
     * transaction as long as the creator is a participant when it commits. participant_capacity
     * counts rows before the insert, so with max_participants 4 and four rows the fifth insert
     * aborts, as does joining an activity whose status is not OPEN. capacity_reduction blocks
     * lowering max_participants below current membership, e.g. three members and a new maximum of
     * 2 aborts.
     */
    static final String[] V1 = {
        """
        CREATE TABLE activities (
          id TEXT PRIMARY KEY NOT NULL, creator_uuid TEXT NOT NULL,
          title TEXT NOT NULL CHECK(length(title) BETWEEN 3 AND 48),
          description TEXT NOT NULL CHECK(length(description)<=240),
          category TEXT NOT NULL CHECK(category IN ('ADVENTURE','BUILDING','MINING','FARMING','OTHER')),
          max_participants INTEGER NOT NULL CHECK(max_participants BETWEEN 2 AND 12),
          created_at INTEGER NOT NULL, scheduled_start INTEGER, expires_at INTEGER NOT NULL,
          status TEXT NOT NULL CHECK(status IN ('OPEN','IN_PROGRESS','COMPLETED','CANCELLED','EXPIRED')),
          updated_at INTEGER NOT NULL,
          CHECK(expires_at>created_at AND updated_at>=created_at),
          CHECK(scheduled_start IS NULL OR (scheduled_start>=created_at AND scheduled_start<expires_at)),
          FOREIGN KEY(id,creator_uuid) REFERENCES participants(activity_id,player_uuid) DEFERRABLE INITIALLY DEFERRED
        )
        """,
        """
        CREATE TABLE participants (
          activity_id TEXT NOT NULL REFERENCES activities(id) ON DELETE CASCADE,
          player_uuid TEXT NOT NULL, joined_at INTEGER NOT NULL,
          PRIMARY KEY(activity_id,player_uuid)
        )
        """,
        "CREATE INDEX activity_expiry ON activities(status,expires_at)",
        "CREATE INDEX activity_creator ON activities(creator_uuid,created_at)",
        "CREATE INDEX participant_player ON participants(player_uuid,joined_at)",
        """
        CREATE TRIGGER participant_capacity BEFORE INSERT ON participants BEGIN
          SELECT RAISE(ABORT,'capacity exceeded') WHERE
            (SELECT count(*) FROM participants WHERE activity_id=NEW.activity_id)>=
            (SELECT max_participants FROM activities WHERE id=NEW.activity_id);
          SELECT RAISE(ABORT,'activity not open') WHERE
            (SELECT status FROM activities WHERE id=NEW.activity_id)!='OPEN';
        END
        """,
        """
        CREATE TRIGGER capacity_reduction BEFORE UPDATE OF max_participants ON activities BEGIN
          SELECT RAISE(ABORT,'capacity below membership') WHERE NEW.max_participants<
            (SELECT count(*) FROM participants WHERE activity_id=NEW.id);
        END
        """
    };

    /**
     * UNIQUE(event_id, recipient_uuid) makes a repeated delivery of one event to the same
     * recipient fail instead of duplicating it. Since AUTOINCREMENT ids only grow, id DESC orders
     * newest first; notification_retention keeps each recipient's newest 200 ids, so the 201st
     * insert deletes that recipient's oldest row. The activity_browse and activity_category
     * indexes follow the status filter and the created_at DESC, id DESC order.
     */
    static final String[] V2 = {
        """
        CREATE TABLE notifications (
          id INTEGER PRIMARY KEY AUTOINCREMENT,
          event_id TEXT NOT NULL, recipient_uuid TEXT NOT NULL,
          activity_id TEXT NOT NULL REFERENCES activities(id) ON DELETE CASCADE,
          title TEXT NOT NULL, kind TEXT NOT NULL CHECK(kind IN ('JOINED','LEFT','STARTED','COMPLETED','CANCELLED','EXPIRED')),
          actor_uuid TEXT, created_at INTEGER NOT NULL, read_at INTEGER,
          UNIQUE(event_id,recipient_uuid)
        )
        """,
        "CREATE INDEX notification_recipient ON notifications(recipient_uuid,id DESC)",
        "CREATE INDEX notification_unread ON notifications(recipient_uuid,read_at)",
        "CREATE INDEX activity_browse ON activities(status,created_at DESC,id DESC)",
        "CREATE INDEX activity_category ON activities(status,category,created_at DESC,id DESC)",
        """
        CREATE TRIGGER notification_retention AFTER INSERT ON notifications BEGIN
          DELETE FROM notifications WHERE recipient_uuid=NEW.recipient_uuid AND id NOT IN
            (SELECT id FROM notifications WHERE recipient_uuid=NEW.recipient_uuid ORDER BY id DESC LIMIT 200);
        END
        """
    };
}
