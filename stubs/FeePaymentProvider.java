// Stand-in for the billing SDK's fee (SMS) provider; behaves as PaymentProvider: always unpaid.
public class FeePaymentProvider extends PaymentProvider {
   public FeePaymentProvider(DialogController c) {
      super(c);
   }
}
