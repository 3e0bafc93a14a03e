/*
 * Reads a card's products through the framework singleton and maps the card information and
 * products into one response. Any exception is swallowed and reported through the status string
 * instead of being thrown.
 */
package com.sybevik.smartcard

import com.ixmeto.rtd.enabler.IITSOFramework
import com.ixmeto.rtd.enabler.ITSOFramework
import com.ixmeto.rtd.enabler.types.card.CardInformation
import com.ixmeto.rtd.enabler.types.itso.Product

class ProductReader(private var status: String?) {
    fun readProductsFromCard(cardInformation: CardInformation): SmartCardSyncResponse {
        val smartcardDetails = SmartCardDetails()
        try {
            smartcardDetails.cardInformation = CardInformationMapper().run {
                map(cardInformation)
            }
            val iitsoFramework: IITSOFramework = ITSOFramework.getInstance()
            // The header list is spread as varargs, and the products returned for those headers
            // are then mapped.
            val products: List<Product> = iitsoFramework.getProducts(*cardInformation.ipeHeaderList.toTypedArray())

            smartcardDetails.setProducts(ProductMapper().map(products))

        } catch (e: Exception) {
            // A status passed in by the caller is kept; only a null status becomes GENERIC_ERROR.
            status = if (status == null) "GENERIC_ERROR" else status
            e.printStackTrace()
        } finally {
            // Always hands back whatever was read, even when reading failed part way
            return SmartCardSyncResponse(smartcardDetails, status)
        }
    }


}
