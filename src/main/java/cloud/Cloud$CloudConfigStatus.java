package cloud;

import com.google.protobuf.Internal;

/**
 * Protobuf enum {@code cloud.CloudConfigStatus}
 */
public enum Cloud$CloudConfigStatus
        implements Internal.EnumLite {
    /**
     * <code>Success = 0;</code>
     */
    Success(0),
    /**
     * <code>InvalidParam = 1;</code>
     */
    InvalidParam(1),
    /**
     * <code>InvalidState = 2;</code>
     */
    InvalidState(2),
    /**
     * getStatus returns this when status_ holds a number other than 0, 1 or 2. It is never a value
     * that can be sent.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>Success = 0;</code>
     */
    public static final int Success_VALUE = 0;
    /**
     * <code>InvalidParam = 1;</code>
     */
    public static final int InvalidParam_VALUE = 1;
    /**
     * <code>InvalidState = 2;</code>
     */
    public static final int InvalidState_VALUE = 2;


    @Override
    public final int getNumber() {
        // This throws so that setStatus(UNRECOGNIZED) fails instead of storing -1. Use
        // setStatusValue to keep a raw unknown number.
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
    public static Cloud$CloudConfigStatus valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static Cloud$CloudConfigStatus forNumber(int value) {
        switch (value) {
            case 0:
                return Success;
            case 1:
                return InvalidParam;
            case 2:
                return InvalidState;
            default:
                // Numbers outside 0 to 2, for example 3, yield null here. getStatus turns that
                // null into UNRECOGNIZED.
                return null;
        }
    }

    public static Internal.EnumLiteMap<Cloud$CloudConfigStatus>
    internalGetValueMap() {
        return internalValueMap;
    }

    public static Internal.EnumVerifier internalGetVerifier() {
        return Cloud$CloudConfigStatus.CloudConfigStatusVerifier.INSTANCE;
    }

    private static final Internal.EnumLiteMap<
            Cloud$CloudConfigStatus> internalValueMap =
            new Internal.EnumLiteMap<Cloud$CloudConfigStatus>() {
                @Override
                public Cloud$CloudConfigStatus findValueByNumber(int number) {
                    return Cloud$CloudConfigStatus.forNumber(number);
                }
            };
    private final int value;

    private Cloud$CloudConfigStatus(int value) {
        this.value = value;
    }

    private static final class CloudConfigStatusVerifier
            implements Internal.EnumVerifier {
        static final Internal.EnumVerifier INSTANCE =
                new Cloud$CloudConfigStatus.CloudConfigStatusVerifier();

        @Override
        public boolean isInRange(int number) {
            // Only 0, 1 and 2 are in range.
            return Cloud$CloudConfigStatus.forNumber(number) != null;
        }
    }
}
