/*
 * save reflects over the entity's instance fields, puts each non-null value as text into
 * ContentValues, and inserts one row. deleteById removes the rows that match a where clause. Both
 * first call checkTable, which issues CREATE TABLE IF NOT EXISTS once per table name per FinalDb
 * instance, tracked in tables.
 */
package com.telririo.talkcal.utils.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telririo.talkcal.utils.afinal.annotation.sqlite.Id;
import com.telririo.talkcal.utils.afinal.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores plain objects in SQLite: the table comes from the class (name from @Table, else the class
 * name; a column per field; the key from @Id or a field named id) and is made on first use.
 */
public class FinalDb {

	private SQLiteDatabase db;
	/**
	 * Holds table names already created through this instance; a new instance reissues the IF NOT
	 * EXISTS statement, which leaves an existing table unchanged.
	 */
	private Set<String> tables = new HashSet<String>();

	private FinalDb(Context context, String dbName) {
		db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
	}

	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context, dbName);
	}

	public void save(Object entity) {
		String table = checkTable(entity.getClass());
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(entity.getClass())) {
				Object value = f.get(entity);
				// 自增主键未赋值时由数据库生成
				if (value == null || isAutoKey(f) && ((Number) value).longValue() == 0)
					continue;
				// Values are stored as their toString text, so numbers and booleans are sent to
				// SQLite as strings.
				values.put(column(f), value.toString());
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insert(table, null, values);
	}

	//按条件删除该类的记录
	public void deleteById(Class<?> cls, String where) {
		db.delete(checkTable(cls), where, null);
	}

	private String checkTable(Class<?> cls) {
		Table t = cls.getAnnotation(Table.class);
		String table = t != null ? t.name() : cls.getSimpleName();
		if (tables.add(table)) {
			// For a class with @Table(name = "r"), a long id and a String eventId, this builds
			// CREATE TABLE IF NOT EXISTS r (id INTEGER PRIMARY KEY AUTOINCREMENT, eventId). Only
			// the key has a type, and a field added later gets no column in an existing table.
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (");
			String sep = "";
			for (Field f : fields(cls)) {
				sql.append(sep).append(column(f));
				if (isKey(f))
					sql.append(isAutoKey(f) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				sep = ", ";
			}
			db.execSQL(sql.append(")").toString());
		}
		return table;
	}

	private static Field[] fields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : cls.getDeclaredFields()) {
			// Static fields and compiler-made ones, such as an inner class's outer reference, are
			// not columns. setAccessible lets private fields be read.
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
				continue;
			f.setAccessible(true);
			list.add(f);
		}
		return list.toArray(new Field[0]);
	}

	private static boolean isKey(Field f) {
		return f.isAnnotationPresent(Id.class) || f.getName().equals("id");
	}

	private static boolean isAutoKey(Field f) {
		// Only integer keys become AUTOINCREMENT. A key of any other type is a plain PRIMARY KEY,
		// and save writes it whenever it is non-null.
		return isKey(f) && (f.getType() == int.class || f.getType() == long.class
				|| f.getType() == Integer.class || f.getType() == Long.class);
	}

	private static String column(Field f) {
		Id id = f.getAnnotation(Id.class);
		return id != null && id.column().length() > 0 ? id.column() : f.getName();
	}
}
