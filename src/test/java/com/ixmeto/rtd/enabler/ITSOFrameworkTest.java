package com.ixmeto.rtd.enabler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Looper;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD2;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardCMD3;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.xml.XmlConverter;

import card.ItsoCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The framework's product reads, with their callbacks proxied back to the caller's thread, and the card's XML export;
 * card types made straight on the stand-in's tag technologies.
 */
@RunWith(RobolectricTestRunner.class)
public class ITSOFrameworkTest {

    /**
     * Collects everything the framework calls back with. await hands back the first result.
     */
    private static final class Reads implements IITSOFrameworkCallback {
        final List<Object> results = new ArrayList<>();

        public void onProductsRead(List<Product> products) { results.add(products); }
        public void onError(Outcome.Code code) { results.add(code); }

        Object await() throws InterruptedException {
            // The wait is capped at 300 × 10 ms, about 3 s. Callbacks are posted to the main
            // looper and only run when it is idled. On timeout, get(0) throws and the test fails.
            for (int i = 0; i < 300 && results.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return results.get(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productsOfTheDetectedCardAreReadSearchedAndExported() throws Exception {
        IITSOFramework framework = ITSOFramework.getInstance();
        Reads noCard = new Reads();
        // No card has been detected yet, so the read must report that no card is present.
        framework.getProducts(noCard);
        assertEquals(Outcome.Code.ERROR_CM_NOT_PRESENT, noCard.await());

        final List<CardInformation> detected = new ArrayList<>();
        ItsoCard.deviceHasNfc(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        // Detection starts only after NFC is set up and an activity exists. The card is tapped
        // after detectCard so that the tap is seen.
        framework.detectCard(new IDetectCardCallback() {
            public void onCardDetected(CardInformation info) { detected.add(info); }
            public void onCardDetectionError(Outcome.Code code) { }
            public void onCardRemoved(CardInformation info) { }
        }, false);
        new ItsoCard(ItsoCard.Medium.CMD3).tap(RuntimeEnvironment.getApplication());
        // Runs the posted onCardDetected callback before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, detected.size());

        Reads all = new Reads();
        // Reads the products listed in the detected card's directory entries.
        framework.getProducts(all, detected.get(0).getIPEHeaderList().toArray(new DirEntry[0]));
        List<Product> products = (List<Product>) all.await();
        assertEquals(2, products.size());

        // The card export: the XML string and the file carry the card and its products.
        XmlConverter converter = new XmlConverter(detected.get(0), products);
        String xml = converter.generateCardXml();
        // This is the 18-digit number 633597818912345675, grouped 6-4-4-4.
        assertTrue(xml.contains("633597 8189 1234 5675"));
        assertTrue(xml.contains("1072") && xml.contains("5450") && xml.contains("3087"));
        File file = converter.saveXmlToFile(new File("target/app/xml"), "card.xml");
        // The ends are trimmed, so a trailing newline in the file does not fail the comparison.
        assertEquals(xml.trim(), new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());

        Reads type23 = new Reads();
        // Only type 23 is searched for. The other criteria are left null.
        framework.searchProducts(type23, new int[] {23}, null, null);
        List<?> found = (List<?>) type23.await();
        assertEquals(1, found.size());
        assertTrue(((Product) found.get(0)).getDirEntry().getTYP() == 23);
    }

    private static ITSOCardCMD2 cmd2(ItsoCard card) throws Exception {
        IsoDep isoDep = IsoDep.get(card.tag());
        // The IsoDep has to be connected before it is wrapped for APDU exchange.
        isoDep.connect();
        return new ITSOCardCMD2(new AndroidAPDUHelper(isoDep), "reader");
    }

    @Test
    public void cmd2SelectsASectorAgainAfterTheApplicationWasSelected() throws Exception {
        ITSOCardCMD2 card = cmd2(new ItsoCard(ItsoCard.Medium.CMD2));
        // The same sector must read the same bytes before and after generateStartMessage has
        // selected the application.
        byte[] sector3 = card.readSector(3);
        card.generateStartMessage(1, "ANY", "ANY");
        assertArrayEquals(sector3, card.readSector(3));
        // a refresh reads the first directory copy, sector 14, first
        card.readSector(14);
        card.refreshCard();
        assertEquals(2, card.getDirFile().getDirEntries().size());
    }

    @Test
    public void aSectorChainThatLoopsIsAnError() throws Exception {
        ItsoCard image = new ItsoCard(ItsoCard.Medium.CMD2);
        // the newer directory's SCT links sector 3 back to sector 1, where product 0 starts
        ReflectionHelpers.<Map<Integer, byte[]>>getField(image, "sectors").get(15)[13] = 0x1F;
        ITSOCardCMD2 card = cmd2(image);
        // read on a thread of its own, so a chain followed for ever fails the test and does not hang it
        List<Object> outcome = new ArrayList<>();
        Thread read = new Thread(() -> {
            try {
                outcome.add(card.readProduct(0));
            } catch (RTDEException e) {
                outcome.add(e.getOutcome().getCode());
            }
        });
        // Making the thread a daemon means a read that never ends does not keep the JVM alive
        // after the test.
        read.setDaemon(true);
        read.start();
        // If the thread is still running after 10 s, outcome is empty and the assertion below
        // fails.
        read.join(10000);
        assertEquals(List.of(Outcome.Code.ERROR_CM_IO), outcome);
    }

    @Test
    public void cmd3SectorSizeIsTheMappedCardSectorsData() throws Exception {
        MifareClassic classic = MifareClassic.get(new ItsoCard(ItsoCard.Medium.CMD3).tag());
        classic.connect();
        ITSOCardCMD3 card = new ITSOCardCMD3(new MifareClassicReader(classic), "reader");
        assertEquals(48, card.getSectorSize(0)); // card sector 16
        // The size must match the length readSector returns, so reads and sizes stay consistent.
        assertEquals(card.readSector(38).length, card.getSectorSize(38)); // card sector 39: 240
    }
}
