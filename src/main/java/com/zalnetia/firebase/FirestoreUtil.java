package com.zalnetia.firebase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Cloud Firestore API v1 utility using the Java HttpClient and Gson.
 */
public class FirestoreUtil {
    /**
     * Every path below is built under the "(default)" database of projectId against the v1 REST
     * endpoint, so other databases of the project are not reachable through this class.
     */
    private static final String FIRESTORE_BASE_URL = System.getProperty("zalnetia.api.base", "https://firestore.googleapis.com") + "/v1";

    private final String projectId;
    private final HttpClient httpClient;
    private final Gson gson;
    private final ServiceAccountAuth serviceAccountAuth;
    /**
     * Not final because createRequestBuilder replaces it when the service account token is no
     * longer valid. With the deprecated constructor it is never replaced.
     */
    private String accessToken;

    /**
     * Initialize Cloud Firestore with project ID and service account authentication
     *
     * @param projectId Firebase project ID
     * @param serviceAccountAuth ServiceAccountAuth instance for automatic token management
     */
    public FirestoreUtil(String projectId, ServiceAccountAuth serviceAccountAuth) throws Exception {
        this.projectId = projectId;
        this.serviceAccountAuth = serviceAccountAuth;
        // The first token is fetched here, so a failing service account makes the constructor
        // throw rather than the first request.
        this.accessToken = serviceAccountAuth.getAccessToken();
        // The 30 second connect timeout is separate from the 30 second per-request timeout set in
        // createRequestBuilder.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.gson = new Gson();
    }

    /**
     * Initialize Cloud Firestore with project ID and access token
     * @deprecated Use {@link #FirestoreUtil(String, ServiceAccountAuth)} for automatic token refresh
     *
     * @param projectId Firebase project ID
     * @param accessToken OAuth2 access token from service account
     */
    @Deprecated
    public FirestoreUtil(String projectId, String accessToken) {
        this.projectId = projectId;
        this.accessToken = accessToken;
        this.serviceAccountAuth = null;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.gson = new Gson();
    }

    private String getProjectUrl() {
        return String.format("%s/projects/%s/databases/(default)/documents", FIRESTORE_BASE_URL, projectId);
    }

    private String getCommitUrl() {
        return String.format("%s/projects/%s/databases/(default)/documents:commit", FIRESTORE_BASE_URL, projectId);
    }

    /**
     * Create a new HTTP request builder with auth headers and automatic token refresh
     */
    private HttpRequest.Builder createRequestBuilder() {
        // Refresh token if using ServiceAccountAuth and token is expired
        if (serviceAccountAuth != null && !serviceAccountAuth.isTokenValid()) {
            // This check runs before every request, so refresh happens lazily on use. A failed
            // refresh surfaces as a RuntimeException from whichever public method was called,
            // never as a false return.
            try {
                this.accessToken = serviceAccountAuth.getAccessToken();
            } catch (Exception e) {
                throw new RuntimeException("Failed to refresh access token", e);
            }
        }

        // Content-Type is set even on GET and DELETE, which carry no body.
        return HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json");
    }

