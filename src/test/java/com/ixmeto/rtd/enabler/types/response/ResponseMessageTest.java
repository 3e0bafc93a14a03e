package com.ixmeto.rtd.enabler.types.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.Calendar;
import java.util.List;

/** The server's XML reads into each response type with the values written into it. */
@RunWith(RobolectricTestRunner.class)
public class ResponseMessageTest {

	private static String product(String root, String requestId, String extra) {
		return "<" + root + "><CreatingIsamId>ISAM1</CreatingIsamId><CreatingIsamSeqNum>00002A</CreatingIsamSeqNum>"
				+ "<DateTime>2024-05-01T09:30:00</DateTime><LastDownloadOutcome>FAILURE</LastDownloadOutcome>"
				+ "<LastDownloadFailureReason>NOT_A_REASON</LastDownloadFailureReason><Outcome>SUCCESS</Outcome>"
				+ "<RequestId>" + requestId + "</RequestId><RequestOriginator>party</RequestOriginator>"
				+ "<ProductId>Weekly</ProductId>" + extra + "</" + root + ">";
	}

	private static String day(Calendar c) {
		return CalendarUtils.getFormattedDate(c, "%1$td/%1$tm/%1$tY %1$tR");
	}

	@Test
	public void serverMessageReadsIntoEachResponseType() throws Exception {
		String lists = product("DeleteProductResponse", "R2", "")
				+ product("LoadProductResponse", "R3", "")
				+ product("STRResponse", "R4", "")
				+ product("StoredUseResponse", "R5", "")
				+ product("UpdatePassExpiryDateResponse", "R6",
						"<ExpiryDateCurrent>2025-03-31</ExpiryDateCurrent><Identifier>P7</Identifier>");
		String xml = "<ResponseMessage xmlns=\"http://rtd.example/2011/10/rtds/thirdpartytoisas\">"
				+ "<MessageHeader><MessageVersion>2</MessageVersion><Originator>server</Originator></MessageHeader>"
				+ "<StatusResponse><Outcome>PENDING</Outcome><RequestId>R1</RequestId></StatusResponse>"
				+ "<PendingRequests><CardId>633597818912345675</CardId><CardType>ITSO</CardType>" + lists + "</PendingRequests>"
				+ "<DownloadStatusResponse><RequestId>R7</RequestId>" + lists + "</DownloadStatusResponse>"
				+ "<UpdateRequestResponse><Outcome>SUCCESS</Outcome><RequestId>R8</RequestId></UpdateRequestResponse>"
				+ "<UpdateRequestResponse><Outcome>SOMETHING_NEW</Outcome></UpdateRequestResponse>"
				+ "</ResponseMessage>";
		ResponseMessage message = new Persister().read(ResponseMessage.class, xml);
		List<?> responses = message.getResponses();
		assertEquals(5, responses.size());

		StatusResponse status = (StatusResponse) responses.get(0);
		assertEquals(ResponseMessage.RequestOutcome.PENDING, status.getOutcome());
		assertEquals("R1", status.getRequestId());

		PendingRequests pending = (PendingRequests) responses.get(1);
		assertEquals(CardType.ITSO, pending.getCardType());
		assertEquals("633597818912345675", pending.getId());
		DownloadStatusResponse download = (DownloadStatusResponse) responses.get(2);
		assertEquals("R7", download.getId());
		BaseResponse[][] read = {
			{ pending.getDeleteProductResponse(), download.getDeleteProductResponse() },
			{ pending.getLoadProductResponse(), download.getLoadProductResponse() },
			{ pending.getSTRResponse(), download.getSTRResponse() },
			{ pending.getStoredUseResponse(), download.getStoredUseResponse() },
			{ pending.getUpdatePassExpiryDateResponse(), download.getUpdatePassExpiryDateResponse() },
		};
		for (int i = 0; i < read.length; i++) {
			for (BaseResponse r : read[i]) {
				assertEquals("R" + (i + 2), r.getRequestId());
				assertEquals("ISAM1", r.getCreatingIsamId());
				assertEquals("00002A", r.getCreatingIsamSeqNum());
				assertEquals("01/05/2024 09:30", day(r.getDateTime()));
				assertEquals(ResponseMessage.RequestOutcome.SUCCESS, r.getOutcome());
				assertEquals(ResponseMessage.LastDownloadOutcome.FAILURE, r.getLastDownloadOutcome());
				assertEquals(ResponseMessage.DownloadFailureReason.UNKNOWN, r.getLastDownloadFailureReason());
				assertEquals("party", r.getRequestOriginator());
				assertEquals("Weekly", r.getProductId());
			}
		}
		UpdatePassExpiryDateResponse expiry = pending.getUpdatePassExpiryDateResponse();
		assertEquals("31/03/2025 00:00", day(expiry.getExpiryDateCurrent()));
		assertEquals("P7", expiry.getIdentifier());

		UpdateRequestResponse update = (UpdateRequestResponse) responses.get(3);
		assertEquals(ResponseMessage.UpdateOutcome.SUCCESS, update.getOutcome());
		assertEquals("R8", update.getRequestId());
		assertEquals(ResponseMessage.UpdateOutcome.UNKNOWN, ((UpdateRequestResponse) responses.get(4)).getOutcome());
	}

	@Test
	public void validateProductResponseReadsItsValues() throws Exception {
		String xml = "<LoadProductResponse><RequestId>R1</RequestId><Outcome>FAILURE</Outcome>"
				+ "<DateTime>2024-05-01T09:30:00</DateTime><ProductTyp>22</ProductTyp><ProductName>Weekly</ProductName>"
				+ "<RemainingJourneys>4</RemainingJourneys><ProductExpiryDate>2025-04-30T23:59:00</ProductExpiryDate>"
				+ "<PartySizeAdult>1</PartySizeAdult><PartySizeChild>2</PartySizeChild><PartySizeConcession>0</PartySizeConcession>"
				+ "<LastDownloadOutcome>SUCCESS</LastDownloadOutcome></LoadProductResponse>";
		ValidateProductResponse r = new Persister().read(ValidateProductResponse.class, xml);
		assertEquals("R1", r.getRequestId());
		assertEquals(ResponseMessage.RequestOutcome.FAILURE, r.getOutcome());
		assertEquals("01/05/2024 09:30", day(r.getDateTime()));
		assertEquals(22, r.getProductTyp());
		assertEquals("Weekly", r.getProductId());
		assertEquals(4, r.getRemainingJourneys());
		assertEquals("30/04/2025 23:59", day(r.getProductExpiryDate()));
		assertEquals(1, r.getPartySizeAdult());
		assertEquals(2, r.getPartySizeChild());
		assertEquals(0, r.getPartySizeConcession());
		assertNull(r.getDownloadFailureReason());
	}
}
