package com.zalnetia.shop;

import com.zalnetia.ZalneTia;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads shop item images and keeps their bytes in memory, keyed by item id.
 */
public class ImageDownloadService {

    /**
     * A shop item with an image: gun skins and merchandise.
     */
    public interface ShopItemBase {
        String getId();

        String getImageUrl();
    }

    private static final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Returns the cached bytes for the id, else downloads them. Missing or placeholder URLs
     * ("<...>") and failed downloads give an empty array, which is not cached.
     */
    public static byte[] getImage(String imageUrl, String id) {
        byte[] cached = imageCache.get(id);
        if (cached != null) {
            return cached;
        }
        if (imageUrl == null || imageUrl.isEmpty() || (imageUrl.startsWith("<") && imageUrl.endsWith(">"))) {
            return new byte[0];
        }
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(imageUrl))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                ZalneTia.LOGGER.warn("[ShopImages] Download of " + imageUrl + " for " + id + " failed: HTTP " + response.statusCode());
                return new byte[0];
            }
            imageCache.put(id, response.body());
            ZalneTia.LOGGER.info("[ShopImages] Downloaded image for " + id + " (" + response.body().length + " bytes)");
            return response.body();
        } catch (Exception e) {
            ZalneTia.LOGGER.warn("[ShopImages] Download of " + imageUrl + " for " + id + " failed: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * Downloads the image of every item not yet cached.
     */
    public static void preloadImages(List<? extends ShopItemBase> items) {
        for (ShopItemBase item : items) {
            getImage(item.getImageUrl(), item.getId());
        }
    }

    public static void clearCache() {
        imageCache.clear();
    }

    public static int getCacheSize() {
        return imageCache.size();
    }
}
