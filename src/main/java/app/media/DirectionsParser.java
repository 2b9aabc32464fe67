/*
 * Gets route directions between two points as XML from the Google Maps Directions web service and
 * turns them into an ordered list of map points. fetchDirections runs the request through
 * XmlFetchTask and waits for its Document. parseSteps then reads the step elements of that
 * Document, so a null result from a failed fetch gives an empty list.
 */
package app.media;

import app.net.tasks.XmlFetchTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DirectionsParser {

    /**
     * Waits for the fetch, so it blocks the calling thread; null when it fails.
     */
    public Document fetchDirections(LatLng start, LatLng end, String mode) {
        // Coordinates go in as plain decimal doubles, and mode is appended unchanged.
        String url = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude + "&sensor=false&units=metric&mode=" + mode;
        try {
            return new XmlFetchTask().execute(url).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each step's start point in order, then the last step's end point; empty without steps.
     */
    public ArrayList<LatLng> parseSteps(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        if (doc == null) return points;
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(readLocation(step, "start_location"));
            // Consecutive steps share endpoints, so only the final step adds its end; three steps
            // give four points.
            if (i == steps.getLength() - 1) points.add(readLocation(step, "end_location"));
        }
        return points;
    }

    private LatLng readLocation(Element step, String name) {
        // Takes the first element of the given name inside the step, then the first lat and lng
        // children of that element.
        Element location = (Element) step.getElementsByTagName(name).item(0);
        return new LatLng(Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent()),
                Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent()));
    }
}