    /**
     * Atomically increment multiple fields on a document. Creates the document if it doesn't exist.
     * Uses Cloud Firestore transform operations for atomic increments.
     *
     * @param collection Collection name
     * @param documentId Document ID (UUID or any string)
     * @param increments Map of field names to increment values (positive to add, negative to subtract)
     * @param baseIfCreate Map of fields to set only if document doesn't exist (e.g., firstJoined timestamp)
     * @return true if successful
     * @throws RuntimeException if the operation fails
     */
    public boolean incrementFields(String collection, String documentId, Map<String, Long> increments, Map<String, Object> baseIfCreate) {
        // This takes two round trips: a read to decide whether to create, then one commit. A
        // failing read throws here and nothing is written. The writes inside one commit apply all
        // together or not at all.
        try {
            boolean exists = readDocument(collection, documentId).isPresent();
            String documentName = String.format("projects/%s/databases/(default)/documents/%s/%s",
                    projectId, collection, documentId);

            // Build commit request with write operations
            JsonObject commitBody = new JsonObject();
            JsonArray writes = new JsonArray();

            // If document doesn't exist, create it with base fields
            if (!exists) {
                // The create write carries currentDocument.exists=false. If the document appears
                // between the read and the commit, the server rejects the whole commit and this
                // returns false instead of overwriting. baseIfCreate is only read on this path and
                // must be non-null here.
                JsonObject updateWrite = new JsonObject();
                JsonObject updateObj = new JsonObject();
                updateObj.addProperty("name", documentName);

                JsonObject fieldsObj = new JsonObject();
                for (Map.Entry<String, Object> entry : baseIfCreate.entrySet()) {
                    fieldsObj.add(entry.getKey(), convertToFirestoreValue(entry.getValue()));
                }
                updateObj.add("fields", fieldsObj);
                updateWrite.add("update", updateObj);

                JsonObject currentDocument = new JsonObject();
                currentDocument.addProperty("exists", false);
                updateWrite.add("currentDocument", currentDocument);
                writes.add(updateWrite);
            }

            // Add transform operations for each field increment
            JsonObject transformWrite = new JsonObject();
            // The transform is appended after the create write so it applies on top of the base
            // fields. A field absent from the document is incremented as if it started at 0.
            // Example: base {kills: 0} with increments {kills: 1, deaths: 0} sends one create and
            // one transform holding only kills +1.
            JsonObject transformObj = new JsonObject();
            transformObj.addProperty("document", documentName);

            JsonArray fieldTransforms = new JsonArray();
            for (Map.Entry<String, Long> inc : increments.entrySet()) {
                // Zero entries are dropped. If every entry is zero, the transform still goes out
                // with an empty fieldTransforms list. A null value in increments throws
                // NullPointerException on unboxing.
                if (inc.getValue() == 0) continue; // Skip zero increments

                JsonObject ft = new JsonObject();
                ft.addProperty("fieldPath", inc.getKey());
                JsonObject incrementValue = new JsonObject();
                // Negative values decrement.
                incrementValue.addProperty("integerValue", inc.getValue());
                ft.add("increment", incrementValue);
                fieldTransforms.add(ft);
            }

            transformObj.add("fieldTransforms", fieldTransforms);
            transformWrite.add("transform", transformObj);
            writes.add(transformWrite);

            commitBody.add("writes", writes);

            // Send commit request
            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(getCommitUrl()))
                    .POST(HttpRequest.BodyPublishers.ofString(commitBody.toString()))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success. Any other status, including a rejected precondition,
            // returns false rather than throwing.
            return response.statusCode() == 200;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error incrementing fields", e);
        }
    }

    /**
     * Read a document from Cloud Firestore (blocking)
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @return Optional containing document data, or empty if not found
     */
    public Optional<Map<String, Object>> readDocument(String collection, String documentId) {
        // Only 404 maps to empty, and any other non-200 status throws, so callers can tell
        // "absent" from "failed".
        try {
            String url = getProjectUrl() + "/" + collection + "/" + documentId;
            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                return Optional.of(parseFirestoreDocument(response.body()));
            } else if (response.statusCode() == 404) {
                return Optional.empty();
            } else {
                throw new RuntimeException("Failed to read document: " + response.statusCode() + " - " + response.body());
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error reading document", e);
        }
    }

    /**
     * Read a document from Cloud Firestore (async)
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @return Future containing Optional of document data
     */
    public CompletableFuture<Optional<Map<String, Object>>> readDocumentAsync(String collection, String documentId) {
        // supplyAsync without an executor runs on the common ForkJoinPool. RuntimeExceptions from
        // readDocument complete the future exceptionally.
        return CompletableFuture.supplyAsync(() -> readDocument(collection, documentId));
    }

    /**
     * Write/Update a document in Cloud Firestore (blocking)
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @param data Document data
     * @return true if successful
     */
    public boolean writeDocument(String collection, String documentId, Map<String, Object> data) {
        // A PATCH without an update mask replaces the whole document with data, creating it if
        // absent. Fields missing from data are removed.
        try {
            String url = getProjectUrl() + "/" + collection + "/" + documentId;
            String jsonBody = createFirestoreDocument(data);

            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error writing document", e);
        }
    }

    /**
     * Write/Update a document in Cloud Firestore (async)
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @param data Document data
     * @return Future containing success status
     */
    public CompletableFuture<Boolean> writeDocumentAsync(String collection, String documentId, Map<String, Object> data) {
        // Runs on the common ForkJoinPool, like readDocumentAsync.
        return CompletableFuture.supplyAsync(() -> writeDocument(collection, documentId, data));
    }

    /**
     * Create a new document in Cloud Firestore with auto-generated ID
     *
     * @param collection Collection name
     * @param data Document data
     * @return Document ID if successful, null otherwise
     */
    public String createDocument(String collection, Map<String, Object> data) {
        // The server picks the ID. A non-200 status returns null rather than throwing.
        try {
            String url = getProjectUrl() + "/" + collection;
            String jsonBody = createFirestoreDocument(data);

            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                // Extract document ID from response
                JsonObject responseJson = JsonParser.parseString(response.body()).getAsJsonObject();
                String name = responseJson.get("name").getAsString();
                // name is the full resource path and the ID is its last segment, e.g.
                // ".../documents/players/abc123" gives "abc123".
                return name.substring(name.lastIndexOf("/") + 1);
            }
            return null;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error creating document", e);
        }
    }

    /**
     * Update specific fields of a document
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @param updates Fields to update
     * @param updateMask List of field paths to update (e.g., "level", "profile.username")
     * @return true if successful
     */
    public boolean updateDocument(String collection, String documentId, Map<String, Object> updates, List<String> updateMask) {
        try {
            String url = getProjectUrl() + "/" + collection + "/" + documentId;
            // An empty mask sends no mask at all, so this PATCH then replaces the whole document
            // like writeDocument. With a mask, only the listed paths change, and a listed path
            // absent from updates is deleted from the document.
            if (!updateMask.isEmpty()) {
                // Each path becomes its own query parameter, e.g. ["level", "profile.username"]
                // gives ?updateMask.fieldPaths=level&updateMask.fieldPaths=profile.username.
                url += "?updateMask.fieldPaths=" + String.join("&updateMask.fieldPaths=", updateMask);
            }

            String jsonBody = createFirestoreDocument(updates);

            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error updating document", e);
        }
    }

    /**
     * Update specific fields of a document, using the keys of updates as the update mask
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @param updates Fields to update
     * @return true if successful
     */
    public boolean updateDocument(String collection, String documentId, Map<String, Object> updates) {
        // The keys form a mask of top-level paths only, so a nested Map value replaces that whole
        // map field.
        return updateDocument(collection, documentId, updates, new ArrayList<>(updates.keySet()));
    }

    /**
     * Delete a document from Cloud Firestore
     *
     * @param collection Collection name
     * @param documentId Document ID
     * @return true if successful
     */
    public boolean deleteDocument(String collection, String documentId) {
        try {
            String url = getProjectUrl() + "/" + collection + "/" + documentId;
            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .DELETE()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A DELETE without a precondition also returns 200 for a missing document, so true
            // does not mean something was removed.
            return response.statusCode() == 200;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error deleting document", e);
        }
    }

    /**
     * List documents in a collection with pagination
     *
     * @param collection Collection name
     * @param pageSize Number of documents per page (null for the server default)
     * @param pageToken Token for pagination (null for first page)
     * @return FirestoreQueryResult containing documents and next page token
     */
    public FirestoreQueryResult listDocuments(String collection, Integer pageSize, String pageToken) {
        try {
            String url = getProjectUrl() + "/" + collection;
            List<String> params = new ArrayList<>();

            // A null pageSize is omitted so the server default applies. An empty pageToken is
            // treated like null and fetches the first page.
            if (pageSize != null) {
                params.add("pageSize=" + pageSize);
            }
            if (pageToken != null && !pageToken.isEmpty()) {
                params.add("pageToken=" + pageToken);
            }

            if (!params.isEmpty()) {
                url += "?" + String.join("&", params);
            }

            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                return parseQueryResponse(response.body());
            } else {
                throw new RuntimeException("Failed to list documents: " + response.statusCode() + " - " + response.body());
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error listing documents", e);
        }
    }

    /**
     * List the first page of documents in a collection with default page size
     *
     * @param collection Collection name
     * @return FirestoreQueryResult containing documents and next page token
     */
    public FirestoreQueryResult listDocuments(String collection) {
        return listDocuments(collection, null, null);
    }

    /**
     * Run a structured query on Cloud Firestore
     *
     * @param query FirestoreQuery object with all query parameters
     * @return List of matching documents
     */
    public List<Map<String, Object>> runQuery(FirestoreQuery query) {
        try {
            // The query is posted to the documents root with ":runQuery" appended, not to a
            // collection path.
            String url = getProjectUrl() + ":runQuery";
            String jsonBody = gson.toJson(query.toJson());

            HttpRequest request = createRequestBuilder()
                    .uri(URI.create(url))
                    .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                    .build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                return parseQueryDocuments(response.body());
            } else {
                throw new RuntimeException("Failed to run query: " + response.statusCode() + " - " + response.body());
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error running query", e);
        }
    }

    // Helper methods

    private String createFirestoreDocument(Map<String, Object> data) {
        // Builds the {"fields": {...}} body shared by write, create and update. The document name
        // travels in the URL, not in the body.
        JsonObject doc = new JsonObject();
        JsonObject fields = new JsonObject();

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            fields.add(entry.getKey(), convertToFirestoreValue(entry.getValue()));
        }

        doc.add("fields", fields);
        return gson.newBuilder().serializeNulls().create().toJson(doc);
    }

    private JsonObject convertToFirestoreValue(Object value) {
        JsonObject firestoreValue = new JsonObject();

        // Checks run in order before the toString fallback. Integer and Long both become
        // integerValue and read back as Long. Float becomes doubleValue and reads back as Double.
        if (value == null) {
            // JsonObject.add with null stores JsonNull; both request bodies built from these values
            // keep nulls, so it is sent as "nullValue": null.
            firestoreValue.add("nullValue", null);
        } else if (value instanceof Boolean) {
            firestoreValue.addProperty("booleanValue", (Boolean) value);
        } else if (value instanceof Integer) {
            firestoreValue.addProperty("integerValue", (Integer) value);
        } else if (value instanceof Long) {
            firestoreValue.addProperty("integerValue", (Long) value);
        } else if (value instanceof Double) {
            firestoreValue.addProperty("doubleValue", (Double) value);
        } else if (value instanceof Float) {
            firestoreValue.addProperty("doubleValue", (Float) value);
        } else if (value instanceof String) {
            firestoreValue.addProperty("stringValue", (String) value);
        } else if (value instanceof Map) {
            JsonObject mapValue = new JsonObject();
            JsonObject mapFields = new JsonObject();
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            // The cast is unchecked, so a non-String key fails with ClassCastException only when
            // this loop reaches it.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                mapFields.add(entry.getKey(), convertToFirestoreValue(entry.getValue()));
            }
            mapValue.add("fields", mapFields);
            firestoreValue.add("mapValue", mapValue);
        } else if (value instanceof List) {
            JsonObject arrayValue = new JsonObject();
            JsonElement[] values = ((List<?>) value).stream()
                    .map(this::convertToFirestoreValue)
                    .toArray(JsonElement[]::new);
            arrayValue.add("values", gson.toJsonTree(values));
            firestoreValue.add("arrayValue", arrayValue);
        } else {
            // Convert to string as fallback
            firestoreValue.addProperty("stringValue", value.toString());
        }

        return firestoreValue;
    }

    /**
     * A document without "fields" yields an empty map, so an existing empty document still reads
     * as present.
     */
    private Map<String, Object> parseFirestoreDocument(String json) {
        JsonObject doc = JsonParser.parseString(json).getAsJsonObject();
        if (doc.has("fields")) {
            return parseFirestoreFields(doc.getAsJsonObject("fields"));
        }
        return new HashMap<>();
    }

    private Map<String, Object> parseFirestoreFields(JsonObject fields) {
        Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, JsonElement> entry : fields.entrySet()) {
            result.put(entry.getKey(), parseFirestoreValue(entry.getValue().getAsJsonObject()));
        }

        return result;
    }

    /**
     * Kinds not listed here, such as timestamps, references or geo points, fall through to null,
     * indistinguishable from a stored null.
     */
    private Object parseFirestoreValue(JsonObject value) {
        if (value.has("nullValue")) {
            return null;
        }
        if (value.has("booleanValue")) {
            return value.get("booleanValue").getAsBoolean();
        }
        if (value.has("integerValue")) {
            // The REST API sends integerValue as a JSON string; getAsLong parses it, so every
            // integer reads back as Long.
            return value.get("integerValue").getAsLong();
        }
        if (value.has("doubleValue")) {
            return value.get("doubleValue").getAsDouble();
        }
        if (value.has("stringValue")) {
            return value.get("stringValue").getAsString();
        }
        if (value.has("mapValue")) {
            JsonObject mapValue = value.getAsJsonObject("mapValue");
            if (mapValue.has("fields")) {
                return parseFirestoreFields(mapValue.getAsJsonObject("fields"));
            }
            return new HashMap<String, Object>();
        }
        if (value.has("arrayValue")) {
            JsonObject arrayValue = value.getAsJsonObject("arrayValue");
            if (arrayValue.has("values")) {
                List<Object> list = new ArrayList<>();
                for (JsonElement element : arrayValue.getAsJsonArray("values")) {
                    list.add(parseFirestoreValue(element.getAsJsonObject()));
                }
                return list;
            }
            return new ArrayList<Object>();
        }

        return null;
    }

    /**
     * Only the fields of each document are returned; its name, and so its ID, is dropped.
     * nextPageToken stays null on the last page.
     */
    private FirestoreQueryResult parseQueryResponse(String json) {
        JsonObject response = JsonParser.parseString(json).getAsJsonObject();

        List<Map<String, Object>> documents = new ArrayList<>();
        if (response.has("documents")) {
            for (JsonElement docElement : response.getAsJsonArray("documents")) {
                documents.add(parseFirestoreDocument(docElement.toString()));
            }
        }

        String nextPageToken = null;
        if (response.has("nextPageToken")) {
            nextPageToken = response.get("nextPageToken").getAsString();
        }

        return new FirestoreQueryResult(documents, nextPageToken);
    }

    private List<Map<String, Object>> parseQueryDocuments(String json) {
        JsonElement jsonElement = JsonParser.parseString(json);
        List<Map<String, Object>> documents = new ArrayList<>();

        // runQuery answers with an array of result objects. Entries without "document", such as
        // those carrying only readTime, are skipped, so no match gives an empty list.
        if (jsonElement.isJsonArray()) {
            for (JsonElement element : jsonElement.getAsJsonArray()) {
                JsonObject obj = element.getAsJsonObject();
                if (obj.has("document")) {
                    documents.add(parseFirestoreDocument(obj.get("document").toString()));
                }
            }
        }

        return documents;
    }
}
