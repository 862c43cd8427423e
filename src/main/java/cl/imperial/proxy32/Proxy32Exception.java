/*
 * Reports a failed proxy request; only the message-and-code constructor carries a server reply
 * code, and every other constructor leaves it at 0.
 */
package cl.imperial.proxy32;

/**
 * Proxy32 服務回傳錯誤或結果無效時產生的例外。
 */
public class Proxy32Exception extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Never 1 when thrown by sendRequest, because 1 marks success there.
     */
    private final int replyCode;

    public Proxy32Exception() {
        super();
        replyCode = 0;
    }

    public Proxy32Exception(String message) {
        super(message);
        replyCode = 0;
    }

    public Proxy32Exception(String message, Throwable cause) {
        super(message, cause);
        replyCode = 0;
    }

    /**
     * 伺服器回傳的錯誤代碼。
     */
    public Proxy32Exception(String message, int replyCode) {
        super(message);
        this.replyCode = replyCode;
    }

    public int getReplyCode() {
        return replyCode;
    }
}
