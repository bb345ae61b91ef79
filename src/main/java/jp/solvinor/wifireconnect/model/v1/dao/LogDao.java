/*
 * Maps Log objects to the LOG table for greenDAO. The Properties give each column's index and
 * name, createTable writes the schema, bindValues fills insert and update statements, and readKey
 * and readEntity read a row starting at a cursor offset. Each property's index matches its bind
 * slot (index + 1) and its read column (offset + index). Adding or reordering a column therefore
 * means changing all of these together.
 */
package jp.solvinor.wifireconnect.model.v1.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LOG".
 */
public class LogDao extends AbstractDao<Log, Long> {

    public static final String TABLENAME = "LOG";

    /**
     * Properties of entity Log. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * _id is the primary key and holds SQLite's autoincrement row id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Parent = new Property(1, long.class, "parent", false, "PARENT");
        public final static Property Dt = new Property(2, long.class, "dt", false, "DT");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property Message = new Property(4, String.class, "message", false, "MESSAGE");
    }

    public LogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOG\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + "\"PARENT\" INTEGER NOT NULL ,"
                + "\"DT\" INTEGER NOT NULL ,"
                + "\"TYPE\" TEXT NOT NULL ,"
                + "\"MESSAGE\" TEXT NOT NULL );");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Log entity) {
        // Clearing first means a null id leaves slot 1 unbound, so it is NULL rather than the
        // previous entity's id, and SQLite assigns a new id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getParent());
        stmt.bindLong(3, entity.getDt());
        stmt.bindString(4, entity.getType());
        stmt.bindString(5, entity.getMessage());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets a query that reads several entities per row start this entity's columns
        // at any position.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Log readEntity(Cursor cursor, int offset) {
        return new Log(
                cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getLong(offset + 1),
                cursor.getLong(offset + 2),
                cursor.getString(offset + 3),
                cursor.getString(offset + 4));
    }

    @Override
    public void readEntity(Cursor cursor, Log entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setParent(cursor.getLong(offset + 1));
        entity.setDt(cursor.getLong(offset + 2));
        entity.setType(cursor.getString(offset + 3));
        entity.setMessage(cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Log entity, long rowId) {
        // Copies the new row id into the entity, so later updates and deletes of the same object
        // find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Log entity) {
        // Both a null entity and an unsaved one give null.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
