package com.zalnetia.firebase;

import java.util.List;
import java.util.Map;

/**
 * One page of documents from a Firestore list request, with the token for the next page.
 */
public class FirestoreQueryResult {
    private final List<Map<String, Object>> documents;
    /**
     * Null on the last page.
     */
    private final String nextPageToken;

    public FirestoreQueryResult(List<Map<String, Object>> documents, String nextPageToken) {
        this.documents = documents;
        this.nextPageToken = nextPageToken;
    }

    public List<Map<String, Object>> getDocuments() {
        return documents;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public int size() {
        return documents.size();
    }
}
