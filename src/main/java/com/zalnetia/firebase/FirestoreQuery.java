package com.zalnetia.firebase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Query builder for Firestore operations
 */
public class FirestoreQuery {
    private String collection;
    private List<Filter> filters;
    private List<OrderBy> orderBy;
    /**
     * Limit and offset are boxed so that null means not set, and toJson then leaves them out.
     */
    private Integer limit;
    private Integer offset;

    public FirestoreQuery(String collection) {
        this.collection = collection;
        this.filters = new ArrayList<>();
        this.orderBy = new ArrayList<>();
    }

    /**
     * Adds a where filter
     * @param field The field to filter on
     * @param operator The comparison operator (EQUAL, GREATER_THAN, LESS_THAN, etc.)
     * @param value The value to compare against
     * @return This query for chaining
     */
    public FirestoreQuery where(String field, String operator, Object value) {
        // Filters build up in call order, and toJson joins all of them with AND.
        filters.add(new Filter(field, operator, value));
        return this;
    }

    /**
     * Adds an order by clause
     * @param field The field to order by
     * @param direction Either "ASCENDING" or "DESCENDING"
     * @return This query for chaining
     */
    public FirestoreQuery orderBy(String field, String direction) {
        // Call order sets sort priority: the first orderBy is the primary sort.
        orderBy.add(new OrderBy(field, direction));
        return this;
    }

    /**
     * Orders by a field in ascending order
     * @param field The field to order by
     * @return This query for chaining
     */
    public FirestoreQuery orderByAsc(String field) {
        return orderBy(field, "ASCENDING");
    }

    /**
     * Orders by a field in descending order
     * @param field The field to order by
     * @return This query for chaining
     */
    public FirestoreQuery orderByDesc(String field) {
        return orderBy(field, "DESCENDING");
    }

    /**
     * Limits the number of results
     * @param limit Maximum number of documents to return
     * @return This query for chaining
     */
    public FirestoreQuery limit(int limit) {
        // Calling limit again replaces the earlier value.
        this.limit = limit;
        return this;
    }

    /**
     * Sets the offset for pagination
     * @param offset Number of documents to skip
     * @return This query for chaining
     */
    public FirestoreQuery offset(int offset) {
        this.offset = offset;
        return this;
    }

    public JsonObject toJson() {
        JsonObject structuredQuery = new JsonObject();

        // From clause
        JsonArray from = new JsonArray();
        JsonObject fromClause = new JsonObject();
        fromClause.addProperty("collectionId", collection);
        from.add(fromClause);
        structuredQuery.add("from", from);

        // Where clause
        if (!filters.isEmpty()) {
            // A single filter is sent on its own rather than inside a one-element composite.
            if (filters.size() == 1) {
                structuredQuery.add("where", filters.get(0).toJson());
            } else {
                JsonObject compositeFilter = new JsonObject();
                compositeFilter.addProperty("op", "AND");
                JsonArray filterArray = new JsonArray();
                for (Filter filter : filters) {
                    filterArray.add(filter.toJson());
                }
                compositeFilter.add("filters", filterArray);
                structuredQuery.add("where", compositeFilter);
            }
        }

        // Order by clause
        if (!orderBy.isEmpty()) {
            JsonArray orderByArray = new JsonArray();
            for (OrderBy order : orderBy) {
                orderByArray.add(order.toJson());
            }
            structuredQuery.add("orderBy", orderByArray);
        }

        // Limit
        if (limit != null) {
            structuredQuery.addProperty("limit", limit);
        }

        // Offset
        if (offset != null) {
            structuredQuery.addProperty("offset", offset);
        }

        JsonObject query = new JsonObject();
        query.add("structuredQuery", structuredQuery);
        return query;
    }

    private static class Filter {
        private final String field;
        private final String operator;
        private final Object value;

        public Filter(String field, String operator, Object value) {
            this.field = field;
            this.operator = operator;
            this.value = value;
        }

        public JsonObject toJson() {
            JsonObject filter = new JsonObject();
            JsonObject fieldFilter = new JsonObject();
            
            JsonObject fieldRef = new JsonObject();
            fieldRef.addProperty("fieldPath", field);
            fieldFilter.add("field", fieldRef);
            
            // The operator string is passed through unchecked, so it must be a Firestore operator
            // name such as EQUAL or LESS_THAN.
            fieldFilter.addProperty("op", operator);
            fieldFilter.add("value", convertValue(value));
            
            filter.add("fieldFilter", fieldFilter);
            return filter;
        }

        private JsonObject convertValue(Object value) {
            JsonObject firestoreValue = new JsonObject();
            
            if (value == null) {
                // Gson stores a JSON null here.
                firestoreValue.add("nullValue", null);
            } else if (value instanceof Boolean) {
                firestoreValue.addProperty("booleanValue", (Boolean) value);
            } else if (value instanceof Integer) {
                // Both Integer and Long map to integerValue, so a filter on 5 or 5L produces the
                // same JSON.
                firestoreValue.addProperty("integerValue", (Integer) value);
            } else if (value instanceof Long) {
                firestoreValue.addProperty("integerValue", (Long) value);
            } else if (value instanceof Double) {
                firestoreValue.addProperty("doubleValue", (Double) value);
            } else if (value instanceof Float) {
                firestoreValue.addProperty("doubleValue", (Float) value);
            } else if (value instanceof String) {
                firestoreValue.addProperty("stringValue", (String) value);
            } else {
                // Every other type falls back to its toString text. A Short 5 therefore becomes
                // the string "5" and does not match a stored integer 5.
                firestoreValue.addProperty("stringValue", value.toString());
            }
            
            return firestoreValue;
        }
    }

    private static class OrderBy {
        private final String field;
        private final String direction;

        public OrderBy(String field, String direction) {
            this.field = field;
            this.direction = direction;
        }

        public JsonObject toJson() {
            JsonObject orderBy = new JsonObject();
            JsonObject fieldRef = new JsonObject();
            fieldRef.addProperty("fieldPath", field);
            orderBy.add("field", fieldRef);
            // The direction is sent verbatim, so it must be ASCENDING or DESCENDING.
            orderBy.addProperty("direction", direction);
            return orderBy;
        }
    }
}
