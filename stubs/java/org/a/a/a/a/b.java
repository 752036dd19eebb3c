/*
 * Stand-in for the weather feed library's current condition, which cannot be had here (see a.java).
 * Each value is the "data" attribute of its element inside <current_conditions>, or null when the
 * reply lacked that element.
 */
package org.a.a.a.a;

public final class b {
	private String condition;
	private String temperatureF;
	private String temperatureC;
	private String icon;

	final void set(String name, String data) {
		if (name.equals("condition")) {
			condition = data;
		} else if (name.equals("temp_f")) {
			temperatureF = data;
		} else if (name.equals("temp_c")) {
			temperatureC = data;
		} else if (name.equals("icon")) {
			icon = data;
		}
	}

	/** The temperature in degrees Fahrenheit (temp_f). */
	public final String a() {
		return temperatureF;
	}

	/** The temperature in degrees Celsius (temp_c). */
	public final String b() {
		return temperatureC;
	}

	/** The condition icon's address (icon), for example "/images/partly_cloudy.gif". */
	public final String c() {
		return icon;
	}

	/** The condition text (condition), for example "Mostly Cloudy". */
	public final String d() {
		return condition;
	}
}
