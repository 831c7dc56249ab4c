import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Stand-in for the score-service SDK's uploader (the SDK is not available). No network: an
// uploaded score is kept in record store "rank"; about 1 s later the listener gets
// onUploadResult(2, true, message) and then onUploadResult(3, false, ranking), the ranking being
// "score|name" pairs joined by "|#|", best first (at most 10). openCommunity and close open and
// close nothing.
public class ScoreUploader implements Runnable {
   public ScoreClient client = new ScoreClient();
   private StatusListener listener;
   private int score;
   private String name;

   public ScoreUploader(MIDlet midlet, Display display, Object canvas, int leftKey, int rightKey, int width, int height,
         StatusListener l, int gameId, int flags, String extra) {
      listener = l;
   }

   public void upload(int s, String n) {
      score = s;
      name = n == null || n.length() == 0 ? "-" : n;
      new Thread(this).start();
   }

   public void retry() {
      new Thread(this).start();
   }

   public void close() {
   }

   public void openCommunity() {
   }

   public void run() {
      try {
         Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      StringBuffer text = new StringBuffer();
      try {
         RecordStore rs = RecordStore.openRecordStore("rank", true);
         byte[] b = (score + "|" + name).getBytes("UTF-8");
         rs.addRecord(b, 0, b.length);
         int n = rs.getNumRecords();
         String[] entries = new String[n];
         int[] values = new int[n];
         for (int i = 0; i < n; i++) {
            entries[i] = new String(rs.getRecord(i + 1), "UTF-8");
            values[i] = Integer.parseInt(entries[i].substring(0, entries[i].indexOf('|')));
         }
         rs.closeRecordStore();
         for (int k = 0; k < n && k < 10; k++) {
            int best = k;
            for (int i = k + 1; i < n; i++)
               if (values[i] > values[best])
                  best = i;
            int t = values[k]; values[k] = values[best]; values[best] = t;
            String s = entries[k]; entries[k] = entries[best]; entries[best] = s;
            text.append(k > 0 ? "|#|" : "").append(entries[k]);
         }
      } catch (Exception e) {
      }
      listener.onUploadResult(2, true, "\u4e0a\u4f20\u6210\u529f!");
      listener.onUploadResult(3, false, text.toString());
   }
}
