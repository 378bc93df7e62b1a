/**
 * One short number the SMS offer text can name (MathUtil.smsNumbers).
 */
public class SmsNumber {
    /**
     * Public and not final, so the number can be changed after construction.
     */
    public String number;

    public SmsNumber(String number) {
        this.number = number;
    }
}
