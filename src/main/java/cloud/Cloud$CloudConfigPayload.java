package cloud;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Protobuf type {@code cloud.CloudConfigPayload}
 */
public final class Cloud$CloudConfigPayload extends
        GeneratedMessageLite<Cloud$CloudConfigPayload, Cloud$CloudConfigPayload.Builder> implements
        Cloud$CloudConfigPayloadOrBuilder {
    /**
     * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
     */
    public static final int CMD_GET_SET_DETAILS_FIELD_NUMBER = 10;
    /**
     * <code>.cloud.CloudConfigMsgType msg = 1;</code>
     */
    public static final int MSG_FIELD_NUMBER = 1;
    /**
     * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
     */
    public static final int RESP_GET_SET_DETAILS_FIELD_NUMBER = 11;
    private static final Cloud$CloudConfigPayload DEFAULT_INSTANCE;
    private static volatile Parser<Cloud$CloudConfigPayload> PARSER;

    static {
        DEFAULT_INSTANCE = new Cloud$CloudConfigPayload();
        GeneratedMessageLite.registerDefaultInstance(
                Cloud$CloudConfigPayload.class, DEFAULT_INSTANCE);
    }

    private int payloadCase_ = 0;
    private Object payload_;
    private int msg_;

    private Cloud$CloudConfigPayload() {
    }

    private void clearCmdGetSetDetails() {
        if (payloadCase_ == 10) {
            payloadCase_ = 0;
            payload_ = null;
        }
    }

    private void clearMsg() {
        msg_ = 0;
    }

    private void clearPayload() {
        payloadCase_ = 0;
        payload_ = null;
    }

    private void clearRespGetSetDetails() {
        if (payloadCase_ == 11) {
            payloadCase_ = 0;
            payload_ = null;
        }
    }

    public static Cloud$CloudConfigPayload getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void mergeCmdGetSetDetails(Cloud$CmdGetSetDetails value) {
        value.getClass();
        if (payloadCase_ == 10
                && payload_ != Cloud$CmdGetSetDetails.getDefaultInstance()) {
            payload_ = Cloud$CmdGetSetDetails
                    .newBuilder(
                            (Cloud$CmdGetSetDetails) payload_)
                    .mergeFrom(value).buildPartial();
        } else {
            payload_ = value;
        }
        payloadCase_ = 10;
    }

    private void mergeRespGetSetDetails(Cloud$RespGetSetDetails value) {
        value.getClass();
        if (payloadCase_ == 11
                && payload_ != Cloud$RespGetSetDetails.getDefaultInstance()) {
            payload_ = Cloud$RespGetSetDetails
                    .newBuilder(
                            (Cloud$RespGetSetDetails) payload_)
                    .mergeFrom(value).buildPartial();
        } else {
            payload_ = value;
        }
        payloadCase_ = 11;
    }

    public static Cloud$CloudConfigPayload.Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Cloud$CloudConfigPayload parseDelimitedFrom(
            InputStream input) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$CloudConfigPayload parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<Cloud$CloudConfigPayload> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setCmdGetSetDetails(Cloud$CmdGetSetDetails value) {
        value.getClass();
        payload_ = value;
        payloadCase_ = 10;
    }

    private void setMsg(Cloud$CloudConfigMsgType value) {
        msg_ = value.getNumber();
    }

    private void setMsgValue(int value) {
        msg_ = value;
    }

    private void setRespGetSetDetails(Cloud$RespGetSetDetails value) {
        value.getClass();
        payload_ = value;
        payloadCase_ = 11;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Cloud$CloudConfigPayload();
            }
            case NEW_BUILDER: {
                return new Cloud$CloudConfigPayload.Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "payload_",
                        "payloadCase_",
                        "msg_",
                        Cloud$CmdGetSetDetails.class,
                        Cloud$RespGetSetDetails.class,
                };
                String info =
                        "\u0000\u0003\u0001\u0000\u0001\u000b\u0003\u0000\u0000\u0000\u0001\f\n<\u0000" +
                                "\u000b<\u0000";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Cloud$CloudConfigPayload> parser = PARSER;
                if (parser == null) {
                    synchronized (Cloud$CloudConfigPayload.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<Cloud$CloudConfigPayload>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
     */
    @Override
    public Cloud$CmdGetSetDetails getCmdGetSetDetails() {
        if (payloadCase_ == 10) {
            return (Cloud$CmdGetSetDetails) payload_;
        }
        return Cloud$CmdGetSetDetails.getDefaultInstance();
    }

    /**
     * <code>.cloud.CloudConfigMsgType msg = 1;</code>
     */
    @Override
    public Cloud$CloudConfigMsgType getMsg() {
        Cloud$CloudConfigMsgType result =
                Cloud$CloudConfigMsgType.forNumber(msg_);
        return result == null ? Cloud$CloudConfigMsgType.UNRECOGNIZED : result;
    }

    /**
     * <code>.cloud.CloudConfigMsgType msg = 1;</code>
     */
    @Override
    public int getMsgValue() {
        return msg_;
    }

    @Override
    public PayloadCase getPayloadCase() {
        return PayloadCase.forNumber(payloadCase_);
    }

    /**
     * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
     */
    @Override
    public Cloud$RespGetSetDetails getRespGetSetDetails() {
        if (payloadCase_ == 11) {
            return (Cloud$RespGetSetDetails) payload_;
        }
        return Cloud$RespGetSetDetails.getDefaultInstance();
    }

    /**
     * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
     */
    @Override
    public boolean hasCmdGetSetDetails() {
        return payloadCase_ == 10;
    }

    /**
     * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
     */
    @Override
    public boolean hasRespGetSetDetails() {
        return payloadCase_ == 11;
    }

    public static Cloud$CloudConfigPayload.Builder newBuilder(
            Cloud$CloudConfigPayload prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Cloud$CloudConfigPayload parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Cloud$CloudConfigPayload parseFrom(ByteBuffer data,
                                                     ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$CloudConfigPayload parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Cloud$CloudConfigPayload parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$CloudConfigPayload parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Cloud$CloudConfigPayload parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$CloudConfigPayload parseFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$CloudConfigPayload parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Cloud$CloudConfigPayload parseFrom(CodedInputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$CloudConfigPayload parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Which field of the payload oneof is set.
     */
    public enum PayloadCase {
        CMD_GET_SET_DETAILS(10),
        RESP_GET_SET_DETAILS(11),
        PAYLOAD_NOT_SET(0);
        private final int value;

        PayloadCase(int value) {
            this.value = value;
        }

        public static PayloadCase forNumber(int value) {
            switch (value) {
                case 10:
                    return CMD_GET_SET_DETAILS;
                case 11:
                    return RESP_GET_SET_DETAILS;
                case 0:
                    return PAYLOAD_NOT_SET;
                default:
                    return null;
            }
        }
    }

    /**
     * Protobuf type {@code cloud.CloudConfigPayload}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Cloud$CloudConfigPayload, Cloud$CloudConfigPayload.Builder> implements
            Cloud$CloudConfigPayloadOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
         */
        public Cloud$CloudConfigPayload.Builder clearCmdGetSetDetails() {
            copyOnWrite();
            instance.clearCmdGetSetDetails();
            return this;
        }

        /**
         * <code>.cloud.CloudConfigMsgType msg = 1;</code>
         */
        public Cloud$CloudConfigPayload.Builder clearMsg() {
            copyOnWrite();
            instance.clearMsg();
            return this;
        }

        public Cloud$CloudConfigPayload.Builder clearPayload() {
            copyOnWrite();
            instance.clearPayload();
            return this;
        }

        /**
         * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
         */
        public Cloud$CloudConfigPayload.Builder clearRespGetSetDetails() {
            copyOnWrite();
            instance.clearRespGetSetDetails();
            return this;
        }

        /**
         * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
         */
        @Override
        public Cloud$CmdGetSetDetails getCmdGetSetDetails() {
            return instance.getCmdGetSetDetails();
        }

        /**
         * <code>.cloud.CloudConfigMsgType msg = 1;</code>
         */
        @Override
        public Cloud$CloudConfigMsgType getMsg() {
            return instance.getMsg();
        }

        /**
         * <code>.cloud.CloudConfigMsgType msg = 1;</code>
         */
        @Override
        public int getMsgValue() {
            return instance.getMsgValue();
        }

        @Override
        public Cloud$CloudConfigPayload.PayloadCase getPayloadCase() {
            return instance.getPayloadCase();
        }

        /**
         * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
         */
        @Override
        public Cloud$RespGetSetDetails getRespGetSetDetails() {
            return instance.getRespGetSetDetails();
        }

        /**
         * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
         */
        @Override
        public boolean hasCmdGetSetDetails() {
            return instance.hasCmdGetSetDetails();
        }

        /**
         * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
         */
        @Override
        public boolean hasRespGetSetDetails() {
            return instance.hasRespGetSetDetails();
        }

        /**
         * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
         */
        public Cloud$CloudConfigPayload.Builder mergeCmdGetSetDetails(Cloud$CmdGetSetDetails value) {
            copyOnWrite();
            instance.mergeCmdGetSetDetails(value);
            return this;
        }

        /**
         * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
         */
        public Cloud$CloudConfigPayload.Builder mergeRespGetSetDetails(Cloud$RespGetSetDetails value) {
            copyOnWrite();
            instance.mergeRespGetSetDetails(value);
            return this;
        }

        /**
         * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
         */
        public Cloud$CloudConfigPayload.Builder setCmdGetSetDetails(Cloud$CmdGetSetDetails value) {
            copyOnWrite();
            instance.setCmdGetSetDetails(value);
            return this;
        }

        /**
         * <code>.cloud.CmdGetSetDetails cmd_get_set_details = 10;</code>
         */
        public Cloud$CloudConfigPayload.Builder setCmdGetSetDetails(
                Cloud$CmdGetSetDetails.Builder builderForValue) {
            copyOnWrite();
            instance.setCmdGetSetDetails(builderForValue.build());
            return this;
        }

        /**
         * <code>.cloud.CloudConfigMsgType msg = 1;</code>
         */
        public Cloud$CloudConfigPayload.Builder setMsg(Cloud$CloudConfigMsgType value) {
            copyOnWrite();
            instance.setMsg(value);
            return this;
        }

        /**
         * <code>.cloud.CloudConfigMsgType msg = 1;</code>
         */
        public Cloud$CloudConfigPayload.Builder setMsgValue(int value) {
            copyOnWrite();
            instance.setMsgValue(value);
            return this;
        }

        /**
         * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
         */
        public Cloud$CloudConfigPayload.Builder setRespGetSetDetails(Cloud$RespGetSetDetails value) {
            copyOnWrite();
            instance.setRespGetSetDetails(value);
            return this;
        }

        /**
         * <code>.cloud.RespGetSetDetails resp_get_set_details = 11;</code>
         */
        public Cloud$CloudConfigPayload.Builder setRespGetSetDetails(
                Cloud$RespGetSetDetails.Builder builderForValue) {
            copyOnWrite();
            instance.setRespGetSetDetails(builderForValue.build());
            return this;
        }
    }
}
