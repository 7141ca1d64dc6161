/*
 * Persists activities, their participants and per-player notifications in one SQLite file through
 * the SQLite JDBC driver. Each public operation opens its own connection, runs one transaction and
 * closes the connection. Construction creates or migrates the schema before any other call can
 * run. Writes to activities also record notification rows in the same transaction, and listing
 * methods page through results against a captured row or id snapshot so later inserts do not shift
 * pages already shown.
 */
package se.galvenex.smpconnect.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.sqlite.JDBC;

import se.galvenex.smpconnect.application.ActivityPage;
import se.galvenex.smpconnect.application.ActivityStore;
import se.galvenex.smpconnect.application.InboxPage;
import se.galvenex.smpconnect.domain.Activity;
import se.galvenex.smpconnect.domain.ActivityException;
import se.galvenex.smpconnect.domain.ActivityException.Code;
import se.galvenex.smpconnect.domain.ActivityStatus;
import se.galvenex.smpconnect.domain.Category;
import se.galvenex.smpconnect.domain.Notification;
import se.galvenex.smpconnect.domain.Participant;

public final class SqliteActivityStore implements ActivityStore {
  /**
   * Lets transaction bodies throw SQLException; transaction wraps it as a STORAGE
   * ActivityException after rolling back.
   */
  @FunctionalInterface private interface SqlWork<T> { T run(Connection connection) throws SQLException; }
  /**
   * There is no pooled connection; closed is volatile so a close() on one thread is seen by the
   * next connect() on any other.
   */
  private final String url; private final Driver driver; private volatile boolean closed;
  public SqliteActivityStore(Path file) {
    try {
      Files.createDirectories(file.toAbsolutePath().getParent()); driver = new JDBC();
      // The driver instance is used directly; drop the auto-registered copy loaded by this class loader.
      var drivers = DriverManager.getDrivers(); while (drivers.hasMoreElements()) {
        // Only the auto-registered copy of the same driver class from this class's loader is
        // removed; copies loaded by other class loaders stay registered.
        var d = drivers.nextElement(); if (d.getClass()==driver.getClass() && d.getClass().getClassLoader()==SqliteActivityStore.class.getClassLoader())
          DriverManager.deregisterDriver(d);
      }
    } catch (IOException | SQLException e) { throw new ActivityException(Code.STORAGE,"Cannot initialize the SQLite driver or data directory.",e); }
    // initialize runs inside the constructor, so a database with a wrong journal mode, newer or
    // unversioned schema, or broken foreign keys makes construction fail.
    this.url = "jdbc:sqlite:" + file.toAbsolutePath(); initialize();
  }
  private Connection connect() throws SQLException {
    if (closed) throw new ActivityException(Code.STOPPING,"Storage is closed.");
    var c = driver.connect(url,new Properties());
    try (Statement s = c.createStatement()) { s.execute("PRAGMA foreign_keys=ON"); s.execute("PRAGMA busy_timeout=5000"); s.execute("PRAGMA synchronous=FULL"); return c; }
    catch (SQLException e) { c.close(); throw e; }
  }
  /**
   * Write transactions use BEGIN IMMEDIATE to take the write lock up front, so competing writers
   * wait up to the 5000 ms busy timeout at the start instead of failing later. On any throwable
   * the transaction is rolled back, with a rollback failure added as suppressed. SQLExceptions,
   * including a failed COMMIT, become STORAGE errors, while runtime exceptions thrown by the body
   * propagate unchanged.
   */
  private <T> T transaction(boolean write, SqlWork<T> work) {
    try (Connection c = connect(); Statement tx = c.createStatement()) {
      tx.execute(write ? "BEGIN IMMEDIATE" : "BEGIN");
      // COMMIT runs only after the body returns normally, so a body that throws never leaves
      // partial writes.
      try { T r = work.run(c); tx.execute("COMMIT"); return r; }
      catch (SQLException | RuntimeException | Error e) { try { tx.execute("ROLLBACK"); } catch (SQLException r) { e.addSuppressed(r); } throw e; }
    } catch (SQLException e) { throw new ActivityException(Code.STORAGE,"SQLite operation failed; no success is acknowledged.",e); }
  }
  /**
   * Runs as one write transaction, so a migration that fails partway rolls back its DDL and its
   * user_version change together.
   */
  private void initialize() { transaction(true, c -> {
    try (Statement s=c.createStatement(); ResultSet r=s.executeQuery("PRAGMA journal_mode")) { r.next(); if (!r.getString(1).equalsIgnoreCase("delete"))
      throw new ActivityException(Code.STORAGE,"M1 requires SQLite DELETE journaling; back up and inspect this database offline."); }
    // user_version holds the schema version: 0 means never initialized by this class.
    int v; try (Statement s=c.createStatement(); ResultSet r=s.executeQuery("PRAGMA user_version")) { r.next(); v=r.getInt(1); }
    // A database from a newer build is refused rather than read with an older column layout.
    if (v>Schema.VERSION) throw new ActivityException(Code.STORAGE,"Database schema is newer than supported version "+Schema.VERSION+".");
    // Version 0 is migrated only if it has no user tables. A fresh file then goes 0 to 1 here and,
    // because v is set to 1, on to 2 in the next statement within the same call.
    if (v==0) { try (Statement s=c.createStatement(); ResultSet r=s.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) { r.next(); if (r.getInt(1)!=0) throw new ActivityException(Code.STORAGE,"Unversioned nonempty database; refusing migration."); } try (Statement s=c.createStatement()) { for (var q:Schema.V1) s.execute(q); s.execute("PRAGMA user_version=1"); } v=1; }
    if (v==1) { try (Statement s=c.createStatement()) { for (var q:Schema.V2) s.execute(q); s.execute("PRAGMA user_version=2"); } }
    // foreign_key_check returns one row per violation, so any row at all fails startup.
    try (Statement s=c.createStatement(); ResultSet r=s.executeQuery("PRAGMA foreign_key_check")) { if (r.next()) throw new ActivityException(Code.STORAGE,"Database foreign-key integrity check failed."); }
    // LIMIT 0 probes read no rows but fail with an SQLException, reported as STORAGE, if any
    // column this class reads or writes is missing.
    try (var s=c.createStatement()) { s.executeQuery("SELECT id,creator_uuid,title,description,category,max_participants,created_at,scheduled_start,expires_at,status,updated_at FROM activities LIMIT 0").close(); s.executeQuery("SELECT activity_id,player_uuid,joined_at FROM participants LIMIT 0").close(); s.executeQuery("SELECT id,event_id,recipient_uuid,activity_id,title,kind,actor_uuid,created_at,read_at FROM notifications LIMIT 0").close(); }
    return null; }); }
  /**
   * The rate check and the active-limit check run in the same write transaction as the insert, so
   * two concurrent creates by one player cannot both pass.
   */
  @Override public void create(Activity a,int limit,Instant now,Duration gap) { transaction(true, c -> {
    // A zero gap skips the rate check. With gap 30 s and now 12:00:30, any earlier activity by
    // this creator with created_at after 12:00:00 blocks the create.
    if (!gap.isZero()) try (var s=c.prepareStatement("SELECT 1 FROM activities WHERE creator_uuid=? AND created_at>? LIMIT 1")) { s.setString(1,a.creatorId().toString()); s.setLong(2,now.minus(gap).toEpochMilli()); try(var r=s.executeQuery()) { if(r.next()) throw new ActivityException(Code.RATE_LIMITED,"Wait 30 seconds between creating activities, including after reconnecting."); } }
    // Only OPEN or IN_PROGRESS activities not yet past expires_at count, so ones overdue but not
    // yet swept by expire do not. A limit of 0 rejects every create.
    try (var s=c.prepareStatement("SELECT count(*) FROM activities WHERE creator_uuid=? AND status IN ('OPEN','IN_PROGRESS') AND expires_at>?")) { s.setString(1,a.creatorId().toString()); s.setLong(2,now.toEpochMilli()); try(var r=s.executeQuery()) { r.next(); if (r.getInt(1)>=limit) throw new ActivityException(Code.ACTIVE_LIMIT,"Active activity limit reached."); } }
    // The column list puts the eight mutable fields first so bindFields fills indexes 1–8 for both
    // this INSERT and the UPDATE; identity fields take 9–11.
    try (var s=c.prepareStatement("INSERT INTO activities (title,description,category,max_participants,scheduled_start,expires_at,status,updated_at,id,creator_uuid,created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?)")) { bindFields(s,a); s.setString(9,a.id().toString()); s.setString(10,a.creatorId().toString()); s.setLong(11,a.createdAt().toEpochMilli()); s.executeUpdate(); }
    // Initial participants are written in the same transaction as the activity row; create records
    // no notifications.
    for (var p:a.participants()) insertMember(c,p); return null; }); }
  /**
   * The mutator runs inside the write transaction on the freshly read row, so its result is based
   * on current data. Changing id, creator or creation time throws, which rolls everything back.
   */
  @Override public Activity update(UUID id, UnaryOperator<Activity> m) { return transaction(true,c->{ var before=find(c,id).orElseThrow(()->new ActivityException(Code.NOT_FOUND,"Activity not found.")); var after=m.apply(before); if(!after.id().equals(before.id())||!after.creatorId().equals(before.creatorId())||!after.createdAt().equals(before.createdAt())) throw new IllegalArgumentException("Immutable identity changed.");
    try (var s=c.prepareStatement("UPDATE activities SET title=?,description=?,category=?,max_participants=?,scheduled_start=?,expires_at=?,status=?,updated_at=? WHERE id=?")) { bindFields(s,after); s.setString(9,id.toString()); s.executeUpdate(); }
    // Membership is diffed by player id: only removed and added players are written, and a
    // participant present before and after keeps its stored row.
    for (var old:before.participants()) if (!after.contains(old.playerId())) try(var d=c.prepareStatement("DELETE FROM participants WHERE activity_id=? AND player_uuid=?")) { d.setString(1,id.toString()); d.setString(2,old.playerId().toString()); d.executeUpdate(); }
    // Notifications are derived from the same before/after pair, so they commit or roll back
    // together with the change.
    for (var now:after.participants()) if (!before.contains(now.playerId())) insertMember(c,now); notifyChange(c,before,after); return after; }); }
  /**
   * A missing scheduled start is stored as SQL NULL, which read turns back into an empty Optional.
   */
  private static void bindFields(PreparedStatement s, Activity a) throws SQLException { s.setString(1,a.title()); s.setString(2,a.description()); s.setString(3,a.category().name()); s.setInt(4,a.maxParticipants()); if (a.scheduledStart().isPresent()) s.setLong(5,a.scheduledStart().get().toEpochMilli()); else s.setNull(5,Types.BIGINT); s.setLong(6,a.expiresAt().toEpochMilli()); s.setString(7,a.status().name()); s.setLong(8,a.updatedAt().toEpochMilli()); }
  /**
   * The INSERT has no column list, so it depends on the participants table declaring activity_id,
   * player_uuid, joined_at in that order.
   */
  private static void insertMember(Connection c, Participant p) throws SQLException { try (var s=c.prepareStatement("INSERT INTO participants VALUES (?,?,?)")) { s.setString(1,p.activityId().toString()); s.setString(2,p.playerId().toString()); s.setLong(3,p.joinedAt().toEpochMilli()); s.executeUpdate(); } }
  @Override public Optional<Activity> find(UUID id) { return transaction(false,c->find(c,id)); }
  /**
   * Lookup by primary id, so at most the first row is read.
   */
  private static Optional<Activity> find(Connection c, UUID id) throws SQLException { try (var a=c.prepareStatement("SELECT * FROM activities WHERE id=?")) { a.setString(1,id.toString()); try(var r=a.executeQuery()) { return r.next()? Optional.of(read(c,r)) : Optional.empty(); } } }
  /**
   * Participants are loaded with a separate query per activity and sorted by join time, then
   * player id, for a stable order on ties. getLong returns 0 for NULL, so wasNull decides whether
   * a start exists. Unknown category or status names make valueOf throw.
   */
  private static Activity read(Connection c, ResultSet r) throws SQLException { var id=UUID.fromString(r.getString("id")); var ps=new ArrayList<Participant>(); try (var p=c.prepareStatement("SELECT * FROM participants WHERE activity_id=? ORDER BY joined_at,player_uuid")) { p.setString(1,id.toString()); try(var rows=p.executeQuery()) { while(rows.next()) ps.add(new Participant(id,UUID.fromString(rows.getString("player_uuid")),Instant.ofEpochMilli(rows.getLong("joined_at")))); } } long start=r.getLong("scheduled_start"); var scheduled=r.wasNull()?Optional.<Instant>empty():Optional.of(Instant.ofEpochMilli(start)); return new Activity(id,UUID.fromString(r.getString("creator_uuid")),r.getString("title"),r.getString("description"),Category.valueOf(r.getString("category")),r.getInt("max_participants"),Instant.ofEpochMilli(r.getLong("created_at")),scheduled,Instant.ofEpochMilli(r.getLong("expires_at")),ActivityStatus.valueOf(r.getString("status")),Instant.ofEpochMilli(r.getLong("updated_at")),ps); }
  /**
   * The predicate is concatenated into the SQL and may contain at most one placeholder, bound only
   * when player is non-null. Results are newest first, id ascending on equal times, and returned
   * as an unmodifiable list.
   */
  private List<Activity> query(String predicate, UUID player) { return transaction(false,c->{ var list=new ArrayList<Activity>(); try(var s=c.prepareStatement("SELECT * FROM activities WHERE "+predicate+" ORDER BY created_at DESC,id")) { if(player!=null) s.setString(1,player.toString()); try(var r=s.executeQuery()) { while(r.next()) list.add(read(c,r)); } } return List.copyOf(list); }); }
  @Override public List<Activity> listOpen() { return query("status='OPEN'",null); }
  @Override public long openCount() { return transaction(false,c->{ try(var s=c.createStatement(); var r=s.executeQuery("SELECT count(*) FROM activities WHERE status='OPEN'")) { r.next(); return r.getLong(1); } }); }
  public String runtimeDescription() { return transaction(false,c->{ try(var s=c.createStatement(); var r=s.executeQuery("SELECT sqlite_version()")) { r.next(); return "SQLite initialized; JDBC="+c.getMetaData().getDriverVersion()+"; engine="+r.getString(1)+"; schema="+Schema.VERSION; } }); }
  @Override public List<Activity> listCreated(UUID player) { return query("creator_uuid=?",player); }
  @Override public List<Activity> listJoined(UUID player) { return query("id IN (SELECT activity_id FROM participants WHERE player_uuid=?)",player); }
  /**
   * Notifications are inserted before the status update because afterwards the same WHERE would
   * match nothing. Each participant of each overdue activity gets one EXPIRED row whose event id
   * is a per-run random prefix plus the activity id. updated_at uses max so it never moves
   * backwards. The returned count is the number of activities expired.
   */
  @Override public int expire(Instant now) { return transaction(true,c->{ try(var s=c.prepareStatement("INSERT INTO notifications (event_id,recipient_uuid,activity_id,title,kind,created_at) SELECT ? || a.id,p.player_uuid,a.id,a.title,'EXPIRED',? FROM activities a JOIN participants p ON p.activity_id=a.id WHERE a.status IN ('OPEN','IN_PROGRESS') AND a.expires_at<=?")) { s.setString(1,UUID.randomUUID()+":"); s.setLong(2,now.toEpochMilli()); s.setLong(3,now.toEpochMilli()); s.executeUpdate(); } try(var s=c.prepareStatement("UPDATE activities SET status='EXPIRED',updated_at=max(updated_at,?) WHERE status IN ('OPEN','IN_PROGRESS') AND expires_at<=?")) { s.setLong(1,now.toEpochMilli()); s.setLong(2,now.toEpochMilli()); return s.executeUpdate(); } }); }
  /**
   * Joins and leaves notify the creator, with the moving player as actor. A status change notifies
   * every participant remaining after the change under one shared random event id. Players removed
   * in the same update get only the LEFT entry to the creator, and moving back to OPEN throws,
   * rolling back the whole update.
   */
  private static void notifyChange(Connection c, Activity before, Activity after) throws SQLException { var id=UUID.randomUUID().toString(); for(var p:after.participants()) if(!before.contains(p.playerId())) insertNotification(c, membershipEvent(after,p.playerId(),Notification.Kind.JOINED), before.creatorId(), after,Notification.Kind.JOINED,p.playerId()); for(var p:before.participants()) if(!after.contains(p.playerId())) insertNotification(c, membershipEvent(after,p.playerId(),Notification.Kind.LEFT), before.creatorId(), after,Notification.Kind.LEFT,p.playerId()); if(before.status()!=after.status()) { var k=switch(after.status()){case OPEN->throw new IllegalArgumentException("Cannot reopen an activity."); case IN_PROGRESS->Notification.Kind.STARTED; case COMPLETED->Notification.Kind.COMPLETED; case CANCELLED->Notification.Kind.CANCELLED; case EXPIRED->Notification.Kind.EXPIRED;}; for(var p:after.participants()) insertNotification(c,id,p.playerId(),after,k,null); } }
  /**
   * Event ids are bucketed by minute of updatedAt: an updatedAt of 125000 ms gives bucket 2, so a
   * repeated join by the same player in that minute collides and is dropped. Times of 119999 and
   * 120000 ms fall in different buckets.
   */
  private static String membershipEvent(Activity activity, UUID player, Notification.Kind kind) { return "membership:"+activity.id()+":"+player+":"+kind+":"+Math.floorDiv(activity.updatedAt().toEpochMilli(),60_000L); }
  /**
   * Notification time is the activity's updatedAt, not the wall clock; a duplicate (event_id,
   * recipient_uuid) pair is skipped silently.
   */
  private static void insertNotification(Connection c, String id, UUID recipient, Activity a, Notification.Kind kind, UUID actor) throws SQLException { try (var s=c.prepareStatement("INSERT INTO notifications (event_id,recipient_uuid,activity_id,title,kind,actor_uuid,created_at) VALUES (?,?,?,?,?,?,?) ON CONFLICT(event_id,recipient_uuid) DO NOTHING")) { s.setString(1,id); s.setString(2,recipient.toString()); s.setString(3,a.id().toString()); s.setString(4,a.title()); s.setString(5,kind.name()); if(actor==null) s.setNull(6,Types.VARCHAR); else s.setString(6,actor.toString()); s.setLong(7,a.updatedAt().toEpochMilli()); s.executeUpdate(); } }
  /**
   * A negative snapshot marks a first page: the current maximum rowid is captured, 0 for an empty
   * table, and rows inserted later stay out of every following page.
   */
  @Override public ActivityPage page(ActivityPage.Query q, UUID viewer) { return transaction(false,c->{ long snap=q.snapshot(); if(snap<0){ try(var s=c.createStatement(); var r=s.executeQuery("SELECT coalesce(max(rowid),0) FROM activities")) { r.next(); snap=r.getLong(1); } }
    // Only CREATED and JOINED add a placeholder, which is bound to the viewer.
    var scope=switch(q.scope()) { case BROWSE->" AND a.status='OPEN'"; case ACTIVE->" AND a.status IN ('OPEN','IN_PROGRESS')"; case CREATED->" AND a.creator_uuid=?"; case JOINED->" AND EXISTS (SELECT 1 FROM participants p WHERE p.activity_id=a.id AND p.player_uuid=?)"; };
    // Keyset cursor: with the last row at time T and id X, the next page holds rows older than T,
    // or equal to T with an id below X, matching the descending sort.
    var category=q.category().isPresent()?" AND a.category=?":""; var cursor=q.before().isPresent()?" AND (a.created_at<? OR (a.created_at=? AND a.id<?))":"";
    // The parameter index advances only for clauses that were appended, so binding order must
    // follow the fragment order snapshot, scope, category, cursor. Up to 22 rows are fetched so an
    // extra row can signal another page.
    var list=new ArrayList<Activity>(); try(var s=c.prepareStatement("SELECT a.* FROM activities a WHERE a.rowid<=?"+scope+category+cursor+" ORDER BY a.created_at DESC,a.id DESC LIMIT 22")) { int i=1; s.setLong(i++,snap); if(q.scope()==ActivityPage.Scope.CREATED||q.scope()==ActivityPage.Scope.JOINED) s.setString(i++,viewer.toString()); if(q.category().isPresent()) s.setString(i++,q.category().get().name()); if(q.before().isPresent()) { var cur=q.before().get(); s.setLong(i++,cur.createdAt().toEpochMilli()); s.setLong(i++,cur.createdAt().toEpochMilli()); s.setString(i,cur.id().toString()); } try(var r=s.executeQuery()) { while(r.next()) list.add(read(c,r)); } }
    // Rows beyond ActivityPage.SIZE mean a further page exists and are dropped. Both the returned
    // query and the next query carry the resolved snapshot, so a refresh and a next page use the
    // same cut-off.
    boolean more=list.size()>ActivityPage.SIZE; if(more) list.removeLast(); var normalized=new ActivityPage.Query(q.scope(),q.category(),snap,q.before()); Optional<ActivityPage.Query> next=Optional.empty(); if(more){ var last=list.getLast(); next=Optional.of(new ActivityPage.Query(q.scope(),q.category(),snap,Optional.of(new ActivityPage.Cursor(last.createdAt(),last.id())))); }
    return new ActivityPage(list,normalized,next); }); }
  /**
   * Arguments are checked before any connection opens. A snapshot of -1 captures this recipient's
   * highest notification id, and before 0 means no upper bound. For example, before 50 returns ids
   * up to 49 and no higher than the snapshot, newest first.
   */
  @Override public InboxPage inbox(UUID recipient,long snapshot,long before) { if(snapshot<-1||before<0) throw new IllegalArgumentException("Invalid inbox page."); return transaction(false,c->{ long snap=snapshot; if(snap<0){ try(var s=c.prepareStatement("SELECT coalesce(max(id),0) FROM notifications WHERE recipient_uuid=?")){s.setString(1,recipient.toString());try(var r=s.executeQuery()){r.next();snap=r.getLong(1);}}} var list=new ArrayList<Notification>(); try(var s=c.prepareStatement("SELECT * FROM notifications WHERE recipient_uuid=? AND id<=? AND id<? ORDER BY id DESC LIMIT 22")) { s.setString(1,recipient.toString()); s.setLong(2,snap); s.setLong(3,before==0?Long.MAX_VALUE:before); try(var r=s.executeQuery()) { while(r.next()) { var actor=r.getString("actor_uuid"); var read=r.getLong("read_at"); Optional<Instant> readAt=r.wasNull()?Optional.empty():Optional.of(Instant.ofEpochMilli(read)); list.add(new Notification(r.getLong("id"),recipient,UUID.fromString(r.getString("activity_id")),r.getString("title"),Notification.Kind.valueOf(r.getString("kind")),Optional.ofNullable(actor).map(UUID::fromString),Instant.ofEpochMilli(r.getLong("created_at")),readAt)); } } }
    // A 22nd row only signals that more exist; 21 rows are returned.
    boolean more=list.size()>21; if(more)list.removeLast(); return new InboxPage(list,snap,before,more); }); }
  @Override public int unreadCount(UUID r) { return transaction(false,c->{ try(var s=c.prepareStatement("SELECT count(*) FROM notifications WHERE recipient_uuid=? AND read_at IS NULL")) { s.setString(1,r.toString()); try(var q=s.executeQuery()) { q.next(); return q.getInt(1); } } }); }
  /**
   * coalesce keeps the first read time, so a repeat call leaves read_at as it was yet still
   * returns true. An id owned by another recipient, or a missing id, returns false.
   */
  @Override public boolean markRead(UUID r,long id,Instant now) { return transaction(true,c->{ try(var s=c.prepareStatement("UPDATE notifications SET read_at=coalesce(read_at,?) WHERE id=? AND recipient_uuid=?")) { s.setLong(1,now.toEpochMilli()); s.setLong(2,id); s.setString(3,r.toString()); return s.executeUpdate()==1; } }); }
  /**
   * Deletion is scoped to the recipient, so another player's notification id deletes nothing and
   * returns false.
   */
  @Override public boolean dismiss(UUID r,long id) { return transaction(true,c->{ try(var s=c.prepareStatement("DELETE FROM notifications WHERE id=? AND recipient_uuid=?")) { s.setLong(1,id); s.setString(2,r.toString()); return s.executeUpdate()==1; } }); }
  /**
   * Only sets the flag: transactions already running finish, and later calls fail with STOPPING
   * when they try to connect.
   */
  @Override public void close() { closed=true; }
}
