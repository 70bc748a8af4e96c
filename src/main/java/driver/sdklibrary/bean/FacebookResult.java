package driver.sdklibrary.bean;

/**
 * The Facebook Graph "me" answer: id, name and picture.data.url.
 */
public class FacebookResult {

    private String id;
    private String name;
    private Picture picture;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the answer has no picture, and picture.data may be null in turn; check each level
     * before getUrl.
     */
    public Picture getPicture() {
        return picture;
    }

    /**
     * The "picture" object.
     */
    public static class Picture {
        private Data data;

        public Data getData() {
            return data;
        }
    }

    /**
     * The "picture.data" object holding the image address.
     */
    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
