package driver.sdklibrary.bean;

/**
 * Answer of the version call; data.android_version is the version code as a string.
 */
public class ServerVersionBean extends BaseNetBean {

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The "data" object of the version answer.
     */
    public static class Data {
        /**
         * A string, so parse it before comparing it as a number; data itself may be null.
         */
        private String android_version;

        public String getAndroid_version() {
            return android_version;
        }
    }
}
