package com.zalnetia;

/**
* Helper class to safely access Firestore and FirestoreUtil.
* Returns null if Firebase/Firestore is not available.
*/
public class FirestoreHelper {

    /**
    * Gets the FirestoreUtil instance safely.
    * If Firebase/Firestore is not available, returns null.
    *
    * @return FirestoreUtil instance or null if not available
    */
    @SuppressWarnings("unchecked")
    public static <T> T getFirestoreUtil() {
        Object firestore = ZalneTia.getFirestore();
        if (firestore == null) {
            return null;
        }
        try {
            // Use reflection to cast safely
            Class<?> firestoreClass = Class.forName("com.zalnetia.firebase.FirestoreUtil");
            // The loaded check runs only when the class can be found. T is unchecked, so a caller
            // asking for a type other than FirestoreUtil fails at its own assignment.
            if (firestoreClass.isInstance(firestore)) {
                // Cast is safe because we've verified the instance type via reflection
                return (T) firestore;
            }
        } catch (ClassNotFoundException e) {
            ZalneTia.LOGGER.warn("FirestoreUtil class not found");
        }
        return null;
    }

    /**
    * Checks if Firestore is available and ready to use.
    *
    * @return true if Firestore is available, false otherwise
    */
    public static boolean isAvailable() {
        // Both tests are needed, because getFirestoreUtil checks the instance and never the
        // availability flag.
        return ZalneTia.isFirebaseAvailable() && ZalneTia.getFirestore() != null;
    }
}
