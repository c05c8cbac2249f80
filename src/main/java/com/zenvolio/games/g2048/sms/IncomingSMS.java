package com.zenvolio.games.g2048.sms;

/**
 * One received SMS: the sender's address and the message text.
 */
public class IncomingSMS {
    /**
     * Both values are stored as given; neither is checked for null.
     */
    private final String address;
    private final String body;

    public IncomingSMS(String address, String body) {
        this.address = address;
        this.body = body;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }
}
