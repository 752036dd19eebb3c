/*
 * Stand-in for the weather server that WeatherFetcher asks (its "weather_server" setting, default
 * http://www.google.com/ig/api), which cannot be had here. It listens on this machine only and
 * answers GET <any path>?weather=<place> ("locality, country" or "country") with the place's
 * current conditions from the small table below, in the server's XML; an unknown place gets a
 * reply with a problem_cause and no conditions.
 * Start: java -cp <test classes> weather.WeatherServer [port]   (default port 8091)
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class WeatherServer {
	/**
	 * locality, country, latitude, longitude, condition, temp_f, temp_c, icon. The latitude and
	 * longitude serve GeocoderStandIn; "Light rain" has no icon of its own in the app, so it is
	 * known by its icon's file name.
	 */
	static final String[][] PLACES = {
		{ "Paris", "France", "48.86", "2.35", "Partly Cloudy", "59", "15", "/ig/images/weather/partly_cloudy.gif" },
		{ "Tel Aviv", "Israel", "32.08", "34.78", "Sunny", "82", "28", "/ig/images/weather/sunny.gif" },
		{ "New York", "United States", "40.71", "-74.01", "Light rain", "50", "10", "/ig/images/weather/rain.gif" },
		{ "Oslo", "Norway", "59.91", "10.75", "Snow", "28", "-2", "/ig/images/weather/snow.gif" },
	};

	private final HttpServer server;

	public WeatherServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The port listened on; port 0 given to the constructor picks a free one. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String place = "";
		String query = exchange.getRequestURI().getRawQuery();

		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("weather=")) {
					place = URLDecoder.decode(pair.substring(8), "UTF-8");
				}
			}
		}

		byte[] body = reply(place).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The XML answer for a place, matched against "locality, country" or the country alone. */
	static String reply(String place) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");

		for (String[] row : PLACES) {
			String name = row[0] + ", " + row[1];

			if (name.equalsIgnoreCase(place.trim()) || row[1].equalsIgnoreCase(place.trim())) {
				xml.append("<forecast_information><city data=\"").append(name).append("\"/></forecast_information>")
						.append("<current_conditions><condition data=\"").append(row[4])
						.append("\"/><temp_f data=\"").append(row[5])
						.append("\"/><temp_c data=\"").append(row[6])
						.append("\"/><icon data=\"").append(row[7])
						.append("\"/></current_conditions>")
						// A forecast follows with its own condition and icon, which are not the current ones.
						.append("<forecast_conditions><day_of_week data=\"Mon\"/><condition data=\"Storm\"/>")
						.append("<icon data=\"/ig/images/weather/storm.gif\"/></forecast_conditions>");
				return xml.append("</weather></xml_api_reply>").toString();
			}
		}

		return xml.append("<problem_cause data=\"\"/></weather></xml_api_reply>").toString();
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = new WeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Weather server on 127.0.0.1:" + server.getPort());
	}
}
