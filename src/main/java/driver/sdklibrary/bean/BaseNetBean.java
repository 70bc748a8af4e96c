package driver.sdklibrary.bean;

/**
 * Common part of every server answer: the status block with its code and message. Codes 200 and
 * 201 are success, 401 means the token was refused.
 */
public class BaseNetBean {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * False when the answer has no status block, as well as for any code but 200 and 201.
     */
    public boolean isSucess() {
        return status != null && (status.getCode() == 200 || status.getCode() == 201);
    }

    /**
     * A missing status is not treated as a refused token.
     */
    public boolean isTokenUnable() {
        return status != null && status.getCode() == 401;
    }

    /**
     * The "status" object of an answer.
     */
    public static class Status {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
