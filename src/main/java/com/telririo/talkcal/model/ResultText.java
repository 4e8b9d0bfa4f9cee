/*
 * Serializable holder for one processed text: the raw and cleaned text, creation details, first
 * word and tag, contacts and persons, start and end time strings, alert lists, the all-day flag,
 * ical_freq, meta values and tts_text. Every field is a plain value read and written through
 * getters and setters, with no parsing or checks. The alert lists start empty and ical_freq and
 * tts_text start as empty strings, while the other object fields stay null until set.
 */
package com.telririo.talkcal.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ResultText implements Serializable{
	
	private String id;
	private String raw_text;
	private String created;
	private String created_timezone;
	private String creator;
	private String cleaned_text;
	private String x_first_word;
	private String x_first_word_tag;
	/**
	 * Starts as an empty list, so callers can add to it without a null check, though a setter may
	 * still replace it with null.
	 */
	private ArrayList<String> list_alert = new ArrayList<String>();
	/**
	 * Both sizes are plain ints that default to 0, and nothing here ties them to the actual size
	 * of list_contact.
	 */
	private int x_contact_size_origin;
	private int x_contact_size_clean;
	/**
	 * Has no initializer, so it is null until set; Java serialization writes its elements as well,
	 * and they must then be Serializable.
	 */
	private ArrayList<TalkCalContact> list_contact;
	/**
	 * Null until set, unlike list_alert.
	 */
	private ArrayList<String> persons;
	private String meta_version;
	private String meta_uuid;
	private String meta_date;
	/**
	 * Defaults to 0 until its setter runs.
	 */
	private int meta_process_milliseconds;
	
	/**
	 * Times are kept as strings exactly as given, and nothing here parses or checks their format.
	 */
	private String time;
	private String time_pretty;
	private String time_end;
	/**
	 * Defaults to false, and getIs_all_day returns it unchanged.
	 */
	private boolean is_all_day = false;
	/**
	 * Holds Long values, and this class does not keep it in step with list_alert, because each
	 * setter replaces only its own list.
	 */
	private ArrayList<Long> list_alert_delta_second = new ArrayList<Long>();
	/**
	 * Defaults to an empty string rather than null, like tts_text.
	 */
	private String ical_freq = "";
	/**
	 * Defaults to 0 until setMeta_status runs.
	 */
	private int meta_status;
	private String tts_text = "";
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getTime_pretty() {
		return time_pretty;
	}
	public void setTime_pretty(String time_pretty) {
		this.time_pretty = time_pretty;
	}
	public boolean getIs_all_day() {
		return is_all_day;
	}
	public void setIs_all_day(boolean is_all_day) {
		this.is_all_day = is_all_day;
	}
	public String getTime_end() {
		return time_end;
	}
	public void setTime_end(String time_end) {
		this.time_end = time_end;
	}
	/**
	 * Returns the live list, so adding to the result changes this object.
	 */
	public ArrayList<Long> getList_alert_delta_second() {
		return list_alert_delta_second;
	}
	public void setList_alert_delta_second(ArrayList<Long> list_alert_delta_second) {
		this.list_alert_delta_second = list_alert_delta_second;
	}
	public String getIcal_freq() {
		return ical_freq;
	}
	public void setIcal_freq(String ical_freq) {
		this.ical_freq = ical_freq;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRaw_text() {
		return raw_text;
	}
	public void setRaw_text(String raw_text) {
		this.raw_text = raw_text;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getCreated_timezone() {
		return created_timezone;
	}
	public void setCreated_timezone(String created_timezone) {
		this.created_timezone = created_timezone;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getCleaned_text() {
		return cleaned_text;
	}
	public void setCleaned_text(String cleaned_text) {
		this.cleaned_text = cleaned_text;
	}
	public String getX_first_word() {
		return x_first_word;
	}
	public void setX_first_word(String x_first_word) {
		this.x_first_word = x_first_word;
	}
	public String getX_first_word_tag() {
		return x_first_word_tag;
	}
	public void setX_first_word_tag(String x_first_word_tag) {
		this.x_first_word_tag = x_first_word_tag;
	}
	public ArrayList<String> getList_alert() {
		return list_alert;
	}
	public void setList_alert(ArrayList<String> list_alert) {
		this.list_alert = list_alert;
	}
	public int getX_contact_size_origin() {
		return x_contact_size_origin;
	}
	public void setX_contact_size_origin(int x_contact_size_origin) {
		this.x_contact_size_origin = x_contact_size_origin;
	}
	public int getX_contact_size_clean() {
		return x_contact_size_clean;
	}
	public void setX_contact_size_clean(int x_contact_size_clean) {
		this.x_contact_size_clean = x_contact_size_clean;
	}
	public ArrayList<TalkCalContact> getList_contact() {
		return list_contact;
	}
	public void setList_contact(ArrayList<TalkCalContact> list_contact) {
		this.list_contact = list_contact;
	}
	public ArrayList<String> getPersons() {
		return persons;
	}
	public void setPersons(ArrayList<String> persons) {
		this.persons = persons;
	}
	public String getMeta_version() {
		return meta_version;
	}
	public void setMeta_version(String meta_version) {
		this.meta_version = meta_version;
	}
	public String getMeta_uuid() {
		return meta_uuid;
	}
	public void setMeta_uuid(String meta_uuid) {
		this.meta_uuid = meta_uuid;
	}
	public String getMeta_date() {
		return meta_date;
	}
	public void setMeta_date(String meta_date) {
		this.meta_date = meta_date;
	}
	public int getMeta_process_milliseconds() {
		return meta_process_milliseconds;
	}
	public void setMeta_process_milliseconds(int meta_process_milliseconds) {
		this.meta_process_milliseconds = meta_process_milliseconds;
	}
	public int getMeta_status() {
		return meta_status;
	}
	public void setMeta_status(int meta_status) {
		this.meta_status = meta_status;
	}
	public String getTts_text() {
		return tts_text;
	}
	public void setTts_text(String tts_text) {
		this.tts_text = tts_text;
	}
	

}
