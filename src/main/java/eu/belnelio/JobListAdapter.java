/*
 * Turns a list of jobs into rows showing name, location and the noWork value, each shortened and
 * labelled for display. Rows are inflated once and then recycled: the first inflation stores the
 * three text views in a ViewHolder tag, and later calls reuse them. The adapter keeps the list it
 * was given rather than a copy, so reorders done on it by the fragment show in later rows.
 */
package eu.belnelio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.belnelio.data.model.Job;

import java.util.ArrayList;
import java.util.List;

public class JobListAdapter extends BaseAdapter {

	private List<Job> jobs;
	private LayoutInflater inflater;

	static class ViewHolder {
		 TextView nameView;
		 TextView locationView;
		 TextView	noWorkView;
	}

	public JobListAdapter() {}

	public JobListAdapter(Context context) {
		jobs = new ArrayList<Job>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public JobListAdapter(Context context, List<Job> jobs) {
		this.jobs = jobs;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return jobs.size();
	}

	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so it changes when the list is reordered; the fragment
		// reads the job's own id from getItem instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row_layout, null);

			holder = new ViewHolder();
			holder.nameView =  (TextView) convertView
					.findViewById(R.id.name);
			holder.locationView =  (TextView) convertView.findViewById(R.id.location);
			holder.noWorkView = (TextView) convertView.findViewById(R.id.noWork);

			// The holder is stored as the view's tag so a recycled view skips the findViewById
			// lookups.
			convertView.setTag(holder);

		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set the name text view
		String nameText = jobs.get(position)
				.getName();

		// Names over 30 characters keep their first 29 plus "... ", e.g. a 40-character name shows
		// 29 characters and the ellipsis; a name of exactly 30 stays whole.
		if (nameText.length() > 30) {
			nameText = nameText.substring(0, 29) + "... ";
		}
		holder.nameView
				.setText(nameText);
		// No name default
		String noNameText = inflater.getContext().getResources()
				.getString(R.string.gps_35);

		// Checked after truncation; an empty name is replaced by the placeholder string.
		if (nameText.length() < 1)
			holder.nameView.setText(noNameText);
		
				String locationText = jobs.get(position)
				.getLocation();

		if (locationText.length() > 30) {
			locationText = locationText.substring(0, 29) + "... ";
		}
		
		String locationLabel=inflater.getContext().getResources()
				.getString(R.string.gps_36)+locationText;
		holder.locationView
				.setText(locationLabel);
		// No location default
		String noLocationText = inflater.getContext().getResources()
				.getString(R.string.gps_37);

		// An empty location replaces the whole label, prefix included, with the placeholder.
		if (locationText.length() < 1)
			holder.locationView.setText(noLocationText);

		String noWorkText = jobs.get(position)
				.getNoWork();
		
		// noWork values over 10 characters keep their first 9 plus the ellipsis, then get a label
		// prefix.
		if (noWorkText.length()>10)noWorkText=noWorkText.substring(0, 9) + "... ";
		
		noWorkText=inflater.getContext().getResources()
				.getString(R.string.gps_38)+noWorkText;

		holder.noWorkView
				.setText(noWorkText);

		return convertView;

	}

}
