package inc.yukawa.chain.base.core.domain.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an edit operation: the operation name, the key of what was edited, how long it took
 * and the messages collected on the way.
 *
 */
public class EditResult {

    private final String operation;
    private final List<ResultDetail> messages = new ArrayList<>();
    private String key;
    private long took;

    public EditResult() {
        this(null, String.class);
    }

    /**
     * @param operation the operation name, such as "deleteConnectors"
     * @param keyType   the type of the key, which is held as its text
     */
    public EditResult(final String operation, final Class<?> keyType) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public long getTook() {
        return took;
    }

    public void setTook(final long took) {
        this.took = took;
    }

    public List<ResultDetail> getMessages() {
        return messages;
    }

    public void addMessage(final ResultDetail message) {
        messages.add(message);
    }

    public void addMessages(final List<ResultDetail> messages) {
        this.messages.addAll(messages);
    }

    /**
     * Takes over the other result's messages.
     */
    public void merge(final EditResult other) {
        addMessages(other.getMessages());
    }

    /**
     * @return the first error detail, or null when there is none
     */
    public ResultDetail findError() {
        return messages.stream()
                .filter(message -> ResultDetail.ERROR.equals(message.getLevel()))
                .findFirst()
                .orElse(null);
    }
}
