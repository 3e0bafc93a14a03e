package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

public final class CardInformationMapper {

    /**
     * Copies the formatted ISRN and blocked flag from the shell header; a null shell header throws
     * NullPointerException.
     */
    public final CardInformation map(com.ixmeto.rtd.enabler.types.card.CardInformation cardInformation) {

        CardInformation mappedCardInformation = new CardInformation();

        ITSOShell shellHeader = cardInformation.getShellHeader();

        String formattedISRN = shellHeader.getFormattedISRN();

        mappedCardInformation.setFormattedISRN(formattedISRN);

        ITSOShell blockedShellHeader = cardInformation.getShellHeader();

        boolean isBlocked = blockedShellHeader.isBlocked();

        mappedCardInformation.setBlocked(isBlocked);

        return mappedCardInformation;
    }
}
