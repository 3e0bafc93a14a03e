/*
 * Produces three display colours for a ticket and returns them as hex strings through a React
 * callback. getColor stores the callback and masks the key by XOR with fresh random bytes.
 * SeedFetcher then builds a seed block for the ticket, keyed by the parsed valid-from date, and
 * SeedRunner runs it with this module as its SeedCallback. Results arrive in retrieved: three
 * values become colours, and anything else falls back to three greys. Because the callback is a
 * shared field, each getColor call redirects later results to its own callback.
 */
package com.sybevik.visval;

import android.graphics.Color;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.visval.sdk.SeedCallback;
import com.visval.sdk.SeedRunner;
import com.e.cache.DataBlock;
import com.e.a.seeds.SeedFetcher;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.SortedMap;
import java.util.TreeMap;

import kotlin.text.StringsKt;

public final class VisvalModule extends ReactContextBaseJavaModule implements SeedCallback {
    private static String CONSUMER_ID = "YOUR_CONSUMER_ID";
    private static int DEFAULT_GREY = 211;
    /**
     * Returned by getProccessedColor to flag a failed conversion; handleWorking compares each
     * colour against it.
     */
    private static int PROCESSING_ERROR_INT = -999;
    private static String TAG = "VISVAL";
    private final byte[] keyBytes;
    private final byte[] fakeBytes;
    private Callback callback;

    public VisvalModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Placeholder key material, 16 bytes each
        this.fakeBytes = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        this.keyBytes = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    }

    /**
     * Color.rgb always yields an opaque colour, so toHexString gives eight digits starting with
     * "ff". For example, grey 211 gives "#ffd3d3d3", which becomes "#d3d3d3".
     */
    private final String getHexColor(int argb) throws Throwable {
        //0xffe5e5e5 -> #e5e5e5
        final String hexColor = "#" + Integer.toHexString(argb);
        return StringsKt.replace(hexColor, "#ff", "#", false);
    }

    /**
     * XORs each key byte with the random byte at the same index, for example 0x5A ^ 0x3C = 0x66.
     * The lengths must match, and getColor ensures this by sizing randomBytes from keyBytes.
     */
    private final byte[] getKeyXORed(byte[] fakeBytes, byte[] randomBytes) {
        final byte[] keyXORed = new byte[this.keyBytes.length];
        if (this.keyBytes.length == randomBytes.length) {
            int i = 0;
            for (final byte keyByte : this.keyBytes) {
                keyXORed[i] = (byte) (keyByte ^ randomBytes[i]);
                i++;
            }
        }
        return keyXORed;
    }

    /**
     * Takes red, green and blue from the low 24 bits and drops the alpha byte. For example,
     * 0x12345678 gives red 0x34, green 0x56 and blue 0x78, and the result is the opaque colour
     * 0xff345678.
     */
    private final int getProccessedColor(int rgb) {
        int blue = rgb & 255;
        int green = (rgb >> 8) & 255;
        int red = (rgb >> 16) & 255;

        return (red > -1 && red < 256 && green > -1 && green < 256 && blue > -1 && blue < 256)
                ? Color.rgb(red, green, blue)
                : PROCESSING_ERROR_INT;

    }

    private final void handleError() throws Throwable {
        final String color = this.getHexColor(Color.rgb(DEFAULT_GREY, DEFAULT_GREY, DEFAULT_GREY));
        // All three slots get the same grey, "#d3d3d3".
        this.callback.invoke(color, color, color);
    }

    @ReactMethod
    public final void getColor(String ticketId, String seedString, String validFromString, String validToString, Callback callback) throws Throwable {
        // Stored before any work starts, because the result is delivered later through retrieved,
        // not returned from this method.
        this.callback = callback;
        Log.d(TAG, "Fetching colors");

        final byte[] randomBytes = new byte[this.keyBytes.length];
        new SecureRandom().nextBytes(randomBytes);
        final byte[] keyXORed = this.getKeyXORed(this.fakeBytes, randomBytes);

        final SeedFetcher seedFetcher = new SeedFetcher(null);
        // The fetcher receives both the masked key and the random bytes used to mask it.
        seedFetcher.configure(CONSUMER_ID, keyXORed, randomBytes);
        final DataBlock dataBlock = seedFetcher.createSeed(ticketId, seedString, validFromString, validToString);
        // The block's data is replaced by its XOR with a key derived from the ticket ID before it
        // reaches the runner.
        dataBlock.setData(seedFetcher.xorWithKey(ticketId, dataBlock.getData()));

        final SeedRunner seedRunner = new SeedRunner(this);
        final SortedMap<Long, DataBlock> sortedMap = new TreeMap();
        // validFromString must match dd/MM/yyyy, or parse throws and the exception leaves
        // getColor. The map key is that day's midnight in epoch milliseconds in the default time
        // zone.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        sortedMap.put(simpleDateFormat.parse(validFromString).getTime(), dataBlock);

        // The runner is called in the order process, fetchAll, finish; the colour data comes back
        // through retrieved.
        seedRunner.process(ticketId, sortedMap);
        seedRunner.fetchAll();
        seedRunner.finish();

        Log.d(TAG, "Fetching done");
    }

    @Override
    public String getName() {
        return "VISVAL";
    }

    /**
     * Reads only indexes 0 to 2; retrieved calls this only when exactly three values arrived.
     */
    public final void handleWorking(int[] data) throws Throwable {
        final int colorUp = this.getProccessedColor(data[0]);
        final int colorMiddle = this.getProccessedColor(data[1]);
        final int colorDown = this.getProccessedColor(data[2]);
        if (colorUp != PROCESSING_ERROR_INT && colorMiddle != PROCESSING_ERROR_INT && colorDown != PROCESSING_ERROR_INT) {
            this.callback.invoke(
                    this.getHexColor(colorUp),
                    this.getHexColor(colorMiddle),
                    this.getHexColor(colorDown)
            );
        } else {
            Log.d(TAG, "Error generating color");
            this.handleError();
        }

    }

    @Override
    public void retrieved(int[] data, boolean success) throws Throwable {
        // When success is false, the short-circuit skips data.length, so the grey fallback is sent
        // without the array being read.
        if (success && data.length == 3) {
            this.handleWorking(data);
        } else {
            Log.d(TAG, "Generating color has issues");
            this.handleError();
        }
    }
}
