import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Stand-in for the billing SDK's payment provider (the SDK is not available). Nothing is sent and
// nothing is paid: about 1 s after a request it answers onPaymentResult(answer), and answer is -1
// (send failed). Only a test may change answer; nothing else reads or sets it. Purchase counts,
// one per slot, are kept in record store "pay".
public class PaymentProvider implements Runnable {
   public static int answer = -1;
   private DialogController callback;
   private int[] counts;
   private boolean busy;

   public PaymentProvider(DialogController c) {
      callback = c;
   }

   public void init(MIDlet m) {
   }

   public int[] getPurchaseCounts() {
      if (counts == null) {
         counts = new int[PaymentConfig.slotCount];
         try {
            RecordStore rs = RecordStore.openRecordStore("pay", true);
            if (rs.getNumRecords() > 0) {
               byte[] b = rs.getRecord(1);
               for (int i = 0; i < counts.length && i < b.length; i++)
                  counts[i] = b[i];
            }
            rs.closeRecordStore();
         } catch (Exception e) {
         }
      }
      return counts;
   }

   public void savePurchases() {
      int[] c = getPurchaseCounts();
      byte[] b = new byte[c.length];
      for (int i = 0; i < c.length; i++)
         b[i] = (byte) c[i];
      try {
         RecordStore rs = RecordStore.openRecordStore("pay", true);
         if (rs.getNumRecords() > 0)
            rs.setRecord(1, b, 0, b.length);
         else
            rs.addRecord(b, 0, b.length);
         rs.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public boolean isBusy() {
      return busy;
   }

   public void requestPayment(int kind, String a, String b) {
      busy = true;
      new Thread(this).start();
   }

   public void sendSms(String number, String code) {
      requestPayment(0, number, code);
   }

   public void run() {
      try {
         Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      busy = false;
      callback.onPaymentResult(answer);
   }
}
