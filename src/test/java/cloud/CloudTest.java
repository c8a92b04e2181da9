/*
 * Checks that the generated Cloud$CloudConfigPayload survives a serialize and parse round trip
 * with its oneof payload intact. It also checks that an enum number the type doesn't define parses
 * as UNRECOGNIZED while keeping its raw number.
 */
package cloud;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CloudTest {

    @Test
    public void payloadRoundTripsAndUnknownMsgIsUnrecognized() throws Exception {
        Cloud$CloudConfigPayload payload = Cloud$CloudConfigPayload.newBuilder()
                .setMsg(Cloud$CloudConfigMsgType.TypeCmdGetSetDetails)
                .setCmdGetSetDetails(Cloud$CmdGetSetDetails.newBuilder().setUserID("u42").setSecretKey("k"))
                .build();

        Cloud$CloudConfigPayload parsed = Cloud$CloudConfigPayload.parseFrom(payload.toByteArray());

        assertEquals(payload, parsed);
        assertEquals("u42", parsed.getCmdGetSetDetails().getUserID());
        assertEquals(Cloud$CloudConfigPayload.PayloadCase.CMD_GET_SET_DETAILS, parsed.getPayloadCase());

        // setMsgValue writes the raw number 7 into the msg field. Protobuf open enums keep unknown
        // numbers, so getMsgValue still returns 7 while getMsg reports UNRECOGNIZED.
        Cloud$CloudConfigPayload unknown = Cloud$CloudConfigPayload.parseFrom(
                payload.toBuilder().setMsgValue(7).build().toByteArray());
        assertEquals(Cloud$CloudConfigMsgType.UNRECOGNIZED, unknown.getMsg());
        assertEquals(7, unknown.getMsgValue());
    }
}
