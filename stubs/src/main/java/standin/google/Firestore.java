// Stand-in for Cloud Firestore's v1 REST API (documents, :commit, :runQuery), kept in memory.
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Firestore {
    private static final List<String> VALUE_TYPES = List.of("nullValue", "booleanValue", "integerValue", "doubleValue",
            "timestampValue", "stringValue", "bytesValue", "referenceValue", "geoPointValue", "arrayValue", "mapValue");

    /**
     * Full document name → document JSON {name, fields, createTime, updateTime}. Stored documents
     * are never changed in place, so a commit can work on a shallow copy of the map.
     */
    private TreeMap<String, JsonObject> docs = new TreeMap<>();

    /**
     * @param root   "projects/{p}/databases/{db}/documents"
     * @param rel    decoded path segments after "documents"
     * @param action "commit", "runQuery" or null
     */
    synchronized GoogleServices.Reply handle(String method, String root, List<String> rel, String action,
                                             Map<String, List<String>> query, String body) {
        String path = root + (rel.isEmpty() ? "" : "/" + String.join("/", rel));
        if ("commit".equals(action) && method.equals("POST") && rel.isEmpty()) {
            return commit(JsonParser.parseString(body).getAsJsonObject());
        }
        if ("runQuery".equals(action) && method.equals("POST")) {
            return runQuery(path, JsonParser.parseString(body).getAsJsonObject());
        }
        if (action == null && rel.size() % 2 == 1) {
            if (method.equals("GET")) {
                return list(path, query);
            }
            if (method.equals("POST")) {
                // A documentId query parameter is ignored; the service uses it as the new
                // document's id instead of a random one.
                String name = path + "/" + GoogleServices.randomText(20);
                putDoc(docs, name, fieldsOf(body), Instant.now().toString());
                return GoogleServices.Reply.json(200, docs.get(name));
            }
        }
        if (action == null && !rel.isEmpty() && rel.size() % 2 == 0) {
            switch (method) {
                case "GET":
                    JsonObject doc = docs.get(path);
                    return doc != null ? GoogleServices.Reply.json(200, doc)
                            : GoogleServices.error(404, "NOT_FOUND", "Document \"" + path + "\" not found.");
                case "PATCH":
                    JsonObject old = docs.get(path);
                    // A currentDocument precondition in the query is ignored here, while the
                    // service checks it before writing.
                    JsonObject fields = applyFields(old, fieldsOf(body), query.get("updateMask.fieldPaths"));
                    putDoc(docs, path, fields, Instant.now().toString());
                    return GoogleServices.Reply.json(200, docs.get(path));
                case "DELETE":
                    docs.remove(path);
                    return GoogleServices.Reply.json(200, new JsonObject());
                default:
                    break;
            }
        }
        return GoogleServices.error(400, "INVALID_ARGUMENT", "Unsupported request " + method + " " + path
                + (action == null ? "" : ":" + action));
    }

    private GoogleServices.Reply list(String collectionPath, Map<String, List<String>> query) {
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize").get(0)) : 100;
        if (pageSize <= 0) {
            pageSize = 100;
        }
        // The page token is the encoded name of the last document of the previous page.
        String after = null;
        if (query.containsKey("pageToken")) {
            after = new String(Base64.getUrlDecoder().decode(query.get("pageToken").get(0)), StandardCharsets.UTF_8);
        }
        List<JsonObject> all = inCollection(collectionPath);
        JsonArray page = new JsonArray();
        String last = null;
        boolean more = false;
        for (JsonObject doc : all) {
            String name = doc.get("name").getAsString();
            if (after != null && name.compareTo(after) <= 0) {
                continue;
            }
            if (page.size() == pageSize) {
                more = true;
                break;
            }
            page.add(doc);
            last = name;
        }
        JsonObject answer = new JsonObject();
        answer.add("documents", page);
        if (more) {
            answer.addProperty("nextPageToken",
                    Base64.getUrlEncoder().withoutPadding().encodeToString(last.getBytes(StandardCharsets.UTF_8)));
        }
        return GoogleServices.Reply.json(200, answer);
    }

    private GoogleServices.Reply commit(JsonObject request) {
        TreeMap<String, JsonObject> work = new TreeMap<>(docs);
        String now = Instant.now().toString();
        JsonArray results = new JsonArray();
        JsonArray writes = request.has("writes") ? request.getAsJsonArray("writes") : new JsonArray();
        for (JsonElement element : writes) {
            JsonObject write = element.getAsJsonObject();
            String name;
            if (write.has("update")) {
                name = write.getAsJsonObject("update").get("name").getAsString();
            } else if (write.has("transform")) {
                name = write.getAsJsonObject("transform").get("document").getAsString();
            } else {
                // A delete write is refused here, while the service accepts it.
                return GoogleServices.error(400, "INVALID_ARGUMENT", "Unsupported write: " + write);
            }

            JsonObject current = write.getAsJsonObject("currentDocument");
            // Only exists is checked; an updateTime precondition is ignored, unlike the service.
            if (current != null && current.has("exists")
                    && current.get("exists").getAsBoolean() != work.containsKey(name)) {
                // Both cases answer 400 FAILED_PRECONDITION, where the service answers 404
                // NOT_FOUND and 409 ALREADY_EXISTS.
                return GoogleServices.error(400, "FAILED_PRECONDITION", current.get("exists").getAsBoolean()
                        ? "No document to update: " + name : "Document already exists: " + name);
            }

            JsonObject result = new JsonObject();
            result.addProperty("updateTime", now);
            if (write.has("update")) {
                JsonObject update = write.getAsJsonObject("update");
                // An updateMask or updateTransforms on the write is ignored and the whole field
                // set is replaced; the service changes only masked fields and applies the
                // transforms.
                putDoc(work, name, update.has("fields") ? normalize(update.getAsJsonObject("fields")) : new JsonObject(), now);
            } else {
                JsonObject old = work.get(name);
                JsonObject fields = old == null ? new JsonObject() : old.getAsJsonObject("fields").deepCopy();
                JsonArray transformResults = new JsonArray();
                JsonArray transforms = write.getAsJsonObject("transform").getAsJsonArray("fieldTransforms");
                for (JsonElement t : transforms == null ? new JsonArray() : transforms) {
                    JsonObject transform = t.getAsJsonObject();
                    if (!transform.has("increment")) {
                        // Only increment is handled; the service also accepts maximum, minimum,
                        // setToServerValue, appendMissingElements and removeAllFromArray.
                        return GoogleServices.error(400, "INVALID_ARGUMENT", "Unsupported field transform: " + transform);
                    }
                    // The path is taken as one top-level name, while the service follows dotted
                    // paths into maps.
                    String field = transform.get("fieldPath").getAsString();
                    JsonObject sum = increment(fields.getAsJsonObject(field), transform.getAsJsonObject("increment"));
                    fields.add(field, sum);
                    transformResults.add(sum);
                }
                putDoc(work, name, fields, now);
                result.add("transformResults", transformResults);
            }
            results.add(result);
        }
        docs = work;
        JsonObject answer = new JsonObject();
        answer.add("writeResults", results);
        answer.addProperty("commitTime", now);
        return GoogleServices.Reply.json(200, answer);
    }

    private GoogleServices.Reply runQuery(String parent, JsonObject request) {
        JsonObject sq = request.getAsJsonObject("structuredQuery");
        // Only the first from entry is read and allDescendants is ignored, so collection group
        // queries are not answered as the service would.
        String collectionId = sq.getAsJsonArray("from").get(0).getAsJsonObject().get("collectionId").getAsString();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject doc : inCollection(parent + "/" + collectionId)) {
            if (!sq.has("where") || matches(doc.getAsJsonObject("fields"), sq.getAsJsonObject("where"))) {
                found.add(doc);
            }
        }

        if (sq.has("orderBy")) {
            Comparator<JsonObject> order = null;
            for (JsonElement element : sq.getAsJsonArray("orderBy")) {
                JsonObject o = element.getAsJsonObject();
                String field = o.getAsJsonObject("field").get("fieldPath").getAsString();
                found.removeIf(doc -> getField(doc.getAsJsonObject("fields"), field) == null);
                Comparator<JsonObject> c = (a, b) -> compare(getField(a.getAsJsonObject("fields"), field),
                        getField(b.getAsJsonObject("fields"), field));
                if (o.has("direction") && o.get("direction").getAsString().equals("DESCENDING")) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            // Ties keep the order by document name, which found already has.
            found.sort(order);
        }

        // startAt, endAt and select are ignored; the service applies the cursors and returns only
        // selected fields.
        int offset = sq.has("offset") ? sq.get("offset").getAsInt() : 0;
        // limit is an Int32Value, which JSON carries as a plain number; an object is refused.
        int limit = sq.has("limit") ? sq.get("limit").getAsInt() : Integer.MAX_VALUE;
        String now = Instant.now().toString();
        JsonArray answer = new JsonArray();
        for (int i = offset; i < found.size() && i - offset < limit; i++) {
            JsonObject entry = new JsonObject();
            entry.add("document", found.get(i));
            entry.addProperty("readTime", now);
            answer.add(entry);
        }
        if (answer.isEmpty()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("readTime", now);
            answer.add(entry);
        }
        return GoogleServices.Reply.json(200, answer);
    }

    private boolean matches(JsonObject fields, JsonObject where) {
        if (where.has("compositeFilter")) {
            JsonObject composite = where.getAsJsonObject("compositeFilter");
            if (!composite.get("op").getAsString().equals("AND")) {
                // Only AND is handled; the service also accepts OR composite filters.
                throw new IllegalArgumentException("Unsupported composite filter op: " + composite.get("op"));
            }
            for (JsonElement f : composite.getAsJsonArray("filters")) {
                if (!matches(fields, f.getAsJsonObject())) {
                    return false;
                }
            }
            return true;
        }
        if (!where.has("fieldFilter")) {
            // A unaryFilter such as IS_NULL or IS_NAN throws here; the service supports it.
            throw new IllegalArgumentException("Unsupported filter: " + where);
        }
        JsonObject filter = where.getAsJsonObject("fieldFilter");
        JsonObject actual = getField(fields, filter.getAsJsonObject("field").get("fieldPath").getAsString());
        JsonObject value = filter.getAsJsonObject("value");
        String op = filter.get("op").getAsString();
        if (actual == null) {
            return false;
        }
        switch (op) {
            case "EQUAL":
                return same(actual, value);
            case "NOT_EQUAL":
                return rank(actual) != 0 && !same(actual, value);
            case "LESS_THAN":
                return rank(actual) == rank(value) && compare(actual, value) < 0;
            case "LESS_THAN_OR_EQUAL":
                return rank(actual) == rank(value) && compare(actual, value) <= 0;
            case "GREATER_THAN":
                return rank(actual) == rank(value) && compare(actual, value) > 0;
            case "GREATER_THAN_OR_EQUAL":
                return rank(actual) == rank(value) && compare(actual, value) >= 0;
            case "ARRAY_CONTAINS":
                return containsAny(actual, List.of(value));
            case "IN":
                return containsAny(value, List.of(actual));
            case "NOT_IN":
                return rank(actual) != 0 && !containsAny(value, List.of(actual));
            case "ARRAY_CONTAINS_ANY":
                return containsAny(actual, elements(value));
            default:
                throw new IllegalArgumentException("Unsupported filter op: " + op);
        }
    }

    /**
     * True if array (an arrayValue) holds a value equal to one of candidates.
     */
    private boolean containsAny(JsonObject array, List<JsonObject> candidates) {
        for (JsonObject element : elements(array)) {
            for (JsonObject candidate : candidates) {
                if (same(element, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<JsonObject> elements(JsonObject array) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject a = array.getAsJsonObject("arrayValue");
        if (a != null && a.has("values")) {
            for (JsonElement e : a.getAsJsonArray("values")) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return rank(a) == rank(b) && compare(a, b) == 0;
    }

    /**
     * Firestore's order of the value types the mod writes: null, boolean, number, string, array,
     * map. A value with no known key counts as null.
     */
    private static int rank(JsonObject v) {
        String[][] kinds = {{"nullValue"}, {"booleanValue"}, {"integerValue", "doubleValue"}, {"stringValue"},
                {"arrayValue"}, {"mapValue"}};
        for (int i = kinds.length - 1; i > 0; i--) {
            for (String kind : kinds[i]) {
                if (v.has(kind)) {
                    return i;
                }
            }
        }
        return 0;
    }

    private static int compare(JsonObject a, JsonObject b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 1:
                return Boolean.compare(a.get("booleanValue").getAsBoolean(), b.get("booleanValue").getAsBoolean());
            case 2:
                if (a.has("integerValue") && b.has("integerValue")) {
                    return Long.compare(a.get("integerValue").getAsLong(), b.get("integerValue").getAsLong());
                }
                // Double.compare puts NaN above every number, while Firestore orders NaN below all
                // other numbers.
                return Double.compare(number(a), number(b));
            case 3:
                // This orders by UTF-16 units; Firestore orders strings by their UTF-8 bytes,
                // which differs for some characters outside the Basic Multilingual Plane.
                return a.get("stringValue").getAsString().compareTo(b.get("stringValue").getAsString());
            case 4:
                List<JsonObject> ea = elements(a);
                List<JsonObject> eb = elements(b);
                for (int i = 0; i < Math.min(ea.size(), eb.size()); i++) {
                    int ci = compare(ea.get(i), eb.get(i));
                    if (ci != 0) {
                        return ci;
                    }
                }
                return Integer.compare(ea.size(), eb.size());
            // Two map values compare equal here; the service orders maps key by key.
            default:
                return 0;
        }
    }

    private static double number(JsonObject v) {
        return v.has("integerValue") ? v.get("integerValue").getAsLong() : v.get("doubleValue").getAsDouble();
    }

    private static JsonObject mapFields(JsonObject v) {
        JsonObject m = v.getAsJsonObject("mapValue");
        return m != null && m.has("fields") ? m.getAsJsonObject("fields") : new JsonObject();
    }

    /**
     * Looks up a dotted field path through map values; null when absent.
     */
    private static JsonObject getField(JsonObject fields, String path) {
        JsonObject value = null;
        for (String part : path.split("\\.")) {
            if (value != null) {
                fields = mapFields(value);
            }
            JsonElement next = fields.get(part);
            if (next == null || !next.isJsonObject()) {
                return null;
            }
            value = next.getAsJsonObject();
        }
        return value;
    }

    private static JsonObject increment(JsonObject current, JsonObject by) {
        JsonObject sum = new JsonObject();
        boolean currentIsNumber = current != null && rank(current) == 2;
        if (by.has("integerValue") && (!currentIsNumber || current.has("integerValue"))) {
            long base = currentIsNumber ? current.get("integerValue").getAsLong() : 0;
            sum.addProperty("integerValue", String.valueOf(base + by.get("integerValue").getAsLong()));
        } else {
            sum.addProperty("doubleValue", (currentIsNumber ? number(current) : 0) + number(by));
        }
        return sum;
    }

    /**
     * The new fields of a document: the body's fields, or with a mask the old fields where only
     * the masked top-level fields are taken from the body (or removed if the body lacks them).
     */
    private static JsonObject applyFields(JsonObject old, JsonObject body, List<String> mask) {
        if (mask == null) {
            return body;
        }
        JsonObject fields = old == null ? new JsonObject() : old.getAsJsonObject("fields").deepCopy();
        for (String path : mask) {
            if (body.has(path)) {
                // A dotted mask path is used as one top-level name here; the service follows it
                // into maps.
                fields.add(path, body.get(path));
            } else {
                fields.remove(path);
            }
        }
        return fields;
    }

    private static void putDoc(Map<String, JsonObject> map, String name, JsonObject fields, String now) {
        JsonObject old = map.get(name);
        JsonObject doc = new JsonObject();
        doc.addProperty("name", name);
        doc.add("fields", fields);
        doc.addProperty("createTime", old == null ? now : old.get("createTime").getAsString());
        doc.addProperty("updateTime", now);
        map.put(name, doc);
    }

    private List<JsonObject> inCollection(String collectionPath) {
        String prefix = collectionPath + "/";
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : docs.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                break;
            }
            if (e.getKey().indexOf('/', prefix.length()) < 0) {
                found.add(e.getValue());
            }
        }
        return found;
    }

    private static JsonObject fieldsOf(String body) {
        JsonObject doc = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        return doc.has("fields") ? normalize(doc.getAsJsonObject("fields")) : new JsonObject();
    }

    /**
     * A copy of fields with every integerValue written as a string, as Firestore answers it. A value
     * with no value type throws, which the server answers with 400 INVALID_ARGUMENT before storing.
     */
    private static JsonObject normalize(JsonObject fields) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            copy.add(e.getKey(), normalizeValue(e.getValue().getAsJsonObject()));
        }
        return copy;
    }

    private static JsonObject normalizeValue(JsonObject value) {
        if (VALUE_TYPES.stream().noneMatch(value::has)) {
            throw new IllegalArgumentException("Value has no value type: " + value);
        }
        JsonObject copy = value.deepCopy();
        if (copy.has("integerValue")) {
            copy.addProperty("integerValue", copy.get("integerValue").getAsString());
        } else if (copy.has("mapValue") && copy.getAsJsonObject("mapValue").has("fields")) {
            copy.getAsJsonObject("mapValue").add("fields", normalize(copy.getAsJsonObject("mapValue").getAsJsonObject("fields")));
        } else if (copy.has("arrayValue")) {
            JsonArray values = new JsonArray();
            for (JsonObject element : elements(copy)) {
                values.add(normalizeValue(element));
            }
            copy.getAsJsonObject("arrayValue").add("values", values);
        }
        return copy;
    }
}
