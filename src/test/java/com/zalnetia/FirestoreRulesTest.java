package com.zalnetia;

import com.zalnetia.firebase.FirestoreQuery;
import com.zalnetia.firebase.FirestoreQueryResult;
import com.zalnetia.firebase.FirestoreUtil;
import com.zalnetia.firebase.ServiceAccountAuth;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.google.GoogleServices;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FirestoreUtil against the Google stand-in, whose tokens here live one second.
 */
class FirestoreRulesTest {
    static FirestoreUtil firestore;

    @BeforeAll
    static void start() throws Exception {
        GoogleServices google = GoogleServices.start(0, Path.of("storage"), 1);
        System.setProperty("zalnetia.api.base", "http://127.0.0.1:" + google.port());
        String key = TestHost.config().get("firebase_private_key").getAsString();
        firestore = new FirestoreUtil("rules", new ServiceAccountAuth("rules", "key1", key, "server@rules.example", "1"));
    }

    @Test
    void incrementFieldsCreatesTheDocumentThenAddsToIt() {
        assertTrue(firestore.incrementFields("stats", "p1", Map.of("kills", 1L, "deaths", 0L), Map.of("username", "P", "kills", 0, "deaths", 0)));
        assertEquals(Map.of("username", "P", "kills", 1L, "deaths", 0L), firestore.readDocument("stats", "p1").orElseThrow());
        assertTrue(firestore.incrementFields("stats", "p1", Map.of("kills", 2L, "deaths", 1L), Map.of("username", "Q", "kills", 0, "deaths", 0)));
        assertEquals(Map.of("username", "P", "kills", 3L, "deaths", 1L), firestore.readDocument("stats", "p1").orElseThrow());
    }

    @Test
    void updateDocumentChangesOnlyTheMaskedFields() {
        firestore.writeDocument("masked", "d", Map.of("a", 1, "b", "x"));
        assertTrue(firestore.updateDocument("masked", "d", Map.of("a", 2)));
        assertEquals(Map.of("a", 2L, "b", "x"), firestore.readDocument("masked", "d").orElseThrow());
        assertTrue(firestore.updateDocument("masked", "d", Map.of("c", 3), List.of("c", "b")));
        assertEquals(Map.of("a", 2L, "c", 3L), firestore.readDocument("masked", "d").orElseThrow());
    }

    @Test
    void listDocumentsPagesThroughTheCollection() {
        for (int i = 0; i < 5; i++) firestore.writeDocument("paged", "d" + i, Map.of("n", i));
        Set<Object> seen = new HashSet<>();
        List<Integer> sizes = new ArrayList<>();
        String token = null;
        do {
            FirestoreQueryResult page = firestore.listDocuments("paged", 2, token);
            sizes.add(page.size());
            page.getDocuments().forEach(d -> seen.add(d.get("n")));
            token = page.getNextPageToken();
        } while (token != null);
        assertEquals(List.of(2, 2, 1), sizes);
        assertEquals(5, seen.size());
    }

    @Test
    void runQueryFiltersOrdersOnTwoFieldsAndLimits() {
        firestore.writeDocument("ranked", "a", Map.of("level", 2, "coins", 10));
        firestore.writeDocument("ranked", "b", Map.of("level", 3, "coins", 5));
        firestore.writeDocument("ranked", "c", Map.of("level", 2, "coins", 30));
        firestore.writeDocument("ranked", "d", Map.of("level", 1, "coins", 99));
        firestore.writeDocument("ranked", "e", Map.of("coins", 50));
        List<Map<String, Object>> top = firestore.runQuery(new FirestoreQuery("ranked")
                .where("level", "GREATER_THAN", 1).orderByDesc("level").orderByDesc("coins").limit(2));
        assertEquals(List.of(5L, 30L), top.stream().map(d -> d.get("coins")).toList());
    }

    @Test
    void anExpiredTokenIsRefreshedBeforeTheNextRequest() throws Exception {
        firestore.writeDocument("expiry", "d", Map.of("v", 1));
        Thread.sleep(1500);
        assertEquals(Map.of("v", 1L), firestore.readDocument("expiry", "d").orElseThrow());
    }

    @Test
    void aTokenTheServiceNeverIssuedIsRejected() {
        @SuppressWarnings("deprecation")
        FirestoreUtil stranger = new FirestoreUtil("rules", "not-a-token");
        RuntimeException e = assertThrows(RuntimeException.class, () -> stranger.readDocument("expiry", "d"));
        assertTrue(e.getMessage().contains("401"), e.getMessage());
        assertFalse(stranger.writeDocument("expiry", "d", Map.of("v", 2)));
        assertNull(stranger.createDocument("expiry", Map.of("v", 2)));
    }
}
