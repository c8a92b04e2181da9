/*
 * Stand-in for Espressif's provisioning library (not served): the answer to a session request.
 */
package com.espressif.provisioning.listeners;

public interface ResponseListener {
    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
