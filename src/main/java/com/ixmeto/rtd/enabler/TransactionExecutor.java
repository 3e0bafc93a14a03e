package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.HttpUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.CancelRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.ModifyRequest;
import com.ixmeto.rtd.enabler.types.request.QueryRequest;
import com.ixmeto.rtd.enabler.types.request.Request;
import com.ixmeto.rtd.enabler.types.request.RequestHelper;
import com.ixmeto.rtd.enabler.types.request.RequestMessage;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;
import com.ixmeto.rtd.enabler.types.response.StatusResponse;
import com.ixmeto.rtd.enabler.types.response.UpdateRequestResponse;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.logging.Logger;

/**
 * The transaction executor: carries out each TransactionController operation synchronously
 * against the RTD server (ConfigManager's RTD_SERVER_URL setting).
 * <p/>
 * Requests, cancels and status queries are RequestMessage XML posted as text/xml; the server
 * answers with a ResponseMessage. Pending requests are a text/plain relay for the detected card:
 * the device posts the card's start message, the server answers "APDU,&lt;hex&gt;,..." with
 * commands for the card, the device posts "RESPONSES,&lt;hex&gt;,..." with the card's full
 * replies, until the server answers "END,&lt;outcome code&gt;". Each relay post carries the
 * card's RTD id in its CardId header.
 */
final class TransactionExecutor implements TransactionController2 {

    private static final Logger logger = Logger.getLogger(TransactionExecutor.class.getName());
    private static final int MESSAGE_VERSION = 1;
    private static final int START_GENERATION = 1;
    private static final int TIMEOUT_MS = 30000;

