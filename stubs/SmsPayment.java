/**
 * Stand-in for the phone's SMS billing service, which is not rebuilt here. Every purchase is
 * answered unpaid: both calls return a non-zero result, so no purchase goes through.
 */
public class SmsPayment {

	/**
	 * 0 when the purchase went through.
	 */
	public int sendCode(byte code) {
		return 1;
	}

	public int sendCodeWithRetry(byte code) {
		return sendCode(code);
	}
}
