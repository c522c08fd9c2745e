/** Test-only: an SMS service that answers every purchase as paid, to show what a purchase grants. */
final class Paid {

    static SmsPayment sms() {
        return new SmsPayment() {
            @Override
            public int sendCode(byte code) {
                return 0;
            }
        };
    }
}
