/*
 * One job of the register: its row id, sequence number, job number shown as e.g. 42/2026, name,
 * location, description and the date it was added.
 */
package eu.belnelio.data.model;

import java.util.Date;

public class Job {

	private long id;
	private int number;
	private String jobNumber;
	private String name;
	private String location;
	private String description;
	private Date date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	// The list shows the job number under this name; an unset number is shown empty.
	public String getNoWork() {
		return jobNumber == null ? "" : jobNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
