package card;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/**
 * Stand-in for the NFC controller's tag technologies: Robolectric shadows of IsoDep,
 * MifareClassic and MifareUltralight whose commands reach the {@link ItsoCard} behind the tag
 * (connect, close and isConnected come from Robolectric's ShadowBasicTagTechnology). Registered in
 * src/test/resources/robolectric.properties.
 */
public final class CardShadows {

    private CardShadows() {
    }

    private static ItsoCard card(Tag tag) throws IOException {
        ItsoCard card = ItsoCard.of(tag);
        if (card == null) {
            throw new IOException("No card behind the tag");
        }
        return card;
    }

    @Implements(IsoDep.class)
    public static class ShadowCardIsoDep extends ShadowBasicTagTechnology {
        @RealObject
        private IsoDep real;

        @Implementation
        protected void __constructor__(Tag tag) {
        }

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return card(real.getTag()).transceive(data);
        }
    }

    @Implements(MifareClassic.class)
    public static class ShadowCardMifareClassic extends ShadowBasicTagTechnology {
        @RealObject
        private MifareClassic real;

        @Implementation
        protected void __constructor__(Tag tag) {
        }

        @Implementation
        protected int getSize() throws IOException {
            return card(real.getTag()).classicSize();
        }

        @Implementation
        protected int blockToSector(int blockIndex) {
            // Android's MifareClassic throws IndexOutOfBoundsException for blocks outside 0-255;
            // this maps any index unchecked.
            return ItsoCard.blockToSector(blockIndex);
        }

        @Implementation
        protected boolean authenticateSectorWithKeyA(int sectorIndex, byte[] key) throws IOException {
            // Android throws IllegalStateException before connect(); this stub never checks.
            return card(real.getTag()).authenticateSectorWithKeyA(sectorIndex, key);
        }

        @Implementation
        protected byte[] readBlock(int blockIndex) throws IOException {
            return card(real.getTag()).readBlock(blockIndex);
        }

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return card(real.getTag()).transceive(data);
        }
    }

    @Implements(MifareUltralight.class)
    public static class ShadowCardMifareUltralight extends ShadowBasicTagTechnology {
        @RealObject
        private MifareUltralight real;

        @Implementation
        protected void __constructor__(Tag tag) {
        }

        @Implementation
        protected byte[] readPages(int pageOffset) throws IOException {
            return card(real.getTag()).readPages(pageOffset);
        }

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            return card(real.getTag()).transceive(data);
        }
    }
}
