package cloud;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * getStatusValue returns the raw wire number, even one that getStatus reports as UNRECOGNIZED.
 * getDeviceSecretBytes is the UTF-8 encoding of getDeviceSecret.
 */
public interface Cloud$RespGetSetDetailsOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string deviceSecret = 2;</code>
     *
     * @return The deviceSecret.
     */
    String getDeviceSecret();

    /**
     * <code>string deviceSecret = 2;</code>
     *
     * @return The bytes for deviceSecret.
     */
    ByteString
    getDeviceSecretBytes();

    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     *
     * @return The enum numeric value on the wire for status.
     */
    int getStatusValue();

    /**
     * <code>.cloud.CloudConfigStatus status = 1;</code>
     *
     * @return The status.
     */
    Cloud$CloudConfigStatus getStatus();
}
