/*
 * Stores track events, record logs, debug events, remote config entries and shunt rows in SQLite
 * through a process-wide singleton whose dbHelper must be set by initialize first. Almost every
 * data method runs its statements in one transaction that a finally block ends, so work not marked
 * successful is rolled back. Errors are logged rather than thrown, which leaves empty, null,
 * false, 0 or -1 results where a value is returned. Event readers mostly pick rows in states 0 and
 * 3, update methods rewrite a batch's state, and trim methods purge state 2 and then drop the
 * oldest rows by ts. insertTrackEvent also triggers reporting once the stored events reach a
 * limit.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.SdkSettings;

import app.remote.EventReporter;
import app.remote.EventReporter2;

import app.event.AdEvent;
import app.event.TrackEventType;

import app.util.CheckUtils;
import app.util.PrefsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.tracking.ErrorLogger;
import app.tracking.EventFilter;
import app.tracking.EventListUtil;
import app.tracking.PrefUtils;
import app.tracking.ReportEnabler;

import torlelia.sdk.TorleLia;
import torlelia.sdk.NetworkCheckTask;
import torlelia.sdk.SdkGlobal;

public final class EventDbManager {
    /**
     * Null until initialize runs. Every method that reaches the database dereferences it inside
     * its try block, so a call made earlier fails with an exception that the method's own catch
     * logs, and the method then returns its empty or default result.
     */
    public EventDbHelper dbHelper;

    /**
     * Returns the one instance held by SingletonHolder. The JVM creates it when that holder class
     * is first initialized, so creating it needs no extra locking.
     */
    public static EventDbManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Private, so SingletonHolder's instance is the only one. dbHelper stays null until
     * initialize.
     */
    private EventDbManager() {
    }

    /**
     * Builds the helper from the given context. A null context is logged and leaves any earlier
     * helper in place, while a later call with a valid context replaces the helper. Being
     * synchronized, it cannot swap the field while another synchronized method of this manager is
     * running.
     */
    public synchronized void initialize(Context context) {
        if (CheckUtils.isNull(context)) {
            SdkGlobal.getInstance().getLogger().warn("TorleLiaSDK.SeDbManager", "database init falied,context is null");
            return;
        }
        this.dbHelper = new EventDbHelper(context);
    }

    /**
     * Loads pending track events. Each row is copied field by field into an Event, filtered and
     * added. Example with limit 2 and rows (level 1, ts 5), (level 0, ts 3), (level 0, ts 9): the
     * result is the level-0 row with ts 9, then the level-0 row with ts 3. On a closed database
     * the list is empty. On an exception partway through the loop, the rows already added are
     * still returned.
     */
    public synchronized List getTrackEventsByOrder(int limit) {
        ArrayList<Event> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                // Nothing is written here, so whether the transaction is marked successful changes
                // no stored data.
                sQLiteDatabase.beginTransaction();
                // Returns up to limit events in state 3 or 0. The lowest importanceLevel comes first,
                // and within a level the newest ts comes first.
                cursor = sQLiteDatabase.rawQuery("select * from se_track_event where state in (?,?) order by importanceLevel asc, ts desc limit ?", new String[]{String.valueOf(3), String.valueOf(0), String.valueOf(limit)});
                // getColumnIndexOrThrow throws if a column is missing. That sends control to the
                // catch block, and the list keeps the rows read up to that point.
                while (cursor.moveToNext()) {
                    Event event = new Event();
                    event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                    // The filter runs only after all seven fields are set, so it sees the whole
                    // row.
                    EventFilter.filter(event);
                    arrayList.add(event);
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // The error code and the method label passed here identify the failing query in the
            // error report. The labels differ from the Java method names, so search by label when
            // tracing a report back here.
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "findAllOrderByTms(int limitNum)", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return arrayList;
    }

    /**
     * Returns every stored remote config entry, oldest tms first. saveRemoteConfig rewrites tms on
     * each save, so an entry that is saved again moves to the end. Unlike most readers here, this
     * method is not synchronized on this manager. On a closed database or an error it returns an
     * empty or partly filled list.
     */
    public List getAllRemoteConfigs() {
        ArrayList<ExperimentParam> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                cursor = sQLiteDatabase.rawQuery("select * from se_remote_config order by tms asc", null);
                while (cursor.moveToNext()) {
                    ExperimentParam experimentParam = new ExperimentParam();
                    experimentParam.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    experimentParam.dataStatus = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                    experimentParam.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    experimentParam.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    experimentParam.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
                    experimentParam.subjectName = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));
                    experimentParam.subjectValue = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));
                    experimentParam.groupId = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                    experimentParam.entityId = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                    experimentParam.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    arrayList.add(experimentParam);
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "findRemoteConfigInfos()", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return arrayList;
    }

    /**
     * Looks up one remote config entry by exact name. It returns null when the database is not
     * open, when no row matches, or when reading fails. If several rows shared a name, only the
     * first row the cursor yields would be used.
     */
    public synchronized ExperimentParam findRemoteConfig(String name) {
        ExperimentParam experimentParam = null;
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            // This early return still passes through finally. There, endTransactionSafely finds no
            // open transaction, or a null database, and does nothing.
            if (CheckUtils.isNull(sQLiteDatabase) || !sQLiteDatabase.isOpen()) {
                return null;
            }
            sQLiteDatabase.beginTransaction();
            cursor = sQLiteDatabase.rawQuery("select * from se_remote_config where name = ?", new String[]{name});
            if (cursor != null && cursor.moveToNext()) {
                experimentParam = new ExperimentParam();
                experimentParam.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                experimentParam.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                experimentParam.dataStatus = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));
                experimentParam.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                experimentParam.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
                experimentParam.subjectName = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));
                experimentParam.subjectValue = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));
                experimentParam.groupId = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));
                experimentParam.entityId = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));
                experimentParam.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            }
            sQLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "findOne(" + name + ")", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event data failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return experimentParam;
    }

    /**
     * Returns pending rows, state 3 or 0, whose trackEventName is _appInstall. Each row is passed
     * through EventFilter.filter. The query has no order by, so callers must not rely on the row
     * order.
     */
    public synchronized List getAppInstallEvents() {
        ArrayList<Event> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                cursor = sQLiteDatabase.rawQuery("select * from se_track_event where trackEventName = ? and state in (?,?) ", new String[]{"_appInstall", String.valueOf(3), String.valueOf(0)});
                while (cursor.moveToNext()) {
                    Event event = new Event();
                    event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                    EventFilter.filter(event);
                    arrayList.add(event);
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "findAppInstallOnly()", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return arrayList;
    }

    /**
     * Answers whether any _appInstall row exists in se_track_event in any state, whereas
     * getAppInstallEvents only returns rows in states 3 and 0. An Event is built and filtered for
     * each row, but the result depends only on whether at least one row was read. Errors return
     * false.
     */
    public synchronized boolean hasAppInstallEvent() {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        Event event = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (CheckUtils.isNull(sQLiteDatabase) || !sQLiteDatabase.isOpen()) {
                return false;
            }
            sQLiteDatabase.beginTransaction();
            cursor = sQLiteDatabase.rawQuery("select * from se_track_event where trackEventName = ?", new String[]{"_appInstall"});
            // Only a null cursor takes this path. An empty cursor falls through, leaves event null
            // and so yields false after the loop.
            if (!CheckUtils.isNotNull(cursor)) {
                return false;
            }
            while (cursor.moveToNext()) {
                event = new Event();
                event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                EventFilter.filter(event);
            }
            sQLiteDatabase.setTransactionSuccessful();
            return CheckUtils.isNotNull(event);
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "update  record log db failed", e);
            return false;
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Returns up to limit record log rows in state 0 or 3. EventFilter.filter runs right after
     * eventData and eventId are read, before the state, times, name and level are set. At that
     * point the Event therefore carries only those two fields, unlike the track readers, which
     * filter the full row.
     */
    public synchronized List getRecordLogsExcluding(int limit, String excludedEventId) {
        ArrayList<Event> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                // Like the track query but ordered oldest ts first within a level, and the row
                // whose eventId equals excludedEventId is excluded.
                cursor = sQLiteDatabase.rawQuery("select * from se_record_log where state in (?,?) and eventId != ? order by importanceLevel asc, ts asc limit ?", new String[]{String.valueOf(0), String.valueOf(3), excludedEventId, String.valueOf(limit)});
                // Because eventId != ? is used, the row matching excludedEventId never appears,
                // and the limit applies to the rows that remain.
                while (cursor.moveToNext()) {
                    Event event = new Event();
                    event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    EventFilter.filter(event);
                    event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                    arrayList.add(event);
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find record log data by state failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return arrayList;
    }

    /**
     * Returns up to limit record log rows, lowest importanceLevel first and, within a level,
     * oldest ts first. Unlike the other event readers, these rows are not passed through
     * EventFilter.
     */
    public synchronized List getRecordLogsByState(int limit) {
        ArrayList<Event> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                // At most limit rows. The state is always 3.
                cursor = sQLiteDatabase.rawQuery("select * from se_record_log where state = ? order by importanceLevel asc, ts asc limit ?", new String[]{String.valueOf(3), String.valueOf(limit)});
                while (cursor.moveToNext()) {
                    Event event = new Event();
                    event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                    arrayList.add(event);
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find record log data by state failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return arrayList;
    }

    /**
     * Sets state i on the record log rows whose eventIds EventListUtil.joinEventIds joins into one
     * string. That string is placed inside the IN parentheses exactly as returned, so it must
     * already be a valid SQL value list. When the string is empty, no row is updated, yet the
     * in-memory Events in the list still get state i.
     */
    public synchronized void updateRecordLogStates(List list, int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                String joinEventIds = EventListUtil.joinEventIds(list);
                if (CheckUtils.isNotEmpty(joinEventIds)) {
                    // Only i is a bound parameter here; the ids come entirely from the joined
                    // string.
                    sQLiteDatabase.execSQL("update se_record_log set state = ? where eventId in (" + joinEventIds + ")", new Object[]{Integer.valueOf(i)});
                }
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    ((Event) it.next()).state = i;
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "update  record log db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Sets state i on each listed track event row by eventId. It runs one update per event inside
     * one transaction, so an exception in any update rolls all of them back. The Event objects get
     * state i only after every update has run without throwing, so on failure they keep their old
     * states. An eventId that matches no row simply updates zero rows.
     */
    public synchronized void updateTrackEventStates(List list, int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Event event = (Event) it.next();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("state", Integer.valueOf(i));
                    // The eventId is bound as the single where argument, so each statement touches
                    // only the rows carrying that id.
                    sQLiteDatabase.update("se_track_event", contentValues, "eventId = ?", new String[]{event.eventId});
                }
                sQLiteDatabase.setTransactionSuccessful();
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    ((Event) it2.next()).state = i;
                }
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "updateAll(List<EventInfo> needReportEvents, int state)", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "update event db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * The same per-row state update as updateTrackEventStates, but on se_debug_track_event. This
     * method is not synchronized on this manager, and failures are also sent to
     * ErrorLogger.report.
     */
    public void updateDebugEventStates(List list, int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Event event = (Event) it.next();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("state", Integer.valueOf(i));
                    sQLiteDatabase.update("se_debug_track_event", contentValues, "eventId = ?", new String[]{event.eventId});
                }
                sQLiteDatabase.setTransactionSuccessful();
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    ((Event) it2.next()).state = i;
                }
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "updateAll(List<EventInfo> needReportEvents, int state)", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "update event db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Identical to updateDebugEventStates, except that a failure is only written to the log and
     * ErrorLogger.report is not called.
     */
    public void updateDebugEventStatesSilently(List list, int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Event event = (Event) it.next();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("state", Integer.valueOf(i));
                    sQLiteDatabase.update("se_debug_track_event", contentValues, "eventId = ?", new String[]{event.eventId});
                }
                sQLiteDatabase.setTransactionSuccessful();
                Iterator it2 = list.iterator();
                while (it2.hasNext()) {
                    ((Event) it2.next()).state = i;
                }
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "update event db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Moves every track event row currently in state 1 to state i with a single update. Rows in
     * other states are untouched, and no Event objects are changed. Example: with i = 0, rows in
     * state 1 become state 0 and so are picked up again by getTrackEventsByOrder, which reads
     * states 3 and 0.
     */
    public synchronized void updateAllEventStates(int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                ContentValues contentValues = new ContentValues();
                contentValues.put("state", Integer.valueOf(i));
                sQLiteDatabase.update("se_track_event", contentValues, "state = ?", new String[]{String.valueOf(1)});
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "updateAll(int state)", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "update event db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Purges every state-2 track row, then counts the rest. Only when more than 10000 rows remain
     * are the i oldest rows by ts deleted and a TRACK_EVENT_TYPE_DELETE event raised. Example:
     * 10050 rows after the purge with i = 100 leaves 9950 rows, while exactly 10000 rows triggers
     * no deletion because the check is <=. Both deletes share one transaction, so an error in the
     * second one also undoes the purge.
     */
    public synchronized void trimTrackEvents(int i) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                // The purge runs before the count, so the cap below is measured only against rows
                // that are still kept.
                sQLiteDatabase.execSQL("delete from se_track_event where state = ?", new Object[]{Integer.valueOf(2)});
                cursor = sQLiteDatabase.rawQuery("select count(*) from se_track_event", null);
                if (CheckUtils.isNotNull(cursor) && cursor.moveToFirst()) {
                    if (cursor.getInt(0) <= 10000) {
                        // within the limit: only the purge above is committed
                        sQLiteDatabase.setTransactionSuccessful();
                        return;
                    }
                    // The subquery picks eventIds by ascending ts regardless of state, so pending
                    // rows can be removed as well as others. Any row sharing a chosen eventId is
                    // removed too, because the delete matches by id.
                    sQLiteDatabase.execSQL("delete from se_track_event where eventId in (select eventId from se_track_event order by ts asc limit ?)", new Object[]{Integer.valueOf(i)});
                    // The delete event is raised inside the open transaction and under this
                    // manager's lock, before the deletion is marked successful.
                    TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null));
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "findAllAndDelete(int limitNum)", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event nums and delete failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * The same purge-then-cap logic as trimTrackEvents, with the same 10000 threshold, applied to
     * se_debug_track_event. This method is not synchronized on this manager, and errors are only
     * logged.
     */
    public void trimDebugEvents(int i) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                sQLiteDatabase.execSQL("delete from se_debug_track_event where state = ?", new Object[]{Integer.valueOf(2)});
                cursor = sQLiteDatabase.rawQuery("select count(*) from se_debug_track_event", null);
                if (CheckUtils.isNotNull(cursor) && cursor.moveToFirst()) {
                    if (cursor.getInt(0) <= 10000) {
                        // within the limit: only the purge above is committed
                        sQLiteDatabase.setTransactionSuccessful();
                        return;
                    }
                    sQLiteDatabase.execSQL("delete from se_debug_track_event where eventId in (select eventId from se_debug_track_event order by ts asc limit ?)", new Object[]{Integer.valueOf(i)});
                    TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null));
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event nums and delete failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Purges state-2 record logs, then caps the table at 1000 rows by deleting the i oldest rows
     * by ts whenever the count is above that. Unlike the track trims, it raises no delete event
     * and reports errors only to the log.
     */
    public synchronized void trimRecordLogs(int i) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                sQLiteDatabase.execSQL("delete from se_record_log where state = ?", new Object[]{Integer.valueOf(2)});
                cursor = sQLiteDatabase.rawQuery("select count(*) from se_record_log", null);
                if (CheckUtils.isNotNull(cursor)) {
                    // The result of moveToFirst is not checked. An aggregate count without group
                    // by always yields exactly one row, so getInt(0) reads it.
                    cursor.moveToFirst();
                    if (cursor.getInt(0) <= 1000) {
                        // within the limit: only the purge above is committed
                        sQLiteDatabase.setTransactionSuccessful();
                        return;
                    }
                    // As in the track tables, the i oldest rows by ts are removed.
                    sQLiteDatabase.execSQL("delete from se_record_log where eventId in (select eventId from se_record_log order by ts asc limit ?)", new Object[]{Integer.valueOf(i)});
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find record log nums and delete failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * The debug-table counterpart of getTrackEventsByOrder, with the same states, ordering, limit
     * and filtering. It is not synchronized on this manager, and errors are only logged.
     */
    public List getDebugEventsByState(int limit) {
        ArrayList<Event> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                cursor = sQLiteDatabase.rawQuery("select * from se_debug_track_event where state in (?,?) order by importanceLevel asc, ts desc limit ?", new String[]{String.valueOf(3), String.valueOf(0), String.valueOf(limit)});
                while (cursor.moveToNext()) {
                    Event event = new Event();
                    event.eventData = cursor.getString(cursor.getColumnIndexOrThrow("eventData"));
                    event.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                    event.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                    event.tms = cursor.getLong(cursor.getColumnIndexOrThrow("tms"));
                    event.ts = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));
                    event.trackEventName = cursor.getString(cursor.getColumnIndexOrThrow("trackEventName"));
                    event.importanceLevel = cursor.getInt(cursor.getColumnIndexOrThrow("importanceLevel"));
                    EventFilter.filter(event);
                    arrayList.add(event);
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event data by state failed", e);
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
        return arrayList;
    }

    /**
     * Deletes the listed record logs with a single statement. It builds one ? placeholder per
     * event and passes each eventId as a bound argument. Example: three events give the clause
     * eventId IN (?, ?, ?) with three bound ids. A null list returns at once without opening the
     * database.
     */
    public synchronized void removeRecordLogs(List list) {
        if (CheckUtils.isNull(list)) {
            return;
        }
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                StringBuilder sb = new StringBuilder("eventId IN (");
                String[] strArr = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    strArr[i] = ((Event) list.get(i)).eventId;
                    // The separator goes before every placeholder except the first, so no trailing
                    // comma is left.
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append("?");
                }
                sb.append(")");
                sQLiteDatabase.delete("se_record_log", sb.toString(), strArr);
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "remove  record log from db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Deletes the listed debug events with one statement per eventId inside one transaction, so
     * either all deletions take effect or, on an exception, none do. A null list returns at once.
     * This method is not synchronized on this manager.
     */
    public void removeDebugEvents(List list) {
        if (CheckUtils.isNull(list)) {
            return;
        }
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    sQLiteDatabase.delete("se_debug_track_event", "eventId = ?", new String[]{((Event) it.next()).eventId});
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "remove event from db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * The track-table version of removeDebugEvents. It is synchronized and also reports failures
     * through ErrorLogger.report.
     */
    public synchronized void removeTrackEvents(List list) {
        if (CheckUtils.isNull(list)) {
            return;
        }
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    sQLiteDatabase.delete("se_track_event", "eventId = ?", new String[]{((Event) it.next()).eventId});
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "removeAll()", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "remove event from db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Keeps a remote config entry as the only row for its name. Any existing rows with that name
     * are deleted and a fresh row is inserted, all in one transaction, with tms set to the current
     * time in milliseconds. The delete and insert run only when the lookup cursor is non-null, and
     * on that normal path the cursor is closed after the insert.
     */
    public synchronized void saveRemoteConfig(ExperimentParam experimentParam) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                Cursor rawQuery = sQLiteDatabase.rawQuery("select * from se_remote_config where name = ?", new String[]{experimentParam.name});
                if (CheckUtils.isNotNull(rawQuery)) {
                    // The result of moveToNext is unused; getCount alone decides whether the old
                    // rows are deleted.
                    rawQuery.moveToNext();
                    if (rawQuery.getCount() > 0) {
                        sQLiteDatabase.execSQL("delete from se_remote_config where name = ?", new String[]{experimentParam.name});
                    }
                    // tms is taken from the clock at save time rather than from the parameter, and
                    // getAllRemoteConfigs orders by it.
                    sQLiteDatabase.execSQL("insert into se_remote_config(name,type,value,source,data_status,tms,subject_name,subject_value,group_id,entity_id,status) values (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{experimentParam.name, Integer.valueOf(experimentParam.type), experimentParam.value, Integer.valueOf(experimentParam.source), Integer.valueOf(experimentParam.dataStatus), Long.valueOf(System.currentTimeMillis()), experimentParam.subjectName, experimentParam.subjectValue, experimentParam.groupId, experimentParam.entityId, Integer.valueOf(experimentParam.status)});
                    rawQuery.close();
                }
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "rcServerInsert", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "insert remote config to db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Appends a shunt row with the four given values. Nothing here prevents duplicate rows;
     * existsShunt is the matching lookup.
     */
    public synchronized void insertShunt(String subjectId, String groupId, String entityId, String appKey) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                sQLiteDatabase.execSQL("insert into se_shunt(subjectId,groupId,entityId,appkey) values (?,?,?,?)", new Object[]{subjectId, groupId, entityId, appKey});
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "insert se shunt to db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Returns true when at least one se_shunt row matches all four values exactly. It returns
     * false when none match, when the database is not open, or when the query throws, and such
     * errors are not logged. The true branch returns before setTransactionSuccessful, but only a
     * read ran, so no data changes.
     */
    public synchronized boolean existsShunt(String subjectId, String groupId, String entityId, String appKey) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (CheckUtils.isNull(sQLiteDatabase) || !sQLiteDatabase.isOpen()) {
                return false;
            }
            sQLiteDatabase.beginTransaction();
            cursor = sQLiteDatabase.rawQuery("select count(*) from se_shunt where subjectId = ? and groupId = ? and entityId = ? and appkey = ?", new String[]{subjectId, groupId, entityId, appKey});
            if (CheckUtils.isNotNull(cursor) && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
            sQLiteDatabase.setTransactionSuccessful();
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Stores a debug event. While SdkGlobal reports not active, the event is instead sent straight
     * away through EventReporter, the 100 oldest debug rows are deleted, the flag is set to
     * active, and nothing is inserted, so the following calls take the insert path. A null event
     * is ignored.
     */
    public synchronized void insertDebugEvent(Event event) {
        if (CheckUtils.isNull(event)) {
            return;
        }
        if (!SdkGlobal.getInstance().isActive()) {
            EventReporter.getInstance().reportEvent(event);
            // deleteOldestDebugEvents is synchronized on this same instance. Java monitors are
            // reentrant, so calling it while this method holds the lock does not block.
            deleteOldestDebugEvents(100);
            SdkGlobal.getInstance().setActive(true);
            return;
        }
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                ContentValues contentValues = new ContentValues();
                contentValues.put("eventData", event.eventData);
                contentValues.put("eventId", event.eventId);
                contentValues.put("ts", Long.valueOf(event.ts));
                contentValues.put("state", Integer.valueOf(event.state));
                contentValues.put("tms", Long.valueOf(event.tms));
                contentValues.put("trackEventName", event.trackEventName);
                contentValues.put("importanceLevel", Integer.valueOf(event.importanceLevel));
                sQLiteDatabase.insert("se_debug_track_event", null, contentValues);
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "insert event to db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
            // This runs in finally, so for _appInstall the flag is set even after a failed insert.
            // trackEventName must be non-null here because equals is called on it. The flag is
            // written only when it is not already true.
            boolean installEventSent = PrefsManager.getInstance().getBoolean("is_send_debug_model_install_event", false);
            if (event.trackEventName.equals("_appInstall") && !installEventSent) {
                PrefsManager.getInstance().putBoolean("is_send_debug_model_install_event", true);
            }
        }
    }

    /**
     * Deletes the i oldest debug rows by ts, regardless of state or table size, then raises a
     * TRACK_EVENT_TYPE_DELETE event. Example: with 40 rows and i = 100, all 40 rows are deleted.
     */
    public synchronized void deleteOldestDebugEvents(int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                sQLiteDatabase.execSQL("delete from se_debug_track_event where eventId in (select eventId from se_debug_track_event order by ts asc limit ?)", new Object[]{Integer.valueOf(i)});
                TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null));
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event nums and delete failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    public long getDatabaseSize(String tableName) {
        if (CheckUtils.isEmpty(tableName)) {
            return 0L;
        }
        long size = 0L;
        SQLiteDatabase sQLiteDatabase = null;
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                cursor = sQLiteDatabase.rawQuery("PRAGMA page_count('" + tableName + "')", null);
                cursor2 = sQLiteDatabase.rawQuery("PRAGMA page_size", null);
                // size in bytes: page count times page size
                if (CheckUtils.isNotNull(cursor2) && cursor.moveToFirst() && cursor2.moveToFirst()) {
                    size = cursor.getLong(0) * cursor2.getLong(0);
                }
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        } finally {
            if (CheckUtils.isNotNull(sQLiteDatabase)) {
                try {
                    sQLiteDatabase.endTransaction();
                } catch (Exception e) {
                    SdkGlobal.getInstance().getLogger().error(e);
                }
            }
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            if (CheckUtils.isNotNull(cursor2)) {
                cursor2.close();
            }
        }
        return size;
    }

    /**
     * Returns the row count of the named table. It returns 0 when the database is not open and -1
     * when the query throws, so callers can tell a failure from an empty table. tableName is
     * concatenated into the SQL, so it must be a plain table name.
     */
    public synchronized int countRows(String tableName) {
        Cursor cursor = null;
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            int i = 0;
            if (CheckUtils.isNull(sQLiteDatabase) || !sQLiteDatabase.isOpen()) {
                return i;
            }
            sQLiteDatabase.beginTransaction();
            cursor = sQLiteDatabase.rawQuery("select count(*) from " + tableName, null);
            if (CheckUtils.isNotNull(cursor)) {
                cursor.moveToFirst();
                i = cursor.getInt(0);
            }
            sQLiteDatabase.setTransactionSuccessful();
            return i;
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event nums and delete failed", e);
            return -1;
        } finally {
            if (CheckUtils.isNotNull(cursor)) {
                cursor.close();
            }
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Stores a track event and then drives reporting. While SdkGlobal reports not running, the
     * event is instead sent alone through EventReporter2, the 100 oldest track rows are deleted,
     * and the running flag is set, so later calls store events. For _appInstall, install_insert
     * and install_state record the outcome: true and 201 after the insert step, false and 101 when
     * it throws. A null event is ignored, and trackEventName must be non-null.
     */
    public synchronized void insertTrackEvent(Event event) {
        if (CheckUtils.isNull(event)) {
            return;
        }
        if (!SdkGlobal.getInstance().isRunning()) {
            EventReporter2.getInstance().sendSingle(event);
            deleteOldestTrackEvents(100);
            SdkGlobal.getInstance().setRunning(true);
            return;
        }
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                ContentValues contentValues = new ContentValues();
                contentValues.put("eventData", event.eventData);
                contentValues.put("eventId", event.eventId);
                contentValues.put("ts", Long.valueOf(event.ts));
                contentValues.put("state", Integer.valueOf(event.state));
                contentValues.put("tms", Long.valueOf(event.tms));
                contentValues.put("trackEventName", event.trackEventName);
                contentValues.put("importanceLevel", Integer.valueOf(event.importanceLevel));
                sQLiteDatabase.insert("se_track_event", null, contentValues);
                sQLiteDatabase.setTransactionSuccessful();
                // The install flags are written only on the path where the database was open and
                // the insert step ran without throwing.
                if (event.trackEventName.equals("_appInstall")) {
                    PrefUtils.putBoolean("install_insert", true);
                    PrefUtils.putInt("install_state", 201);
                    ErrorLogger.logEvent(20004, "_appInstall event insert success", event, "TorleLiaSDK.SeDbManager", "insert()");
                }
            }
        } catch (Exception e) {
            if (event.trackEventName.equals("_appInstall")) {
                PrefUtils.putBoolean("install_insert", false);
                PrefUtils.putInt("install_state", 101);
            }
            ErrorLogger.logEvent(20004, e.toString(), event, "TorleLiaSDK.SeDbManager", "insert()");
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "insert event to db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
            // This runs in finally, even after a failed insert. The seven lifecycle names request
            // an immediate report. Any other event goes through checkAndScheduleReport, which
            // reports only once the stored count reaches the limit. Both calls run while this
            // manager's lock is held.
            if (event.trackEventName.equals("_appEnd") || event.trackEventName.equals("_appStart") || event.trackEventName.equals("_appInstall") || event.trackEventName.equals("_appImp") || event.trackEventName.equals("_appLogin") || event.trackEventName.equals("_appPur") || event.trackEventName.equals("_appReg")) {
                TorleLia.getInstance().reportEventImmediately();
            } else {
                checkAndScheduleReport();
            }
        }
    }

    /**
     * Inserts one record log row with the event's seven fields through a parameterized statement.
     * There is no null check, so a null event fails inside the try, is logged, and nothing is
     * stored.
     */
    public synchronized void insertRecordLog(Event event) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                sQLiteDatabase.execSQL("insert into se_record_log(eventData,eventId,ts,state,tms,trackEventName,importanceLevel) values (?,?,?,?,?,?,?)", new Object[]{event.eventData, event.eventId, Long.valueOf(event.ts), Integer.valueOf(event.state), Long.valueOf(event.tms), event.trackEventName, Integer.valueOf(event.importanceLevel)});
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "insert recordlog to db failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Deletes the i oldest track rows by ts, regardless of state or count, then raises a
     * TRACK_EVENT_TYPE_DELETE event. Example: with 40 rows and i = 100, all 40 rows go.
     * insertTrackEvent calls it with 100 on its not-running path.
     */
    public synchronized void deleteOldestTrackEvents(int i) {
        SQLiteDatabase sQLiteDatabase = null;
        try {
            sQLiteDatabase = this.dbHelper.getReadableDatabase();
            if (!CheckUtils.isNull(sQLiteDatabase) && sQLiteDatabase.isOpen()) {
                sQLiteDatabase.beginTransaction();
                sQLiteDatabase.execSQL("delete from se_track_event where eventId in (select eventId from se_track_event order by ts asc limit ?)", new Object[]{Integer.valueOf(i)});
                TorleLia.getInstance().trackInternal(new AdEvent(TrackEventType.TRACK_EVENT_TYPE_DELETE, "", null, null, null));
                sQLiteDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            ErrorLogger.report(20002, e.toString(), null, "TorleLiaSDK.SeDbManager", "findAllAndDelete(int limitNum)", 0);
            SdkGlobal.getInstance().getLogger().error("TorleLiaSDK.SeDbManager", "find event nums and delete failed", e);
        } finally {
            endTransactionSafely(sQLiteDatabase);
        }
    }

    /**
     * Ends the transaction its caller began, but only if one is open. That makes it a no-op when
     * the database is null or beginTransaction was never reached. Without a prior
     * setTransactionSuccessful, ending the transaction rolls the work back. Errors while ending
     * are logged, not thrown, so the finally blocks that call it do not throw from here.
     */
    private void endTransactionSafely(SQLiteDatabase sQLiteDatabase) {
        if (CheckUtils.isNull(sQLiteDatabase)) {
            return;
        }
        try {
            if (sQLiteDatabase.inTransaction()) {
                sQLiteDatabase.endTransaction();
            }
        } catch (Exception e) {
            SdkGlobal.getInstance().getLogger().error(e);
        }
    }

    /**
     * Flushes queued track events once se_track_event holds at least the limit, and only if
     * reporting is enabled. The limit is sdkSettings.eventLimit when settings exist and that value
     * is positive, and 30 otherwise. Example: eventLimit 0 with 31 stored rows uses 30 and
     * flushes, while eventLimit 50 with 31 rows does nothing. countRows returns -1 on failure,
     * which never reaches a positive limit.
     */
    private void checkAndScheduleReport() {
        int limit = 30;
        SdkSettings sdkSettings = SdkGlobal.getInstance().getSdkSettings();
        if (CheckUtils.isNotNull(sdkSettings) && sdkSettings.eventLimit > 0) {
            limit = sdkSettings.eventLimit;
        }
        // countRows is also synchronized on this instance. insertTrackEvent already holds that
        // lock, and Java monitors are reentrant, so this call does not block.
        int storedCount = countRows("se_track_event");
        if (ReportEnabler.isEnabled() && storedCount >= limit) {
            EventReporter2.getInstance().flush(false);
            TimerTask userInfo = SdkGlobal.getInstance().getNetworkCheckTask();
            // The timer is reset only when a network check task already exists. The old task and
            // timer are cancelled, the timer is purged, and a new Timer plus a NetworkCheckTask
            // built on it are stored in SdkGlobal. This method stores the new task and timer but
            // does not call schedule on the timer itself.
            if (CheckUtils.isNotNull(userInfo)) {
                userInfo.cancel();
                Timer timer = SdkGlobal.getInstance().getTimer();
                if (CheckUtils.isNotNull(timer)) {
                    // cancel stops the old timer from running any further tasks, and purge then
                    // removes cancelled tasks from its queue.
                    timer.cancel();
                    timer.purge();
                }
                Timer newTimer = new Timer();
                NetworkCheckTask networkCheckTask = new NetworkCheckTask(newTimer);
                SdkGlobal.getInstance().setNetworkCheckTask(networkCheckTask);
                SdkGlobal.getInstance().setTimer(newTimer);
            }
        }
    }

    /**
     * Holds the eagerly built instance. Class initialization runs once per class loader, which is
     * why getInstance returns the same object every time. Being abstract, the holder itself cannot
     * be instantiated.
     */
    public abstract static class SingletonHolder {
        public static final EventDbManager instance = new EventDbManager();

        public static EventDbManager getInstance() {
            return instance;
        }
    }
}
