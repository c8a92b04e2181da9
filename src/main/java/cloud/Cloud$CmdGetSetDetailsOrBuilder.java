package cloud;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * The Bytes getters give the UTF-8 encoding of the same strings. The Bytes setters reject input
 * that is not valid UTF-8.
 */
public interface Cloud$CmdGetSetDetailsOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>string secretKey = 2;</code>
     *
     * @return The secretKey.
     */
    String getSecretKey();

    /**
     * <code>string secretKey = 2;</code>
     *
     * @return The bytes for secretKey.
     */
    ByteString
    getSecretKeyBytes();

    /**
     * <code>string userID = 1;</code>
     *
     * @return The userID.
     */
    String getUserID();

    /**
     * <code>string userID = 1;</code>
     *
     * @return The bytes for userID.
     */
    ByteString
    getUserIDBytes();
}
