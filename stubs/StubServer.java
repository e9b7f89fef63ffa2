// Stand-in for the data server, which can't be had here: it serves stubs/data, filtered and paged.

import com.calretro.busquery.googleplace.NearbyAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    static final Map<String, JSONArray> keptPlaces = new HashMap<String, JSONArray>(); // by page token
    static int tokenCount = 0;

    // Starts the server on the port (0: any free port).
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Stand-in data server on http://localhost:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        int status = 200;
        String body;
        try {
            if (path.equals(NearbyAPI.NEARBY_SEARCH_PATH)) {
                body = nearbySearch(query);
            } else if (path.equals("/sin/bicycle-parking")) {
                JSONObject parkings = new JSONObject(read(path));
                parkings.put("value", within(parkings.getJSONArray("value"), Double.parseDouble(query.get("Lat")),
                        Double.parseDouble(query.get("Long")), Double.parseDouble(query.get("Dist")) * 1000));
                body = parkings.toString();
            } else if (path.startsWith("/bus/cta,")) {
                String[] position = path.split(",");
                body = within(new JSONArray(read("/bus/cta")), Double.parseDouble(position[1]),
                        Double.parseDouble(position[2]), 2000).toString();
            } else {
                body = read(path);
            }
        } catch (NoSuchFileException e) {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The places of places.json within radius of location, of the type, holding the keyword; a page of limit.
    static String nearbySearch(Map<String, String> query) throws IOException {
        // Google's Nearby Search matches a keyword against all content it indexes for a place;
        // here it is matched only against name and vicinity, ignoring case.
        JSONObject response = new JSONObject().put("results", new JSONArray());
        JSONArray found = new JSONArray();
        if (query.containsKey("pagetoken")) {
            found = keptPlaces.remove(query.get("pagetoken"));
            if (found == null)
                return response.put("status", "INVALID_REQUEST").toString();
        } else {
            String[] location = query.get("location").split(",");
            String keyword = query.containsKey("keyword") ? query.get("keyword").toLowerCase() : "";
            for (Object item : new JSONArray(read("/places"))) {
                JSONObject place = (JSONObject) item;
                JSONObject at = place.getJSONObject("geometry").getJSONObject("location");
                if (NearbyAPI.distance(Double.parseDouble(location[0]), Double.parseDouble(location[1]),
                        at.getDouble("lat"), at.getDouble("lng")) <= Double.parseDouble(query.get("radius"))
                        && place.getJSONArray("types").toList().contains(query.get("type"))
                        && (place.getString("name") + " " + place.getString("vicinity")).toLowerCase().contains(keyword))
                    found.put(place);
            }
        }
        // Pages by the limit parameter, 20 when absent, and a token works at once; Google takes no
        // limit, returns at most 20 places a page, and a new token is valid only after a short
        // delay.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 20;
        JSONArray rest = new JSONArray();
        for (int i = 0; i < found.length(); i++)
            (i < limit ? response.getJSONArray("results") : rest).put(found.get(i));
        if (rest.length() > 0) {
            String token = "page" + (++tokenCount);
            keptPlaces.put(token, rest);
            response.put("next_page_token", token);
        }
        return response.put("status", found.length() > 0 ? "OK" : "ZERO_RESULTS").toString();
    }

    // The objects of the array within metres of the position.
    static JSONArray within(JSONArray items, double latitude, double longitude, double metres) {
        JSONArray near = new JSONArray();
        for (Object item : items) {
            JSONObject object = (JSONObject) item;
            if (NearbyAPI.distance(latitude, longitude, object.getDouble("Latitude"), object.getDouble("Longitude")) <= metres)
                near.put(object);
        }
        return near;
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/data" + path + ".json")), StandardCharsets.UTF_8);
    }
}
