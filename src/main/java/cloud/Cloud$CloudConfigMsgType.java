package cloud;

import com.google.protobuf.Internal;

/**
 * Protobuf enum {@code cloud.CloudConfigMsgType}
 */
public enum Cloud$CloudConfigMsgType
        implements Internal.EnumLite {
    /**
     * <code>TypeCmdGetSetDetails = 0;</code>
     */
    TypeCmdGetSetDetails(0),
    /**
     * <code>TypeRespGetSetDetails = 1;</code>
     */
    TypeRespGetSetDetails(1),
    /**
     * Stands for any wire number other than 0 or 1. getMsg returns it when msg_ holds such a
     * number.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>TypeCmdGetSetDetails = 0;</code>
     */
    public static final int TypeCmdGetSetDetails_VALUE = 0;
    /**
     * <code>TypeRespGetSetDetails = 1;</code>
     */
    public static final int TypeRespGetSetDetails_VALUE = 1;


    @Override
    public final int getNumber() {
        // This throws instead of returning -1, so setMsg(UNRECOGNIZED) fails and -1 is never
        // stored.
        if (this == UNRECOGNIZED) {
            throw new IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Cloud$CloudConfigMsgType valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Cloud$CloudConfigMsgType forNumber(int value) {
        switch (value) {
            case 0:
                return TypeCmdGetSetDetails;
            case 1:
                return TypeRespGetSetDetails;
            // An unknown number, for example 2, yields null rather than UNRECOGNIZED. Callers must
            // map null themselves, as getMsg does.
            default:
                return null;
        }
    }

    public static Internal.EnumLiteMap<Cloud$CloudConfigMsgType>
    internalGetValueMap() {
        return internalValueMap;
    }

    private static final Internal.EnumLiteMap<
            Cloud$CloudConfigMsgType> internalValueMap =
            new Internal.EnumLiteMap<Cloud$CloudConfigMsgType>() {
                @Override
                public Cloud$CloudConfigMsgType findValueByNumber(int number) {
                    return Cloud$CloudConfigMsgType.forNumber(number);
                }
            };

    public static Internal.EnumVerifier internalGetVerifier() {
        return Cloud$CloudConfigMsgType.CloudConfigMsgTypeVerifier.INSTANCE;
    }

    private static final class CloudConfigMsgTypeVerifier
            implements Internal.EnumVerifier {
        static final Internal.EnumVerifier INSTANCE =
                new Cloud$CloudConfigMsgType.CloudConfigMsgTypeVerifier();

        @Override
        public boolean isInRange(int number) {
            // Only 0 and 1 pass, because a number is in range only when forNumber knows it.
            return Cloud$CloudConfigMsgType.forNumber(number) != null;
        }
    }

    private final int value;

    private Cloud$CloudConfigMsgType(int value) {
        this.value = value;
    }
}
