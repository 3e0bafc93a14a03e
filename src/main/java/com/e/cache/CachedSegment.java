/*
 * Holds the data blocks cached for one key between a start and an end offset. The blocks are
 * indexed by their start offset in a sorted map, so they can be walked in ascending order.
 * addBlock fills that map, and isValid checks the first block's start. Through a private walk,
 * isValid also checks whether the blocks run without gaps to the end offset plus a fixed
 * allowance.
 */
package com.e.cache;

import java.util.Map;
import java.util.TreeMap;

public class CachedSegment {

    private static int slack = 16200000 + 1; // allowance added to the end offset when checking coverage

    private String cacheKey;
    private long startOffset;
    private long endOffset;
    /**
     * Keyed by each block's validFrom, so a TreeMap iterates the blocks in start order and a later
     * block with the same start replaces the earlier one.
     */
    private TreeMap<Long, DataBlock> entries;

    public CachedSegment(String cacheKey, long startOffset, long endOffset) {
        this.cacheKey = cacheKey;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.entries = new TreeMap<>();
    }

    /**
     * Returns false as soon as two neighbouring blocks leave a gap. Otherwise it returns true only
     * if some block's validUntil reaches endOffset + slack. For example, with endOffset 100, at
     * least one block must end at or beyond 100 + slack. An empty map gives false.
     */
    private boolean reachesEnd() {
        long endDeadline = this.endOffset + slack;
        boolean reachesEnd = false;
        DataBlock previousBlock = null;
        for(Map.Entry<Long, DataBlock> entry : entries.entrySet()) {
            DataBlock block = entry.getValue();
            if(previousBlock != null) {
                // If the previous block ends at 10, a block from 11 is
                // contiguous and a block from 12 is a gap.
                if(block.getValidFrom() > previousBlock.getValidUntil() + 1)
                    return false;
            }
            previousBlock = block;
            if(block.getValidUntil() >= endDeadline) {
                reachesEnd = true;
            }
        }
        return reachesEnd;
    }

    public String getCacheKey() {
        return this.cacheKey;
    }

    public void addBlock(DataBlock block) {
        this.entries.put(block.getValidFrom(), block);
    }

    public long getStartOffset() {
        return this.startOffset;
    }

    public long getEndOffset() {
        return this.endOffset;
    }

    /**
     * Returns the live map, so changes made through it affect this segment.
     */
    public Map<Long, DataBlock> getEntries() { return this.entries; }

    public boolean isValid() {
        if(entries.size() > 0) {
            if(entries.firstKey() > startOffset) {
                return true;
            }
            if(reachesEnd()) {
                return false;
            }
        }
        return true;
    }
}
