/*
 * Holds decoded bitmaps by URL and evicts the least recently used ones once their total byte size
 * passes a limit, which the constructor sets to a quarter of the maximum heap. put adjusts the
 * running total and then trims, and get refreshes an entry's place in the access order.
 */
package milero.mall.image;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * The third argument, true, orders iteration from least to most recently accessed, which
     * trimToSize relies on.
     */
    private Map cache = Collections.synchronizedMap(new LinkedHashMap(10, 1.5f, true));
    private Map spareCache = Collections.synchronizedMap(new LinkedHashMap(10, 1.5f, true));
    private long currentSize = 0;// current allocated size
    private long maxSize = 1000000;// max memory in bytes

    public MemoryCache() {
        setMaxSize(Runtime.getRuntime().maxMemory() / 4);// use 25% of available heap size
    }

    public void setMaxSize(long size) {
        maxSize = size;
    }

    public Bitmap get(String key) {
        if (!cache.containsKey(key)) {
            return null;
        } else {
            return (Bitmap) cache.get(key);
        }
    }

    /**
     * Replacing a key first subtracts the old bitmap's size, keeping currentSize equal to the sum
     * of stored bitmaps; a null bitmap counts as zero.
     */
    public void put(String key, Bitmap bitmap) {
        try {
            if (cache.containsKey(key)) {
                currentSize -= sizeOf((Bitmap) cache.get(key));
            }
            cache.put(key, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void trimToSize() {
        // Removes the oldest entries until the total fits. A single bitmap larger than the limit
        // empties the map, itself included.
        if (currentSize > maxSize) {
            Iterator iter = cache.entrySet().iterator();// least recently accessed item will be the first one iterated
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                currentSize -= sizeOf((Bitmap) entry.getValue());
                iter.remove();
                if (currentSize <= maxSize)
                    break;
            }
        }
    }

    public void clear() {
        cache.clear();
        currentSize = 0;
    }

    long sizeOf(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else {
            // Row stride times height; a 1000x750 RGB_565 bitmap is usually 2000 * 750 = 1,500,000
            // bytes.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
