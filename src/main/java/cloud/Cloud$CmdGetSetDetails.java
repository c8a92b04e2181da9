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
 * Protobuf type {@code cloud.CmdGetSetDetails}
 */
public final class Cloud$CmdGetSetDetails extends
        GeneratedMessageLite<Cloud$CmdGetSetDetails, Cloud$CmdGetSetDetails.Builder> implements
        Cloud$CmdGetSetDetailsOrBuilder {
    /**
     * <code>string secretKey = 2;</code>
     */
    public static final int SECRETKEY_FIELD_NUMBER = 2;
    /**
     * <code>string userID = 1;</code>
     */
    public static final int USERID_FIELD_NUMBER = 1;
    private static final Cloud$CmdGetSetDetails DEFAULT_INSTANCE;
    private static volatile Parser<Cloud$CmdGetSetDetails> PARSER;

    static {
        DEFAULT_INSTANCE = new Cloud$CmdGetSetDetails();
        GeneratedMessageLite.registerDefaultInstance(
                Cloud$CmdGetSetDetails.class, DEFAULT_INSTANCE);
    }

    private String userID_ = "";
    private String secretKey_ = "";

    private Cloud$CmdGetSetDetails() {
    }

    /**
     * <code>string secretKey = 2;</code>
     */
    private void clearSecretKey() {

        secretKey_ = getDefaultInstance().getSecretKey();
    }

    /**
     * <code>string userID = 1;</code>
     */
    private void clearUserID() {

        userID_ = getDefaultInstance().getUserID();
    }

    public static Cloud$CmdGetSetDetails getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Cloud$CmdGetSetDetails.Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static Cloud$CmdGetSetDetails parseDelimitedFrom(
            InputStream input) throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$CmdGetSetDetails parseFrom(ByteBuffer data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<Cloud$CmdGetSetDetails> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    /**
     * <code>string secretKey = 2;</code>
     */
    private void setSecretKey(
            String value) {
        value.getClass();

        secretKey_ = value;
    }

    /**
     * <code>string secretKey = 2;</code>
     */
    private void setSecretKeyBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        secretKey_ = value.toStringUtf8();

    }

    /**
     * <code>string userID = 1;</code>
     */
    private void setUserID(String value) {
        value.getClass();

        userID_ = value;
    }

    /**
     * <code>string userID = 1;</code>
     */
    private void setUserIDBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        userID_ = value.toStringUtf8();

    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new Cloud$CmdGetSetDetails();
            }
            case NEW_BUILDER: {
                return new Cloud$CmdGetSetDetails.Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "userID_",
                        "secretKey_",
                };
                String info =
                        "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u0208\u0002" +
                                "\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<Cloud$CmdGetSetDetails> parser = PARSER;
                if (parser == null) {
                    synchronized (Cloud$CmdGetSetDetails.class) {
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
     * <code>string secretKey = 2;</code>
     */
    @Override
    public String getSecretKey() {
        return secretKey_;
    }

    /**
     * <code>string secretKey = 2;</code>
     */
    @Override
    public com.google.protobuf.ByteString
    getSecretKeyBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(secretKey_);
    }

    /**
     * <code>string userID = 1;</code>
     */
    @Override
    public String getUserID() {
        return userID_;
    }

    /**
     * <code>string userID = 1;</code>
     */
    @Override
    public com.google.protobuf.ByteString
    getUserIDBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(userID_);
    }

    public static Cloud$CmdGetSetDetails.Builder newBuilder(
            Cloud$CmdGetSetDetails prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static Cloud$CmdGetSetDetails parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Cloud$CmdGetSetDetails parseFrom(ByteBuffer data,
                                                   ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$CmdGetSetDetails parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Cloud$CmdGetSetDetails parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$CmdGetSetDetails parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Cloud$CmdGetSetDetails parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Cloud$CmdGetSetDetails parseFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$CmdGetSetDetails parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Cloud$CmdGetSetDetails parseFrom(CodedInputStream input)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input);
    }

    public static Cloud$CmdGetSetDetails parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Protobuf type {@code cloud.CmdGetSetDetails}
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    Cloud$CmdGetSetDetails, Cloud$CmdGetSetDetails.Builder> implements
            Cloud$CmdGetSetDetailsOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        /**
         * <code>string secretKey = 2;</code>
         */
        public Builder clearSecretKey() {
            copyOnWrite();
            instance.clearSecretKey();
            return this;
        }

        /**
         * <code>string userID = 1;</code>
         */
        public Builder clearUserID() {
            copyOnWrite();
            instance.clearUserID();
            return this;
        }

        /**
         * <code>string secretKey = 2;</code>
         */
        @Override
        public String getSecretKey() {
            return instance.getSecretKey();
        }

        /**
         * <code>string secretKey = 2;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getSecretKeyBytes() {
            return instance.getSecretKeyBytes();
        }

        /**
         * <code>string secretKey = 2;</code>
         */
        public Builder setSecretKey(
                String value) {
            copyOnWrite();
            instance.setSecretKey(value);
            return this;
        }

        /**
         * <code>string secretKey = 2;</code>
         */
        public Builder setSecretKeyBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setSecretKeyBytes(value);
            return this;
        }

        /**
         * <code>string userID = 1;</code>
         */
        @Override
        public String getUserID() {
            return instance.getUserID();
        }

        /**
         * <code>string userID = 1;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getUserIDBytes() {
            return instance.getUserIDBytes();
        }

        /**
         * <code>string userID = 1;</code>
         */
        public Builder setUserID(
                String value) {
            copyOnWrite();
            instance.setUserID(value);
            return this;
        }

        /**
         * <code>string userID = 1;</code>
         */
        public Builder setUserIDBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setUserIDBytes(value);
            return this;
        }
    }
}
