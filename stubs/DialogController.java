// Stand-in for the billing SDK's payment callback interface (the SDK is not available).
public interface DialogController {
   void onPaymentResult(int result);
}
