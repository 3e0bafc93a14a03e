package com.ixmeto.rtd.enabler.types.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.QueryMode;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Each request type comes out of RequestMessage.generateXML carrying its values. */
@RunWith(RobolectricTestRunner.class)
public class RequestMessageTest {

	private static <T extends ModifyRequest> T id(T r, String id) {
		r.setRequestId(id);
		return r;
	}

	@Test
	public void everyRequestTypeIsWrittenWithItsValues() {
		Calendar expiry = Calendar.getInstance();
		expiry.clear();
		expiry.set(2025, Calendar.MARCH, 31);
		Request[] requests = {
			id(new LoadProductRequest("C1", CardType.ITSO, "Weekly").addProductParam("Zone", 3), "R1"),
			id(new DeleteProductRequest("C1", CardType.ITSO, "ISAM1", "00002A"), "R2"),
			id(new AddSTRRequest("C1", CardType.ITSO, "Carnet", 500), "R3"),
			id(new DeductSTRRequest("C1", CardType.ITSO, "Carnet", 200), "R4"),
			id(new AddStoredUseRequest("C1", CardType.ITSO, "P7", "Flexi", 10), "R5"),
			id(new DeductStoredUseRequest("C1", CardType.ITSO, "P7", "Flexi", 1), "R6"),
			id(new UpdatePassExpiryDateRequest("C1", CardType.ITSO, "ISAM1", "00002A", expiry), "R7"),
			id(new ValidateProductRequest("C1", CardType.ITSO, "Weekly").addParam("Route", "A"), "R8"),
			new QueryRequest(QueryMode.DOWNLOAD_CM, "C1"),
			new CancelRequest("R1", "R2"),
		};
		for (Request r : requests) {
			assertNull(r.getClass().getSimpleName(), r.validate());
		}
		String xml = RequestMessage.generateXML(2, "party", requests).replaceAll(">\\s+<", "><");
		String card = "<CardId>C1</CardId><CardType>ITSO</CardType>";
		String isam = "<CreatingIsamId>ISAM1</CreatingIsamId><CreatingIsamSeqNum>00002A</CreatingIsamSeqNum>";
		String[] expected = {
			"<MessageHeader><MessageVersion>2</MessageVersion><Originator>party</Originator></MessageHeader>",
			"<LoadProduct><RequestId>R1</RequestId>" + card + "<Product productId=\"Weekly\" xmlns=\"http://www.ixmeto.com/2011/11/ipebuilder/product\"><Zone>3</Zone></Product></LoadProduct>",
			"<DeleteProduct><RequestId>R2</RequestId>" + card + isam + "</DeleteProduct>",
			"<AddSTRValue><RequestId>R3</RequestId>" + card + "<STR productId=\"Carnet\"><Value>500</Value></STR></AddSTRValue>",
			"<DeductSTRValue><RequestId>R4</RequestId>" + card + "<STR productId=\"Carnet\"><Value>200</Value></STR></DeductSTRValue>",
			"<AddStoredUse><RequestId>R5</RequestId>" + card + "<StoredUseProduct productId=\"Flexi\"><StoredUses>10</StoredUses><Identifier>P7</Identifier></StoredUseProduct></AddStoredUse>",
			"<DeductStoredUse><RequestId>R6</RequestId>" + card + "<StoredUseProduct productId=\"Flexi\"><StoredUses>1</StoredUses><Identifier>P7</Identifier></StoredUseProduct></DeductStoredUse>",
			"<UpdatePassExpiryDate><RequestId>R7</RequestId>" + card + isam + "<ExpiryDate>2025-03-31</ExpiryDate></UpdatePassExpiryDate>",
			"<ValidateProduct><RequestId>R8</RequestId>" + card + "<ProductType>Weekly</ProductType><Route>A</Route></ValidateProduct>",
			"<Status mode=\"DOWNLOAD\">" + card + "</Status>",
			"<Cancel><string>R1</string><string>R2</string></Cancel>",
		};
		for (String part : expected) {
			assertTrue(part + " in " + xml, xml.contains(part));
		}
	}

	@Test
	public void aRequestMissingAValueGivesItsOutcome() {
		Object[][] cases = {
			{ new DeductSTRRequest(null, CardType.ITSO, "Carnet", 1), "Card ID null" },
			{ new DeductStoredUseRequest("C1", CardType.ITSO, null, "Flexi", 1), "Product Identifier null" },
			{ new DeleteProductRequest("C1", CardType.ITSO, "ISAM1", null), "ISAM sequence number null" },
			{ new UpdatePassExpiryDateRequest("C1", CardType.ITSO, "ISAM1", "00002A", null), "Expiry date null" },
			{ new CancelRequest("R1", null), "Request ID null" },
		};
		for (Object[] c : cases) {
			Outcome outcome = ((Request) c[0]).validate();
			assertEquals(Outcome.State.START, outcome.getState());
			assertEquals(Outcome.Code.DENIED_PARAMETER_VALIDATION, outcome.getCode());
			assertTrue(outcome.toString(), outcome.toString().contains((String) c[1]));
		}
	}
}
