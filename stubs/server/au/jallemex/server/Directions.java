/*
 * Stand-in for Google's directions lookup (maps/api/directions/json), which is not part of the
 * project: it answers the straight-line (haversine) distance between origin and destination and
 * the time to cover it at 40 km/h, in the routes/legs shape that LocationResponse parses.
 */
package au.jallemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Takes origin and destination only as "lat,lng" text and answers INVALID_REQUEST for anything
 * else, whereas Google's service also geocodes addresses and place names; it returns one route
 * with one leg and no fields such as steps or overview_polyline.
 */
class Directions {

    private static final double EARTH_RADIUS_M = 6371000;
    private static final double SPEED_M_PER_S = 40000 / 3600.0;

    static Object answer(StandInServer.Call c) {
        JsonObject answer = new JsonObject();
        JsonArray routes = new JsonArray();
        answer.add("routes", routes);
        double[] origin = point(c.get("origin"));
        double[] destination = point(c.get("destination"));
        if (origin == null || destination == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            return answer;
        }
        double lat1 = Math.toRadians(origin[0]);
        double lat2 = Math.toRadians(destination[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(destination[1] - origin[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        int meters = (int) Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h)));
        int seconds = (int) Math.round(meters / SPEED_M_PER_S);

        JsonObject distance = new JsonObject();
        distance.addProperty("value", meters);
        distance.addProperty("text", meters < 1000 ? meters + " m" : String.format(java.util.Locale.US, "%.1f km", meters / 1000.0));
        JsonObject duration = new JsonObject();
        duration.addProperty("value", seconds);
        int minutes = Math.max(1, Math.round(seconds / 60f));
        duration.addProperty("text", minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + minutes % 60 + " mins");
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        routes.add(route);
        answer.addProperty("status", "OK");
        return answer;
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
