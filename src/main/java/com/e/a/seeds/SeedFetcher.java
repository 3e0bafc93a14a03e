package com.e.a.seeds;

import android.content.Context;

import com.e.cache.DataBlock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Turns a ticket's seed into its dated data block and masks block data with the key for a ticket.
 */
public class SeedFetcher {

    /**
     * consumerId and key stay null until configure runs, and xorWithKey throws
     * NullPointerException before then.
     */
    private String consumerId;
    private byte[] key;

    /**
     * Seeds made from a seed string need no context; the caller may pass null.
     */
    public SeedFetcher(Context context) {
    }

    /**
     * The key is keyXored XOR random, byte by byte; both arrays have the same length.
     */
    public void configure(String consumerId, byte[] keyXored, byte[] random) {
        this.consumerId = consumerId;
        this.key = new byte[keyXored.length];
        // A random array shorter than keyXored throws ArrayIndexOutOfBoundsException; extra bytes
        // are ignored.
        for (int i = 0; i < keyXored.length; i++) {
            this.key[i] = (byte) (keyXored[i] ^ random[i]);
        }
    }

    /**
     * The block's data is the SHA-256 of the seed; it is valid from the start of validFrom to the
     * end of validTo (dates "dd/MM/yyyy", default time zone).
     */
    public DataBlock createSeed(String ticketId, String seed, String validFrom, String validTo)
            throws ParseException, NoSuchAlgorithmException {
        // The format is lenient, so an out-of-range day rolls over into the next month instead of
        // failing.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        final Calendar end = Calendar.getInstance();
        end.setTime(format.parse(validTo));
        // The end is midnight after validTo, minus 1 ms at the return. A validTo of the 5th ends
        // at 23:59:59.999 on the 5th.
        end.add(Calendar.DAY_OF_MONTH, 1);
        final byte[] data = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        return new DataBlock(data, format.parse(validFrom).getTime(), end.getTimeInMillis() - 1);
    }

    /**
     * XORs the data with the ticket's mask: the SHA-256 of the consumer id, the key and the ticket
     * id, repeated over the data's length.
     */
    public byte[] xorWithKey(String ticketId, byte[] data) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(consumerId.getBytes(StandardCharsets.UTF_8));
        digest.update(key);
        final byte[] mask = digest.digest(ticketId.getBytes(StandardCharsets.UTF_8));
        final byte[] masked = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask is 32 bytes, so data byte 40 uses mask byte 8. Applying the same mask twice
            // restores the data.
            masked[i] = (byte) (data[i] ^ mask[i % mask.length]);
        }
        return masked;
    }
}
