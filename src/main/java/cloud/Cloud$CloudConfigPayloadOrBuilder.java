package cloud;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read access shared by the message and its Builder.
 */
public interface Cloud$CloudConfigPayloadOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
     */
    Cloud$CmdGetSetDetails getCmdGetSetDetails();

    /**
     * <code>.cloud.CloudConfigMsgType msg = 1;</code>
     */
    Cloud$CloudConfigMsgType getMsg();

    /**
     * <code>.cloud.CloudConfigMsgType msg = 1;</code>
     */
    int getMsgValue();

    /**
     * Tells which of cmd_get_set_details (10) or resp_get_set_details (11) is held. At most one is
     * held, and PAYLOAD_NOT_SET means neither.
     */
    Cloud$CloudConfigPayload.PayloadCase getPayloadCase();

    /**
     * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
     */
    Cloud$RespGetSetDetails getRespGetSetDetails();

    /**
     * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
     */
    boolean hasCmdGetSetDetails();

    /**
     * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
     */
    boolean hasRespGetSetDetails();
}
