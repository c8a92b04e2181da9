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
 * Protobuf type {@code cloud.RespGetSetDetails}
 */
public final class Cloud$RespGetSetDetails extends
        GeneratedMessageLite<Cloud$RespGetSetDetails, Cloud$RespGetSetDetails.Builder> implements
        Cloud$RespGetSetDetailsOrBuilder {
    /**
     * <code>string deviceSecret = 2;</code>
     */
    public static final int DEVICESECRET_FIELD_NUMBER = 2;
    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     */
    public static final int STATUS_FIELD_NUMBER = 1;
    private static final Cloud$RespGetSetDetails DEFAULT_INSTANCE;
    private static volatile Parser<Cloud$RespGetSetDetails> PARSER;

    static {
        DEFAULT_INSTANCE = new Cloud$RespGetSetDetails();
        GeneratedMessageLite.registerDefaultInstance(
                Cloud$RespGetSetDetails.class, DEFAULT_INSTANCE);
    }

    private String deviceSecret_ = "";
    private int status_;

    private Cloud$RespGetSetDetails() {
    }

    private void clearDeviceSecret() {

        deviceSecret_ = getDefaultInstance().getDeviceSecret();
    }

    private void clearStatus() {
        status_ = 0;
    }

    public static Cloud$RespGetSetDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Cloud$RespGetSetDetails.Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Cloud$RespGetSetDetails parseDelimitedFrom(
            InputStream input) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$RespGetSetDetails parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<Cloud$RespGetSetDetails> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * <code>string deviceSecret = 2;</code>
     */
    private void setDeviceSecret(
            String value) {
        value.getClass();

        deviceSecret_ = value;
    }

    /**
     * <code>string deviceSecret = 2;</code>
     */
    private void setDeviceSecretBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        deviceSecret_ = value.toStringUtf8();

    }

    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     */
    private void setStatus(Cloud$CloudConfigStatus value) {
        status_ = value.getNumber();
    }

    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     */
    private void setStatusValue(int value) {
        status_ = value;
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Cloud$RespGetSetDetails();
            }
            case NEW_BUILDER: {
                return new Cloud$RespGetSetDetails.Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "status_", "deviceSecret_"
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\f\u0002\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Cloud$RespGetSetDetails> parser = PARSER;
                if (parser == null) {
                    synchronized (Cloud$RespGetSetDetails.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<>(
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
     * <code>string deviceSecret = 2;</code>
     */
    @Override
    public String getDeviceSecret() {
        return deviceSecret_;
    }

    /**
     * <code>string deviceSecret = 2;</code>
     */
    @Override
    public com.google.protobuf.ByteString
    getDeviceSecretBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(deviceSecret_);
    }

    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     */
    @Override
    public Cloud$CloudConfigStatus getStatus() {
        Cloud$CloudConfigStatus result = Cloud$CloudConfigStatus.forNumber(status_);
        return result == null ? Cloud$CloudConfigStatus.UNRECOGNIZED : result;
    }

    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     */
    @Override
    public int getStatusValue() {
        return status_;
    }

    public static Cloud$RespGetSetDetails.Builder newBuilder(
            Cloud$RespGetSetDetails prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Cloud$RespGetSetDetails parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Cloud$RespGetSetDetails parseFrom(ByteBuffer data,
                                                    ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$RespGetSetDetails parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Cloud$RespGetSetDetails parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$RespGetSetDetails parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Cloud$RespGetSetDetails parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$RespGetSetDetails parseFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$RespGetSetDetails parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Cloud$RespGetSetDetails parseFrom(CodedInputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$RespGetSetDetails parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Protobuf type {@code cloud.RespGetSetDetails}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Cloud$RespGetSetDetails, Cloud$RespGetSetDetails.Builder> implements
            Cloud$RespGetSetDetailsOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>string deviceSecret = 2;</code>
         */
        public Builder clearDeviceSecret() {
            copyOnWrite();
            instance.clearDeviceSecret();
            return this;
        }

        /**
         * <code>.cloud.CloudConfigStatus status = 1;</code>
         */
        public Builder clearStatus() {
            copyOnWrite();
            instance.clearStatus();
            return this;
        }

        /**
         * <code>string deviceSecret = 2;</code>
         */
        @Override
        public String getDeviceSecret() {
            return instance.getDeviceSecret();
        }

        /**
         * <code>string deviceSecret = 2;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getDeviceSecretBytes() {
            return instance.getDeviceSecretBytes();
        }

        /**
         * <code>string deviceSecret = 2;</code>
         */
        public Builder setDeviceSecret(
                String value) {
            copyOnWrite();
            instance.setDeviceSecret(value);
            return this;
        }

        /**
         * <code>string deviceSecret = 2;</code>
         */
        public Builder setDeviceSecretBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setDeviceSecretBytes(value);
            return this;
        }

        /**
         * <code>.cloud.CloudConfigStatus status = 1;</code>
         */
        @Override
        public Cloud$CloudConfigStatus getStatus() {
            return instance.getStatus();
        }

        /**
         * <code>.cloud.CloudConfigStatus status = 1;</code>
         */
        public Builder setStatus(Cloud$CloudConfigStatus value) {
            copyOnWrite();
            instance.setStatus(value);
            return this;
        }

        /**
         * <code>.cloud.CloudConfigStatus status = 1;</code>
         */
        @Override
        public int getStatusValue() {
            return instance.getStatusValue();
        }

        /**
         * <code>.cloud.CloudConfigStatus status = 1;</code>
         */
        public Builder setStatusValue(int value) {
            copyOnWrite();
            instance.setStatusValue(value);
            return this;
        }
    }
}
