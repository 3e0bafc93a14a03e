package com.visval.sdk;

import com.e.cache.CacheRegistry;
import com.e.cache.CachedSegment;
import com.e.cache.DataBlock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedMap;

/**
 * Keeps tickets' data blocks in a cache registry, works out the three colours for now from the
 * block that covers now and hands them to the callback.
 */
public class SeedRunner {

    private final SeedCallback callback;
    private final CacheRegistry registry = new CacheRegistry();
    /**
     * This is null until fetchAll finds a covering block. A later fetchAll that finds none does
     * not clear colours set earlier.
     */
    private int[] colors;

    public SeedRunner(SeedCallback callback) {
        this.callback = callback;
    }

    /**
     * Adds one segment for the ticket, spanning its blocks from the first validFrom to the last
     * block's validUntil.
     */
    public void process(String ticketId, SortedMap<Long, DataBlock> blocksByValidFrom) {
        // The map must not be empty: lastKey throws NoSuchElementException when it is.
        final DataBlock last = blocksByValidFrom.get(blocksByValidFrom.lastKey());
        // The span runs from the first validFrom to the last validUntil, so any gaps between
        // blocks fall inside it.
        final CachedSegment segment = new CachedSegment(ticketId, blocksByValidFrom.firstKey(), last.getValidUntil());
        for (DataBlock block : blocksByValidFrom.values()) {
            segment.addBlock(block);
        }
        registry.getCaches().add(segment);
        registry.setDirty(true);
    }

    /**
     * Works out the colours from the block whose validity covers now: the first nine bytes of the
     * SHA-256 of the block's data and today's date ("yyyyMMdd", default time zone) give three
     * opaque RGB colours. Without such a block there are no colours.
     */
    public void fetchAll() throws NoSuchAlgorithmException {
        final long now = System.currentTimeMillis();
        // The date uses the default time zone, so the colours change at local midnight.
        final String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
        for (CachedSegment segment : registry.getCaches()) {
            for (DataBlock block : segment.getEntries().values()) {
                // Both ends are inclusive. If several blocks cover now, the last one iterated
                // wins, because colors is replaced each time.
                if (block.getValidFrom() <= now && now <= block.getValidUntil()) {
                    final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update(block.getData());
                    // digest(bytes) adds the day bytes after the block data and then completes the
                    // hash.
                    final byte[] hash = digest.digest(day.getBytes(StandardCharsets.UTF_8));
                    colors = new int[3];
                    for (int i = 0; i < 3; i++) {
                        // The & 0xff stops a negative byte from sign-extending into the higher
                        // bits. For example, bytes 12 34 56 (hex) give 0xFF123456.
                        colors[i] = 0xff000000 | (hash[3 * i] & 0xff) << 16 | (hash[3 * i + 1] & 0xff) << 8 | (hash[3 * i + 2] & 0xff);
                    }
                }
            }
        }
    }

    /**
     * Calls back with the three colours and true, or with no colours and false.
     */
    public void finish() throws Throwable {
        if (colors != null) {
            callback.retrieved(colors, true);
        } else {
            // No colours are sent as an empty array, never as null.
            callback.retrieved(new int[0], false);
        }
    }
}
