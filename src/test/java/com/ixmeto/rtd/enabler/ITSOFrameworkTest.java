package com.ixmeto.rtd.enabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.xml.XmlConverter;

import card.ItsoCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The framework's product reads, with their callbacks proxied back to the caller's thread, and the card's XML export. */
@RunWith(RobolectricTestRunner.class)
public class ITSOFrameworkTest {

    private static final class Reads implements IITSOFrameworkCallback {
        final List<Object> results = new ArrayList<>();

        public void onProductsRead(List<Product> products) { results.add(products); }
        public void onError(Outcome.Code code) { results.add(code); }

        Object await() throws InterruptedException {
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
        framework.getProducts(noCard);
        assertEquals(Outcome.Code.ERROR_CM_NOT_PRESENT, noCard.await());

        final List<CardInformation> detected = new ArrayList<>();
        ItsoCard.deviceHasNfc(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        framework.detectCard(new IDetectCardCallback() {
            public void onCardDetected(CardInformation info) { detected.add(info); }
            public void onCardDetectionError(Outcome.Code code) { }
            public void onCardRemoved(CardInformation info) { }
        }, false);
        new ItsoCard(ItsoCard.Medium.CMD3).tap(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, detected.size());

        Reads all = new Reads();
        framework.getProducts(all, detected.get(0).getIPEHeaderList().toArray(new DirEntry[0]));
        List<Product> products = (List<Product>) all.await();
        assertEquals(2, products.size());

        // The card export: the XML string and the file carry the card and its products.
        XmlConverter converter = new XmlConverter(detected.get(0), products);
        String xml = converter.generateCardXml();
        assertTrue(xml.contains("633597 8189 1234 5675"));
        assertTrue(xml.contains("1072") && xml.contains("5450") && xml.contains("3087"));
        File file = converter.saveXmlToFile(new File("target/app/xml"), "card.xml");
        assertEquals(xml.trim(), new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());

        Reads type23 = new Reads();
        framework.searchProducts(type23, new int[] {23}, null, null);
        List<?> found = (List<?>) type23.await();
        assertEquals(1, found.size());
        assertTrue(((Product) found.get(0)).getDirEntry().getTYP() == 23);
    }
}
