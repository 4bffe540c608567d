package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the event tables (track, debug track and record log), the stored remote
 * config and the A/B shunt records. EventDbManager does every read and write.
 */
public class EventDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "se_sdk.db";
    /**
     * Raising this makes SQLite call onUpgrade, which only adds missing tables. "create if not
     * exists" never changes the columns of a table that is already there.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared by the three event tables, so one Event maps to a row of any of them. The column
     * names match Event's fields.
     */
    private static final String EVENT_COLUMNS = "(eventData TEXT, eventId TEXT, ts INTEGER, state INTEGER, tms INTEGER, trackEventName TEXT, importanceLevel INTEGER)";

    public EventDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists se_track_event " + EVENT_COLUMNS);
        db.execSQL("create table if not exists se_debug_track_event " + EVENT_COLUMNS);
        db.execSQL("create table if not exists se_record_log " + EVENT_COLUMNS);
        db.execSQL("create table if not exists se_remote_config (name TEXT, type INTEGER, value TEXT, source INTEGER, data_status INTEGER, tms INTEGER, subject_name TEXT, subject_value TEXT, group_id TEXT, entity_id TEXT, status INTEGER)");
        db.execSQL("create table if not exists se_shunt (subjectId TEXT, groupId TEXT, entityId TEXT, appkey TEXT)");
    }

    /**
     * Only one version exists so far: an upgrade just makes sure every table is there.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
