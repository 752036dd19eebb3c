package com.norderia.iOnRoad.worker;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.MessageCodes;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * One-shot thread. It reverse-geocodes the position into "locality, country", fetches weather XML
 * for that query, and always posts a WeatherResult to handler, even a partly filled one.
 */
public final class WeatherFetcher extends Thread {

    /** The handler. */
    private volatile Handler handler;

    /** The latitude. */
    private double latitude;

    /** The longitude. */
    private double longitude;

    /** The context. */
    private Context context;

    /** The condition icons. */
    private HashMap<String, Integer> conditionIcons;

    /**
     * Instantiates a new weather fetcher.
     * 
     * @param ctx the ctx
     * @param handler the handler
     * @param lon the lon
     * @param lat the lat
     */
    public WeatherFetcher(Context ctx, Handler handler, double lon,
            double lat) {
        // Parameters arrive as lon, then lat; swapping them at a call site still compiles.
        context = ctx;
        this.handler = handler;
        latitude = lat;
        longitude = lon;

        // Keys are condition names in lower case without spaces, matching the lookup keys built in
        // run().
        conditionIcons = new HashMap<String, Integer>();
        conditionIcons.put("chanceofrain", DrawableIds.weatherChanceOfRain); //$NON-NLS-1$
        conditionIcons.put("chanceofsnow", DrawableIds.weatherChanceOfSnow); //$NON-NLS-1$
        conditionIcons.put("chanceofstorm", DrawableIds.weatherChanceOfStorm); //$NON-NLS-1$
        conditionIcons.put("chanceoftstorm", DrawableIds.weatherChanceOfTStorm); //$NON-NLS-1$
        conditionIcons.put("cloudy", DrawableIds.weatherCloudy); //$NON-NLS-1$
        conditionIcons.put("dust", DrawableIds.weatherDust); //$NON-NLS-1$
        conditionIcons.put("flurries", DrawableIds.weatherFlurries); //$NON-NLS-1$
        conditionIcons.put("fog", DrawableIds.weatherFog); //$NON-NLS-1$
        conditionIcons.put("haze", DrawableIds.weatherHaze); //$NON-NLS-1$
        conditionIcons.put("icy", DrawableIds.weatherIcy); //$NON-NLS-1$
        conditionIcons.put("mist", DrawableIds.weatherMist); //$NON-NLS-1$
        conditionIcons.put("mostlycloudy", DrawableIds.weatherMostlyCloudy); //$NON-NLS-1$
        conditionIcons.put("mostlysunny", DrawableIds.weatherMostlySunny); //$NON-NLS-1$
        conditionIcons.put("partlycloudy", DrawableIds.weatherPartlyCloudy); //$NON-NLS-1$
        conditionIcons.put("rain", DrawableIds.weatherRain); //$NON-NLS-1$
        conditionIcons.put("sleet", DrawableIds.weatherSleet); //$NON-NLS-1$
        conditionIcons.put("smoke", DrawableIds.weatherSmoke); //$NON-NLS-1$
        conditionIcons.put("snow", DrawableIds.weatherSnow); //$NON-NLS-1$
        conditionIcons.put("storm", DrawableIds.weatherStorm); //$NON-NLS-1$
        conditionIcons.put("sunny", DrawableIds.weatherSunny); //$NON-NLS-1$
        conditionIcons.put("thunderstorm", DrawableIds.weatherThunderstorm); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        URL url;
        WeatherResult result = new WeatherResult(this);

        try {
            // Locale.US asks the geocoder for place names in English.
            Geocoder geoCoder = new Geocoder(context, Locale.US);
            List<Address> addresses;

            addresses = geoCoder.getFromLocation(latitude, longitude,
                    1);

            if (addresses.isEmpty()) {
                // Returning inside the try still runs finally, so the handler receives a result
                // with no icon.
                return;
            }
            Address addr = addresses.get(0);
            result.country = addr.getCountryName();
            String query = null;

            // A country is required; the locality is optional, giving "Paris, France" or just
            // "France".
            if (result.country != null) {
                query = result.country;
                result.locality = addr.getLocality();

                if (result.locality != null) {
                    query = result.locality + ", " + query; //$NON-NLS-1$
                }
            } else {
                return;
            }

            // The place is URL-encoded; "New York, United States" becomes
            // "New+York%2C+United+States". The server address is the weather_server setting.
            url = new URL(
                    PreferenceManager.getDefaultSharedPreferences(context).getString("weather_server", //$NON-NLS-1$
                            "http://www.google.com/ig/api") + "?weather=" + URLEncoder.encode(query, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            /* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

            /* Refuse external entities in the downloaded XML where supported. */
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            } catch (SAXException ignored) {
            }

            /* Create a new ContentHandler and apply it to the XML-Reader */
            org.a.a.a.a.a xmlParser = new org.a.a.a.a.a();
            xr.setContentHandler(xmlParser);

            /* Parse the xml-data from our URL, closing its stream afterwards. */
            try (InputStream stream = url.openStream()) {
                xr.parse(new InputSource(stream));
            }

            result.data = xmlParser.a().a();

            // The key is lowercased with spaces removed, so a value like "Mostly Cloudy" becomes
            // "mostlycloudy".
            String key = result.data.d().replace(" ", "") //$NON-NLS-1$ //$NON-NLS-2$
                    .toLowerCase();
            Integer condId = conditionIcons.get(key);

            if (condId == null) {
                String iconUrl = result.data.c();
                // The fallback takes the file name between the last '/' and the last '.', removes
                // digits, '-', '_' and spaces, lowercases it and drops "weather":
                // "/icons/weather_rain-40.png" gives "rain". A value with no '.' throws, and the
                // outer catch leaves iconId at 0.
                String condition = iconUrl.substring(iconUrl.lastIndexOf('/') + 1,
                        iconUrl.lastIndexOf('.'));
                condition = condition.replaceAll("[0-9]|-|_| ", ""); //$NON-NLS-1$ //$NON-NLS-2$
                condition = condition.toLowerCase();
                condition = condition.replace("weather", ""); //$NON-NLS-1$ //$NON-NLS-2$

                // An unknown condition returns null, which throws when unboxed into int; the outer
                // catch leaves iconId at 0.
                result.iconId = conditionIcons.get(condition);
            } else {
                result.iconId = condId;
            }

        } catch (Exception e) {
        } finally {
            // handler is null after cancel(), so a cancelled fetch posts nothing. It is read once,
            // so a cancel() in between cannot leave a null target.
            Handler target = handler;
            if (target != null) {
                Message msg = Message.obtain(target, MessageCodes.weatherResult,
                        result);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Does not interrupt the thread; the fetch continues, and its result is discarded if handler
     * is already null when finally runs.
     */
    public void cancel() {
        context = null;
        handler = null;
    }
}
