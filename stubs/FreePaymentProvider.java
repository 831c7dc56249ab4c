// Stand-in for the billing SDK's default provider; behaves as PaymentProvider: always unpaid.
public class FreePaymentProvider extends PaymentProvider {
   public FreePaymentProvider(DialogController c) {
      super(c);
   }
}
