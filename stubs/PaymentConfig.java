// Stand-in for the billing SDK's configuration (the SDK is not available).
public class PaymentConfig {
   public static boolean feeMode;
   public static int slotCount = 3;
}
