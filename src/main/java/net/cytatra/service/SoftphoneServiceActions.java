/*
 * Call, hang up, answer, and send a keypad key as a tone during a call.
 */
package net.cytatra.service;

/**
 * What the screen asks of the service during calls.
 */
public interface SoftphoneServiceActions {

    void call(String number);

    void hangUp();

    void answerCall();

    void sendTone(String key);
}