    /**
     * Runs the server's pending requests on the detected card. primaryKey is the card id (RTD id),
     * secondaryKey the reader; null keys or card type match any.
     */
    Outcome performPendingRequests(ITransactionControllerCallback callback, String primaryKey, CardType cardType, String secondaryKey) {
        try {
            CardConnection card = CardFactory.getInstance().getDetectedCard();
            if (card == null || (secondaryKey != null && !secondaryKey.equals(card.getReaderId()))
                    || (primaryKey != null && !primaryKey.equals(card.getRTDId()))) {
                return new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT, "Card not present");
            }
            if (cardType != null && cardType != card.getType()) {
                return new Outcome(null, Outcome.Code.ERROR_RTD_CARD_NOT_SUPPORTED, "Card is " + card.getType());
            }
            callback.onCardDetected();
            String reply = relay(card, card.generateStartMessage(START_GENERATION));
            while (reply.startsWith("APDU,")) {
                card.sendAPDUs(reply.substring("APDU,".length()).split(","));
                StringBuilder responses = new StringBuilder("RESPONSES");
                for (APDUResponse response : card.getResponses()) {
                    responses.append(',').append(ByteUtils.byteArrayToString(response.getFullResponse()));
                }
                reply = relay(card, responses.toString());
            }
            if (reply.startsWith("END,")) {
                return new Outcome(null, Outcome.Code.valueOf(reply.substring("END,".length()).trim()));
            }
            return new Outcome(null, Outcome.Code.ERROR_RTD_CONNECTION, "Unexpected reply from server: " + reply);
        } catch (RTDEException e) {
            logger.warning("Pending requests failed: " + e.getLocalizedMessage());
            return e.getOutcome();
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            logger.warning("Pending requests failed: " + e);
            return new Outcome(null, Outcome.Code.ERROR_RTD_CONNECTION, e.toString());
        }
    }

    /**
     * Sends the request; once the server accepts it, reports its id through onRequestAccepted and,
     * in IMMEDIATE mode, runs the card's pending requests at once.
     */
    Outcome performModifyRequest(DownloadMode mode, ITransactionControllerCallback callback, ModifyRequest request) {
        Outcome invalid = request.validate();
        if (invalid != null) {
            return invalid;
        }
        if (request.getRequestId() == null) {
            request.setRequestId(RequestHelper.generateRequestId());
        }
        try {
            UpdateRequestResponse response = first(post(request), UpdateRequestResponse.class);
            if (response == null || response.getOutcome() != ResponseMessage.UpdateOutcome.SUCCESS) {
                return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Request refused by server");
            }
        } catch (IOException | GeneralSecurityException e) {
            logger.warning("Request failed: " + e);
            return new Outcome(Outcome.State.START, Outcome.Code.ERROR_RTD_CONNECTION, e.toString());
        }
        callback.onRequestAccepted(request.getRequestId());
        if (mode == DownloadMode.IMMEDIATE) {
            return performPendingRequests(callback, request.getCardId(), request.getCardType(), null);
        }
        return new Outcome(Outcome.State.START, Outcome.Code.SUCCESS);
    }

    /**
     * The server's status of a request (REQUEST modes: by request id) or of a card (CM modes: by
     * card id).
     */
    @Override
    public ResponseMessage queryStatus(String id, QueryMode mode, ITransactionControllerCallback callback) throws RTDEException {
        QueryRequest query = new QueryRequest(mode, id);
        Outcome invalid = query.validate();
        if (invalid != null) {
            throw new RTDEException(invalid, "Invalid query");
        }
        try {
            return post(query);
        } catch (IOException | GeneralSecurityException e) {
            throw new RTDEException(new Outcome(Outcome.State.START, Outcome.Code.ERROR_RTD_CONNECTION), "Status query failed", e);
        }
    }

    /**
     * Asks the server to cancel the request with this id.
     */
    @Override
    public Outcome cancelRequest(ITransactionControllerCallback callback, String requestId) {
        CancelRequest cancel = new CancelRequest(requestId);
        Outcome invalid = cancel.validate();
        if (invalid != null) {
            return invalid;
        }
        try {
            StatusResponse response = first(post(cancel), StatusResponse.class);
            if (response == null || response.getOutcome() != ResponseMessage.RequestOutcome.SUCCESS) {
                return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Request not cancelled");
            }
            return new Outcome(Outcome.State.START, Outcome.Code.SUCCESS);
        } catch (IOException | GeneralSecurityException e) {
            logger.warning("Cancel failed: " + e);
            return new Outcome(Outcome.State.START, Outcome.Code.ERROR_RTD_CONNECTION, e.toString());
        }
    }

    /** The message's first response of the type; null without one. */
    private static <T> T first(ResponseMessage message, Class<T> type) {
        if (message.getResponses() != null) {
            for (Object response : message.getResponses()) {
                if (type.isInstance(response)) {
                    return type.cast(response);
                }
            }
        }
        return null;
    }

    private ResponseMessage post(Request request) throws IOException, GeneralSecurityException {
        ConfigManager config = ConfigManager.getInstance();
        String xml = RequestMessage.generateXML(MESSAGE_VERSION, config.getValue(ConfigKey.ORIGINATOR), request);
        String reply = exchange(config.openServerConnection(), xml, HttpUtils.CONTENT_TYPE_TEXT_XML);
        try {
            return new Persister().read(ResponseMessage.class, reply, false);
        } catch (Exception e) {
            throw new IOException("Unreadable reply from server: " + reply, e);
        }
    }

    private String relay(CardConnection card, String message) throws IOException, GeneralSecurityException {
        HttpURLConnection connection = ConfigManager.getInstance().openServerConnection();
        connection.setRequestProperty("CardId", card.getRTDId());
        return exchange(connection, message, HttpUtils.CONTENT_TYPE_TEXT_PLAIN);
    }

    private String exchange(HttpURLConnection connection, String body, String contentType) throws IOException {
        if (!ConfigManager.getInstance().hasConnection()) {
            throw new IOException("No network connection");
        }
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        try {
            HttpUtils.write(connection, body.getBytes("UTF-8"), contentType);
            HttpUtils.checkValidAndThrow(connection);
            return HttpUtils.readString(connection);
        } finally {
            connection.disconnect();
        }
    }

    /*--------------------------------------------------------------------------*
     *------------<<<TransactionController2: the same calls by type>>>----------*
     *--------------------------------------------------------------------------*/

    @Override
    public Outcome loadProduct(LoadProductRequest loadRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, loadRequest);
    }

    @Override
    public Outcome deleteProduct(DeleteProductRequest deleteRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, deleteRequest);
    }

    @Override
    public Outcome addStrValue(AddSTRRequest addStrRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, addStrRequest);
    }

    @Override
    public Outcome deductStrValue(DeductSTRRequest deductSTRRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, deductSTRRequest);
    }

    @Override
    public Outcome addStoredUse(AddStoredUseRequest addStoredUseRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, addStoredUseRequest);
    }

    @Override
    public Outcome deductStoredUse(DeductStoredUseRequest deductStoredUseRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, deductStoredUseRequest);
    }

    @Override
    public Outcome updatePassExpiryDate(UpdatePassExpiryDateRequest updatePassExpiryDateRequest, DownloadMode downloadMode, ITransactionControllerCallback callback) {
        return performModifyRequest(downloadMode, callback, updatePassExpiryDateRequest);
    }

    @Override
    public Outcome performPendingRequests(ITransactionControllerCallback callback) {
        return performPendingRequests(callback, null, null, null);
    }

    @Override
    public Outcome performPendingRequests(String cardId, ITransactionControllerCallback callback) {
        return performPendingRequests(callback, cardId, null, null);
    }

    @Override
    public Outcome performPendingRequests(String cardId, CardType cardType, ITransactionControllerCallback callback) {
        return performPendingRequests(callback, cardId, cardType, null);
    }

    @Override
    public Outcome performPendingRequests(String readerId, String cardId, CardType cardType, ITransactionControllerCallback callback) {
        return performPendingRequests(callback, cardId, cardType, readerId);
    }
}
