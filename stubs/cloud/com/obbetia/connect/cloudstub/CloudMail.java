/*
 * Stand-in for the app's cloud sync server (see CloudServer): a mail the server "sent", kept in its
 * outbox instead. Not part of the app.
 */
package com.obbetia.connect.cloudstub;

/** A mail the server sent (forgot password, delete confirmation, account locked). */
public class CloudMail {
    public static final String KIND_FORGOT_PASSWORD = "ForgotPassword";
    public static final String KIND_DELETE_ACCOUNT = "DeleteAccount";
    public static final String KIND_ACCOUNT_LOCKED = "AccountLocked";

    private final String kind;
    private final String to;
    private final String subject;
    private final String body;

    CloudMail(String kind, String to, String subject, String body) {
        this.kind = kind;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }

    public String getKind() {
        return kind;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
