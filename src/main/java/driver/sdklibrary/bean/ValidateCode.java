package driver.sdklibrary.bean;

/**
 * Answer of the send-code call; only the status is read.
 */
public class ValidateCode extends BaseNetBean {
}
