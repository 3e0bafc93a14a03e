/*
 * Copies the formatted ISRN and blocked flag from the framework card's shell header into this
 * package's CardInformation. The framework type is fully qualified because both classes share a
 * simple name.
 */
package com.sybevik.smartcard;

public final class CardInformationMapper {

    public final CardInformation map(com.ixmeto.rtd.enabler.types.card.CardInformation cardInformation) {

        CardInformation mappedCardInformation = new CardInformation();

        mappedCardInformation.setFormattedISRN(cardInformation.getShellHeader().getFormattedISRN());

        mappedCardInformation.setBlocked(cardInformation.getShellHeader().isBlocked());

        return mappedCardInformation;
    }
}
