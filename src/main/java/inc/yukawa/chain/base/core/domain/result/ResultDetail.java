package inc.yukawa.chain.base.core.domain.result;

/**
 * One message of an {@link EditResult}: its level (info or error), message, code and key.
 *
 */
public class ResultDetail {

    public static final String INFO = "info";
    public static final String ERROR = "error";

    private final String level;
    private final String message;
    private final String code;
    private final String key;

    private ResultDetail(final String level, final String message, final String code, final String key) {
        this.level = level;
        this.message = message;
        this.code = code;
        this.key = key;
    }

    public static ResultDetail info(final String message, final String code, final String key) {
        return new ResultDetail(INFO, message, code, key);
    }

    /**
     * The message may be any value, such as a response body's message or an HTTP status; it is
     * kept as its text.
     */
    public static ResultDetail error(final Object message, final int code, final String key) {
        return new ResultDetail(ERROR, String.valueOf(message), String.valueOf(code), key);
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }
}
