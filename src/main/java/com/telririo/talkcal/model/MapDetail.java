/*
 * One place suggestion with name, city and district, readable through getters; no setters are
 * declared.
 */
package com.telririo.talkcal.model;

//地点提示的一项
public class MapDetail {

	private String name;
	private String city;
	private String district;

	public String getName() {
		return name;
	}
	public String getCity() {
		return city;
	}
	public String getDistrict() {
		return district;
	}
}
