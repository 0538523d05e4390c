package com.tormetra.spicymusic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The tests' side door to the local parse-server (stubs/parse-server): REST calls with the master
 * key, to put data there and to read what the app saved, and the pushes its stand-in recorded.
 */
public final class Backend {
    private static final JSONObject CONFIG = read("stubs/parse-server/config.json");

    private Backend() {
    }

    private static JSONObject read(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject request(String method, String path, JSONObject body) {
        return send(method, path, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject send(String method, String path, String type, byte[] body) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(CONFIG.getString("serverURL") + "/" + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", CONFIG.getString("appId"));
            connection.setRequestProperty("X-Parse-Master-Key", CONFIG.getString("masterKey"));
            connection.setRequestProperty("Content-Type", type);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            boolean ok = connection.getResponseCode() < 400;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            String text = bytes.toString("UTF-8");
            if (!ok) {
                throw new IllegalStateException(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects of a class that match a where clause, with optional extra query parameters. */
    public static JSONArray find(String className, JSONObject where, String params) throws Exception {
        return request("GET", "classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8") + params, null).getJSONArray("results");
    }

    /** Creates an object and returns its objectId. */
    public static String create(String className, JSONObject fields) throws Exception {
        return request("POST", "classes/" + className, fields).getString("objectId");
    }

    /**
     * Creates another user of the app with the given fields (fbName, fbBirthday, location...) and
     * returns its objectId.
     */
    public static String createUser(JSONObject fields) throws Exception {
        fields.put("username", "u" + System.nanoTime()).put("password", "secret");
        return request("POST", "users", fields).getString("objectId");
    }

    public static JSONObject geoPoint(double latitude, double longitude) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    /** Uploads a PNG as a UserPhoto in the user's ProfilePhoto relation; returns its objectId. */
    public static String addPhoto(String userId, byte[] png) throws Exception {
        JSONObject file = send("POST", "files/photo.png", "image/png", png);
        String photo = create("UserPhoto", new JSONObject().put("imageFile", new JSONObject()
                .put("__type", "File").put("name", file.getString("name")).put("url", file.getString("url"))));
        addRelation("users/" + userId, "ProfilePhoto", pointer("UserPhoto", photo));
        return photo;
    }

    /** Adds an object to a relation of the object at path (e.g. "users/ID", "classes/Chat/ID"). */
    public static void addRelation(String path, String key, JSONObject pointer) throws Exception {
        request("PUT", path, new JSONObject().put(key, new JSONObject()
                .put("__op", "AddRelation").put("objects", new JSONArray().put(pointer))));
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** The where clause of the objects in a relation of an object. */
    public static JSONObject relatedTo(String className, String objectId, String key) throws Exception {
        return new JSONObject().put("$relatedTo",
                new JSONObject().put("object", pointer(className, objectId)).put("key", key));
    }

    /**
     * Makes the server refuse one operation (find, count, create, update...) on a class, as a
     * failing request does, until the returned handle is closed.
     */
    public static AutoCloseable refuse(String className, String operation) throws Exception {
        JSONObject all = new JSONObject();
        for (String each : new String[]{"find", "count", "get", "create", "update", "delete", "addField"}) {
            all.put(each, new JSONObject().put("*", true));
        }
        JSONObject refused = new JSONObject(all.toString()).put(operation, new JSONObject());
        try {
            request("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", refused));
        } catch (IllegalStateException e) {
            request("POST", "schemas/" + className, new JSONObject().put("classLevelPermissions", refused));
        }
        return () -> request("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", all));
    }

    /** Each push the push-delivery stand-in recorded, oldest first. */
    public static List<JSONObject> pushes() {
        List<JSONObject> pushes = new ArrayList<>();
        File file = new File(CONFIG.optString("pushesFile"));
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    pushes.add(new JSONObject(line));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return pushes;
    }
}
