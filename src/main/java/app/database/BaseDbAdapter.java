package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDbAdapter {

    protected DatabaseHelper dbHelper;

    private String dbName;

    public BaseDbAdapter(Context context, String dbName) {
        super();
        this.dbHelper = DatabaseHelper.getInstance(context);
        this.dbName = dbName;
    }

    public boolean deleteRows(final String tableName, final String columnName, final String value) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // value is pasted into the WHERE clause as is, so it must already be valid SQL for that
        // column.
        int deletedRows = database.delete(tableName, columnName + "=" + value, null);
        return deletedRows > 0;
    }

    public long insertRow(final String tableName, final ContentValues values) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails.
        return database.insert(tableName, null, values);
    }
}
