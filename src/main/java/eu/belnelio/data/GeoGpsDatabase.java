/*
 * The app's SQLite file opened on the path it is given: geogps.db holds the jobs table, and the
 * geoid model modelgeoidy.db, copied from the assets with the same version, holds the geoid
 * table of grid nodes (latitude, longitude, undulation).
 */
package eu.belnelio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.belnelio.data.model.Job;
import eu.belnelio.geoid.GeoidNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeoGpsDatabase extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	/**
	 * Order of the "method" setting: 0 the order of adding, 1 name, 2 location.
	 */
	private static final String[] ORDERS = { "id", "name", "location" };
	private static final String[] COLUMNS = { "id", "number", "job_number", "name",
			"location", "description", "date" };

	public GeoGpsDatabase(Context context, String path) {
		super(context, path, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY, number INTEGER, job_number TEXT,"
				+ " name TEXT, location TEXT, description TEXT, date INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private List<Job> queryJobs(String selection, String[] args, int method) {
		List<Job> jobs = new ArrayList<Job>();
		Cursor cursor = getReadableDatabase().query("jobs", COLUMNS, selection, args,
				null, null, ORDERS[method]);
		while (cursor.moveToNext()) {
			Job job = new Job();
			job.setId(cursor.getLong(0));
			job.setNumber(cursor.getInt(1));
			job.setJobNumber(cursor.getString(2));
			job.setName(cursor.getString(3));
			job.setLocation(cursor.getString(4));
			job.setDescription(cursor.getString(5));
			job.setDate(new Date(cursor.getLong(6)));
			jobs.add(job);
		}
		cursor.close();
		return jobs;
	}

	public List<Job> getJobs(int method) {
		return queryJobs(null, null, method);
	}

	// Jobs whose name, location, description or job number holds the filter, ignoring case.
	public List<Job> searchJobs(int method, String filter) {
		return queryJobs("instr(lower(name), lower(?1)) OR instr(lower(location), lower(?1))"
				+ " OR instr(lower(description), lower(?1)) OR instr(lower(job_number), lower(?1))",
				new String[] { filter }, method);
	}

	// Throws when no job has this id; the callers then fall back to an empty Job.
	public Job getJob(long id) {
		return queryJobs("id = ?", new String[] { String.valueOf(id) }, 0).get(0);
	}

	private ContentValues values(Job job) {
		ContentValues values = new ContentValues();
		values.put("name", job.getName());
		values.put("location", job.getLocation());
		values.put("description", job.getDescription());
		return values;
	}

	public long insertJob(Job job) {
		ContentValues values = values(job);
		values.put("number", job.getNumber());
		values.put("job_number", job.getJobNumber());
		values.put("date", new Date().getTime());
		return getWritableDatabase().insert("jobs", null, values);
	}

	public void updateJob(Job job) {
		getWritableDatabase().update("jobs", values(job), "id = ?",
				new String[] { String.valueOf(job.getId()) });
	}

	public void deleteJob(long id) {
		getWritableDatabase().delete("jobs", "id = ?", new String[] { String.valueOf(id) });
	}

	public void closeDatabase() {
		close();
	}

	/**
	 * The model's nodes within one grid step (15') of the position, which holds at least the four
	 * nearest; each node's distance is set in degrees, the longitude scaled to the latitude.
	 */
	public ArrayList<GeoidNode> getGeoidNodes(double latitude, double longitude) {
		ArrayList<GeoidNode> nodes = new ArrayList<GeoidNode>();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT latitude, longitude, undulation FROM geoid"
						+ " WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?",
				new String[] { String.valueOf(latitude - 0.25), String.valueOf(latitude + 0.25),
						String.valueOf(longitude - 0.25), String.valueOf(longitude + 0.25) });
		while (cursor.moveToNext()) {
			GeoidNode node = new GeoidNode(cursor.getDouble(2));
			node.distance = Math.hypot(cursor.getDouble(0) - latitude,
					(cursor.getDouble(1) - longitude) * Math.cos(Math.toRadians(latitude)));
			nodes.add(node);
		}
		cursor.close();
		return nodes;
	}
}
